package com.syrorio.rt.util;

/**
 * The checked exception of the runtime: a message taken from a resource
 * bundle (id with up to two arguments) or given as text, with an optional
 * cause.
 */
public class AgoException extends Exception
{
    public AgoException(String message)
    {
        super(message);
    }

    public AgoException(Throwable cause, String message)
    {
        super(message, cause);
    }

    public AgoException(AgoRsrcMgr rsrc, int id)
    {
        // There is no cause and there are no arguments, so %1 and %2 in the message become empty.
        this(null, rsrc, id, null, null);
    }

    /**
     * Builds the message from the bundle rsrc (id with %1/%2 = a1/a2); with no
     * bundle the cause's message is used.
     */
    public AgoException(Throwable cause, AgoRsrcMgr rsrc, int id, String a1, String a2)
    {
        // A bundle message wins over the cause's. With neither, the message is null.
        super(rsrc != null ? rsrc.buildMessage(id, a1, a2)
                           : (cause != null ? getExceptionMessage(cause) : null), cause);
    }

    /** Throws an AgoException (ex itself when it is one and no bundle is given) wrapping ex. */
    public static void rethrow(Exception ex, AgoRsrcMgr rsrc, int id) throws AgoException
    {
        rethrow(ex, rsrc, id, null, null);
    }

    public static void rethrow(Exception ex, AgoRsrcMgr rsrc, int id, String a1) throws AgoException
    {
        rethrow(ex, rsrc, id, a1, null);
    }

    public static void rethrow(Exception ex, AgoRsrcMgr rsrc, int id, String a1, String a2) throws AgoException
    {
        // An AgoException passes through unchanged only without a bundle; with one it is wrapped
        // so the message comes from id.
        if (rsrc == null && ex instanceof AgoException)
            throw (AgoException)ex;
        throw new AgoException(ex, rsrc, id, a1, a2);
    }

    /** Returns the message of e, or its class name when it has none. */
    public static String getExceptionMessage(Throwable e)
    {
        String msg = e.getMessage();
        // A NullPointerException with no message gives "java.lang.NullPointerException".
        return msg != null ? msg : e.getClass().getName();
    }
}
