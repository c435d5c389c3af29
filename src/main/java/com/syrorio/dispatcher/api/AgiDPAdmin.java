package com.syrorio.dispatcher.api;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Admin operations on a dispatcher: writing the property file it starts from (-p).
 */
public interface AgiDPAdmin extends Remote
{
    /**
     * Writes the dispatcher's property file with these ports; it takes effect at the next start.
     */
    void initPropFile(int rmiPort, int httpPort_rt, int httpPort_des, int httpPort_admin,
        int httpsPort_rt, int httpsPort_des, int httpsPort_admin, int httpsdPort_rt, int httpsdPort_des,
        int httpsdPort_admin) throws RemoteException, IOException;

    /**
     * As the form above, and listen_rmi_iiop says whether the dispatcher binds its
     * AgiRemoteDispatcher.
     */
    void initPropFile(int rmiPort, int httpPort_rt, int httpPort_des, int httpPort_admin,
        int httpsPort_rt, int httpsPort_des, int httpsPort_admin, int httpsdPort_rt, int httpsdPort_des,
        int httpsdPort_admin, boolean listen_rmi_iiop) throws RemoteException, IOException;
}
