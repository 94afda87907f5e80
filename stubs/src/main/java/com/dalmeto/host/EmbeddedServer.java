/*
 * Stand-in for the application server that hosts an adapter part: starts the
 * embedded OpenEJB container with the part on the classpath deployed, its
 * ActiveMQ broker listening on localhost, and runs until stopped.
 */
package com.dalmeto.host;

import java.util.Properties;

import javax.ejb.embeddable.EJBContainer;

public class EmbeddedServer {

    public static final int DEFAULT_BROKER_PORT = 61616;

    public static EJBContainer start(int brokerPort) {
        Properties properties = new Properties();
        properties.setProperty("Default JMS Resource Adapter.BrokerXmlConfig",
                "broker:(tcp://localhost:" + brokerPort + ")?useJmx=false&persistent=false");
        return EJBContainer.createEJBContainer(properties);
    }

    public static void main(String[] args) throws InterruptedException {
        int brokerPort = Integer.getInteger("broker.port", DEFAULT_BROKER_PORT);
        EJBContainer container = start(brokerPort);
        Runtime.getRuntime().addShutdownHook(new Thread(container::close));
        System.out.println("Listening at tcp://localhost:" + brokerPort
                + ": requests to RequestQueue, responses from ResponsesQueue. Stop with Ctrl+C.");
        Thread.currentThread().join();
    }
}
