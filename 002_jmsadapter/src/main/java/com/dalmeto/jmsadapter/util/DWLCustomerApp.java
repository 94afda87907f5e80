package com.dalmeto.jmsadapter.util;

import com.dalmeto.base.exception.DWLResponseException;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.base.requestHandler.beans.DWLServiceControllerHome;
import com.dalmeto.base.util.ServiceLocator;
import com.dalmeto.base.util.StringUtils;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

/**
 * This class submits an inbound Customer Request to the service controller
 * EJB and passes its response back to the caller.
 * 
 */

public class DWLCustomerApp {

	public final static String copyright = "Licensed Materials -- Property of Example Corp\n"
			+ "(c) Copyright Example Corp. 2004, 2006\n"
			+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	private final static String bName = "DWLMessagingAdapter";
	/**
	 * Working copy for submit(HashMap, Serializable). It is cleared and refilled on every such
	 * call, so it holds only the last request's context.
	 */
	private HashMap instanceContext = new HashMap();

	/**
	 * The EJB Home Interface for the service controller
	 * 
	 * @see DWLServiceControllerHome
	 */
	protected DWLServiceControllerHome dwlControllerHome = null;

	/**
	 * The request context passed to the service controller EJB.
	 * 
	 * @see HashMap
	 */

	protected HashMap dwlContext = new HashMap();

	/**
	 * The logger used for error and status messages.
	 * 
	 * @see IDWLLogger
	 */
	protected IDWLLogger logger = null;

	protected ResourceBundle customerProperties;

	protected boolean exceptionToOutbound;

	/**
	 * When set, CreateException and RemoteException become an error XML response instead of an
	 * EJBException.
	 */
	protected boolean nonXmlToOutbound = false;

	/**
	 * Replaced from configuration whenever nonXmlToOutbound is true, which is the only case in
	 * which submit calls createXML.
	 */
	protected String errorXmlTagName = "ErrorTagName";

	private static final String ERROR_INITIALIZE_FAILED = "Error_DWLCustomerApp_InitializeFailed";
	private static final String ERROR_NULL_CUSTOMER_SERVICE_CONTROLLER = "Error_DWLCustomerApp_NullCustomerServiceController";
	private static final String ERROR_SET_PARAMETERS_FAILED = "Error_DWLCustomerApp_SetParametersFailed";
	private static final String ERROR_RESPONSE_EXCEPTION_FAILED_SUBMIT_REQUEST = "Error_DWLCustomerApp_ResponseExceptionFailSubmitRequest";
	private String strTargetApplication;

	/**
	 * This is the constructor for this class. The constructor sets values, by
	 * reading a configuration file, into the instance context of this object.
	 * 
	 * @param logger
	 *            The logger used for error and status messages.
	 */

	public DWLCustomerApp(IDWLLogger logger) {
		// Order matters: setConfig loads customerProperties, which the header step reads. A
		// missing configuration key throws MissingResourceException, and a failed home lookup
		// throws EJBException, so no instance is created in either case.
		this.logger = logger;
		setConfig(bName);
		setDWLCustomerRequestHeader(dwlContext);
		if (this.logger.isFineEnabled())
			this.logger
					.fine("DWLMessagingAdapter:inside constructor of dwlcustomerapp - about to get WCC home");
		dwlControllerHome = getCustomerHome();

		if (this.logger.isFineEnabled())
			this.logger.fine("DWLMessagingAdapter: the WCC controller home is: "
					+ dwlControllerHome);
	}

	/**
	 * The DWLCustomerApp instance submits the Customer Transaction to the
	 * service controller.
	 * 
	 * @see EJBException
	 * @param Serializable
	 *            request The inbound Customer Request (as a String for this
	 *            implementation).
	 * @return Serializable The outbound Customer Response (as a String for
	 *         this implementation).
	 * @exception EJBException
	 *                Wraps CreateException and RemoteException, unless
	 *                nonXmlToOutbound is set: then their error XML is returned.
	 */
	public Serializable submit(Serializable request) {
		Serializable response = null;
		try {
			// A new controller bean is created for every request, and the shared header context is
			// passed without a copy.
			response = dwlControllerHome.create().processRequest(dwlContext, request);
			if (logger.isFineEnabled())
				logger.fine("DWLMessagingAdapter: Response from WCC received.");

		} catch (CreateException ce) {
			logger.error(ce.getLocalizedMessage());
			if (nonXmlToOutbound)
				response = createXML(ce.getMessage());
			else
				throw new EJBException(ce);

		} catch (RemoteException re) {
			logger.error(re.getLocalizedMessage());
			if (nonXmlToOutbound)
				response = createXML(re.getMessage());
			else
				throw new EJBException(re);

		} catch (DWLResponseException re) {
			logger
					.error(ResourceBundleHelper
							.resolve(
									"com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",
									ERROR_RESPONSE_EXCEPTION_FAILED_SUBMIT_REQUEST,
									new Object[]{re.getLocalizedMessage()}));
			// When exceptionToOutbound is false, response stays null and null is returned to the
			// caller.
			if (exceptionToOutbound)
				response = re.getMessage();
		}
		return response;

	}

	/**
	 * The DWLCustomerApp instance submits the Customer Transaction to the
	 * service controller.
	 * 
	 * @see EJBException
	 * @param HashMap
	 *            requestContext The values related to a particular request.
	 * @param Serializable
	 *            request The inbound Customer Request (as a String for this
	 *            implementation).
	 * @return Serializable The outbound Customer Response (as a String for
	 *         this implementation).
	 * @exception EJBException
	 *                Wraps CreateException and RemoteException, unless
	 *                nonXmlToOutbound is set: then their error XML is returned.
	 */

	public Serializable submit(HashMap requestContext, Serializable request) {
		Serializable response = null;
		// Clearing and then copying the defaults stops one request's overrides from carrying into
		// the next.
		instanceContext.clear();
		instanceContext.putAll(dwlContext);

		// Only non-blank values override the configured header; absent or blank ones keep the
		// configured value. Keys other than the nine listed here are ignored. The values come from
		// getStringProperty, so the String cast holds.
		if (StringUtils.isNonBlank((String) requestContext.get("RequestType")))
			instanceContext.put("RequestType", requestContext.get("RequestType"));

		if (StringUtils.isNonBlank((String) requestContext.get("Parser")))
			instanceContext.put("Parser", requestContext.get("Parser"));
		if (StringUtils.isNonBlank((String) requestContext.get("CompositeParser")))
			instanceContext.put("CompositeParser", requestContext
					.get("CompositeParser"));
		if (StringUtils.isNonBlank((String) requestContext.get("CompositeTxn")))
			instanceContext.put("CompositeTxn", requestContext.get("CompositeTxn"));
		if (StringUtils.isNonBlank((String) requestContext.get("ResponseType")))
			instanceContext.put("ResponseType", requestContext.get("ResponseType"));

		if (StringUtils.isNonBlank((String) requestContext.get("Constructor")))
			instanceContext.put("Constructor", requestContext.get("Constructor"));

		if (StringUtils.isNonBlank((String) requestContext.get("CompositeConstructor")))
			instanceContext.put("CompositeConstructor", requestContext
					.get("CompositeConstructor"));

		if ( StringUtils.isNonBlank( (String)requestContext.get("TargetApplication"))){
			instanceContext.put( "TargetApplication", requestContext.get("TargetApplication") );
		}

		if ( StringUtils.isNonBlank( (String)requestContext.get("OperationType"))){
			instanceContext.put( "OperationType", requestContext.get("OperationType") );
		}


		try {
			response = dwlControllerHome.create().processRequest(instanceContext,
					request);
			if (logger.isFineEnabled())
				logger.fine("DWLMessagingAdapter: Response from WCC received.");
		} catch (CreateException ce) {
			logger.error(ce.getLocalizedMessage());
			if (nonXmlToOutbound)
				response = createXML(ce.getMessage());
			else
				throw new EJBException(ce);

		} catch (RemoteException re) {
			logger.error(re.getLocalizedMessage());
			if (nonXmlToOutbound)
				response = createXML(re.getMessage());
			else
				throw new EJBException(re);
		} catch (DWLResponseException re) {
			logger
					.error(ResourceBundleHelper
							.resolve(
									"com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",
									ERROR_RESPONSE_EXCEPTION_FAILED_SUBMIT_REQUEST,
									new Object[]{re.getLocalizedMessage()}));
			if (exceptionToOutbound)
				response = re.getMessage();
		}
		return response;

	}

	/**
	 * This initialization method reads configuration parameters and sets the
	 * values into this objects instance context.
	 * 
	 * @see ResourceBundle
	 */
	protected void setConfig(String bundleName) {
		try {
			customerProperties = ResourceBundle.getBundle(bundleName);
			// Boolean(String) gives true only for "true" in any case; any other text gives false.
			// A missing key throws MissingResourceException, which is logged and rethrown.
			exceptionToOutbound = new Boolean(customerProperties
					.getString("dwlcustomer.exception.jmsMsgToOutboundQueue"))
					.booleanValue();
			nonXmlToOutbound = new Boolean(customerProperties
					.getString("dwlcustomer.exception.nonXmlToOutboundQueue"))
					.booleanValue();
			// The tag name key is required only when error XML is enabled.
			if (nonXmlToOutbound)
				errorXmlTagName = customerProperties
						.getString("dwlcustomer.exception.xmlTagName");

		} catch (MissingResourceException mre) {
			logger
					.error(ResourceBundleHelper.resolve(
							"com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",
							ERROR_SET_PARAMETERS_FAILED,
							new Object[]{mre.getLocalizedMessage()}));
			throw mre;
		}
	}

	protected DWLServiceControllerHome getCustomerHome() {
		try {
			// Lookup failures are only logged here. The null check below turns them into an
			// EJBException.
			dwlControllerHome = (DWLServiceControllerHome) ServiceLocator.getInstance()
					.getRemoteHome(
							"ejb/com/dalmeto/base/requestHandler/beans/DWLServiceController",
							DWLServiceControllerHome.class);
		} catch (Exception ex) {

			logger.error(ResourceBundleHelper.resolve(
					"com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",
					ERROR_INITIALIZE_FAILED, new Object[]{ex.getLocalizedMessage()}));
		}
		if (dwlControllerHome == null) {
			logger.error(ResourceBundleHelper.resolve(
					"com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",
					ERROR_NULL_CUSTOMER_SERVICE_CONTROLLER));
			throw new EJBException(ResourceBundleHelper.resolve(
					"com.dalmeto.jmsadapter.nl.MessagingAdapterStrings",
					ERROR_NULL_CUSTOMER_SERVICE_CONTROLLER));
		}

		return dwlControllerHome;
	}

	/**
	 * Copies the "dwlcustomer.requestHeader." entries of the configuration
	 * into the given map, keyed by the part after the last dot.
	 * 
	 * @param HashMap
	 *            dwlHeader The HashMap that receives the header values.
	 */

	protected void setDWLCustomerRequestHeader(HashMap dwlHeader) {
		String header = null;
		String headerElement = null;
		int dotIndex = 0;

		// The constructor calls setConfig first, so this fallback bundle is used only if
		// customerProperties is still null.
		if (customerProperties == null) {
			setConfig("DWLCustomerApp");
		}
		for (Enumeration keys = customerProperties.getKeys(); keys.hasMoreElements();) {

			header = (String) keys.nextElement();
			if (header.startsWith("dwlcustomer.requestHeader.")) {
				// Example: "dwlcustomer.requestHeader.RequestType" gives the key "RequestType".
				// The value is read again as prefix plus suffix, so a suffix that contains a dot
				// finds no entry and getString throws MissingResourceException.
				dotIndex = header.lastIndexOf(".");
				headerElement = header.substring(dotIndex + 1);
				dwlHeader.put(headerElement, customerProperties
						.getString("dwlcustomer.requestHeader." + headerElement));

			}

		}

	}

	/**
	 * Example: tag "Err" and message "m" give <?xml version="1.0" encoding="UTF-8"?><Err>m</Err>.
	 * The message is inserted as it is.
	 */
	protected String createXML(String exString) {

		StringBuffer erXML = new StringBuffer();
		erXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		erXML.append("<" + errorXmlTagName + ">");
		erXML.append(exString);
		erXML.append("</" + errorXmlTagName + ">");

		return erXML.toString();
	}

};
