/*
 * Checks how AgCipherSuitesSingleton reads a cipher-suite file from a URL: the one on the test
 * classpath, a temporary file rewritten between reads, and a missing path. Suite names become TLS
 * wire codes, an unknown name or an unreadable file ends in an exception, and isRSA and isDSA are
 * checked to split suites by authentication.
 */
package com.syrorio.shr.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;

public class AgCipherSuitesSingletonTest
{
    @Test
    public void shippedFileIsRead() throws Exception
    {
        AgCipherSuitesSingleton.ConfigurationFile conf =
            AgCipherSuitesSingleton.getConfig(getClass().getClassLoader().getResource("ciphersuites.props"));
        assertEquals(12, conf.getCipherSuites().length);
        assertEquals(0x1302, conf.getCipherSuites()[0]);
        assertFalse(conf.allowSSL3());
        assertFalse(conf.allowTLS1());
    }

    @Test
    public void fileGivenByPathIsRead() throws Exception
    {
        File f = File.createTempFile("ciphersuites", ".props");
        try
        {
            // The trailing backslash carries the CipherSuites value onto the next line, so both
            // names form one list; SSLParams' table gives them 0x00A2 and 0xC02F, the codes
            // expected below, and AllowSSL3, left out of the file, is expected to read as true.
            Files.writeString(f.toPath(), "CipherSuites=TLS_DHE_DSS_WITH_AES_128_GCM_SHA256,\\\n"
                              + "  TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256\nAllowTLS1=false\n");
            AgCipherSuitesSingleton.ConfigurationFile conf = AgCipherSuitesSingleton.getConfig(f.toURI().toURL());
            assertArrayEquals(new short[] { 0x00A2, (short)0xC02F }, conf.getCipherSuites());
            assertTrue(conf.allowSSL3());
            assertFalse(conf.allowTLS1());

            // The same file is read again; SSL_RSA_WITH_RC4_128_MD5 has no entry in SSLParams'
            // table, and an IllegalArgumentException is expected.
            Files.writeString(f.toPath(), "CipherSuites=SSL_RSA_WITH_RC4_128_MD5\n");
            try
            {
                AgCipherSuitesSingleton.getConfig(f.toURI().toURL());
                fail("an unknown suite was accepted");
            }
            catch (IllegalArgumentException expected)
            {
            }
        }
        finally
        {
            // Removed in finally so that a failed assertion leaves no temporary file behind.
            f.delete();
        }
    }

    @Test
    public void missingFileLeavesTheDefault() throws Exception
    {
        try
        {
            AgCipherSuitesSingleton.getConfig(new File("/nonexistent/ciphersuites.props").toURI().toURL());
            fail("a missing file was read");
        }
        catch (IOException expected)
        {
        }
        short[] cs = AgCipherSuitesSingleton.getDefaultCS();
        assertTrue(cs.length > 0);
        // The != between two booleans is an exclusive or, so each default suite must count as
        // exactly one of RSA and DSA.
        for (short c : cs)
            assertTrue(AgCipherSuitesSingleton.isRSA(c) != AgCipherSuitesSingleton.isDSA(c));
    }

    @Test
    public void suitesAreToldApartByAuthentication()
    {
        assertTrue(AgCipherSuitesSingleton.isRSA((short)0xC02F));    // ECDHE_RSA
        assertFalse(AgCipherSuitesSingleton.isDSA((short)0xC02F));
        assertTrue(AgCipherSuitesSingleton.isDSA((short)0x00A2));    // DHE_DSS
        assertFalse(AgCipherSuitesSingleton.isRSA((short)0x00A2));
        assertTrue(AgCipherSuitesSingleton.isRSA((short)0x1301));    // TLS 1.3
        assertFalse(AgCipherSuitesSingleton.isRSA((short)0x0005));   // not a suite listed
        assertFalse(AgCipherSuitesSingleton.isDSA((short)0x0005));
    }
}
