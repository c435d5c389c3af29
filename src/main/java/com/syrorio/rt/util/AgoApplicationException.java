package com.syrorio.rt.util;

/**
 * An unchecked exception for errors the application cannot go on from.
 */
public class AgoApplicationException extends RuntimeException
{
    public AgoApplicationException(Throwable cause, String message)
    {
        super(message, cause);
    }

    /** The message is id of the bundle rsrc. */
    public AgoApplicationException(Throwable cause, AgoRsrcMgr rsrc, int id)
    {
        // rsrc must be non-null; any %1 and %2 in the message become empty.
        super(rsrc.buildMessage(id, null, null), cause);
    }
}
