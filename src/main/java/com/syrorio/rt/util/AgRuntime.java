package com.syrorio.rt.util;

import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.net.URL;

/**
 * Start-up of a program's runtime.
 */
public class AgRuntime
{
    /**
     * Reads the AGC arguments and installs the program's URL stream handler factory.
     */
    public static void init(String[] args, AgoURLStreamHandlerFactory factory, AgrRemoteServerSessionList sessions)
    {
        AGC.initFromApplication(null, null, args);
        // URL.setURLStreamHandlerFactory may be set only once per JVM, and a second call throws an
        // Error, so init must run only once.
        URL.setURLStreamHandlerFactory(factory);
    }

    /**
     * Opens a session with the server that url names (its protocol, host and port).
     */
    public static AgrServerSession connect(URL url)
    {
        return new AgrServerSessionHTTP(AGC.buildRelativeUrl(url, "/"));
    }
}
