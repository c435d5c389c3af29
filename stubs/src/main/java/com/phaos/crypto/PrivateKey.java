// Replaces the members called of com.phaos.crypto.PrivateKey (outside SSL/crypto library, not available):
// a private key, held as a java.security.PrivateKey.
package com.phaos.crypto;

/**
 * A private key; also usable wherever the JDK takes a java.security.PrivateKey.
 */
public class PrivateKey implements java.security.PrivateKey
{
    /** the JDK key this one stands for */
    protected java.security.PrivateKey m_key;

    PrivateKey(java.security.PrivateKey key)
    {
        m_key = key;
    }

    /**
     * @return the key algorithm, the name Cipher.initialize takes
     */
    public String getAlgID()
    {
        return m_key.getAlgorithm();
    }

    public String getAlgorithm()
    {
        return m_key.getAlgorithm();
    }

    public String getFormat()
    {
        return m_key.getFormat();
    }

    /**
     * @return the unencrypted PKCS#8 encoding
     */
    public byte[] getEncoded()
    {
        return m_key.getEncoded();
    }
}
