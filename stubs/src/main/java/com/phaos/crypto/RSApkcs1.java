// Replaces the members called of com.phaos.crypto.RSApkcs1 (outside SSL/crypto library, not available):
// RSA with PKCS#1 v1.5 padding through javax.crypto.Cipher.
package com.phaos.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;

/**
 * RSA encryption with PKCS#1 v1.5 padding, with either key of the pair.
 */
public class RSApkcs1 extends Cipher
{
    private Key m_key;

    public void initialize(String algID, Key key)
        throws GeneralSecurityException
    {
        m_key = KeyFactory.getInstance(algID).translateKey(key);
    }

    public byte[] encrypt(byte[] in, int off, int len, boolean pad)
        throws GeneralSecurityException
    {
        return run(javax.crypto.Cipher.ENCRYPT_MODE, in, off, len, pad);
    }

    public byte[] decrypt(byte[] in, int off, int len, boolean unpad)
        throws GeneralSecurityException
    {
        return run(javax.crypto.Cipher.DECRYPT_MODE, in, off, len, unpad);
    }

    private byte[] run(int mode, byte[] in, int off, int len, boolean pad)
        throws GeneralSecurityException
    {
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(
            pad ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding");
        c.init(mode, m_key);
        return c.doFinal(in, off, len);
    }
}
