package com.syrorio.service.api;

/**
 * A server that a service controller can shut down.
 */
public interface AgiServiceSubject
{
    /** Starts the server's shutdown; it may end after the call returns. */
    void shutdown();
}
