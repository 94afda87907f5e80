/*
 * Sends response strings to the outbound JMS queue, as text or bytes messages. The constructor
 * first reads the settings from a resource bundle. Only when the send-response setting is true
 * does it look up the connection factory and queue through ServiceLocator, open a connection, and
 * build a session and sender on it. Both send methods use that session and sender and can have the
 * processor copy the request header onto the response. close() releases the connection.
 */
package com.dalmeto.jmsadapter.util;

import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.base.util.ServiceLocator;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.UnsupportedEncodingException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.ejb.EJBException;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

public class DWLJMSMessageSender
{
    public final static String copyright = "Licensed Materials -- Property of IBM\n" + "(c) Copyright IBM Corp. 2004, 2006\n"
            + "US Government Users Restricted Rights - Use, duplication or disclosure "
            + "restricted by GSA ADP Schedule Contract with IBM Corp.";

    /**
     * Base name of the resource bundle that the constructor passes to setConfig.
     */
    private static final String bName = "DWLMessagingAdapter";

    protected DWLJMSMessageProcessor messageProcessor = null;

    protected IDWLLogger logger;

    // Queue broker
    protected Queue outboundQueue = null;

    protected QueueConnection qConnection = null;

    protected QueueSender qSender = null;

    protected QueueSession qSession = null;

    // JMS Binding Resource Bundle, has the information from the properties file .
    protected ResourceBundle jmsBundle;

    protected String outboundQueueName = null;

    // If true, copy the JMS header from request msg to response msg
    protected boolean copyJMSHeader;

    // If true, map the Request msg id to response msg correlation id
    protected boolean mapMsgIdToCorrId;

    // If true, session is transacted
    protected boolean qSessionTransacted;

    /**
     * Default false, so no connection, session or sender is built unless the bundle sets
     * JMSQueue.SendResponseToOUTBOUND to true.
     */
    protected boolean sendResponse = false;

    /**
     * Default true: a failed JMS send is only logged. When false, it is rethrown as an
     * EJBException.
     */
    protected boolean commitOnSendFail = true;

    // I18N support
    private final static String ERROR_CREATE_CONNECTION_FAILED = "Error_DWLJMSMessageSender_CreateConnectionFailed";

    private static final String ERROR_INITIALIZE_OUTBOUND_QUEUE_FAILED = "Error_DWLJMSMessageSender_InitializeOutboundQueueFailed";

    private static final String ERROR_CAN_NOT_SEND_JMSMESSAGE = "Error_DWLJMSMessageSender_CanNotSendJMSMessage";
    
	private static final String RESPONSE_ENCODING = "Response_encoding";

    public DWLJMSMessageSender(IDWLLogger aLogger, DWLJMSMessageProcessor aProcessor)
    {
        super();
        logger = aLogger;
        messageProcessor = aProcessor;
        // Configuration must be read first, because sendResponse decides whether any JMS resources
        // are created.
        setConfig(bName);
        if (sendResponse)
        {
            qConnection = getConnectionFromJNDI();
            // initOutboundQueue works on the qConnection field, not on its argument, so the field
            // has to be assigned on the line above.
            initOutboundQueue(qConnection);
        }

    }

    public void sendJMSMessage(String aRespMsg)
    {
        try
        {
            TextMessage responseMsg = qSession.createTextMessage(aRespMsg);

            // Copy Msg Header
            if (copyJMSHeader)
            {
                // The processor copies header values onto the response. When mapMsgIdToCorrId is
                // set, it maps the request message id to the response correlation id.
                messageProcessor.copyMsgHeader(responseMsg, mapMsgIdToCorrId);
            }

            // With no connection the message is built but silently not sent.
            if (qConnection != null)
            {
                qSender.send(responseMsg);
            }
        }
        catch (JMSException e)
        {
            // The log text gets two arguments: the linked exception's message (null when there is
            // none) and the JMSException's own message.
            logger.error(ResourceBundleHelper.resolve("com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",
                    ERROR_CAN_NOT_SEND_JMSMESSAGE, new Object[] {
                            e.getLinkedException() != null ? e.getLinkedException().getLocalizedMessage() : null,
                            e.getLocalizedMessage() }));
            if (!commitOnSendFail)
                throw new EJBException(e);
        }

    }

	/* Create and send response as bytes message instead of text message.*/
    public void sendByteMessage(String aRespMsg) {
		// The encoding comes from the Response_encoding bundle key. Any failure while reading it,
		// such as a missing key, falls back to the platform default charset.
		byte[] responseBytes = null;
		String responseEncoding = null;
		try {
			responseEncoding = jmsBundle.getString(RESPONSE_ENCODING);
		} catch (Exception ex) {
			responseEncoding = null;
		}

		try {

			BytesMessage responseMsg = qSession.createBytesMessage();
			if (responseEncoding == null) {
				responseBytes = aRespMsg.getBytes();
			} else {
				// For example, with Response_encoding=UTF-8, "é" becomes two bytes. An unknown
				// charset name throws UnsupportedEncodingException here.
				responseBytes = aRespMsg.getBytes(responseEncoding);

			}

			responseMsg.writeBytes(responseBytes);
			
			// The property is set only when an encoding was configured, so the receiver can decode
			// the bytes with the same charset.
			if (responseEncoding != null) {
				responseMsg.setStringProperty(RESPONSE_ENCODING,responseEncoding);
			}

			// Copy Msg Header
			if (copyJMSHeader) {
				messageProcessor.copyMsgHeader(responseMsg,
						mapMsgIdToCorrId);
			}

			if (qConnection != null) {

				qSender.send(responseMsg);

			}

		} catch (JMSException e) {

			logger.error(ResourceBundleHelper
					.resolve(
							"com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",
							ERROR_CAN_NOT_SEND_JMSMESSAGE,
							new Object[] {
									e.getLinkedException() != null ? e.getLinkedException()
											.getLocalizedMessage() : null,
									e.getLocalizedMessage() }));
			if (!commitOnSendFail)

				throw new EJBException(e);

		} catch (UnsupportedEncodingException e) {

			// Unlike JMS failures, an unsupported encoding is always rethrown, whatever
			// commitOnSendFail says.
			logger.error(e.getLocalizedMessage());

			throw new EJBException(e);

		}



	}

    /*
     * Closes the connection to the outbound queue, with its session and sender
     */
    public void close()
    {
        try
        {
            // Under JMS, closing a connection also closes its sessions and senders. A failure is
            // logged, not thrown.
            if (qConnection != null)
                qConnection.close();
        }
        catch (JMSException exc)
        {
            logger.error(exc.getLocalizedMessage());
        }
    }

    public boolean getSendResponseFlag()
    {
        return sendResponse;
    }

    /*
     * Read configuration values from the property file
     */
    protected void setConfig(String bName)
    {
        // This call is outside the try, so a missing bundle throws MissingResourceException out of
        // the constructor.
        jmsBundle = ResourceBundle.getBundle(bName); 

        try
        {
            // Required key; if missing, the remaining values keep their defaults
            jmsBundle.getString("JMSQueue.ActiveQueueGroup");
            // Keys are read in order, and a missing one stops the rest. For example, if
            // JMSQueue.JMSMessageHeaderCopy is absent, sendResponse is already set, but
            // copyJMSHeader stays false and commitOnSendFail stays true.
            String send = jmsBundle.getString("JMSQueue.SendResponseToOUTBOUND");
            // Boolean(String) is true only for "true", ignoring case. Any other text, such as
            // "yes", gives false.
            sendResponse = new Boolean(send).booleanValue();

            copyJMSHeader = ((new Boolean(jmsBundle.getString("JMSQueue.JMSMessageHeaderCopy"))).booleanValue());
            mapMsgIdToCorrId = ((new Boolean(jmsBundle.getString("JMSQueue.JMSMessageMsgIdToCorrId")))
                    .booleanValue());

            commitOnSendFail = new Boolean(jmsBundle.getString("dwlcustomer.exception.commitOnSendFail")).booleanValue();

        }
        catch (MissingResourceException mre)
        {
            // ignore. use default values
        }

    }

    protected QueueConnection getConnectionFromJNDI()
    {
        QueueConnection out = null;
        QueueConnectionFactory qcf = null;
        try
        {
            // Obtain JNDI environment
            ServiceLocator locator = ServiceLocator.getInstance();

            // Obtain Queue Connection Factory from JNDI
            qcf = locator.getQueueConnectionFactory("jms/QueueConnectionFactory");

            if (logger.isFineEnabled())
            {
                logger.fine("QueueConnectionFactory: " + qcf);
            }

        
            // The queue is stored in a field so that initOutboundQueue can create the sender for
            // it later.
            outboundQueue = locator.getQueue("jms/ResponsesQueue");
       

            out = qcf.createQueueConnection();

            if (logger.isFineEnabled())
            {
                logger.fine("DWLJMSMessageSender:getConnectionFromJNDI(): QueueConnection:" + out);
            }

        }
        catch (JMSException exc)
        {
            // On failure the error is logged and null is returned, though outboundQueue may
            // already be set.
            logger.error(ResourceBundleHelper.resolve("com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",
                    ERROR_CREATE_CONNECTION_FAILED, new Object[] { exc.getLocalizedMessage() }));
        }
        catch (Exception exc)
        {
            logger.error(ResourceBundleHelper.resolve("com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",
                    ERROR_CREATE_CONNECTION_FAILED, new Object[] { exc.getLocalizedMessage() }));
        }
        return out;

    }

    protected void initOutboundQueue(QueueConnection qConn)
    {
        try
        {
            qConnection.start(); // start it up
            // The session is non-transacted with AUTO_ACKNOWLEDGE, whatever the qSessionTransacted
            // field holds.
            qSession = qConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            qSender = qSession.createSender(outboundQueue);
           

        }
        catch (JMSException exc)
        {
            // A failure leaves qSession and qSender null. It is logged, not thrown.
            logger.error(ResourceBundleHelper.resolve("com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",
                    ERROR_INITIALIZE_OUTBOUND_QUEUE_FAILED, new Object[] { exc.getLocalizedMessage() }));
        }
    }
}
