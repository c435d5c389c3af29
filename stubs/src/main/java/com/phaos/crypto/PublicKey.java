// Replaces the members called of com.phaos.crypto.PublicKey (outside SSL/crypto library, not available):
// a certificate's public key, held as a java.security.PublicKey.
package com.phaos.crypto;

/**
 * A public key; also usable wherever the JDK takes a java.security.PublicKey.
 */
public class PublicKey implements java.security.PublicKey
{
    private java.security.PublicKey m_key;

    /**
     * @param key the JDK key this one stands for
     */
    public PublicKey(java.security.PublicKey key)
    {
        m_key = key;
    }

    /**
     * @return the key algorithm, "RSA" or "DSA"
     */
    public String getAlgorithm()
    {
        return m_key.getAlgorithm();
    }

    /**
     * @return the key algorithm, the name Cipher.initialize takes
     */
    public String getAlgID()
    {
        return m_key.getAlgorithm();
    }

    public String getFormat()
    {
        return m_key.getFormat();
    }

    public byte[] getEncoded()
    {
        return m_key.getEncoded();
    }
}
