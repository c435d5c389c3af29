package com.syrorio.shr.codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes base64 text back to the string that Base64Encoder encoded; line breaks and other
 * characters outside the base64 alphabet are skipped.
 */
public class Base64Decoder
{
    private String m_input;

    /**
     * @param input the base64 text
     */
    public Base64Decoder(String input)
    {
        m_input = input;
    }

    /**
     * @return the decoded text; IllegalArgumentException on bad padding
     */
    public String processString()
    {
        // The MIME decoder skips characters outside the alphabet, line breaks included; the bytes
        // are read as UTF-8, as Base64Encoder wrote them.
        return new String(Base64.getMimeDecoder().decode(m_input), StandardCharsets.UTF_8);
    }
}
