/*
 * Stand-in for the home interface of the product's request handler (the
 * customer-data server, not shipped with the adapter).
 */
package com.dalmeto.base.requestHandler.beans;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DWLServiceControllerHome extends EJBHome {

    DWLServiceController create() throws CreateException, RemoteException;
}
