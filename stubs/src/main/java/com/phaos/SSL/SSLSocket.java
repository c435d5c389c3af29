// Replaces the members called of com.phaos.SSL.SSLSocket (outside SSL/crypto library, not available):
// a java.net.Socket that hands its work to a JSSE server-side javax.net.ssl.SSLSocket.
package com.phaos.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * An accepted SSL connection.
 */
public class SSLSocket extends Socket
{
    /**
     * The negotiated session.
     */
    public static class SessionParams
    {
        /** TLS wire code of the negotiated suite; 0 when none or not in SSLParams' table */
        public short cipherSuite;
    }

    private javax.net.ssl.SSLSocket m_ssl;

    SSLSocket(javax.net.ssl.SSLSocket ssl)
    {
        m_ssl = ssl;
    }

    /**
     * Runs the server side of the handshake.
     * @throws IOException when it fails
     */
    public void performAcceptHandshake()
        throws IOException
    {
        m_ssl.startHandshake();
    }

    /**
     * @return the negotiated session (the handshake is run first if it was not)
     */
    public SessionParams getSessionParams()
    {
        SessionParams p = new SessionParams();
        p.cipherSuite = SSLParams.getCipherSuiteCode(m_ssl.getSession().getCipherSuite());
        return p;
    }

    public InputStream getInputStream()
        throws IOException
    {
        return m_ssl.getInputStream();
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        return m_ssl.getOutputStream();
    }

    public int getLocalPort()
    {
        return m_ssl.getLocalPort();
    }

    public void close()
        throws IOException
    {
        m_ssl.close();
    }
}
