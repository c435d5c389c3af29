package com.syrorio.rt.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The dispatcher as its RMI clients see it: they check the protocol version, then ask for a
 * server.
 */
public interface AgiRemoteDispatcher extends Remote
{
    /**
     * Returns the version the dispatcher will speak with this client.
     * @exception AgoVersionUnsupportedException if the client's version is not compatible; it
     *            carries the dispatcher's preferred version
     */
    AgVersionNumber versionCheck(AgVersionNumber clientVersion) throws AgoVersionUnsupportedException, RemoteException;

    /**
     * Chooses a server of the farm.
     * @return "host:port" of the server's name service
     */
    String chooseServer() throws RemoteException;
}
