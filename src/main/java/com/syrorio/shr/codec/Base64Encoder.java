package com.syrorio.shr.codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes a string (its UTF-8 bytes) as base64 text.
 */
public class Base64Encoder
{
    private String m_input;

    /**
     * @param input the text to encode
     */
    public Base64Encoder(String input)
    {
        m_input = input;
    }

    /**
     * @return the base64 form of the input
     */
    public String processString()
    {
        // The basic encoder adds no line breaks and pads with '=': "ab" gives "YWI=".
        return Base64.getEncoder().encodeToString(m_input.getBytes(StandardCharsets.UTF_8));
    }
}
