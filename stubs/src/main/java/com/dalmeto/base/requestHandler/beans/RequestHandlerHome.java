/*
 * Stand-in for the home of the product's request handler (the customer-data
 * server, which cannot be had). The container binds it in JNDI as a resource.
 * The first create() starts an ORB on 127.0.0.1 and exports the servant over
 * RMI-IIOP; every create() returns the ORB's stub for it.
 */
package com.dalmeto.base.requestHandler.beans;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.annotation.PreDestroy;
import javax.ejb.CreateException;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.rmi.PortableRemoteObject;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.UserException;
import org.omg.PortableServer.POAHelper;

public class RequestHandlerHome implements DWLServiceControllerHome {

    private ORB orb;

    private Tie tie;

    public synchronized DWLServiceController create() throws CreateException, RemoteException {
        if (tie == null) {
            export();
        }
        return (DWLServiceController) PortableRemoteObject.narrow(tie.thisObject(), DWLServiceController.class);
    }

    private void export() throws CreateException {
        Properties properties = new Properties();
        properties.setProperty("org.omg.CORBA.ORBInitialHost", "127.0.0.1");
        properties.setProperty("com.sun.corba.ee.ORBServerHost", "127.0.0.1");
        orb = ORB.init(new String[0], properties);
        try {
            POAHelper.narrow(orb.resolve_initial_references("RootPOA")).the_POAManager().activate();
        } catch (UserException e) {
            throw new CreateException(e.toString());
        }
        Tie newTie = com.sun.corba.ee.spi.orb.ORB.getPresentationManager().getTie();
        Util.registerTarget(newTie, new RequestHandlerServant());
        newTie.orb(orb);
        tie = newTie;
    }

    @PreDestroy
    public synchronized void shutdown() {
        if (orb != null) {
            orb.shutdown(true);
            orb.destroy();
        }
    }

    public void remove(Handle handle) {
    }

    public void remove(Object primaryKey) {
    }

    public EJBMetaData getEJBMetaData() {
        return null;
    }

    public HomeHandle getHomeHandle() {
        return null;
    }
}
