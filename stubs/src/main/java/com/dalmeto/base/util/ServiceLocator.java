/*
 * Stand-in for the product's JNDI service locator (base platform, not shipped
 * with the adapter): hands on to the container's InitialContext and to
 * PortableRemoteObject.narrow.
 */
package com.dalmeto.base.util;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class ServiceLocator {

    private static final ServiceLocator instance = new ServiceLocator();

    public static ServiceLocator getInstance() {
        return instance;
    }

    public Object getRemoteHome(String jndiName, Class homeClass) throws NamingException {
        return PortableRemoteObject.narrow(lookup(jndiName), homeClass);
    }

    public QueueConnectionFactory getQueueConnectionFactory(String jndiName) throws NamingException {
        return (QueueConnectionFactory) lookup(jndiName);
    }

    public Queue getQueue(String jndiName) throws NamingException {
        return (Queue) lookup(jndiName);
    }

    private Object lookup(String jndiName) throws NamingException {
        return new InitialContext().lookup(jndiName);
    }
}
