package com.syrorio.rt.util;

/**
 * Access to a resource was refused.
 */
public class AgoSecurityException extends AgoException
{
    public AgoSecurityException(String message)
    {
        // checkForServerError throws this for HTTP 401 and 403.
        super(message);
    }
}
