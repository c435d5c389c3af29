// Replaces the members called of com.phaos.SSL.SSLServerSocket (outside SSL/crypto library, not available):
// a server socket whose accepted connections are JSSE server sockets set up from the SSLParams.
package com.phaos.SSL;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import javax.net.ssl.SSLContext;

/**
 * Accepts TCP connections and wraps each in an SSLSocket; the handshake is left to the caller.
 */
public class SSLServerSocket extends ServerSocket
{
    private SSLParams  m_params;
    private SSLContext m_context;

    /**
     * Listens on port on every address.
     */
    public SSLServerSocket(int port, int backlog, SSLParams params)
        throws IOException, GeneralSecurityException
    {
        this(port, backlog, null, params);
    }

    /**
     * Listens on port on the given address.
     */
    public SSLServerSocket(int port, int backlog, InetAddress addr, SSLParams params)
        throws IOException, GeneralSecurityException
    {
        super(port, backlog, addr);
        m_params = params;
        try
        {
            m_context = params.createContext();
        }
        catch (GeneralSecurityException e)
        {
            close();
            throw e;
        }
    }

    /**
     * Accepts a connection without the handshake (SSLSocket.performAcceptHandshake does it).
     * @throws java.io.InterruptedIOException when the timeout passes first
     */
    public Socket acceptNoHandshake()
        throws IOException
    {
        Socket s = accept();
        javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket)
            m_context.getSocketFactory().createSocket(s, null, true);
        ssl.setEnabledProtocols(m_params.getProtocols(m_context));
        if (m_params.getSuites() != null)
            ssl.setEnabledCipherSuites(m_params.getSuites());
        return new SSLSocket(ssl);
    }
}
