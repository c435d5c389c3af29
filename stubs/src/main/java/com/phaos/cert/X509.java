// Replaces the members called of com.phaos.cert.X509 (outside SSL/crypto library, not available):
// an X.509 certificate read and checked through java.security.cert.CertificateFactory.
package com.phaos.cert;

import com.phaos.crypto.PublicKey;
import com.phaos.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate.
 */
public class X509
{
    private X509Certificate m_cert;

    /**
     * Reads one DER certificate and leaves the stream just after it.
     * @throws IOException when the data is not a DER X.509 certificate
     */
    public X509(InputStream is)
        throws IOException
    {
        m_cert = parse(new ByteArrayInputStream(Utils.readDER(is)));
    }

    /**
     * Parses a DER certificate.
     * @throws IOException when the data is not a DER X.509 certificate
     */
    public X509(byte[] data)
        throws IOException
    {
        this(new ByteArrayInputStream(data));
    }

    /**
     * Reads a certificate file, DER or PEM.
     * @throws IOException when the file can't be read or holds no certificate
     */
    public X509(File file)
        throws IOException
    {
        try (InputStream is = new FileInputStream(file))
        {
            m_cert = parse(is);
        }
    }

    private static X509Certificate parse(InputStream is)
        throws IOException
    {
        try
        {
            return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(is);
        }
        catch (CertificateException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @return the length of the DER encoding
     */
    public int length()
    {
        return getEncoded().length;
    }

    /**
     * Writes the DER encoding.
     */
    public void output(OutputStream os)
        throws IOException
    {
        os.write(getEncoded());
    }

    private byte[] getEncoded()
    {
        try
        {
            return m_cert.getEncoded();
        }
        catch (CertificateEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks the signature with the certificate's own public key (a self-signed certificate).
     * @return false when the signature does not match
     */
    public boolean verify()
    {
        try
        {
            m_cert.verify(m_cert.getPublicKey());
            return true;
        }
        catch (GeneralSecurityException e)
        {
            return false;
        }
    }

    /**
     * @return the subject's public key
     */
    public PublicKey getPublicKey()
    {
        return new PublicKey(m_cert.getPublicKey());
    }

    /**
     * @return the subject (holder) name
     */
    public X500Principal getHolder()
    {
        return m_cert.getSubjectX500Principal();
    }
}
