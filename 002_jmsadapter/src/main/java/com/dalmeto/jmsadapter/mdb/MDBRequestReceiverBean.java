/*
 * Receives each JMS request, turns it into a request string, submits it to the customer service
 * controller, and may send the reply back over JMS. ejbCreate builds three helpers. The message
 * processor is handed to the sender, so both share the inbound message recorded at the start of
 * onMessage. The message type decides how the body is read and whether the reply is sent as bytes
 * or text. Every failure is logged and then thrown as a runtime exception to the container.
 */
package com.dalmeto.jmsadapter.mdb;

import com.dalmeto.base.logging.DWLLoggerManager;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.jmsadapter.util.DWLCustomerApp;
import com.dalmeto.jmsadapter.util.DWLJMSMessageProcessor;
import com.dalmeto.jmsadapter.util.DWLJMSMessageSender;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

/**
 * This is the Message Driven Bean that consumes the Customer Request from the request Queue as configured in 
 * the JMS Provider.
 * 
 */

public class MDBRequestReceiverBean implements MessageDrivenBean,
		MessageListener {

	public final static String copyright = "Licensed Materials -- Property of Example Corp\n"
			+ "(c) Copyright Example Corp. 2004, 2006\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	/**
	 * Set by the container; here it is only read for the creation log line.
	 */
	private MessageDrivenContext fMessageDrivenCtx;
	private static final IDWLLogger logger = DWLLoggerManager
			.getLogger(MDBRequestReceiverBean.class); // current logger

	private static final String ERROR_NOT_TEXT_MESSAGE = "Error_MDBRequestReceiverBean_NotTextMessage";
	private static final String ON_MESSAGE_PREFIX = "MDBRequestReceiverBean:onMessage():";

	private DWLCustomerApp dwlCustomerApp;

	private DWLJMSMessageProcessor dwlJMSMsgProcessor;

	private DWLJMSMessageSender dwlJMSSendMessage;

	/**
	 * Read once in ejbCreate; when false, onMessage processes the request but sends no reply.
	 */
	private boolean sendJMSResponse;

	public void setMessageDrivenContext(MessageDrivenContext msgCtx) {
		fMessageDrivenCtx = msgCtx;
	}

	public MessageDrivenContext getMessageDrivenContext() {
		return fMessageDrivenCtx;
	}

	public void ejbCreate() {
		if (logger.isFineEnabled())
			logger.fine("Inside ejbCreate: message context is: "
					+ this.getMessageDrivenContext());
		// DWLCustomerApp reads its configuration and looks up the controller home in its
		// constructor, so a missing bundle or home makes bean creation fail.
		dwlCustomerApp = new DWLCustomerApp(logger);
		dwlJMSMsgProcessor = new DWLJMSMessageProcessor(logger);
		dwlJMSSendMessage = new DWLJMSMessageSender(logger, dwlJMSMsgProcessor);
		sendJMSResponse = dwlJMSSendMessage.getSendResponseFlag();

	}

	public void ejbRemove() {
		dwlJMSSendMessage.close();
	}

	public void onMessage(Message message) {
		String stringMessage = null;
		String requestString = null;
		String responseString = null;
		boolean bytesMessageFlag = false;

		try {

			if (logger.isFineEnabled())
				logger
						.fine("MDBRequestReceiverBean:onMessage(): inside the message driven bean");
			// The bean instance is reused across messages, so the shared processor must be pointed
			// at the current message before anything reads its headers.
			dwlJMSMsgProcessor.setInboundMessage(message);
			if (message instanceof TextMessage) {
				requestString = dwlJMSMsgProcessor.getDWLCustomerRequest(message);
			} else if (message instanceof BytesMessage) {
				// Remembered so the reply goes out as a bytes message, matching the request.
				bytesMessageFlag = true;
				requestString = dwlJMSMsgProcessor.getDWLCustomerRequest(message);
			} else {
				// Any other message type is rejected; the EJBException passes through the
				// RuntimeException handler below, which logs it again.
				stringMessage = ResourceBundleHelper
						.resolve(
								"com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",
								ERROR_NOT_TEXT_MESSAGE);
				logger.error(stringMessage);
				throw new EJBException(stringMessage);
			}

			// Holds the message properties whose names do not start with "JMS" (in any case); if
			// none remain, the plain submit uses only the configured header values.
			HashMap requestContext = dwlJMSMsgProcessor.getRequestContext(message);
			if (logger.isFineEnabled())
				logger.fine("MDBRequestReceiverBean:onMessage():WCC Request String: "
						+ requestString);

			if (!requestContext.isEmpty()) {

				// The response can be null when the controller reports a response error and
				// configuration does not route it outbound.
				responseString = (String) dwlCustomerApp.submit(requestContext, requestString);
			} else {

				responseString = (String) dwlCustomerApp.submit(requestString);
			}
			if (logger.isFineEnabled())
				logger.fine("MDBRequestReceiverBean:onMessage():WCC Response String: "
						+ responseString);

			if (sendJMSResponse && bytesMessageFlag) {
				dwlJMSSendMessage.sendByteMessage(responseString);
			} else if (sendJMSResponse) {
				dwlJMSSendMessage.sendJMSMessage(responseString);
			}
		} catch (RuntimeException re) {
			logger.error(re.getLocalizedMessage());
			throw re;
		} catch (JMSException ex) {
			logger.error(ex.getLocalizedMessage());
			throw new EJBException(ex);
		} catch (UnsupportedEncodingException etb) {
			logger.error(etb.getLocalizedMessage());
			throw new EJBException(etb);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage());
			throw new EJBException(e);
		}
	}

}
