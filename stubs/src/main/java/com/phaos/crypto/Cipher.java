// Replaces the members called of com.phaos.crypto.Cipher (outside SSL/crypto library, not available):
// the base of the public-key ciphers; RSApkcs1 does the work through javax.crypto.Cipher.
package com.phaos.crypto;

import java.security.GeneralSecurityException;
import java.security.Key;

/**
 * A cipher set up with one key at a time.
 */
public abstract class Cipher
{
    /**
     * Sets the key for the next encrypt or decrypt.
     * @param algID the key's algorithm (getAlgID() of the key)
     */
    public abstract void initialize(String algID, Key key)
        throws GeneralSecurityException;

    /**
     * Encrypts len bytes of in from off; pad tells whether to add the padding.
     */
    public abstract byte[] encrypt(byte[] in, int off, int len, boolean pad)
        throws GeneralSecurityException;

    /**
     * Decrypts len bytes of in from off; unpad tells whether to remove the padding.
     */
    public abstract byte[] decrypt(byte[] in, int off, int len, boolean unpad)
        throws GeneralSecurityException;
}
