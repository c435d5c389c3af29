// Replaces the members called of com.phaos.utils.Utils (outside SSL/crypto library, not available):
// base64 decoding through java.util.Base64, and the DER reading the other com.phaos replacements share.
package com.phaos.utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * Encoding helpers.
 */
public class Utils
{
    /**
     * Decodes base64 text; line breaks and other characters outside the base64 alphabet are skipped.
     * @throws IllegalArgumentException on bad padding
     */
    public static byte[] fromBase64(String s)
    {
        return Base64.getMimeDecoder().decode(s);
    }

    /**
     * Reads exactly one DER SEQUENCE (tag, length and contents) from the stream and leaves the
     * stream just after it.
     * @throws IOException when the data is not a DER SEQUENCE or ends too soon
     */
    public static byte[] readDER(InputStream is)
        throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int tag = readByte(is, os);
        if (tag != 0x30)
            throw new IOException("Not a DER sequence");
        int len = readByte(is, os);
        if (len > 0x80 && len <= 0x84)
        {
            int n = len & 0x7F;
            len = 0;
            for (int i = 0; i < n; i++)
                len = (len << 8) | readByte(is, os);
        }
        else if (len >= 0x80)
            throw new IOException("Unsupported DER length");
        if (len < 0)
            throw new IOException("Unsupported DER length");
        byte[] body = is.readNBytes(len);
        if (body.length != len)
            throw new EOFException("DER data cut short");
        os.write(body);
        return os.toByteArray();
    }

    private static int readByte(InputStream is, ByteArrayOutputStream os)
        throws IOException
    {
        int b = is.read();
        if (b < 0)
            throw new EOFException("DER data cut short");
        os.write(b);
        return b;
    }
}
