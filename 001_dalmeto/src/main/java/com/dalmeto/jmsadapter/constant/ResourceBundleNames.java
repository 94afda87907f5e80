/*
 * Holds the base name of the resource bundle that the adapter classes pass to ResourceBundleHelper
 * to turn error keys into messages.
 */
package com.dalmeto.jmsadapter.constant;

public class ResourceBundleNames {
	public static final String copyright =  "Licensed Materials -- Property of IBM\n" +  
            "(c) Copyright IBM Corp. 2006\n" +
            "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	public final static String MESSAGING_ADAPTER_STRINGS = "com.dalmeto.jmsadapter.nl.MessagingAdapterStrings";
}
