package com.syrorio.rt.util;

/**
 * A principal's name, qualified by its security realm as "realm\name"
 * (e.g. "CertificateSecurity\CN=Ann"); a name with no realm belongs to the
 * server's own realm, SilverSecurity.
 */
public class AgoPrincipalName
{
    /** The server's own realm. */
    private static final String SS_REALM = "SilverSecurity";

    private String m_realm;
    private String m_name;

    public AgoPrincipalName(String qualifiedName)
    {
        // The split is at the first backslash, so the name itself may contain backslashes.
        int i = qualifiedName.indexOf('\\');
        m_realm = i < 0 ? null : qualifiedName.substring(0, i);
        // Without a backslash i is -1, and the whole string is the name.
        m_name = qualifiedName.substring(i + 1);
    }

    /** The name without its realm. */
    public String getName()
    {
        return m_name;
    }

    /** True when the principal belongs to the server's own realm. */
    public boolean inSSRealm()
    {
        // The comparison ignores case. An empty realm ("\name") is not the server's realm.
        return m_realm == null || m_realm.equalsIgnoreCase(SS_REALM);
    }
}
