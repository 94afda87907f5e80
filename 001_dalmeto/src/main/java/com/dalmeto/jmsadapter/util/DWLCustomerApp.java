/*
 * Submits requests to the WCC request handler through a remote DWLServiceController EJB and shapes
 * the reply. init must be called with a DWLControl before submit. It stores the control, reads the
 * error-handling switches and six default request-header values from configuration, and looks up
 * the controller home. submit merges those defaults, the control and the per-message properties
 * into a new context map, creates a controller and calls processRequest. Depending on the
 * switches, a failure is thrown as EJBException, turned into a small XML error document, or
 * returned as the raw exception message.
 */
package com.dalmeto.jmsadapter.util;

import com.dalmeto.base.DWLControl;
import com.dalmeto.base.exception.DWLResponseException;
import com.dalmeto.base.logging.IDWLLogger;
import com.dalmeto.base.requestHandler.beans.DWLServiceController;
import com.dalmeto.base.requestHandler.beans.DWLServiceControllerHome;
import com.dalmeto.base.util.ServiceLocator;
import com.dalmeto.common.globalization.util.ResourceBundleHelper;
import com.dalmeto.jmsadapter.constant.ResourceBundleNames;
import com.dalmeto.management.ManagementException;
import com.dalmeto.management.config.client.Configuration;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;

/**
 * DWL Messaging Adapter entry functions for inbound message processing
 *
 */
public class DWLCustomerApp {
    public static final String copyright = "Licensed Materials -- Property of IBM\n" + "(c) Copyright IBM Corp. 2004, 2008\n"+
	"US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	private static final String bName = "DWLMessagingAdapter";

    /**
     * Assigned by getCustomerHome on each init; a failed lookup leaves the home from an earlier
     * init in place.
     */
    protected DWLServiceControllerHome dwlControllerHome = null;
    /**
     * Default request-header values from configuration, refilled by each init. submit only copies
     * this map, so per-message properties never stay in it between messages.
     */
    protected HashMap dwlContext = new HashMap();
    protected IDWLLogger logger;

    //This flag is to return the error message to outbound queue when the request handler reports a response exception.
    protected boolean exceptionToOutbound;
    
    /**
     * When true, a failure to create or call the controller yields an XML error document from
     * createXML instead of an EJBException.
     */
    protected boolean nonXmlToOutbound = false;
    /**
     * Root element name used by createXML; it is replaced from configuration only when
     * nonXmlToOutbound is enabled.
     */
    protected String errorXmlTagName = "ErrorTagName";

    // Exception Message Constants:
    private static final String ERROR_INITIALIZE_FAILED = "Error_DWLCustomerApp_InitializeFailed";
    private static final String ERROR_NULL_CUSTOMER_SERVICE_CONTROLLER = "Error_DWLCustomerApp_NullCustomerServiceController";
    private static final String ERROR_SET_PARAMETERS_FAILED = "Error_DWLCustomerApp_SetParametersFailed";
    private static final String ERROR_RESPONSE_EXCEPTION_FAILED_SUBMIT_REQUEST = "Error_DWLCustomerApp_ResponseExceptionFailSubmitRequest";

    // String constants for items to read from config
    private static final String REQUEST_TYPE = "requestType";
    private static final String PARSER_STRING = "parser";
    private static final String COMPOSITE_PARSER = "compositeParser";
    private static final String COMPOSITE_TXN = "compositeTxn";
    private static final String RESPONSE_TYPE = "responseType";
    private static final String CONSTRUCTOR_STRING = "constructor";
    private static final String COMPOSITE_CONSTRUCTOR = "compositeConstructor";
    private static final String TARGET_APPLICATION = "targetApplication";
    private static final String OPERATION_TYPE = "operationType";
    private String strTargetApplication;
    
    private DWLControl theControl;

    /**
     * Creates the adapter with the given logger; init connects to the WCC request handler.
     */
    public DWLCustomerApp(IDWLLogger newLogger) {
        this.logger = newLogger;
    }
    
    /**
     * Order matters: the control is set first because both configuration readers call
     * theControl.retrieveConfigContext(). The home lookup comes last and throws EJBException if no
     * home has ever been found.
     */
    public void init(DWLControl theControl) {
    	this.setControl(theControl);
        setConfig(bName);
        setDWLCustomerRequestHeader(dwlContext);
        if(logger.isFineEnabled())
            logger.fine("DWLMessagingAdapter:inside constructor of dwlcustomerapp - about to get WCC home");
        dwlControllerHome = getCustomerHome();
        if(logger.isFineEnabled())        
            logger.fine("DWLMessagingAdapter: the WCC controller home is: " + dwlControllerHome);
    }

    /**
     * Without message properties, the context holds only the configured header values and the
     * control.
     */
    public Serializable submit(Serializable request) {
        return submit(new java.util.HashMap(), request);
    }

    public Serializable submit(HashMap hmap, Serializable request) {
        Serializable response = null;
        // A fresh context is built on each call, so the shared dwlContext is not altered by a
        // request.
        HashMap instanceContext = replaceContextWithHeader(hmap);

        try {
            // Create a request handler
            DWLServiceController dwlServiceController = dwlControllerHome.create();

            // A new controller is created for every request; the response is whatever
            // processRequest returns.
            response = dwlServiceController.processRequest(instanceContext, request);
            if(logger.isFineEnabled())            
                logger.fine("DWLMessagingAdapter: Response from WCC received.");
        } catch (CreateException ce) {
            logger.error(ce.getLocalizedMessage());
            // Example: with nonXmlToOutbound on and tag name Err, a CreateException with message
            // boom gives the response <?xml version="1.0" encoding="UTF-8"?><Err>boom</Err>, and
            // submit returns normally.
            if(nonXmlToOutbound)
            	response = createXML(ce.getMessage());
            else
            	throw new javax.ejb.EJBException(ce);
        } catch (RemoteException re) {
            logger.error(re.getLocalizedMessage());
            if(nonXmlToOutbound)
            	response = createXML(re.getMessage());
            else
            	throw new javax.ejb.EJBException(re);
        } catch (DWLResponseException dwlre) {
            // A DWLResponseException is never rethrown. submit returns its raw message when
            // exceptionToOutbound is on and null otherwise; createXML is not applied here.
            logger.error(ResourceBundleHelper.resolve(ResourceBundleNames.MESSAGING_ADAPTER_STRINGS, 
                ERROR_RESPONSE_EXCEPTION_FAILED_SUBMIT_REQUEST, new Object[] { dwlre.getLocalizedMessage() }));
            //return the error message to the outbound queue only if exceptionToOutbound is true.
            if(exceptionToOutbound)
        		response = dwlre.getMessage();
        } 
        
        return response;
    }

    protected void setConfig(String baseName) {
        try {
            // The items are read in order, so a ManagementException on one leaves it and every
            // later item at its previous value. For example, if the first read fails on a first
            // init, both switches stay false and errorXmlTagName stays ErrorTagName.
            exceptionToOutbound = Configuration.getConfiguration().getConfigItem(
            		"/IBM/MessagingAdapter/Exeption/JmsMsgToOutboundQueue/enabled", theControl.retrieveConfigContext()).getBooleanValue();
            
			nonXmlToOutbound = Configuration.getConfiguration().getConfigItem(
            		"/IBM/MessagingAdapter/Exeption/NonXmlToOutboundQueue/enabled", theControl.retrieveConfigContext()).getBooleanValue();
			
			// The tag name is used only by createXML, which runs only when this switch is on.
			if(nonXmlToOutbound)
		    	errorXmlTagName = Configuration.getConfiguration().getConfigItem(
        		"/IBM/MessagingAdapter/Exeption/xmlTagName", theControl.retrieveConfigContext()).getValue();
            
        } catch (ManagementException mge) {
            // if the configuration is not available then simply don't set it.
        }
    }

    protected DWLServiceControllerHome getCustomerHome() {
        try {
            ServiceLocator serviceLocator = ServiceLocator.getInstance();

            // Assigns the field directly, so when the lookup throws, the earlier home stays and
            // the null check below fails only if no lookup has ever succeeded.
            dwlControllerHome = (DWLServiceControllerHome) serviceLocator.getRemoteHome(
                    "ejb/com/dalmeto/base/requestHandler/beans/DWLServiceController",
                    DWLServiceControllerHome.class);

        } catch (Exception ne) {
            logger.error(ResourceBundleHelper.resolve(ResourceBundleNames.MESSAGING_ADAPTER_STRINGS,
                    ERROR_INITIALIZE_FAILED, new Object[] { ne.getLocalizedMessage() }));
        }

        // A missing home is fatal: it is logged and thrown as EJBException, which fails init and
        // the onMessage call that invoked it.
        if (dwlControllerHome == null) {
            logger.error(ResourceBundleHelper.resolve(ResourceBundleNames.MESSAGING_ADAPTER_STRINGS,
                    ERROR_NULL_CUSTOMER_SERVICE_CONTROLLER));
            throw new javax.ejb.EJBException(ResourceBundleHelper.resolve(
                            ResourceBundleNames.MESSAGING_ADAPTER_STRINGS,
                            ERROR_NULL_CUSTOMER_SERVICE_CONTROLLER));

        }
        
        return dwlControllerHome;
    }

    protected void setDWLCustomerRequestHeader(HashMap dwlCTX) {
        try {
            // The six keys are filled in order. A ManagementException stops at the failing key,
            // leaving earlier keys updated and later keys with values from any previous init.
            dwlCTX.put("RequestType", Configuration.getConfiguration().getConfigItem(
                    "/IBM/MessagingAdapter/RequestHeader/requestType", theControl.retrieveConfigContext()).getValue());
            dwlCTX.put("Parser", Configuration.getConfiguration().getConfigItem(
                    "/IBM/MessagingAdapter/RequestHeader/parser", theControl.retrieveConfigContext()).getValue());
            dwlCTX.put("ResponseType", Configuration.getConfiguration().getConfigItem(
                    "/IBM/MessagingAdapter/RequestHeader/responseType", theControl.retrieveConfigContext()).getValue());
            dwlCTX.put("Constructor", Configuration.getConfiguration().getConfigItem(
                    "/IBM/MessagingAdapter/RequestHeader/constructor", theControl.retrieveConfigContext()).getValue());
            dwlCTX.put("TargetApplication", Configuration.getConfiguration().getConfigItem(
                    "/IBM/MessagingAdapter/RequestHeader/targetApplication", theControl.retrieveConfigContext()).getValue());
            dwlCTX.put("OperationType", Configuration.getConfiguration().getConfigItem(
                    "/IBM/MessagingAdapter/RequestHeader/operationType", theControl.retrieveConfigContext()).getValue());
        } catch (ManagementException mge) {
            // if the header setting is not available then simply don't set it.
        }
    }

	/**
	 * Wraps inStr, inserted as is, in one element named errorXmlTagName after an XML declaration;
	 * a null message appears as the text null.
	 */
	protected String createXML(String inStr) {
		
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<" + errorXmlTagName + ">");
		sb.append(inStr);
		sb.append("</" + errorXmlTagName + ">");
		
		return sb.toString();
		
	}
	
    /**
     * This method will update the Transaction Context with the information retrieved from the JMS message header.
     * The jms header name/value retrieved will be put into the transaction context to be used by the request handler.
     *
     * @param jmsHeader
     * @return HashMap instanceContext (for passing into the WCC)
     */
    private HashMap replaceContextWithHeader(HashMap jmsHeader) {
        // Later puts win: configured header values first, then the control under DWLControl, then
        // message properties. For example, a configured RequestType of standard and a message
        // property RequestType of custom gives custom.
        HashMap instanceContext = new HashMap();
        instanceContext.putAll(this.dwlContext);        
        
        instanceContext.put("DWLControl", theControl);
        
        String name = null;
        String value = null;    	
        Iterator it = jmsHeader.keySet().iterator();
    	while (it.hasNext()) {
    		name = (String)it.next();
    		// Values are cast to String; the map built by getRequestContext holds only results of
    		// getStringProperty.
    		value = (String)jmsHeader.get(name);
    		instanceContext.put(name, value);
    	}

    	if(logger.isInfoEnabled()) {
    		logger.info("Context sent to WCC:");
            it = instanceContext.keySet().iterator();
        	while (it.hasNext()) {
        		name = (String)it.next();
        		// Null values are logged as an empty string.
        		if (instanceContext.get(name)!=null)
        	 		value = instanceContext.get(name).toString();
        		else value = "";
        		logger.info("name=" + name + "; value=" + value );
        	}    		
    	}

    	return instanceContext;       
    }
	public void setControl(DWLControl theControl) {
		this.theControl = theControl;
	}    
}
