/*
 * Runs the shared messaging-adapter tests against the jmsadapter part and adds two of its own. One
 * checks which message properties reach the handler's context, and the other checks how
 * DWLCustomerApp fails when its settings bundle lacks a key.
 */
package com.dalmeto.jmsadapter.mdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.host.MessagingAdapterTest;
import com.dalmeto.jmsadapter.util.DWLCustomerApp;

import java.io.Serializable;
import java.util.MissingResourceException;

import javax.jms.TextMessage;

import org.junit.Test;

public class MDBRequestReceiverBeanTest extends MessagingAdapterTest {

    @Test
    public void textRequestReachesTheHandlerWithTheListedHeadersOnly() throws Exception {
        TextMessage request = session.createTextMessage("<TCRMService>find</TCRMService>");
        request.setStringProperty("RequestType", "custom");
        // A blank Parser and Branch are both set. The expected context below shows Branch dropped
        // and Parser still TCRMService, so a blank value does not replace the part's own.
        request.setStringProperty("Parser", " ");
        request.setStringProperty("Branch", "north");

        String id = send(request);
        TextMessage response = (TextMessage) reply(id, REPLY_WAIT);
        // In this part the reply's correlation id is the request's message id.
        assertEquals(id, response.getJMSCorrelationID());
        assertEquals("request: <TCRMService>find</TCRMService>\ncontext: {Constructor=TCRMService,"
                + " OperationType=All, Parser=TCRMService, RequestType=custom, ResponseType=standard,"
                + " TargetApplication=TCRM}", response.getText());
    }

    @Test
    public void bundleWithoutAKeyFailsTheSettings() throws Exception {
        try {
            new DWLCustomerApp(DWLLoggerManager.getLogger(DWLCustomerApp.class)) {
                {
                    // The settings are read while the object is being built, so the
                    // MissingResourceException leaves the constructor, and reaching the catch is
                    // the passing path.
                    setConfig("MissingKeyMessagingAdapter");
                }
            };
            fail("settings without dwlcustomer.exception.nonXmlToOutboundQueue");
        } catch (MissingResourceException expected) {
        }
        // The {0} placeholder is cut from the bundle message so that errorLogged's contains check
        // looks for the message's fixed text.
        assertTrue(errorLogged(adapterString("Error_DWLCustomerApp_SetParametersFailed").replace("{0}", "")));
    }

    /**
     * The initializer runs after the superclass constructor, so it overrides nonXmlToOutbound and
     * the handler home before submit is called.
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
