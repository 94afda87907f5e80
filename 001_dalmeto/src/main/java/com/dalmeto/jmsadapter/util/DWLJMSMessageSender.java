/*
 * Sends adapter responses to an outbound JMS queue as text or bytes messages. init must run first:
 * it stores the control, reads the flags from configuration, and only when sending responses is
 * enabled does it look up the connection factory and the responses queue, then open the
 * connection, session and sender. Each send method builds a message on that session, optionally
 * copies headers through the message processor, and sends only when a connection exists. A JMS
 * send failure is logged and is rethrown as an EJBException only when commit-on-send-fail is off.
 * close releases the connection.
 */
package com.dalmeto.jmsadapter.util;

import com.dalmeto.base.DWLControl;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.base.util.ServiceLocator;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.jmsadapter.constant.ResourceBundleNames;
import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.client.Configuration;

import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

import javax.ejb.EJBException;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

public class DWLJMSMessageSender {

	public static final String copyright = "Licensed Materials -- Property of IBM\n"
			+ "(c) Copyright IBM Corp. 2004, 2008\n"
			+ "US Government Users Restricted Rights - Use, duplication or "
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	/**
	 * Base name of the resource bundle that setConfig loads during init.
	 */
	private static final String bName = "DWLMessagingAdapter";

	/**
	 * Called only when copyJMSHeader is on, to copy header data onto each outgoing message.
	 */
	protected DWLJMSMessageProcessor messageProcessor = null;

	protected IDWLLogger logger;

	protected Queue outboundQueue = null;

	protected QueueConnection qConnection = null;

	protected QueueSender qSender = null;

	protected QueueSession qSession = null;

	protected ResourceBundle jmsBundle;

	protected String outboundQueueName = null;

	protected boolean copyJMSHeader;

	protected boolean mapMsgIdToCorrId;

	protected boolean qSessionTransacted;

	/**
	 * Stays false if the configuration read fails early, and then init opens no connection.
	 */
	protected boolean sendResponse = false;
	
	/**
	 * Defaults to true, so send failures are only logged unless the configuration turns this off.
	 */
	protected boolean commitOnSendFail = true;

	private static final String ERROR_CREATE_CONNECTION_FAILED = "Error_DWLJMSMessageSender_CreateConnectionFailed";

	private static final String ERROR_INITIALIZE_OUTBOUND_QUEUE_FAILED = "Error_DWLJMSMessageSender_InitializeOutboundQueueFailed";

	private static final String ERROR_CAN_NOT_SEND_JMSMESSAGE = "Error_DWLJMSMessageSender_CanNotSendJMSMessage";

	/**
	 * Message property that tells the receiver which charset encoded the bytes body.
	 */
	private static final String RESPONSE_ENCODING = "Response_encoding";
	
	/**
	 * Supplies the config context for every configuration lookup, so it must be set before
	 * setConfig runs.
	 */
	private DWLControl theControl;

	/**
	 * Creates a sender with the given logger and message processor.
	 * 
	 * @param logger
	 * @param msgProc
	 */
	public DWLJMSMessageSender(IDWLLogger logger,
			DWLJMSMessageProcessor msgProc) {
		this.logger = logger;
		this.messageProcessor = msgProc;
	}

	/**
	 * Reads the Configuration properties from resource bundle and initializes
	 * local variables.
	 */
	public void init(DWLControl theControl) {
		// Must come first because setConfig reads the config context from the control.
		this.setControl(theControl);
		setConfig(DWLJMSMessageSender.bName);
		// When the flag is off, qSession and qSender stay null, and the send methods dereference
		// qSession.
		if (sendResponse) {
			qConnection = getConnectionFromJNDI();
			// Depends on outboundQueue, which getConnectionFromJNDI sets as a side effect, so the
			// two calls must run in this order.
			initOutboundQueue(qConnection);
		}
	}

	/**
	 * Sends message of type javax.jms.TextMessage to OUTBOUND queue
	 * 
	 * @param txt
	 */
	public void sendJMSMessage(String txt) {

		try {
			TextMessage txtMsg = qSession.createTextMessage(txt);
			if (this.copyJMSHeader) {
				messageProcessor.copyMsgHeader(txtMsg, mapMsgIdToCorrId);
			}

			// A null connection means the message is built but nothing is sent and no error is
			// raised.
			if (this.qConnection != null) {
				qSender.send(txtMsg);

			}
		} catch (JMSException jme) {

			// Logs the linked provider exception's message, or null if there is none, followed by
			// the JMS exception's own message.
			logger
					.error(ResourceBundleHelper.resolve(
							ResourceBundleNames.MESSAGING_ADAPTER_STRINGS,
							ERROR_CAN_NOT_SEND_JMSMESSAGE, new Object[] {
									jme.getLinkedException() == null ? null
											: jme.getLinkedException()
													.getLocalizedMessage(),
									jme.getLocalizedMessage() }));
			// With the default true, the failure is swallowed and the method returns normally.
			if (!commitOnSendFail)
				throw new EJBException(jme);
		}

	}
	/**
	 * Sends JMS Message of type <code>javax.jms.BytesMessage</code>
	 * @param txt
	 */
	
	public void sendByteMessage(String txt){
		BytesMessage msg = null;
		String encoding=null;
		
		try {
			// Any failure here, including a missing item, leaves encoding null.
			encoding=Configuration.getConfiguration().getConfigItem(
					"/IBM/MessagingAdapter/Response/encoding",
					theControl.retrieveConfigContext()).getValue();
		} catch (Exception e) {
			
			//do nothing
		}
		try {
			msg =qSession.createBytesMessage();
			byte[] bytesMessBody = null;
			// A null encoding uses the platform default charset; for example, a configured "UTF-8"
			// encodes the text in UTF-8 and also sets the encoding property.
			if(encoding==null){
				bytesMessBody = txt.getBytes();
			}else{
				bytesMessBody = txt.getBytes(encoding);
			}
			msg.writeBytes(bytesMessBody);
			if(encoding!=null){
				msg.setStringProperty(RESPONSE_ENCODING,encoding);
			}
			
			
			
			if (this.copyJMSHeader) {
				messageProcessor.copyMsgHeader(msg,mapMsgIdToCorrId);
			}
			
			if (qConnection != null) {
				qSender.send(msg);

			}
			
		} catch (JMSException jme) {
			
			logger
					.error(ResourceBundleHelper.resolve(
							ResourceBundleNames.MESSAGING_ADAPTER_STRINGS,
							ERROR_CAN_NOT_SEND_JMSMESSAGE, new Object[] {
									jme.getLinkedException() == null ? null
											: jme.getLinkedException()
													.getLocalizedMessage(),
									jme.getLocalizedMessage() }));
			if (!commitOnSendFail)
				throw new EJBException(jme);
		} catch(UnsupportedEncodingException enc){
			logger.error(enc.getLocalizedMessage());
			throw new EJBException(enc);
		}
	}

	/**
	 * Closes the connection to the OUTBOUND queue.
	 */
	public void close() {
		try {
			// Under the JMS API, closing the connection also closes the session and sender created
			// from it.
			if (qConnection != null)
				qConnection.close();
		} catch (JMSException jme) {
			logger.error(jme.getLocalizedMessage());
		}
	}

	/**
	 * Checks if response should be sent to OUTBOUND queue.
	 */
	public boolean getSendResponseFlag() {
		return this.sendResponse;
	}

	/**
	 * get all the configuration parameters from the configuration file.
	 * 
	 * @param baseName
	 */
	protected void setConfig(String baseName) {
		// ResourceBundle.getBundle throws MissingResourceException when the bundle is absent, and
		// it is not caught here.
		jmsBundle = ResourceBundle.getBundle(baseName);
		// Items are read in order, and a ManagementException stops the rest; for example, a
		// failure on the header-copy item leaves copyJMSHeader and mapMsgIdToCorrId false and
		// commitOnSendFail true.
		try {
			String activeQGroup = Configuration
					.getConfiguration()
					.getConfigItem(
							"/IBM/MessagingAdapter/JMSQueue/activeQueueGroup",
							theControl.retrieveConfigContext()).getValue();
			this.sendResponse = Configuration
					.getConfiguration()
					.getConfigItem(
							"/IBM/MessagingAdapter/JMSQueue/SendResponseToOUTBOUND/enabled",
							theControl.retrieveConfigContext())
					.getBooleanValue();
			this.copyJMSHeader = Configuration
					.getConfiguration()
					.getConfigItem(
							"/IBM/MessagingAdapter/JMSQueue/JMSMessageHeaderCopy/enabled",
							theControl.retrieveConfigContext())
					.getBooleanValue();
			this.mapMsgIdToCorrId = Configuration
					.getConfiguration()
					.getConfigItem(
							"/IBM/MessagingAdapter/JMSQueue/JMSMessageMsgIdToCorrId/enabled",
							theControl.retrieveConfigContext())
					.getBooleanValue();
			
			this.commitOnSendFail = Configuration.getConfiguration().getConfigItem(
					"/IBM/MessagingAdapter/Exeption/CommitOnSendFail/enabled",
					theControl.retrieveConfigContext()).getBooleanValue();
		} catch (ManagementException mge) {

			// do nothing
		}
	}

	/**
	 * create self managed connection from queue connection factory.
	 */
	protected QueueConnection getConnectionFromJNDI() {
		// Returns null on any failure, after logging it.
		QueueConnection queueConnection = null;
		try {

			ServiceLocator serviceLocator = ServiceLocator.getInstance();
			QueueConnectionFactory factory = serviceLocator.getQueueConnectionFactory("jms/QueueConnectionFactory");
			if (logger.isFineEnabled())
				logger.fine("QueueConnectionFactory: " + factory);

			// Stored on the field, not returned, for initOutboundQueue to use.
			this.outboundQueue = serviceLocator.getQueue("jms/ResponsesQueue");

			queueConnection = factory.createQueueConnection();
			if (logger.isFineEnabled())
				logger.fine("DWLJMSMessageSender:getConnectionFromJNDI(): QueueConnection:"
						+ queueConnection);

		} catch (JMSException jme) {
			logger.error(ResourceBundleHelper.resolve(
					ResourceBundleNames.MESSAGING_ADAPTER_STRINGS,
					ERROR_CREATE_CONNECTION_FAILED,
					new Object[] { jme.getLocalizedMessage() }));
		} catch (Exception ne) {
			logger.error(ResourceBundleHelper.resolve(
					ResourceBundleNames.MESSAGING_ADAPTER_STRINGS,
					ERROR_CREATE_CONNECTION_FAILED,
					new Object[] { ne.getLocalizedMessage() }));
		}
		return queueConnection;
	}

	/**
	 * Initialize outbound queue
	 * 
	 * @param qConn
	 */
	protected void initOutboundQueue(QueueConnection qConn) {
		try {

			this.qConnection.start();
			// A non-transacted, auto-acknowledge session makes each send take effect on its own,
			// without a session commit.
			this.qSession = qConnection.createQueueSession(false,
					javax.jms.Session.AUTO_ACKNOWLEDGE);
			this.qSender = this.qSession.createSender(this.outboundQueue);

		} catch (JMSException jme) {

			logger.error(ResourceBundleHelper.resolve(
					ResourceBundleNames.MESSAGING_ADAPTER_STRINGS,
					ERROR_INITIALIZE_OUTBOUND_QUEUE_FAILED,
					new Object[] { jme.getLocalizedMessage() }));

		}
	}

	/**
	 * Must be called before setConfig, which init guarantees by calling this first.
	 */
	public void setControl(DWLControl theControl) {
		this.theControl = theControl;
	}
}
