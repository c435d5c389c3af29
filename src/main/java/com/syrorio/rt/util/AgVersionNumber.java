package com.syrorio.rt.util;

/**
 * A protocol version (major.minor) exchanged between clients and servers.
 * A request is compatible when its major number is the same and its minor
 * number is not higher.
 */
public class AgVersionNumber implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    /** The version this runtime speaks. */
    public static final AgVersionNumber CUR_VALUE = new AgVersionNumber(1, 0);

    private int m_major;
    private int m_minor;

    public AgVersionNumber(int major, int minor)
    {
        m_major = major;
        m_minor = minor;
    }

    public boolean isCompatibleRequest(AgVersionNumber request)
    {
        // Server 1.2 accepts 1.0 and 1.2 but refuses 1.3 and 2.0; a null request is never
        // compatible.
        return request != null && request.m_major == m_major && request.m_minor <= m_minor;
    }

    public String toString()
    {
        return m_major + "." + m_minor;
    }
}
