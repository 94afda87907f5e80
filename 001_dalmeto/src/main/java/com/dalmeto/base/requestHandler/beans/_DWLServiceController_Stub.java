/*
 * Client-side proxy that carries calls on the DWLServiceController remote interface over RMI-IIOP.
 * Each of the six remote methods, getEJBHome through processRequest, runs in a loop. When
 * Util.isLocal is false, it writes arguments with _request, sends them with _invoke and reads the
 * reply. It maps ApplicationException by the repository id it reads and SystemException via
 * Util.mapSystemException, and a RemarshalException restarts the loop. When the target is
 * in-process, it gets a servant from _servant_preinvoke and calls it directly, with arguments,
 * results and throwables passed through Util.copyObject(s), then releases it with
 * _servant_postinvoke. Class objects needed for reading and writing values are cached lazily in
 * static fields filled by loadClass.
 */
package com.dalmeto.base.requestHandler.beans;

import com.dalmeto.base.exception.DWLResponseException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.util.HashMap;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;

/**
 * IIOP stub for the DWLServiceController remote interface.
 */
public class _DWLServiceController_Stub extends Stub implements DWLServiceController
{
    /**
     * Repository ids this reference claims to support, service controller first and EJBObject
     * second; _ids hands back this same array rather than a fresh one.
     */
    private static final String _type_ids[] = { "RMI:com.dalmeto.base.requestHandler.beans.DWLServiceController:0000000000000000", "RMI:javax.ejb.EJBObject:0000000000000000" };

    public String[] _ids()
    {
        return _type_ids;
    }

    /**
     * Fetches the home of the bean behind this reference, either remotely or from the local
     * servant.
     */
    public EJBHome getEJBHome() throws RemoteException
    {
        // The loop exists only for retries: a RemarshalException or a null servant falls through
        // to the next pass, which checks Util.isLocal again, so a reference can switch between the
        // remote and local paths mid-call.
        do
        {
            if(!Util.isLocal(this))
            {
                InputStream inputstream = null;
                try
                {
                    // The second argument true marks the request as expecting a reply, which
                    // _invoke then returns as an input stream.
                    OutputStream out = _request("_get_EJBHome", true);
                    inputstream = _invoke(out);
                    // The class is looked up on first use and kept in ejbHomeClass, so later calls
                    // skip Class.forName.
                    return (EJBHome)inputstream.read_Object(ejbHomeClass != null ? ejbHomeClass : (ejbHomeClass = _DWLServiceController_Stub.loadClass("javax.ejb.EJBHome")));
                }
                catch(ApplicationException applicationException)
                {
                    // getEJBHome declares no application exception of its own, so any user
                    // exception id in the reply is reported as an UnexpectedException carrying
                    // that id string.
                    inputstream = applicationException.getInputStream();
                    throw new UnexpectedException(inputstream.read_string());
                }
                catch(RemarshalException remarshalException)
                {
                    // continue still runs the finally block, so the old reply is released before a
                    // fresh request is built.
                    continue;
                }
                catch(SystemException systemException)
                {
                    // Turns the CORBA system exception into the RemoteException form the interface
                    // declares.
                    throw Util.mapSystemException(systemException);
                }
                finally
                {
                    // Runs on every exit, including return, throw and continue, so no reply stream
                    // is left held.
                    _releaseReply(inputstream);
                }
            }
            // Asks for a servant that can be used as an EJBObject; a null result means the local
            // call cannot go ahead now, so the loop retries.
            ServantObject servantobject = _servant_preinvoke("_get_EJBHome", ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = _DWLServiceController_Stub.loadClass("javax.ejb.EJBObject")));
            if(servantobject == null)
                continue;
            try
            {
                // The result goes through Util.copyObject with this stub's ORB before it reaches
                // the caller, as a remote reply would.
                return (EJBHome)Util.copyObject(((EJBObject)servantobject.servant).getEJBHome(),_orb());
            }
            catch(Throwable throwable)
            {
                // Any throwable from the servant passes through copyObject and is then converted
                // by Util.wrapException, whose result is thrown.
                throw Util.wrapException((Throwable)Util.copyObject(throwable,_orb()));
            }
            finally
            {
                // Must pair with the successful _servant_preinvoke above; being in finally it runs
                // on success and on failure.
                _servant_postinvoke(servantobject);
            }
        } while(true);
    }

    /**
     * Returns the primary key of the bean behind this reference.
     */
    public Object getPrimaryKey() throws RemoteException
    {
        do
        {
            if(!Util.isLocal(this))
            {
                InputStream inputstream = null;
                try
                {
                    OutputStream out = _request("_get_primaryKey", true);
                    inputstream = _invoke(out);
                    // The key's type is not fixed by the signature, so it is read as a type-tagged
                    // any.
                    return Util.readAny(inputstream);
                }
                catch(ApplicationException applicationException)
                {
                    inputstream = applicationException.getInputStream();
                    throw new UnexpectedException(inputstream.read_string());
                }
                catch(RemarshalException remarshalException)
                {
                    continue;
                }
                catch(SystemException systemException)
                {
                    throw Util.mapSystemException(systemException);
                }
                finally
                {
                    _releaseReply(inputstream);
                }
            }
            ServantObject servantobject = _servant_preinvoke("_get_primaryKey", ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = _DWLServiceController_Stub.loadClass("javax.ejb.EJBObject")));
            if(servantobject == null)
                continue;
            try
            {
                return Util.copyObject(((EJBObject)servantobject.servant).getPrimaryKey(),_orb());
            }
            catch(Throwable throwable)
            {
                throw Util.wrapException((Throwable)Util.copyObject(throwable,_orb()));
            }
            finally
            {
                _servant_postinvoke(servantobject);
            }
        } while(true);
    }

    /**
     * Returns a handle for this reference; it uses the CORBA_2_3 stream types because reading an
     * abstract interface needs them.
     */
    public Handle getHandle() throws RemoteException
    {
        do
        {
            if(!Util.isLocal(this))
            {
                org.omg.CORBA_2_3.portable.InputStream _inputStream = null;
                try
                {
                    OutputStream out = _request("_get_handle", true);
                    _inputStream = (org.omg.CORBA_2_3.portable.InputStream)_invoke(out);
                    // read_abstract_interface lets the reply carry the handle either as an object
                    // reference or as a value.
                    return (Handle)_inputStream.read_abstract_interface(handleClass != null ? handleClass : (handleClass = _DWLServiceController_Stub.loadClass("javax.ejb.Handle")));
                }
                catch(ApplicationException applicationException)
                {
                    _inputStream = (org.omg.CORBA_2_3.portable.InputStream)applicationException.getInputStream();
                    throw new UnexpectedException(_inputStream.read_string());
                }
                catch(RemarshalException remarshalException)
                {
                    continue;
                }
                catch(SystemException systemException)
                {
                    throw Util.mapSystemException(systemException);
                }
                finally
                {
                    _releaseReply(_inputStream);
                }
            }
            ServantObject servantobject = _servant_preinvoke("_get_handle", ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = _DWLServiceController_Stub.loadClass("javax.ejb.EJBObject")));
            if(servantobject == null)
                continue;
            try
            {
                return (Handle)Util.copyObject(((EJBObject)servantobject.servant).getHandle(),_orb());
            }
            catch(Throwable throwable)
            {
                throw Util.wrapException((Throwable)Util.copyObject(throwable,_orb()));
            }
            finally
            {
                _servant_postinvoke(servantobject);
            }
        } while(true);
    }

    /**
     * Asks whether the given reference names the same bean as this one.
     */
    public boolean isIdentical(EJBObject ejbobject) throws RemoteException
    {
        do
        {
            if(!Util.isLocal(this))
            {
                InputStream inputstream = null;
                try
                {
                    OutputStream out = _request("isIdentical", true);
                    // The argument must be written after _request and before _invoke, in the
                    // position the receiving side reads it.
                    Util.writeRemoteObject(out, ejbobject);
                    inputstream = _invoke(out);
                    return inputstream.read_boolean();
                }
                catch(ApplicationException applicationException)
                {
                    inputstream = applicationException.getInputStream();
                    throw new UnexpectedException(inputstream.read_string());
                }
                catch(RemarshalException remarshalException)
                {
                    continue;
                }
                catch(SystemException systemException)
                {
                    throw Util.mapSystemException(systemException);
                }
                finally
                {
                    _releaseReply(inputstream);
                }
            }
            ServantObject servantobject = _servant_preinvoke("isIdentical", ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = _DWLServiceController_Stub.loadClass("javax.ejb.EJBObject")));
            if(servantobject == null)
                continue;
            try
            {
                // The argument goes through copyObject before the servant sees it, mirroring what
                // marshalling does on the remote path.
                EJBObject ejbobjectCopy = (EJBObject)Util.copyObject(ejbobject, _orb());
                return ((EJBObject)servantobject.servant).isIdentical(ejbobjectCopy);
            }
            catch(Throwable throwable)
            {
                throw Util.wrapException((Throwable)Util.copyObject(throwable,_orb()));
            }
            finally
            {
                _servant_postinvoke(servantobject);
            }
        } while(true);
    }

    /**
     * Removes the bean; on the remote path the reply carries no value, so nothing is read on
     * success.
     */
    public void remove() throws RemoteException, RemoveException
    {
        do
        {
            if(!Util.isLocal(this))
            {
                org.omg.CORBA_2_3.portable.InputStream _inputStream = null;
                try
                {
                    OutputStream out = _request("remove", true);
                    _invoke(out);
                    return;
                }
                catch(ApplicationException applicationException)
                {
                    _inputStream = (org.omg.CORBA_2_3.portable.InputStream)applicationException.getInputStream();
                    String s = _inputStream.read_string();
                    // Only a reply whose id equals this string is decoded as a RemoveException
                    // value; any other id becomes an UnexpectedException.
                    if(s.equals("IDL:javax/ejb/RemoveEx:1.0"))
                        throw (RemoveException)_inputStream.read_value(removeExceptionClass != null ? removeExceptionClass : (removeExceptionClass = _DWLServiceController_Stub.loadClass("javax.ejb.RemoveException")));
                    else
                        throw new UnexpectedException(s);
                }
                catch(RemarshalException remarshalException)
                {
                    continue;
                }
                catch(SystemException systemException)
                {
                    throw Util.mapSystemException(systemException);
                }
                finally
                {
                    _releaseReply(_inputStream);
                }
            }
            ServantObject servantobject = _servant_preinvoke("remove", ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = _DWLServiceController_Stub.loadClass("javax.ejb.EJBObject")));
            if(servantobject == null)
                continue;
            try
            {
                ((EJBObject)servantobject.servant).remove();
                return;
            }
            catch(Throwable throwable)
            {
                Throwable throwableCopy = (Throwable)Util.copyObject(throwable,_orb());
                // The checked RemoveException is rethrown as is, since the method declares it;
                // every other throwable is wrapped.
                if(throwableCopy instanceof RemoveException)
                    throw (RemoveException)throwableCopy;
                else
                    throw Util.wrapException(throwableCopy);
            }
            finally
            {
                _servant_postinvoke(servantobject);
            }
        } while(true);
    }

    /**
     * Lazily filled caches of Class objects for the lookups above; each stays null until the first
     * call that needs it.
     */
    static Class ejbHomeClass = null;
    static Class ejbObjectClass = null;
    static Class removeExceptionClass = null;
    static Class handleClass = null;
    static Class hashMapClass = null;
    static Class dwlResponseExceptionClass = null;
    static Class serviceControllerClass = null;

    /**
     * Resolves a class by name, turning ClassNotFoundException into NoClassDefFoundError so
     * callers need not declare a checked exception.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Sends a request map and a value to the service controller and returns its Serializable
     * result.
     */
    public Serializable processRequest(HashMap requestMapParam, Serializable objValueParam) throws DWLResponseException, RemoteException
    {
        do
        {
            if(!Util.isLocal(this))
            {
                org.omg.CORBA_2_3.portable.InputStream _inputStream = null;
                try
                {
                    // The CORBA_2_3 output stream is needed for write_value.
                    org.omg.CORBA_2_3.portable.OutputStream _out = (org.omg.CORBA_2_3.portable.OutputStream)_request("processRequest", true);
                    // The map is written as a value of type HashMap, then the second argument as
                    // an any; the receiver must read them in this same order.
                    _out.write_value(requestMapParam, hashMapClass != null ? hashMapClass : (hashMapClass = _DWLServiceController_Stub.loadClass("java.util.HashMap")));
                    Util.writeAny(_out, objValueParam);
                    _inputStream = (org.omg.CORBA_2_3.portable.InputStream)_invoke(_out);
                    // The reply comes back as an any and is cast to Serializable, so a reply
                    // holding anything else fails with ClassCastException.
                    return (Serializable)Util.readAny(_inputStream);
                }
                catch(ApplicationException applicationException)
                {
                    _inputStream = (org.omg.CORBA_2_3.portable.InputStream)applicationException.getInputStream();
                    String s = _inputStream.read_string();
                    // A reply with this id is decoded as a DWLResponseException and thrown to the
                    // caller; any other id becomes an UnexpectedException.
                    if(s.equals("IDL:com/dalmeto/base/_exception/DWLResponseEx:1.0"))
                        throw (DWLResponseException)_inputStream.read_value(dwlResponseExceptionClass != null ? dwlResponseExceptionClass : (dwlResponseExceptionClass = _DWLServiceController_Stub.loadClass("com.dalmeto.base.exception.DWLResponseException")));
                    else
                        throw new UnexpectedException(s);
                }
                catch(RemarshalException remarshalException)
                {
                    continue;
                }
                catch(SystemException systemException)
                {
                    throw Util.mapSystemException(systemException);
                }
                finally
                {
                    _releaseReply(_inputStream);
                }
            }
            // The expected servant type here is DWLServiceController, not EJBObject, because
            // processRequest is declared on that interface.
            ServantObject servantobject = _servant_preinvoke("processRequest", serviceControllerClass != null ? serviceControllerClass : (serviceControllerClass = _DWLServiceController_Stub.loadClass("com.dalmeto.base.requestHandler.beans.DWLServiceController")));
            if(servantobject == null)
                continue;
            try
            {
                // Both arguments go through one Util.copyObjects call, so any object shared
                // between them stays shared in the copies.
                Object copies[] = Util.copyObjects(new Object[] {
                    requestMapParam, objValueParam
                }, _orb());
                HashMap requestMapCopy = (HashMap)copies[0];
                Serializable objValueCopy = (Serializable)copies[1];
                // The servant's return value also goes through copyObject before it is handed
                // back.
                return (Serializable)Util.copyObject(((DWLServiceController)servantobject.servant).processRequest(requestMapCopy, objValueCopy),_orb());
            }
            catch(Throwable throwable)
            {
                // The throwable goes through copyObject first, and only then is checked against
                // the declared DWLResponseException.
                throwable = (Throwable)Util.copyObject(throwable, _orb());
                if(throwable instanceof DWLResponseException)
                    throw (DWLResponseException)throwable;
                else
                    throw Util.wrapException(throwable);
            }
            finally
            {
                // Releases the servant obtained above, on both the success and the exception path.
                _servant_postinvoke(servantobject);
            }
        } while(true);
    }

}
