/*
 * Stand-in for the product's request handler (the customer-data server, which
 * cannot be had). It answers with what reached it: the request and the
 * context's String entries. A request that is not XML is rejected.
 */
package com.dalmeto.base.requestHandler.beans;

import com.dalmeto.base.exception.DWLResponseException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

public class RequestHandlerServant implements DWLServiceController {

    public Serializable processRequest(HashMap context, Serializable request) throws DWLResponseException {
        if (!(request instanceof String) || !((String) request).startsWith("<")) {
            throw new DWLResponseException("Request is not XML: " + request);
        }
        TreeMap headers = new TreeMap();
        for (Iterator it = context.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry.getValue() instanceof String) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        return "request: " + request + "\ncontext: " + headers;
    }

    public EJBHome getEJBHome() {
        return null;
    }

    public Object getPrimaryKey() {
        return null;
    }

    public void remove() {
    }

    public Handle getHandle() {
        return null;
    }

    public boolean isIdentical(EJBObject other) {
        return false;
    }
}
