/*
 * Pulls the request text and context out of inbound JMS messages and copies reply headers from the
 * stored inbound message onto outbound ones. Text bodies are read directly. Bytes bodies are
 * decoded with an encoding from the Request_encoding message property, else from configuration,
 * else the platform default. getRequestContext turns every property whose name does not start with
 * JMS into a name/value map. copyMsgHeader reads inMsg, so setInboundMessage must be called first
 * for each message; init supplies the DWLControl used for the configuration lookup.
 */
package com.dalmeto.jmsadapter.util;

import com.dalmeto.base.DWLControl;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.jmsadapter.constant.ResourceBundleNames;
import com.dalmeto.management.config.client.Configuration;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.ejb.EJBException;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * Reads the request and context from inbound JMS messages and copies the
 * inbound JMS header information into outbound messages.
 */
public class DWLJMSMessageProcessor {
    public static final String copyright =  "Licensed Materials -- Property of IBM\n" +  
            "(c) Copyright IBM Corp. 2004, 2008\n" + "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
    private static final String bName = "DWLMessagingAdapter";

    protected IDWLLogger logger;

    /**
     * The current inbound message, replaced on each setInboundMessage; copyMsgHeader reads its
     * headers.
     */
    protected Message inMsg;

    // Exception Message Constants:
    private static final String EXCEPTION_REQUEST_NOT_XML = "Exception_DWLJMSMessageProcessor_RequestNotXML";
    private static final String ERROR_CAN_NOT_COPY_HEADER = "Error_DWLJMSMessageProcessor_CanNotCopyHeader";
    private static final String ERROR_CAN_NOT_GET_XML_REQUEST_FROM_JMSMESSAGE =
        "Error_DWLJMSMessageProcessor_CanNotGetXMLRequestFromJMSMessage";
    private static final String ERROR_CAN_NOT_ENCODE_MESSAGE = "Error_DWLJMSMessageProcessor_CanNotEncodeMessage";

    private static final String REQUEST_ENCODING = "Request_encoding";
    
    private ResourceBundle jmsBundle;

    private DWLControl theControl;

    public DWLJMSMessageProcessor(IDWLLogger logger) {
        super();

        this.logger = logger;
    }
    
    public void init(DWLControl theControl) {
        this.setControl(theControl);
    	
        try {
			// If the bundle is missing, the field keeps its previous value, which is null on the
			// first call.
			jmsBundle = ResourceBundle.getBundle(bName);
		} catch (MissingResourceException mre) {
			// if the resource is not available then simply don't set it.
		}
    }

    /**
     * Returns null for message types other than text or bytes; JMS and encoding failures are
     * logged and rethrown wrapped in EJBException.
     */
    public String getDWLCustomerRequest(Message msg) {
        String request = null;

        if (msg instanceof TextMessage) {
            try {
                request = getRequestFromTextMessage((TextMessage) msg);
            } catch (JMSException jme) {
                logger.error(ResourceBundleHelper.resolve(ResourceBundleNames.MESSAGING_ADAPTER_STRINGS,
                        ERROR_CAN_NOT_GET_XML_REQUEST_FROM_JMSMESSAGE, new Object[] { jme.getLocalizedMessage() }));
                throw new javax.ejb.EJBException(jme);
            }
        }
        
        if (msg instanceof BytesMessage) {
            try {
                request = getRequestFromBytesMessage((BytesMessage) msg);
            } catch (JMSException jme) {
                logger.error(ResourceBundleHelper.resolve(ResourceBundleNames.MESSAGING_ADAPTER_STRINGS,
                        ERROR_CAN_NOT_GET_XML_REQUEST_FROM_JMSMESSAGE, new Object[] { jme.getLocalizedMessage() }));
                throw new javax.ejb.EJBException(jme);
            } catch (UnsupportedEncodingException e) {
                logger.error(ResourceBundleHelper.resolve(ResourceBundleNames.MESSAGING_ADAPTER_STRINGS,
                        ERROR_CAN_NOT_ENCODE_MESSAGE, new Object[] { e.getLocalizedMessage() }));
                throw new javax.ejb.EJBException(e);
            }
        }
        
        return request;
    }

    private String getRequestFromTextMessage(TextMessage msg) throws JMSException {
        return msg.getText();
    }

    private String getRequestFromBytesMessage(BytesMessage msg) throws JMSException, UnsupportedEncodingException {
        
        /*
         * Code for retrieving message encoding from JMS Header
         */
        String encoding = null;

        // Encoding precedence is the Request_encoding property, then the configured request
        // encoding, then the platform default. For example, with no property and UTF-8 configured,
        // the body is decoded as UTF-8.
        try {
            encoding = msg.getStringProperty(REQUEST_ENCODING);
        } catch (Exception e) {
            // if the property is not available then simply don't set it.
        }
        
        if (encoding == null) {
	        try {
	            encoding = Configuration.getConfiguration().getConfigItem(
	                    "/IBM/MessagingAdapter/Request/encoding", theControl.retrieveConfigContext()).getValue();
	        } catch (Exception e) {
	            // if the configuration is not available then simply don't set it.
	        }
        }
        
        String request = null;
        
        // Reads the whole body in one call; the long length is cast to int, so the body must fit
        // in an int-sized array.
        long length = msg.getBodyLength();
		byte[] bytesMessBody = new byte[(int) length];
		msg.readBytes(bytesMessBody);
		
		// An unrecognised encoding name makes the String constructor throw
		// UnsupportedEncodingException.
		if (encoding ==  null)
			request = new String(bytesMessBody);
			
		else
			request = new String(bytesMessBody, encoding);

        return request;
    }
   
    /**
     * Reads every property as a string, which JMS converts from the other property types.
     */
    public HashMap getRequestContext(Message msg) throws Exception {

        HashMap hmap = new HashMap();
        
        try {
            Enumeration names = msg.getPropertyNames();
            
            String name = null;
            String value = null;
            
            while (names.hasMoreElements()) {
                name = (String) names.nextElement();
                value = msg.getStringProperty(name);
                
                // properties prefixed with "JMS" (any case) are provider headers, not request context
                if (name.regionMatches(true, 0, "JMS", 0, 3)) {
                	// Excluded names are logged at info without an isInfoEnabled check. For
                	// example, JMSXDeliveryCount and jmsType are dropped, while RequestType is
                	// kept.
                	logger.info("Exclude name/value from JMS header: name=" + name + "; value=" + value);
                } 
                else hmap.put(name,value);
            }        	
        	
            if(logger.isInfoEnabled()) {            	
            	logger.info("Include name/value from JMS header:");
                Iterator it = hmap.keySet().iterator();
            	while (it.hasNext()) {
            		name = (String)it.next();
            		value = (String)hmap.get(name);
            		logger.info("name=" + name + "; value=" + value );
            	}	    		
            }
        	
            return hmap;
        } catch (JMSException e) {
            logger.error(e.getLocalizedMessage());
            // Rethrown unchanged after logging; onMessage wraps it in EJBException.
            throw e;
        }
        
    }

    public void setInboundMessage(Message message) {
        inMsg = message;
    }

    /**
     * Sets correlation ID, destination, reply-to and type on msg from inMsg and returns the same
     * msg. With mapMessIdToCorrId true, the reply correlates to the inbound message ID; otherwise
     * the inbound correlation ID is passed on. A JMSException is only logged, so msg may come back
     * with only some headers copied.
     */
    public Message copyMsgHeader(Message msg, boolean mapMessIdToCorrId) {
        try {
            if (mapMessIdToCorrId) { // if message ID is to be copied to correlation ID
                msg.setJMSCorrelationID(inMsg.getJMSMessageID());
            } else {
                msg.setJMSCorrelationID(inMsg.getJMSCorrelationID());
            }

            msg.setJMSDestination(inMsg.getJMSDestination());
            msg.setJMSReplyTo(inMsg.getJMSReplyTo());
            msg.setJMSType(inMsg.getJMSType());

        } catch (JMSException jme) {
            logger.error(ResourceBundleHelper.resolve(ResourceBundleNames.MESSAGING_ADAPTER_STRINGS,
                    ERROR_CAN_NOT_COPY_HEADER, new Object[] { jme.getLocalizedMessage() }));
        }

        return msg;
    }
    
	public void setControl(DWLControl theControl) {
		this.theControl = theControl;
	}
}
