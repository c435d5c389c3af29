package com.syrorio.shr.aghttp;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * The URL stream handlers of the product's programs.
 */
public class AgoURLStreamHandlerFactory implements URLStreamHandlerFactory
{
    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        return getURLStreamHandler(protocol);
    }

    /**
     * The handler for protocol; null leaves it to the JDK's own handler.
     */
    public static URLStreamHandler getURLStreamHandler(String protocol)
    {
        // Null for every protocol, so URL always uses its built-in handlers.
        return null;
    }
}
