// Replaces the members called of com.phaos.crypto.PrivateKeyPKCS8 (outside SSL/crypto library, not available):
// a password-encrypted PKCS#8 private key (EncryptedPrivateKeyInfo, PKCS#5 or PKCS#12 password-based
// encryption), decrypted through javax.crypto.
package com.phaos.crypto;

import com.phaos.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * An encrypted PKCS#8 private key: setPassword, then input.
 */
public class PrivateKeyPKCS8
{
    private String     m_password;
    private byte[]     m_data;      // the encrypted DER, as read
    private PrivateKey m_key;

    public PrivateKeyPKCS8()
    {
    }

    /**
     * Sets the password that input decrypts with.
     */
    public void setPassword(String password)
    {
        m_password = password;
    }

    /**
     * Reads one DER EncryptedPrivateKeyInfo, leaving the stream just after it, and decrypts it.
     * @throws IOException when the data is damaged or the password is wrong
     */
    public void input(InputStream is)
        throws IOException
    {
        byte[] data = Utils.readDER(is);
        if (m_password == null)
            throw new IOException("No password for the private key");
        try
        {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(data);
            AlgorithmParameters params = info.getAlgParameters();
            // for PBES2 the scheme's name (e.g. PBEWithHmacSHA256AndAES_256) is in the parameters
            String alg = info.getAlgName().startsWith("PBEWith") ? info.getAlgName() : params.toString();
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(alg);
            c.init(javax.crypto.Cipher.DECRYPT_MODE,
                   SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(m_password.toCharArray())),
                   params);
            PKCS8EncodedKeySpec spec = info.getKeySpec(c);
            java.security.PrivateKey key = KeyFactory.getInstance(spec.getAlgorithm()).generatePrivate(spec);
            m_key = (key instanceof java.security.interfaces.RSAPrivateKey)
                ? new RSAPrivateKey((java.security.interfaces.RSAPrivateKey)key) : new PrivateKey(key);
            m_data = data;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Wrong password or damaged private key", e);
        }
    }

    /**
     * @return the length of the encrypted DER
     */
    public int length()
    {
        return m_data.length;
    }

    /**
     * Writes the encrypted DER as it was read.
     */
    public void output(OutputStream os)
        throws IOException
    {
        os.write(m_data);
    }

    /**
     * @return the decrypted key
     */
    public PrivateKey getKey()
    {
        return m_key;
    }
}
