package com.syrorio.rt.util;

/**
 * The peer does not support the requested protocol version; carries the
 * version it prefers.
 */
public class AgoVersionUnsupportedException extends Exception
{
    private AgVersionNumber m_preferred;

    public AgoVersionUnsupportedException(String message)
    {
        super(message);
    }

    /**
     * Set by the thrower after construction; null until then.
     */
    public void setPreferredVersionNumber(AgVersionNumber preferred)
    {
        m_preferred = preferred;
    }
}
