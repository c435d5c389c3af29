package com.syrorio.rt.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Static stream helpers.
 */
public class StreamHelper
{
    /** Reads the rest of the stream as UTF-8 text. */
    public static String getString(DataInputStream in) throws IOException
    {
        // Blocks until the end of the stream; bytes that are not valid UTF-8 become replacement
        // characters.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
