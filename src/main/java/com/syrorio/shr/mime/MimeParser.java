package com.syrorio.shr.mime;

import com.syrorio.shr.http.HttpParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one MIME header block from a stream: the first line, the headers up to the blank line, each handed to
 * the holder that the factory makes. The stream is then left at the body (getInputStream()).
 */
public class MimeParser {

    private InputStream m_in;
    private MimeParserFactory m_factory;
    private boolean m_quitOnException;
    private ByteArrayOutputStream m_line = new ByteArrayOutputStream();

    /**
     * @param in              the stream to read, best buffered: it is read a byte at a time, never past the headers.
     * @param factory         makes the holder of each block.
     * @param quitOnException true to fail on a header line with no name; false to skip such lines.
     */
    public MimeParser(InputStream in, MimeParserFactory factory, boolean quitOnException) {
        m_in = in;
        m_factory = factory;
        m_quitOnException = quitOnException;
    }

    /**
     * Read the next header block. Blank lines before the first line are skipped.
     *
     * @return the filled holder, or null when the stream ends before a first line.
     */
    public MimeHeaderHolder parse() throws HttpParserException, IOException, MimeParserException {
        // Blank lines before the first line are skipped, so a blank line left over from the
        // previous block does not start a new one.
        String line = readLine();
        while (line != null && line.length() == 0) line = readLine();
        if (line == null) return null;

        MimeHeaderHolder holder = m_factory.createHeaderHolder(this);
        holder.notifyBeginParsing(line);
        String name = null;
        StringBuilder value = new StringBuilder();
        // A header is handed to the holder only when the next line starts, because continuation
        // lines may still follow it.
        while ((line = readLine()) != null && line.length() > 0) {
            char c = line.charAt(0);
            // An indented line before any header, or after a skipped nameless line, has no header
            // to join, so it goes through the colon check.
            if ((c == ' ' || c == '\t') && name != null) {     // continuation of the previous header
                value.append(' ').append(line.trim());
                continue;
            }
            if (name != null) holder.notifyHeader(name, value.toString().trim());
            name = null;
            int colon = line.indexOf(':');
            // colon 0 means an empty name, as in ":x"; -1 means no colon at all.
            if (colon <= 0) {
                if (m_quitOnException) throw new MimeParserException("Invalid header line [" + line + "]");
                continue;
            }
            name = line.substring(0, colon).trim();
            value.setLength(0);
            value.append(line.substring(colon + 1));
        }
        // A null line here means the stream ended before the blank line that ends the headers.
        if (line == null) throw new MimeParserException("Unexpected end of input in the headers");
        if (name != null) holder.notifyHeader(name, value.toString().trim());
        holder.notifyEndParsing(this);
        return holder;
    }

    /** @return the stream, after parse() at the first byte of the body. */
    public InputStream getInputStream() {
        return m_in;
    }

    /** @return the next line without its CRLF or LF, in ISO-8859-1; null at the end of the stream. */
    private String readLine() throws IOException {
        m_line.reset();
        int b;
        while ((b = m_in.read()) != -1 && b != '\n') m_line.write(b);
        // A last line with no LF is still returned; only an empty read at the end gives null.
        if (b == -1 && m_line.size() == 0) return null;
        String line = m_line.toString("ISO-8859-1");
        // ISO-8859-1 maps each byte to one char. Only the single CR before the LF is dropped.
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }
}
