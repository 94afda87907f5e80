/*
 * Receives JMS requests as a message-driven bean and runs each one through the WCC request
 * handler. For every message, onMessage creates a fresh DWLControl and re-initialises the
 * processor, customer app and sender with it. It then extracts the request text and the non-JMS
 * message properties, submits them, and sends the response back in the same form as the inbound
 * message when the sender's flag allows. The three helpers are built once in ejbCreate and reused,
 * so ejbCreate must run before any message arrives. Every failure surfaces as a runtime exception.
 */
package com.dalmeto.jmsadapter.mdb;

import com.dalmeto.base.DWLControl;
import com.dalmeto.base.TransactionContextManager;
import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.jmsadapter.constant.ResourceBundleNames;
import com.dalmeto.jmsadapter.util.DWLCustomerApp;
import com.dalmeto.jmsadapter.util.DWLJMSMessageProcessor;
import com.dalmeto.jmsadapter.util.DWLJMSMessageSender;
import com.dalmeto.management.config.client.mbean.ConfigurationClientManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.ejb.EJBException;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public class MDBRequestReceiverBean implements javax.ejb.MessageDrivenBean, javax.jms.MessageListener {

    public static final String copyright = "Licensed Materials -- Property of IBM\n"
        + "(c) Copyright IBM Corp. 2004, 2008\n" +
            "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
    private final static IDWLLogger logger = DWLLoggerManager.getLogger(MDBRequestReceiverBean.class);

    private javax.ejb.MessageDrivenContext fMessageDrivenCtx;

    private static final String ERROR_NOT_TEXT_MESSAGE = "Error_MDBRequestReceiverBean_NotTextMessage";
    private static final String ON_MESSAGE_PREFIX = "MDBRequestReceiverBean:onMessage():";

    // dwl req-res client side bits
    private DWLCustomerApp dwlCustomerApp;
    private DWLJMSMessageProcessor dwlJMSMsgProcessor;
    private DWLJMSMessageSender dwlJMSSendMessage;
    /**
     * Set from the sender on each message and read only within onMessage.
     */
    private boolean sendJMSResponse;    
    
    /**
     * Load mbean configuration
     */
    static {
    	// Starts the configuration client once when the class loads. Any Throwable, Errors
    	// included, is only logged, so the bean class still loads.
    	try {
			ConfigurationClientManager mgr = ConfigurationClientManager.getInstance();
			mgr.start(null,null);
		} 
    	catch (java.lang.Throwable e) {			
    		logger.error(e);
		}    	
    }
    
    public void setMessageDrivenContext(javax.ejb.MessageDrivenContext ctx) {
        fMessageDrivenCtx = ctx;
    }

    public javax.ejb.MessageDrivenContext getMessageDrivenContext() {
        return fMessageDrivenCtx;
    }

    public void ejbCreate() {
        if (logger.isFineEnabled()) {
            logger.fine("Inside ejbCreate: message context is: " + this.getMessageDrivenContext());
        }

        // The sender is given this same processor instance, so both work with whatever the
        // processor holds, such as the inbound message set in onMessage.
        dwlCustomerApp = new DWLCustomerApp(logger);
        dwlJMSMsgProcessor = new DWLJMSMessageProcessor(logger);
        dwlJMSSendMessage = new DWLJMSMessageSender(logger, dwlJMSMsgProcessor);
    }

    public void ejbRemove() {
    }

    // Use the onMessage method to invoke the WCC request handler.
    public void onMessage(Message msg) {
    	
        String dwlCustRequest = null;
        String dwlCustStrResponse = null;
        HashMap requestMap = null;
        boolean isByteMessage = false;
        
        // Each message gets its own DWLControl. Re-initialising the helpers also re-reads
        // configuration and repeats the controller home lookup. These calls sit outside the try,
        // so an exception from them propagates without the logging or the close in finally.
        DWLControl theControl = TransactionContextManager.createControl();
        dwlJMSMsgProcessor.init(theControl);
        dwlCustomerApp.init(theControl);
        dwlJMSSendMessage.init(theControl);

        try {            
            if (logger.isFineEnabled()) {
                logger.fine(ON_MESSAGE_PREFIX + " inside the message driven bean");
            }
            
            // Stored before anything else so later header copying for the reply refers to this
            // inbound message.
            dwlJMSMsgProcessor.setInboundMessage(msg);
            
            // Only text and bytes messages are accepted; isByteMessage later chooses a bytes reply
            // over a text reply.
            if (msg instanceof TextMessage) {
                dwlCustRequest = dwlJMSMsgProcessor.getDWLCustomerRequest(msg);
            } else if (msg instanceof BytesMessage) {
                isByteMessage = true;
                dwlCustRequest = dwlJMSMsgProcessor.getDWLCustomerRequest(msg);
            } else {
                //can't handle anything other than text or bytes
                String errorMsg = ResourceBundleHelper.resolve(ResourceBundleNames.MESSAGING_ADAPTER_STRINGS,
                        ERROR_NOT_TEXT_MESSAGE);
                logger.error(errorMsg);
                throw new javax.ejb.EJBException(errorMsg);
            }
            
            // get the context from the JMS Message
            requestMap = dwlJMSMsgProcessor.getRequestContext(msg);
            
            if(logger.isFineEnabled())
                logger.fine(ON_MESSAGE_PREFIX + "WCC Request String: " + dwlCustRequest);

            // pass the request to the wcc request handler
            if (!requestMap.isEmpty()) {
                dwlCustStrResponse = (String) dwlCustomerApp.submit(requestMap, dwlCustRequest);
            } else {
                dwlCustStrResponse = (String) dwlCustomerApp.submit(dwlCustRequest);
            }
            
            if(logger.isFineEnabled())            
                logger.fine(ON_MESSAGE_PREFIX + "WCC Response String: " + dwlCustStrResponse);

            // The response may be null when the handler reported a response exception and
            // returning it is switched off in configuration.
            sendJMSResponse = dwlJMSSendMessage.getSendResponseFlag();

            // The reply mirrors the inbound type: a bytes request gets a bytes reply, anything
            // else a text reply.
            if (sendJMSResponse && isByteMessage) {
                dwlJMSSendMessage.sendByteMessage(dwlCustStrResponse);
            } else if (sendJMSResponse) {
                dwlJMSSendMessage.sendJMSMessage(dwlCustStrResponse);
            }

        } catch (RuntimeException rte) {
            // RuntimeExceptions pass through unchanged, including the EJBException thrown above
            // for other message types; the checked exceptions below are wrapped in EJBException.
            logger.error(rte.getLocalizedMessage());
            // throw runtime exceptions as is
            throw rte;
        } catch (JMSException jmsEx) {
            logger.error(jmsEx.getLocalizedMessage());
            throw new EJBException(jmsEx);
        } catch (UnsupportedEncodingException enc) {
            logger.error(enc.getLocalizedMessage());
            throw new EJBException(enc);
        } catch (Exception ex) {
            logger.error(ex.getLocalizedMessage());
            throw new EJBException(ex);
        } finally {
            // Runs after success and after every exception thrown inside the try.
            dwlJMSSendMessage.close();
        }

    }
}
