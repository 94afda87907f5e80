/*
 * Runs the shared messaging-adapter tests against the dalmeto part and adds its own. A text
 * request goes to RequestQueue through the base class's session, and the reply comes back from
 * ResponsesQueue, where the stubbed handler echoes the request and the context's String entries in
 * key order. One test swaps the items of the shared static Configuration, then reloads them from
 * the file in finally, so the tests that follow see the file's settings again.
 */
package com.dalmeto.jmsadapter.mdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.requestHandler.beans.DWLServiceControllerHome;
import com.dalmeto.base.requestHandler.beans._DWLServiceController_Stub;
import com.dalmeto.base.util.ServiceLocator;
import com.dalmeto.host.MessagingAdapterTest;
import com.dalmeto.jmsadapter.util.DWLCustomerApp;
import com.dalmeto.management.config.client.Configuration;
import com.dalmeto.management.config.client.mbean.ConfigurationClientManager;

import java.io.Serializable;
import java.util.Properties;

import javax.jms.Queue;
import javax.jms.TextMessage;

import org.junit.Test;

public class MDBRequestReceiverBeanTest extends MessagingAdapterTest {

    @Test
    public void textRequestReachesTheHandlerThroughTheStubWithItsContext() throws Exception {
        // Looks up the handler home in JNDI and checks that create() gives the RMI-IIOP stub
        // class, so the request below reaches the handler through the remote stub.
        DWLServiceControllerHome home = (DWLServiceControllerHome) ServiceLocator.getInstance().getRemoteHome(
                "ejb/com/dalmeto/base/requestHandler/beans/DWLServiceController", DWLServiceControllerHome.class);
        assertTrue(home.create() instanceof _DWLServiceController_Stub);

        TextMessage request = session.createTextMessage("<TCRMService>find</TCRMService>");
        request.setStringProperty("RequestType", "custom");
        request.setStringProperty("Branch", "north");
        Queue replyTo = session.createQueue("ReplyTo");
        request.setJMSReplyTo(replyTo);
        request.setJMSType("inquiry");

        // The reply is found by the request's message id used as correlation id. Branch, which
        // this message sets, reaches the handler next to RequestType. The other context entries
        // are supplied by the part, since the message sets none of them.
        TextMessage response = (TextMessage) reply(send(request), REPLY_WAIT);
        // The response carries the request's reply-to queue and JMS type back unchanged.
        assertEquals(replyTo, response.getJMSReplyTo());
        assertEquals("inquiry", response.getJMSType());
        assertEquals("request: <TCRMService>find</TCRMService>\ncontext: {Branch=north, Constructor=TCRMService,"
                + " OperationType=All, Parser=TCRMService, RequestType=custom, ResponseType=standard,"
                + " TargetApplication=TCRM}", response.getText());
    }

    @Test
    public void requestCorrelationIdIsKeptWhenMessageIdMappingIsOff() throws Exception {
        Properties items = new Properties();
        items.load(getClass().getResourceAsStream("/DWLConfiguration.properties"));
        // With this item off, the reply must carry the request's own correlation id, order-17,
        // rather than its message id, and reply filters on exactly that value.
        items.setProperty("/IBM/MessagingAdapter/JMSQueue/JMSMessageMsgIdToCorrId/enabled", "false");
        Configuration.getConfiguration().setItems(items);
        try {
            TextMessage request = session.createTextMessage("<TCRMService/>");
            request.setJMSCorrelationID("order-17");
            send(request);
            assertNotNull(reply("order-17", REPLY_WAIT));
        } finally {
            // Reloads DWLConfiguration.properties into the shared static Configuration, which
            // undoes the override even when the assertion above fails.
            ConfigurationClientManager.getInstance().start(null, null);
        }
    }

    /**
     * The instance initializer runs after DWLCustomerApp's constructor, so these two assignments
     * replace whatever it set. The base class expects the error XML when errorXml is true and an
     * EJBException when it is false.
     */
    protected Serializable submitToAHandlerThatCannotBeCreated(final boolean errorXml) {
        return new DWLCustomerApp(DWLLoggerManager.getLogger(DWLCustomerApp.class)) {
            {
                nonXmlToOutbound = errorXml;
                dwlControllerHome = HOME_THAT_CANNOT_CREATE;
            }
        }.submit("<TCRMService/>");
    }
}
