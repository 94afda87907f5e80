package com.dalmeto.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmeto.base.requestHandler.beans.DWLServiceController;
import com.dalmeto.base.requestHandler.beans.DWLServiceControllerHome;
import com.dalmeto.base.requestHandler.beans.RequestHandlerHome;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.embeddable.EJBContainer;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tests of what both parts do alike, run against the part on the classpath,
 * deployed in its host once per test class. A part's test class extends it
 * with tests of its own. The helpers talk to the part as a JMS client does
 * and watch the errors that the adapter logs.
 */
public abstract class MessagingAdapterTest {

    protected static final long REPLY_WAIT = 10000;

    private static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    private static final Logger adapterLogger = Logger.getLogger("com.dalmeto");

    private static final Handler errorHandler = new Handler() {
        public void publish(LogRecord record) {
            if (record.getLevel() == Level.SEVERE) {
                errors.add(record.getMessage());
            }
        }

        public void flush() {
        }

        public void close() {
        }
    };

    protected static Session session;

    private static EJBContainer container;

    private static Connection connection;

    private static MessageProducer producer;

    @BeforeClass
    public static void startPart() throws JMSException {
        errors.clear();
        adapterLogger.addHandler(errorHandler);
        container = EmbeddedServer.start(0);
        connection = new ActiveMQConnectionFactory("vm://localhost?create=false").createConnection();
        connection.start();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        producer = session.createProducer(session.createQueue("RequestQueue"));
    }

    @AfterClass
    public static void stopPart() throws JMSException {
        connection.close();
        container.close();
        adapterLogger.removeHandler(errorHandler);
    }

    /** Sends the request to RequestQueue and returns its message id. */
    protected static String send(Message request) throws JMSException {
        producer.send(request);
        return request.getJMSMessageID();
    }

    /** The reply on ResponsesQueue with this correlation id, or null after the wait. */
    protected static Message reply(String correlationId, long wait) throws JMSException {
        MessageConsumer consumer = session.createConsumer(session.createQueue("ResponsesQueue"),
                "JMSCorrelationID = '" + correlationId + "'");
        try {
            return consumer.receive(wait);
        } finally {
            consumer.close();
        }
    }

    /** Waits until an error containing the text is logged; true if it was. */
    protected static boolean errorLogged(String text) throws InterruptedException {
        for (long end = System.currentTimeMillis() + REPLY_WAIT; System.currentTimeMillis() < end; Thread.sleep(100)) {
            synchronized (errors) {
                for (String error : errors) {
                    if (error != null && error.contains(text)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** A message of the part's MessagingAdapterStrings bundle. */
    protected static String adapterString(String key) {
        return ResourceBundle.getBundle("com.dalmeto.jmsadapter.nl.MessagingAdapterStrings").getString(key);
    }

    /** A handler home whose create() fails, for submitToAHandlerThatCannotBeCreated. */
    protected static final DWLServiceControllerHome HOME_THAT_CANNOT_CREATE = new RequestHandlerHome() {
        public DWLServiceController create() throws CreateException {
            throw new CreateException("no handler");
        }
    };

    /** What the part's DWLCustomerApp answers when the handler home's create() fails. */
    protected abstract Serializable submitToAHandlerThatCannotBeCreated(boolean errorXml);

    @Test
    public void everyRequestOfABurstIsAnswered() throws Exception {
        // more requests at once than the container's ten bean instances and pooled connections
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < 30; i++) {
            ids.add(send(session.createTextMessage("<TCRMService/>")));
        }
        long end = System.currentTimeMillis() + 3 * REPLY_WAIT;
        for (String id : ids) {
            assertNotNull(reply(id, Math.max(1, end - System.currentTimeMillis())));
        }
    }

    @Test
    public void bytesRequestIsDecodedWithItsEncodingAndAnsweredInTheConfiguredOne() throws Exception {
        BytesMessage request = session.createBytesMessage();
        request.writeBytes("<TCRMService>M\u00fcller</TCRMService>".getBytes("ISO-8859-1"));
        request.setStringProperty("Request_encoding", "ISO-8859-1");

        BytesMessage response = (BytesMessage) reply(send(request), REPLY_WAIT);
        assertEquals("UTF-8", response.getStringProperty("Response_encoding"));
        byte[] body = new byte[(int) response.getBodyLength()];
        response.readBytes(body);
        assertTrue(new String(body, "UTF-8").startsWith("request: <TCRMService>M\u00fcller</TCRMService>\n"));
    }

    @Test
    public void messageOtherThanTextOrBytesIsRefusedWithoutReply() throws Exception {
        String id = send(session.createMapMessage());
        assertTrue(errorLogged(adapterString("Error_MDBRequestReceiverBean_NotTextMessage")));
        assertNull(reply(id, 1000));
    }

    @Test
    public void requestRejectedByTheHandlerIsAnsweredWithItsMessage() throws Exception {
        TextMessage response = (TextMessage) reply(send(session.createTextMessage("hello")), REPLY_WAIT);
        assertEquals("Request is not XML: hello", response.getText());
        assertTrue(errorLogged("Request is not XML: hello"));
    }

    @Test
    public void handlerThatCannotBeCreatedGivesTheErrorXmlOnlyWhenNonXmlToOutboundIsOn() {
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ErrorTagName>no handler</ErrorTagName>",
                submitToAHandlerThatCannotBeCreated(true));
        try {
            submitToAHandlerThatCannotBeCreated(false);
            fail("the failure is not passed on");
        } catch (EJBException expected) {
        }
    }
}
