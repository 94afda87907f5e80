package com.dalmeto.jmsadapter.util;

import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.ejb.EJBException;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * This class provides methods to process the inbound JMS Message.
 * The inbound JMS Message is handled differently depending on the type of 
 * message. 
 * 
 */

public class DWLJMSMessageProcessor {
	public final static String copyright = "Licensed Materials -- Property of Example Corp\n"
		+ "(c) Copyright Example Corp. 2004, 2006\n"
		+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private final static String bName = "DWLMessagingAdapter";
	
	protected IDWLLogger logger = null;  //The handle of the logger instance to log error and status messages.
	/**
	 * Set by setInboundMessage and read by copyMsgHeader. It holds the most recent inbound
	 * message.
	 */
	protected Message inMsg = null;
	private static final String EXCEPTION_REQUEST_NOT_XML ="Exception_DWLJMSMessageProcessor_RequestNotXML";
	private static final String ERROR_CAN_NOT_COPY_HEADER = "Error_DWLJMSMessageProcessor_CanNotCopyHeader";
	private static final String ERROR_CAN_NOT_GET_XML_REQUEST_FROM_JMSMESSAGE = "Error_DWLJMSMessageProcessor_CanNotGetXMLRequestFromJMSMessage";
	private static final String ERROR_CAN_NOT_ENCODE_MESSAGE = "Error_DWLJMSMessageProcessor_CanNotEncodeMessage";
	private static final String REQUEST_ENCODING = "Request_encoding";
	private ResourceBundle jmsBundle;
	
	
	public DWLJMSMessageProcessor(IDWLLogger logger) {
		super();
		this.logger = logger;
		// A missing bundle is tolerated and jmsBundle stays null. Lookups of the bundle encoding
		// then fail inside their own catch, and no encoding is found there.
		try {
			jmsBundle = ResourceBundle.getBundle(bName);
		}
		catch (MissingResourceException re) {
			
		}
	}


	/**
	 * Create the Customer Request String from the incoming javax.jms.Message.
	 *  
	 *  The text of a javax.jms.TextMessage is returned as is and the body of a
	 *  javax.jms.BytesMessage is decoded into a String. Any other message type yields null.
	 *  
	 * @param Message
	 *   		The javax.jms.Message instance 
	 *   @exception EJBException Wraps JMSException and UnsupportedEncodingException.
	 * @return Customer Request as a String.
	 */	
	public String getDWLCustomerRequest(Message message) {
		String	customerRequest = null;
		
		// The two type checks are independent. A message of any other type falls through and null
		// is returned.
		if ( message instanceof TextMessage ){
			try {
				customerRequest = getRequestFromTextMessage((TextMessage)message);
			} catch (JMSException ex) {
				logger.error(ResourceBundleHelper.resolve("com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",ERROR_CAN_NOT_GET_XML_REQUEST_FROM_JMSMESSAGE,new Object[]{ex.getLocalizedMessage()}));
				throw new EJBException(ex);
			}
		}
		
		if ( message instanceof BytesMessage ){
			try {
				customerRequest = getRequestFromBytesMessage((BytesMessage)message);
			} catch ( JMSException eb) {
				logger.error(ResourceBundleHelper.resolve("com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",ERROR_CAN_NOT_GET_XML_REQUEST_FROM_JMSMESSAGE,new Object[]{eb.getLocalizedMessage()}));
				throw new EJBException(eb);
			}
			catch (UnsupportedEncodingException etb) {
				logger.error(ResourceBundleHelper.resolve("com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",ERROR_CAN_NOT_ENCODE_MESSAGE,new Object[]{etb.getLocalizedMessage()}));
				throw new EJBException(etb);
			}
		}		
		return customerRequest;
	}

	/**
	 * Create a String object based on the incoming JMS TextMessage.
	 * 
	 * @param TextMessage
	 *            The incoming JMS TextMessage instance
	 * @return Customer Request as a String
	 * @see TextMessage
	 */
	private String getRequestFromTextMessage(TextMessage textMessage)
	throws JMSException {
			return textMessage.getText();
	}

	/**
	 * Create a String object based on the incoming JMS BytesMessage.
	 * 
	 * @param BytesMessage
	 *            The incoming JMS BytesMessage instance
	 * @return Customer Request as a String. The character encoding is taken 
	 * 		from the message property REQUEST_ENCODING or, if absent, from the 
	 * 		configuration entry of the same name. Otherwise the default
	 * String constructor will be used
	 * @see BytesMessage
	 */

	private String getRequestFromBytesMessage(BytesMessage bytesMessage)
	throws JMSException, UnsupportedEncodingException {
		String encoding =null;
		try{
			// Any failure reading the property is treated the same as an absent property.
			encoding =bytesMessage.getStringProperty(REQUEST_ENCODING);
		}catch(Exception ex)
		{
			
		}
		if(encoding==null)
		{
			try{
			   // A null jmsBundle or a missing key is caught here, so encoding stays null.
			   encoding = jmsBundle.getString(REQUEST_ENCODING);
			}catch(Exception ex)
			{
				
			}
			
		}
		
		String rslt =null;
		byte target[] = null;
		// The full body length is allocated, so one readBytes call fills the whole array.
		long length = bytesMessage.getBodyLength();
		
		target = new byte[(int) length];
		bytesMessage.readBytes(target);
		
		// No encoding from the message or the configuration: the platform default charset is used.
		if(encoding==null)
		   rslt =  new String(target);
		else
		   rslt =  new String(target,encoding);

		return rslt;
	}

	/**
	 * This method will load all the message properties from the incoming JMS Message and 
	 * place them into the HashMap and this HashMap object will be passed onto the
	 * Customer Request Handler. Properties whose names begin with "JMS" are not
	 * included.
	 * 
	 * @param inMsg
	 *            The javax.jms.Message
	 * @return dwlContext The HashMap containing all the message properties
	 * @exception JMSException,
	 *                Exception
	 */

	public HashMap getRequestContext(Message inMsg) throws Exception {

		HashMap dwlContext = new HashMap();

		try {
			Enumeration elements = inMsg.getPropertyNames();
		
			String propName = null;
			String propValue = null;
			while (elements.hasMoreElements()) {
				propName = (String) elements.nextElement();
				// getStringProperty returns non-string properties in their string form, so every
				// value stored is a String or null.
				propValue = inMsg.getStringProperty(propName);

				// Case-insensitive prefix test, so names such as "JMSXDeliveryCount" and "jmsFoo"
				// are both excluded.
				if (propName.regionMatches(true, 0, "JMS", 0, 3)) {
					logger.info("Exclude name/value from JMS header: name=" + propName + "; value=" + propValue);
				} else {
					dwlContext.put(propName, propValue);
				}
			}
			
			// log resulting HashMap
			if ( logger.isInfoEnabled() ) {
				Set keys = dwlContext.keySet();
				Iterator iter = keys.iterator();
				
				logger.info("Include name/value from JMS header:");

				while(iter.hasNext()) {
					String key = (String) iter.next();
					String value = (String) dwlContext.get(key);
					logger.info( "name=" + key + "; value=" + value );
				}			
			}
			
		} catch (JMSException ex) {
			logger.error(ex.getLocalizedMessage());
			// Logged here and rethrown for the caller to handle.
			throw (ex);
		}
		return dwlContext;
	}
	
	/**
	 * This method sets the incoming JMS Message to be used by the class
	 * @param inMsg to set
	 */
	public void setInboundMessage(Message inMsg) {
		this.inMsg = inMsg; 
	}
	
	/**
	 * This method copies the some of the hearder information of the incoming 
	 * JMS Message to the outgoing JMS Message.
	 * @param outMsg
	 *            The out going JMS  javax.jms.Message - this message is empty and does 
	 *          not have a value at this time
	 * @param copyMsgID
	 *            Flag used to indicate whather the inbound MessageID value needs to be copied
	 *            to the outbound JMSCorrelationID field.
	 * @return javax.jms.Message  - The message with the desired header fields copied over
	 */

	public Message copyMsgHeader(Message outMsg, boolean copyMsgID) {

		try {
			// When copyMsgID is true, the inbound message ID becomes the reply's correlation ID.
			// Otherwise the inbound correlation ID is passed along unchanged.
			if ( copyMsgID ){	
				outMsg.setJMSCorrelationID(inMsg.getJMSMessageID());
			}
			else {
				outMsg.setJMSCorrelationID(inMsg.getJMSCorrelationID());
			}
			outMsg.setJMSDestination(inMsg.getJMSDestination());
			outMsg.setJMSReplyTo(inMsg.getJMSReplyTo());
			outMsg.setJMSType(inMsg.getJMSType());
		} catch (JMSException ex) {
			logger.error(ResourceBundleHelper.resolve(
					"com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",
					ERROR_CAN_NOT_COPY_HEADER,new Object[]{ex.getLocalizedMessage()}));
		}

		return outMsg;

	}

}
