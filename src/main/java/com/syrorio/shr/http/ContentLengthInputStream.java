package com.syrorio.shr.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A message body of a known length: ends after that many bytes of the underlying stream. Closing it leaves the
 * underlying (connection) stream open.
 */
public class ContentLengthInputStream extends InputStream {

    private InputStream m_in;
    private int m_left;

    public ContentLengthInputStream(InputStream in, int length) {
        m_in = in;
        m_left = length;
    }

    public int read() throws IOException {
        // A length of 0 or less ends the body at once.
        if (m_left <= 0) return -1;
        int b = m_in.read();
        // A body shorter than its Content-Length is an error, not an end.
        if (b == -1) throw new IOException("Body ends before its Content-Length");
        m_left--;
        return b;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (m_left <= 0) return -1;
        // Capped at the bytes left, so the next message on the connection is not read.
        int n = m_in.read(buf, off, Math.min(len, m_left));
        if (n == -1) throw new IOException("Body ends before its Content-Length");
        m_left -= n;
        return n;
    }
}
