/*
 * Client side of AgiRemoteDispatcher over RMI-IIOP. Each method first tries an in-process call
 * when the ORB reports the target as local, copying arguments, results and exceptions through the
 * ORB so they behave as if passed by value. Otherwise it marshals a request, invokes it and reads
 * the reply value. It maps user-exception replies by repository id, retries on a remarshal request
 * and turns CORBA system exceptions into RemoteExceptions.
 */
package com.syrorio.rt.util;

import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * RMI-IIOP client stub of AgiRemoteDispatcher, the counterpart of the dispatcher's
 * AgoRMIDPServerPOATie: a call goes straight to the servant when it is in the same ORB,
 * otherwise it is marshalled as a GIOP request.
 */
public class _AgiRemoteDispatcher_Stub extends Stub implements AgiRemoteDispatcher {

    /**
     * The repository ids that _ids reports for this object, which the ORB uses when checking or
     * narrowing its type.
     */
    private static final String[] __ids = { "RMI:com.syrorio.rt.util.AgiRemoteDispatcher:0000000000000000" };

    public String[] _ids() {
        return __ids;
    }

    public String chooseServer() throws java.rmi.RemoteException {
        if (Util.isLocal(this)) {
            // _servant_preinvoke can return null even for a local target; the call then falls
            // through to the remote path below.
            ServantObject _so = _servant_preinvoke("chooseServer", AgiRemoteDispatcher.class);
            if (_so != null) {
                try {
                    return ((AgiRemoteDispatcher) _so.servant).chooseServer();
                } catch (Throwable ex) {
                    // The exception is copied through the ORB before Util.wrapException maps it to
                    // the exception thrown to the caller.
                    throw Util.wrapException((Throwable) Util.copyObject(ex, _orb()));
                } finally {
                    // Each successful preinvoke is paired with a postinvoke, even when the servant
                    // throws.
                    _servant_postinvoke(_so);
                }
            }
        }
        InputStream _in = null;
        try {
            try {
                // true asks for a reply; no arguments follow because chooseServer takes none.
                OutputStream _out = (OutputStream) _request("chooseServer", true);
                _in = (InputStream) _invoke(_out);
                return (String) _in.read_value(String.class);
            } catch (ApplicationException _ex) {
                _in = (InputStream) _ex.getInputStream();
                // chooseServer declares no application exception, so whatever repository id the
                // reply carries is reported as unexpected.
                throw new UnexpectedException(_in.read_string());
            } catch (RemarshalException _rm) {
                // The ORB asked for the request to be sent again, so the whole call is repeated,
                // including the local check.
                return chooseServer();
            } finally {
                // Releases the reply on every exit; _in is still null when _request or _invoke
                // fails before a reply arrives.
                _releaseReply(_in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }

    public AgVersionNumber versionCheck(AgVersionNumber clientVersion) throws AgoVersionUnsupportedException, java.rmi.RemoteException {
        if (Util.isLocal(this)) {
            ServantObject _so = _servant_preinvoke("versionCheck", AgiRemoteDispatcher.class);
            if (_so != null) {
                try {
                    // Both the argument and the result are copied so that the local servant and
                    // the caller never share an AgVersionNumber.
                    AgVersionNumber arg = (AgVersionNumber) Util.copyObject(clientVersion, _orb());
                    return (AgVersionNumber) Util.copyObject(((AgiRemoteDispatcher) _so.servant).versionCheck(arg), _orb());
                } catch (Throwable ex) {
                    Throwable exCopy = (Throwable) Util.copyObject(ex, _orb());
                    // The declared exception is rethrown unchanged; anything else is wrapped as in
                    // chooseServer.
                    if (exCopy instanceof AgoVersionUnsupportedException)
                        throw (AgoVersionUnsupportedException) exCopy;
                    throw Util.wrapException(exCopy);
                } finally {
                    _servant_postinvoke(_so);
                }
            }
        }
        InputStream _in = null;
        try {
            try {
                OutputStream _out = (OutputStream) _request("versionCheck", true);
                _out.write_value(clientVersion, AgVersionNumber.class);
                _in = (InputStream) _invoke(_out);
                return (AgVersionNumber) _in.read_value(AgVersionNumber.class);
            } catch (ApplicationException _ex) {
                _in = (InputStream) _ex.getInputStream();
                String _id = _in.read_string();
                // Only this repository id maps to the declared exception, whose value follows the
                // id in the reply stream.
                if (_id.equals("IDL:com/syrorio/rt/util/AgoVersionUnsupportedEx:1.0"))
                    throw (AgoVersionUnsupportedException) _in.read_value(AgoVersionUnsupportedException.class);
                throw new UnexpectedException(_id);
            } catch (RemarshalException _rm) {
                return versionCheck(clientVersion);
            } finally {
                _releaseReply(_in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }
}
