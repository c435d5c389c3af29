// Replaces the members called of com.phaos.SSL.SSLParams (outside SSL/crypto library, not available):
// the server settings, turned into a JSSE SSLContext (an in-memory KeyStore with the server
// certificate(s) and key(s)) and the suites and protocols each accepted socket enables.
// It also holds the table of TLS wire codes <-> JSSE suite names, for AgCipherSuitesSingleton and SSLSocket.
package com.phaos.SSL;

import com.phaos.cert.X509;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Server certificates, cipher suites and protocols of an SSLServerSocket. Suites and protocols
 * that the JDK's security settings disable stay disabled.
 */
public class SSLParams
{
    // The suites JSSE can negotiate that ciphersuites.props may list: standard names and TLS wire codes.
    private static final String[] CS_NAMES = {
        "TLS_AES_128_GCM_SHA256", "TLS_AES_256_GCM_SHA384", "TLS_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
        "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
    };
    private static final short[] CS_CODES = {
        0x1301, 0x1302, 0x1303,
        (short)0xC02F, (short)0xC030,
        (short)0xCCA8,
        0x009E, 0x009F,
        0x00A2, 0x00A3,
        0x0040, 0x006A,
    };
    // the keystore password of the in-memory KeyStore
    private static final char[] KS_PASS = "ssl".toCharArray();

    private SSLCertificate[] m_certs = new SSLCertificate[0];
    private String[] m_suites;
    private boolean m_allowSSL3;
    private boolean m_allowTLS1;

    public SSLParams()
    {
    }

    /**
     * @return the TLS wire code of the suite with this standard name, or 0 when it is not in the table
     */
    public static short getCipherSuiteCode(String name)
    {
        for (int i = 0; i < CS_NAMES.length; i++)
            if (CS_NAMES[i].equals(name))
                return CS_CODES[i];
        return 0;
    }

    /**
     * @return the standard name of the suite with this TLS wire code, or null when it is not in the table
     */
    public static String getCipherSuiteName(short code)
    {
        for (int i = 0; i < CS_CODES.length; i++)
            if (CS_CODES[i] == code)
                return CS_NAMES[i];
        return null;
    }

    /**
     * Serves one certificate (RSA or DSA).
     */
    public void setServerCert(SSLCertificate cert)
    {
        m_certs = new SSLCertificate[] { cert };
    }

    /**
     * Serves an RSA and a DSA certificate; the handshake picks the one the negotiated suite needs.
     */
    public void setServerCerts(SSLCertificate rsa, SSLCertificate dsa)
    {
        m_certs = new SSLCertificate[] { rsa, dsa };
    }

    /**
     * JSSE's debug output is set by the system property javax.net.debug at start-up instead.
     */
    public void setDebug(boolean debug)
    {
    }

    /**
     * JSSE keeps the server sessions for resumption.
     */
    public void setResumableSessions(boolean resumable)
    {
    }

    /**
     * Sets the suites accepted, by TLS wire code; codes that are not in the table are left out.
     */
    public void setServerCipherSuites(short[] cs)
    {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cs.length; i++)
        {
            String name = getCipherSuiteName(cs[i]);
            if (name != null)
                names.add(name);
        }
        m_suites = names.toArray(new String[0]);
    }

    /**
     * Also enables SSL 3.0, if the JDK's settings allow it.
     */
    public void setAllowSSL3(boolean allow)
    {
        m_allowSSL3 = allow;
    }

    /**
     * Also enables TLS 1.0 and 1.1, if the JDK's settings allow them.
     */
    public void setAllowTLS1(boolean allow)
    {
        m_allowTLS1 = allow;
    }

    /**
     * @return a context serving the certificates, from an in-memory KeyStore
     */
    SSLContext createContext()
        throws GeneralSecurityException
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try
        {
            ks.load(null, null);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < m_certs.length; i++)
            {
                Certificate[] chain = new Certificate[m_certs[i].certificateList.size()];
                for (int j = 0; j < chain.length; j++)
                {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    ((X509)m_certs[i].certificateList.elementAt(j)).output(os);
                    chain[j] = cf.generateCertificate(new ByteArrayInputStream(os.toByteArray()));
                }
                ks.setKeyEntry("key" + i, m_certs[i].privateKey, KS_PASS, chain);
            }
        }
        catch (java.io.IOException e)
        {
            throw new GeneralSecurityException(e);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KS_PASS);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /**
     * @return the suites to enable, or null for the JDK's defaults
     */
    String[] getSuites()
    {
        return m_suites;
    }

    /**
     * @return the protocols to enable: those the context supports, less SSL 3.0 and TLS 1.0/1.1
     *         unless allowed, and less TLS 1.3 when no RSA certificate is served (TLS 1.3 never
     *         signs with DSA, and JSSE would not fall back to TLS 1.2 for a DSA certificate)
     */
    String[] getProtocols(SSLContext ctx)
    {
        boolean rsa = false;
        for (int i = 0; i < m_certs.length; i++)
            rsa |= m_certs[i].privateKey.getAlgorithm().equals("RSA");
        List<String> list = new ArrayList<>();
        String[] all = ctx.getSupportedSSLParameters().getProtocols();
        for (int i = 0; i < all.length; i++)
        {
            String p = all[i];
            if (p.equals("SSLv2Hello") || (p.equals("SSLv3") && !m_allowSSL3)
                || ((p.equals("TLSv1") || p.equals("TLSv1.1")) && !m_allowTLS1)
                || (p.equals("TLSv1.3") && !rsa))
                continue;
            list.add(p);
        }
        return list.toArray(new String[0]);
    }
}
