package com.syrorio.shr.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * A message body in chunked transfer coding: gives the chunks' data, and ends after the last (zero) chunk and its
 * trailer. Closing it leaves the underlying (connection) stream open.
 */
public class ChunkedInputStream extends InputStream {

    private InputStream m_in;
    private int m_left = 0;          // bytes left in the current chunk
    private boolean m_eof = false;

    public ChunkedInputStream(InputStream in) {
        m_in = in;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        // Returns 0 to 255, or -1 only at the end of the body.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        // A zero-length read returns 0 without reading a chunk-size line.
        if (len == 0) return 0;
        if (m_left == 0 && !m_eof) nextChunk();
        if (m_eof) return -1;
        // Never reads past the chunk, so the CRLF and the next size line do not reach the caller.
        int n = m_in.read(buf, off, Math.min(len, m_left));
        if (n == -1) throw new IOException("Chunked body ends inside a chunk");
        m_left -= n;
        // The CRLF is read at once, so the next call starts at a size line.
        if (m_left == 0) readLine();     // the CRLF after the chunk data
        return n;
    }

    /** Read a chunk-size line ("1a;ext"); at the last chunk skip the trailer and mark the end. */
    private void nextChunk() throws IOException {
        String line = readLine();
        int semi = line.indexOf(';');
        // Chunk extensions after ';' are dropped.
        if (semi != -1) line = line.substring(0, semi);
        try {
            // The size is hex: "1a" is 26 bytes; a size too big for an int fails to parse and
            // gives an IOException.
            m_left = Integer.parseInt(line.trim(), 16);
        } catch (NumberFormatException ex) {
            throw new IOException("Invalid chunk size [" + line + "]");
        }
        // parseInt accepts a sign, so "-5" would parse.
        if (m_left < 0) throw new IOException("Invalid chunk size [" + line + "]");
        if (m_left == 0) {
            while (readLine().length() > 0) ;    // trailer headers, up to the blank line
            // From here on every read returns -1; the connection stream is left just after the
            // trailer's blank line.
            m_eof = true;
        }
    }

    /** @return the next line without its line end; an IOException at the end of the stream. */
    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        // A bare LF also ends a line, and CR bytes are dropped wherever they appear.
        while ((b = m_in.read()) != '\n') {
            if (b == -1) throw new IOException("Chunked body ends early");
            // Each byte becomes one char (ISO-8859-1).
            if (b != '\r') line.append((char) b);
        }
        return line.toString();
    }
}
