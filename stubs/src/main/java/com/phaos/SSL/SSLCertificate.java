// Replaces the members called of com.phaos.SSL.SSLCertificate (outside SSL/crypto library, not available):
// a server certificate chain and its private key, as SSLParams hands them to JSSE.
package com.phaos.SSL;

import com.phaos.crypto.PrivateKey;

import java.util.Vector;

/**
 * A certificate chain (com.phaos.cert.X509 entries, the server's own certificate first) and the
 * private key of the first one.
 */
public class SSLCertificate
{
    /** the chain, server certificate first */
    public Vector certificateList = new Vector();
    /** the private key of the server certificate */
    public PrivateKey privateKey;
}
