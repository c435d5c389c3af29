package com.syrorio.shr.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ciphers for the values kept in the registry, and the process-user check of the servers.
 * Current values are AES (CBC, PKCS5 padding) under a built-in key, written as a random
 * 16-byte IV followed by the cipher text; legacy values are RC4 (the JDK's ARCFOUR) under
 * another built-in key.
 */
public class AgCrypto
{
    private static final byte[] AES_KEY = {
        (byte)0x63, (byte)0x2A, (byte)0xee, (byte)0x23, (byte)0xDD, (byte)0x38, (byte)0x96, (byte)0x09,
        (byte)0x65, (byte)0xef, (byte)0x4D, (byte)0x9e, (byte)0x4B, (byte)0xb5, (byte)0x5A, (byte)0xbd };

    private static final byte[] RC4_KEY = {
        (byte)0x94, (byte)0x1A, (byte)0x78, (byte)0x56, (byte)0xcb, (byte)0x29, (byte)0x81, (byte)0x55,
        (byte)0xB4, (byte)0x39, (byte)0x11, (byte)0xac, (byte)0x10, (byte)0xAC, (byte)0x75, (byte)0xa4 };

    private static final int IV_LEN = 16;

    /**
     * One generator serves every call to RegEncrypt.
     */
    private static final SecureRandom m_random = new SecureRandom();

    /**
     * Encrypts a registry value with AES.
     * @return the IV and the cipher text, or null for null
     */
    public static byte[] RegEncrypt(byte[] data) throws GeneralSecurityException
    {
        if (data == null) return null;
        byte[] iv = new byte[IV_LEN];
        // A fresh IV for each value makes equal plain values encrypt to different bytes.
        m_random.nextBytes(iv);
        // A new Cipher on each call, since a Cipher keeps state between init and doFinal.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(iv));
        byte[] enc = c.doFinal(data);
        // copyOf makes the array its final length with the IV in front. For example, 5 plain bytes
        // pad to 16, giving 32 bytes in all.
        byte[] out = Arrays.copyOf(iv, IV_LEN + enc.length);
        System.arraycopy(enc, 0, out, IV_LEN, enc.length);
        return out;
    }

    /**
     * Decrypts what RegEncrypt wrote.
     * @return the plain bytes, or null for null
     */
    public static byte[] RegDecrypt(byte[] data) throws GeneralSecurityException
    {
        if (data == null) return null;
        // A value shorter than an IV cannot have been written by RegEncrypt.
        if (data.length < IV_LEN)
            throw new GeneralSecurityException("Registry value too short: " + data.length);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(data, 0, IV_LEN));
        // A wrong key or damaged bytes usually fail the padding check with BadPaddingException, a
        // GeneralSecurityException.
        return c.doFinal(data, IV_LEN, data.length - IV_LEN);
    }

    /**
     * Decrypts a legacy RC4 registry value. RC4 is its own inverse, so this also gives the
     * RC4 form of plain bytes.
     * @return the plain bytes, or null for null
     */
    public static byte[] RegDecryptRC4(byte[] data) throws GeneralSecurityException
    {
        if (data == null) return null;
        Cipher c = Cipher.getInstance("ARCFOUR");
        // RC4 takes no IV, so the same key stream applies to every value.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(RC4_KEY, "ARCFOUR"));
        return c.doFinal(data);
    }

    /**
     * Makes sure the process runs as the given user. A process cannot change its own user
     * here, so this only checks it.
     * @return true on Windows, or when the process already runs as name; false otherwise
     */
    public static boolean unixSetUser(String name)
    {
        // The empty defaults keep a missing property from throwing. A null name never matches on
        // other systems.
        return System.getProperty("os.name", "").startsWith("Windows")
            || System.getProperty("user.name", "").equals(name);
    }
}
