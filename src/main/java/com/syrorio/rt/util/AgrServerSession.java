package com.syrorio.rt.util;

/**
 * A session with a server, opened by AgRuntime.connect.
 */
public abstract class AgrServerSession
{
    /** Ends the session. */
    public abstract void close() throws AgoException;
}
