package com.syrorio.rt.util;

/**
 * A failure that may go away when the operation is retried.
 */
public class AgoTransientSystemException extends AgoException
{
    public AgoTransientSystemException(String message)
    {
        // It carries only a message; there is no cause or bundle constructor.
        super(message);
    }
}
