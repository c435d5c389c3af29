// Replaces the members called of com.phaos.crypto.DSAPrivateKey (outside SSL/crypto library, not available):
// a DSA private key read from its unencrypted PKCS#8 encoding through java.security.KeyFactory.
package com.phaos.crypto;

import com.phaos.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * A DSA private key.
 */
public class DSAPrivateKey extends PrivateKey
{
    /**
     * Parses an unencrypted PKCS#8 DSA key.
     * @throws IOException when the data is not one
     */
    public DSAPrivateKey(byte[] data)
        throws IOException
    {
        this(new ByteArrayInputStream(data));
    }

    /**
     * Reads one unencrypted PKCS#8 DSA key and leaves the stream just after it.
     * @throws IOException when the data is not one
     */
    public DSAPrivateKey(InputStream is)
        throws IOException
    {
        super(parse(Utils.readDER(is)));
    }

    private static java.security.PrivateKey parse(byte[] der)
        throws IOException
    {
        try
        {
            return KeyFactory.getInstance("DSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Invalid DSA private key", e);
        }
    }

    /**
     * @return the private value x
     */
    public BigInteger getX()
    {
        return ((java.security.interfaces.DSAPrivateKey)m_key).getX();
    }

    /**
     * @return the domain parameters
     */
    public DSAParams getParams()
    {
        return new DSAParams(((java.security.interfaces.DSAPrivateKey)m_key).getParams());
    }
}
