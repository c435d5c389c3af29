package com.syrorio.rt.util;

/**
 * A failure that retrying will not mend, such as an HTTP error from the
 * server; it carries the HTTP status when there is one.
 */
public class AgoUnrecoverableSystemException extends AgoException
{
    /**
     * Stays 0 until setStatus is called, which is the value when there is no HTTP status.
     */
    private int m_status;

    public AgoUnrecoverableSystemException(Exception cause, String message)
    {
        // The message falls back to the cause's message, and is null only when both are null.
        super(cause, message != null ? message : (cause != null ? getExceptionMessage(cause) : null));
    }

    public int getStatus()
    {
        return m_status;
    }

    public void setStatus(int status)
    {
        m_status = status;
    }
}
