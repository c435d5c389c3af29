package com.syrorio.dispatcher.srv;

import com.phaos.SSL.SSLCertificate;
import com.phaos.SSL.SSLParams;
import com.phaos.SSL.SSLServerSocket;
import com.phaos.SSL.SSLSocket;
import com.phaos.cert.X509;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.rts.rtsutil.ServerCertificateInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.Vector;

/**
 * Accepts SSL connections on one port with an RSA certificate, a DSA certificate, or both.
 * initialize() must return true before run() does anything.
 */
class HttpsListener extends Thread {
        /*********************/
        /**     MEMBERS     **/
        /*********************/
        protected volatile boolean m_isfinishing = false;
        protected int           m_port = 0;
        protected SSLServerSocket  m_socket = null;

        protected String        m_host = null;
        protected AgoDPMgrSvr  m_owner = null;

        // Setting socket timeout to 15 secs.
        final static int SERVER_SOCKET_TIMEOUT = 15*1000;

        private boolean isRSA;
        private boolean isDSA;


        /*********************/
        /** CONSTRUCTOR(S)  **/
        /*********************/
        HttpsListener(AgoDPMgrSvr owner, String host, int port,
                      boolean isRSA, boolean isDSA) {
                m_owner = owner;
                m_host = host;
                m_port = port;
                m_isfinishing = false;
                m_socket = null;
                this.isRSA = isRSA;
                this.isDSA = isDSA;
        }

        /*********************/
        /**     METHODS     **/
        /*********************/

        public boolean initialize() throws DispatcherException {
                try {
                        SSLParams params = new SSLParams();
                        SSLCertificate certRSA = null;
                        SSLCertificate certDSA = null;

                        // Try to get the RSA cert.  If none is found, RSA is
                        //   marked as unavailable for this listener.
                        if (isRSA) {
                            certRSA = getServerCert(DBRegistry.getDPCert());
                            if (null == certRSA)
                                {
                                    // Clearing the flag makes the later choice between
                                    // setServerCerts and setServerCert skip the missing
                                    // certificate.
                                    isRSA = false;      // signify future queries to get it are no-nos
                                }
                            else
                                {
                                    try {
                                            // A chain build failure is only printed; the listener
                                            // goes on with the bare server certificate.
                                            certRSA = buildChain(certRSA);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                }
                        }

                        // Try to get the DSA cert.  If none is found, DSA is
                        //   marked as unavailable for this listener.
                        if (isDSA) {
                            certDSA = getServerCert(DBRegistry.getDPDCert());
                            if (null == certDSA)
                                {
                                    isDSA = false;      // signify future queries to get it are no-nos
                                }
                        }

                        // Double check that one of these server certs ended up good
                        //   -- there's no point in creating this object if it's for
                        //   naught...
                        if (!isRSA && !isDSA) return(false);

                        if (isRSA && isDSA) {
                            params.setServerCerts(certRSA, certDSA);
                        } else if(isRSA) {
                            params.setServerCert(certRSA);
                        } else {
                            params.setServerCert(certDSA);
                        }

                        // Sessions can be resumed, so returning clients may skip a full handshake.
                        params.setDebug(false);
                        params.setResumableSessions(true);

                        short[] cs;
                        cs =   m_owner.getCS();
                        // Cipher suites and the allowed SSL3/TLS1 protocols come from the owner,
                        // so every listener of the owner uses the same settings.
                        params.setServerCipherSuites(cs);

                        params.setAllowSSL3(m_owner.allowSSL3());
                        params.setAllowTLS1(m_owner.allowTLS1());

                        // Bind to a specific address only when a host was given.
                        if (m_host == null)
                            m_socket = new SSLServerSocket(m_port, 128, params);
                        else
                            m_socket = new SSLServerSocket(
                                    m_port, 128, InetAddress.getByName(m_host), params);

                        // As in HttpListener, the timeout wakes accept every 15 seconds so the
                        // shutdown flag is seen.
                        m_socket.setSoTimeout(SERVER_SOCKET_TIMEOUT);

                } catch (Exception ex) {
                        // Any failure, including a bad host name or a busy port, becomes a
                        // DispatcherException; unlike HttpListener there is no bind retry.
                        throw new DispatcherException(ex.getMessage());
                }
                return true;
        }

        // Check whether intermediate CA information exists, and if so read it
        //   in and build the chain.
        private final SSLCertificate buildChain(SSLCertificate srvCert) throws Exception {
                // See if the "intermediate CA" has been specified from properties
                String caCertFileName = System.getProperty("novell.dispatcher.intermediateca");
                // Without the system property the certificate is used as loaded.
                if (caCertFileName == null)
                    return(srvCert);

                // There's an intermediate CA, so assume we're in business.
                // To build the chain, just pull off the final user cert which is there
                //   and add in the intermediate cert as the next element.
                Vector chain = new Vector();
                // The new chain keeps only the first entry of the existing list, the server
                // certificate, followed by the intermediate CA read from the named file.
                chain.addElement(srvCert.certificateList.firstElement());

                X509 caCert = new X509(new File(caCertFileName));
                chain.addElement(caCert);

                // And we're done...
                srvCert.certificateList = chain;
                return(srvCert);
        }

        /**
         * Null input yields null, which the caller treats as no certificate. Otherwise the blob
         * provides one certificate and its private key.
         */
        private final SSLCertificate getServerCert(byte certData[]) throws Exception {

                SSLCertificate cert = null;
                if (certData != null) {
                        InputStream is = new ByteArrayInputStream(certData);
                        ServerCertificateInfo sc = new ServerCertificateInfo(is);

                        cert = new SSLCertificate();
                        cert.certificateList.addElement(sc.getCertificate());
                        cert.privateKey = sc.getPrivateKey();
                }

                return cert;
        }

        public void shutdown() {
                m_isfinishing = true;
        }

        public void run() {

                String name=null;
                SSLSocket ns     = null;

                name = "https://" + m_owner.getHost() + ":" + m_port;
                if (m_socket == null) return;
                if (! m_owner.listenerStarted()) {
                        try { m_socket.close(); } catch (Exception ex) {}
                        return;
                }

                StringBuffer msg = new StringBuffer(DispatcherRsrc.getIC().buildMessage(
                                DispatcherRsrc.START_MESSAGE,
                                m_owner.getVersion(),name));

                // Build up a "here's which port we're listening on"
                //   message to the user, based upon which of the ports
                //   this listener serves.
                boolean bNeedsSeparator = false;
                if (m_owner.isHttpsPortRsaRtEnabled() && (m_port == m_owner.getHttpsPortRsaRt()))
                    {
                        msg.append(
                          DispatcherRsrc.getIC().getString(DispatcherRsrc.RSA_RUNTIME_PORT));
                        bNeedsSeparator = true;
                    }

                if (m_owner.isHttpsPortRsaAdminEnabled() && (m_port == m_owner.getHttpsPortRsaAdmin()))
                    {
                        if (bNeedsSeparator) msg.append(", ");
                        msg.append(
                          DispatcherRsrc.getIC().getString(DispatcherRsrc.RSA_ADMIN_PORT));
                        bNeedsSeparator = true;
                    }

                if (m_owner.isHttpsPortDsaRtEnabled() && (m_port == m_owner.getHttpsPortDsaRt()))
                    {
                        if (bNeedsSeparator) msg.append(", ");
                        msg.append(
                          DispatcherRsrc.getIC().getString(DispatcherRsrc.DSA_RUNTIME_PORT));
                        bNeedsSeparator = true;
                    }

                if (m_owner.isHttpsPortDsaAdminEnabled() && (m_port == m_owner.getHttpsPortDsaAdmin()))
                    {
                        if (bNeedsSeparator) msg.append(", ");
                        msg.append(
                          DispatcherRsrc.getIC().getString(DispatcherRsrc.DSA_ADMIN_PORT));
                    }

                msg.append(")");

                System.out.println(msg);

                while (m_isfinishing == false) {
                        try {
                                // Accept without performing the SSL handshake here.
                                ns = (SSLSocket) m_socket.acceptNoHandshake();

                                m_owner.handleConnection(ns);
                            }
                        catch (InterruptedIOException ex1) { /* just cycle again */ }
                        catch (Exception ex2) {
                               System.out.println(
                               "HttpsListener.run Exception in socket accept: " + ex2); }
                        ns = null;
                    }

                // Try to close the server socket.  If it fails, not much we can do.
                try        { m_socket.close(); }
                catch (Exception ex)   { System.out.println(
                        "[shutdown]: IOException while unblocking listener thread."); }

                m_owner.listenerEnded();
                return;
        }

        // Determine whether or not the socket is an SSLSocket.
        static boolean isSSLSocket(Object obj)
            {
                // True only for the SSL library's socket type; plain sockets from HttpListener
                // give false.
                if (obj instanceof com.phaos.SSL.SSLSocket)
                    return(true);
                else
                    return(false);
            }
}
