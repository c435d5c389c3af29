package com.syrorio.shr.util;

import com.phaos.SSL.SSLParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The cipher-suite settings of the HTTPS listeners: a properties file (ciphersuites.props) with
 * CipherSuites (standard suite names, most preferred first, separated by commas), AllowSSL3 and
 * AllowTLS1. Suites are handled as their TLS wire codes.
 */
public class AgCipherSuitesSingleton
{
    /** the suites offered when no settings file can be read, most preferred first */
    private static final String DEFAULT_CS =
        "TLS_AES_256_GCM_SHA384, TLS_AES_128_GCM_SHA256, TLS_CHACHA20_POLY1305_SHA256,"
        + "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,"
        + "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256,"
        + "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384, TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,"
        + "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384, TLS_DHE_DSS_WITH_AES_128_GCM_SHA256,"
        + "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256, TLS_DHE_DSS_WITH_AES_128_CBC_SHA256";

    /**
     * The settings read from one file.
     */
    public static class ConfigurationFile
    {
        private short[] m_cs;
        private boolean m_allowSSL3;
        private boolean m_allowTLS1;

        ConfigurationFile(Properties props)
        {
            String cs = props.getProperty("CipherSuites");
            // An absent key gives null. A key present with an empty value gives an empty array.
            m_cs = (cs == null ? null : toCodes(cs));
            // Both protocols stay allowed unless the file sets them. Any value other than "true",
            // in any case, turns one off.
            m_allowSSL3 = Boolean.parseBoolean(props.getProperty("AllowSSL3", "true"));
            m_allowTLS1 = Boolean.parseBoolean(props.getProperty("AllowTLS1", "true"));
        }

        /**
         * @return the suites' wire codes, or null when the file names none
         */
        public short[] getCipherSuites()
        {
            return m_cs;
        }

        public boolean allowSSL3()
        {
            return m_allowSSL3;
        }

        public boolean allowTLS1()
        {
            return m_allowTLS1;
        }
    }

    /**
     * Reads a settings file.
     * @throws IOException when url is null or can't be read
     * @throws IllegalArgumentException when a suite name is unknown
     */
    public static ConfigurationFile getConfig(URL url)
        throws IOException
    {
        // A null url fails with the same IOException as an unreadable one.
        if (url == null)
            throw new IOException("No cipher suites settings file");
        Properties props = new Properties();
        try (InputStream is = url.openStream())
        {
            props.load(is);
        }
        return new ConfigurationFile(props);
    }

    /**
     * @return the wire codes of the suites offered when no settings file can be read
     */
    public static short[] getDefaultCS()
    {
        // The names are parsed again on each call, so each caller gets its own array.
        return toCodes(DEFAULT_CS);
    }

    /**
     * @return true when the suite authenticates the server with an RSA certificate. TLS 1.3 suites
     *         name no authentication; as TLS 1.3 never signs with DSA, they count as RSA here.
     */
    public static boolean isRSA(short cs)
    {
        String name = SSLParams.getCipherSuiteName(cs);
        // Unknown codes have no name and give false. Using > 0 means the marker must follow the
        // prefix. No "_WITH_" marks TLS 1.3 names such as TLS_AES_128_GCM_SHA256.
        return name != null && (name.indexOf("_RSA_") > 0 || name.indexOf("_WITH_") < 0);
    }

    /**
     * @return true when the suite authenticates the server with a DSA (DSS) certificate
     */
    public static boolean isDSA(short cs)
    {
        String name = SSLParams.getCipherSuiteName(cs);
        return name != null && name.indexOf("_DSS_") > 0;
    }

    private static short[] toCodes(String names)
    {
        // Comma, space and tab all separate names. Empty tokens vanish, so "A,, B" gives two
        // codes.
        StringTokenizer st = new StringTokenizer(names, ", \t");
        // countTokens runs before any token is taken, so the array size matches the names.
        short[] cs = new short[st.countTokens()];
        for (int i = 0; i < cs.length; i++)
        {
            String name = st.nextToken();
            cs[i] = SSLParams.getCipherSuiteCode(name);
            // A code of 0 is taken as a name the library does not know, and the whole list is
            // refused.
            if (cs[i] == 0)
                throw new IllegalArgumentException("Unknown cipher suite: " + name);
        }
        return cs;
    }
}
