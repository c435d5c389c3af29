package com.syrorio.rt.toolkit;

import java.io.IOException;

/**
 * An open registry key, as returned by AgToolkit.openRegKey.
 */
public interface AgiRegKey
{
    /**
     * @return the bytes of the value, or null when the key has no such value
     */
    byte[] getBinaryValue(String name) throws IOException;

    /**
     * @return the value as text, or null when the key has no such value
     */
    String getStringValue(String name) throws IOException;

    /**
     * Sets (creates or replaces) a value; the key must have been opened for writing.
     */
    void setValue(String name, byte[] value) throws IOException;

    /**
     * Releases the key.
     */
    void close() throws IOException;
}
