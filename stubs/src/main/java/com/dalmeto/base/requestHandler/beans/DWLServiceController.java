/*
 * Stand-in for the remote interface of the product's request handler (the
 * customer-data server, not shipped with the adapter).
 */
package com.dalmeto.base.requestHandler.beans;

import com.dalmeto.base.exception.DWLResponseException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.EJBObject;

public interface DWLServiceController extends EJBObject {

    Serializable processRequest(HashMap context, Serializable request) throws DWLResponseException, RemoteException;
}
