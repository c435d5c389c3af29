package com.syrorio.shr.http;

import com.syrorio.shr.mime.MimeHeaderHolder;
import com.syrorio.shr.mime.MimeParser;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;

/**
 * An HTTP request's request line and headers, as a MimeParser reads them. The headers the dispatcher reads are
 * kept by id (getHeaderValue); the others are dropped.
 */
public class HttpRequestMessage implements MimeHeaderHolder {

    /** Header ids; H_COOKIE's value is an HttpCookieList. */
    private static final int H_HOST = 0;
    private static final int H_CONTENT_LENGTH = 1;
    private static final int H_TRANSFER_ENCODING = 2;
    public static final int H_COOKIE = 3;
    /**
     * Lower case, and in id order: a name's index is its header id.
     */
    private static final String[] g_headerNames = { "host", "content-length", "transfer-encoding", "cookie" };

    /**
     * One slot per header id.
     */
    private Object[] m_values = new Object[g_headerNames.length];
    private String m_target = null;
    /**
     * -1 until a request line has been parsed.
     */
    private short m_major = -1;
    private short m_minor = -1;
    private URL m_url = null;

    public HttpRequestMessage(MimeParser parser) {
    }

    /** Parse the request line "METHOD target HTTP/major.minor". */
    public void notifyBeginParsing(String line) throws HttpParserException {
        // Limit -1 keeps empty parts, so a double space gives four parts and the line is rejected.
        String[] parts = line.split(" ", -1);
        if (parts.length != 3 || parts[0].length() == 0 || parts[1].length() == 0 || !parts[2].startsWith("HTTP/"))
            throw new HttpParserException("Invalid request line [" + line + "]");
        // For "HTTP/1.1" the dot is at 6, giving 1 and 1; with no dot, substring throws and is
        // caught below.
        int dot = parts[2].indexOf('.');
        try {
            m_major = Short.parseShort(parts[2].substring(5, dot));
            m_minor = Short.parseShort(parts[2].substring(dot + 1));
        } catch (RuntimeException ex) {
            throw new HttpParserException("Invalid HTTP version in [" + line + "]");
        }
        // parseShort accepts a sign, so "HTTP/-1.0" would parse.
        if (m_major < 0 || m_minor < 0) throw new HttpParserException("Invalid HTTP version in [" + line + "]");
        m_target = parts[1];
    }

    /** Keep the value of a header the dispatcher reads; Cookie and Transfer-Encoding headers add up. */
    public void notifyHeader(String name, String value) throws HttpParserException {
        // Header names match without case; Locale.ROOT keeps the lowering the same in every
        // locale.
        String lname = name.toLowerCase(Locale.ROOT);
        int id = 0;
        while (id < g_headerNames.length && !g_headerNames[id].equals(lname)) id++;
        switch (id) {
            case H_HOST:
                // A repeated Host replaces the earlier one.
                m_values[id] = value;
                break;
            case H_CONTENT_LENGTH:
                int len = -1;
                try {
                    // The value is not trimmed: "12" parses, while " 12" or "12abc" is rejected.
                    len = Integer.parseInt(value);
                } catch (NumberFormatException ex) {
                }
                if (len < 0) throw new HttpParserException("Invalid Content-Length [" + value + "]");
                // A repeated Content-Length replaces the earlier one.
                m_values[id] = Integer.valueOf(len);
                break;
            case H_TRANSFER_ENCODING:
                // Headers "chunked" and "gzip" give "chunked,gzip", the same as one header listing
                // both.
                m_values[id] = m_values[id] == null ? value : m_values[id] + "," + value;
                break;
            case H_COOKIE:
                // The list is made on the first Cookie header; later ones add to it.
                if (m_values[id] == null) m_values[id] = new HttpCookieList();
                ((HttpCookieList) m_values[id]).parse(value);
                break;
        }
    }

    /** Nothing more to do for the request itself; subclasses complete it here. */
    public void notifyEndParsing(MimeParser parser) throws HttpParserException, IOException {
    }

    /** @return the parsed value of the header with that id, or null when the request has none. */
    public Object getHeaderValue(int id) {
        // id must be 0 to 3; any other throws ArrayIndexOutOfBoundsException.
        return m_values[id];
    }

    /** @return the request target as sent: a path, an absolute URL or "*". */
    public String getTarget() {
        return m_target;
    }

    /** @return the Host header, or null when the request has none. */
    public String getHost() {
        return (String) m_values[H_HOST];
    }

    public URL getURL() {
        return m_url;
    }

    public void setURL(URL url) {
        m_url = url;
    }

    public short getMajorVersion() {
        return m_major;
    }

    public short getMinorVersion() {
        return m_minor;
    }

    /** @return the Content-Length, or -1 when the request has none. */
    public int getContentLength() {
        // -1 can only mean no header, since negative values are rejected when parsed.
        Integer len = (Integer) m_values[H_CONTENT_LENGTH];
        return len == null ? -1 : len.intValue();
    }

    /** @return the transfer codings in lower case, in order, or null when the request has no Transfer-Encoding. */
    public String[] getTransferEncoding() {
        String te = (String) m_values[H_TRANSFER_ENCODING];
        if (te == null) return null;
        // "gzip, Chunked" gives {"gzip", "chunked"}.
        String[] codings = te.toLowerCase(Locale.ROOT).split(",");
        for (int i = 0; i < codings.length; i++) codings[i] = codings[i].trim();
        return codings;
    }
}
