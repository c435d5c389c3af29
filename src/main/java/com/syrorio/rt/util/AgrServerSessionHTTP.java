package com.syrorio.rt.util;

import java.net.URL;

/**
 * A session with a server over HTTP. Each request stands alone, so the
 * session is the server's root URL and closing it ends nothing.
 */
public class AgrServerSessionHTTP extends AgrServerSession
{
    private URL m_serverURL;

    AgrServerSessionHTTP(URL serverURL)
    {
        m_serverURL = serverURL;
    }

    /** Returns the server's root URL ("http://host:port/"). */
    public URL getServerURL()
    {
        return m_serverURL;
    }

    /**
     * No connection is held between requests, so this releases nothing and calling it again does
     * nothing.
     */
    public void close()
    {
    }
}
