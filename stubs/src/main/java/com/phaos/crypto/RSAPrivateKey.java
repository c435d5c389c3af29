// Replaces the members called of com.phaos.crypto.RSAPrivateKey (outside SSL/crypto library, not available):
// an RSA private key, held as a java.security.interfaces.RSAPrivateKey.
package com.phaos.crypto;

/**
 * An RSA private key.
 */
public class RSAPrivateKey extends PrivateKey
{
    RSAPrivateKey(java.security.interfaces.RSAPrivateKey key)
    {
        super(key);
    }

    /**
     * @return the modulus length in bytes
     */
    public int modulusLength()
    {
        return (((java.security.interfaces.RSAPrivateKey)m_key).getModulus().bitLength() + 7) / 8;
    }
}
