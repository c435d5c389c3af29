package com.syrorio.rt.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Writes a meta data tree as text that MetaDataParser reads back. A node is
 * its type followed by its properties and children in braces; a property is
 * "Name = value", where the value is a quoted string, a number (Integer),
 * true or false (Boolean), a list of strings in brackets (String[]), bytes
 * "base64" (byte[]) or null. Types and names that are not plain words are
 * quoted. The text is ASCII only: other characters are written as \\uXXXX
 * escapes. With flag 65536 (1<<16) the text is indented, one item a line;
 * otherwise it is one line.
 */
public class MetaDataStreamer
{
    private Writer m_out;
    private AgiMetaStreamFilter m_filter;
    private int m_hints;
    private boolean m_readable;
    private int m_depth;
    private boolean m_started;

    private MetaDataStreamer(Writer out, AgiMetaStreamFilter filter, int flags)
    {
        m_out = out;
        m_filter = filter;
        // Hints are read once: bit 1 asks okToEmitNode, bit 2 hands properties to emitProperties,
        // bit 4 asks okToEmitProperty per property.
        m_hints = filter == null ? 0 : filter.getHints();
        // Only bit 16 of flags is looked at; 65536 selects the indented form.
        m_readable = (flags & (1 << 16)) != 0;
    }

    /** Writes md to out (which is flushed, not closed), through filter when not null. */
    public static void toStream(AgMetaData md, OutputStream out, AgiMetaStreamFilter filter, int flags)
        throws IOException
    {
        // ASCII suffices because quote escapes every character outside ' ' to '~', and word quotes
        // any name holding one.
        Writer w = new OutputStreamWriter(out, StandardCharsets.US_ASCII);
        new MetaDataStreamer(w, filter, flags).writeNode(md, true);
        // Flushed but not closed, so the caller's stream stays open.
        w.flush();
    }

    /** Writes md to the file path in the readable form. */
    public static void toFile(AgMetaData md, String path) throws IOException
    {
        toFile(md, path, null, 1 << 16);
    }

    /** Writes md to the file path; a null md (as DBMDUtil gives for two equal sides) leaves it empty. */
    public static void toFile(AgMetaData md, String path, AgiMetaStreamFilter filter, int flags)
        throws IOException
    {
        try (OutputStream out = new FileOutputStream(path))
        {
            // A null md still creates or truncates the file.
            if (md != null)
                toStream(md, out, filter, flags);
        }
    }

    public static AgByteBuffer toByteBuffer(AgMetaData md, AgiMetaStreamFilter filter, int flags)
        throws IOException
    {
        AgByteBuffer buffer = new AgByteBuffer();
        toStream(md, buffer, filter, flags);
        return buffer;
    }

    /**
     * Sends md to url (through filter when not null) with a POST, or a PUT
     * when doPost is false. contentType defaults to text/x-silver-metadata;
     * with ifUnmodifiedSince (an HTTP date) the server refuses the write when
     * its document changed since (status 412). Any failure, an error status
     * included, throws an AgoException (an AgoUnrecoverableSystemException
     * with the status for an error status). The options are not used
     * (callers pass null).
     */
    public static void toURL(AgMetaData md, URL url, AgiMetaStreamFilter filter, int flags, Object options,
                             String contentType, String ifUnmodifiedSince, boolean doPost)
        throws AgoException
    {
        try
        {
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod(doPost ? "POST" : "PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType != null ? contentType : "text/x-silver-metadata");
            if (ifUnmodifiedSince != null)
                conn.setRequestProperty("If-Unmodified-Since", ifUnmodifiedSince);
            // The body stream must be closed before the status is read, since reading it sends the
            // request.
            try (OutputStream out = conn.getOutputStream())
            {
                toStream(md, out, filter, flags);
            }
            AgoURLHelper.checkStatus(url, conn);
            // The answer body is opened and closed unread, only to finish the exchange.
            conn.getInputStream().close();
        }
        catch (IOException e)
        {
            AgoException.rethrow(e, null, 0);
        }
    }

    /** Sends md to url with a POST (or a PUT) as toURL above, with the default content type. */
    public static void toURL(AgMetaData md, URL url, AgiMetaStreamFilter filter, int flags, Object options,
                             boolean doPost)
        throws AgoException
    {
        toURL(md, url, filter, flags, options, null, null, doPost);
    }

    private void writeNode(AgMetaData node, boolean isRoot) throws IOException
    {
        // A node the filter skips still has its children written, as children of the nearest
        // written ancestor.
        boolean emit = (m_hints & 1) == 0 || m_filter.okToEmitNode(node);
        // The root always gets braces because the parser needs one outer block; a skipped root is
        // written untyped and without properties.
        if (emit || isRoot)
        {
            String type = emit ? node.getType() : null;
            item(type == null ? "{" : word(type) + " {");
            m_depth++;
            if (emit && (m_hints & 2) != 0)
                m_filter.emitProperties(this, node);
            else if (emit)
            {
                for (int i = 0; i < node.getValueCount(); i++)
                {
                    String name = node.getName(i);
                    if ((m_hints & 4) == 0 || m_filter.okToEmitProperty(node, name))
                        item(word(name) + " = " + value(node.getValue(i)));
                }
            }
        }
        for (AgMetaData child = node.getFirstChild(); child != null; child = child.getNextMetaData())
            writeNode(child, false);
        if (emit || isRoot)
        {
            m_depth--;
            item("}");
        }
        // The one-line form ends with a single newline after the root; the indented form already
        // ends every line.
        if (isRoot && !m_readable)
            m_out.write('\n');
    }

    private void item(String text) throws IOException
    {
        if (m_readable)
        {
            for (int i = 0; i < m_depth; i++)
                m_out.write("  ");
            m_out.write(text);
            m_out.write('\n');
        }
        else
        {
            // Items are separated by one space: T { a = 1 }.
            if (m_started)
                m_out.write(' ');
            m_out.write(text);
            m_started = true;
        }
    }

    private static String value(Object v)
    {
        // null, Integer and Boolean print as bare words the parser reads back as such; other
        // numbers, a Long for one, fall through to a quoted string and read back as String.
        if (v == null || v instanceof Integer || v instanceof Boolean)
            return String.valueOf(v);
        if (v instanceof byte[])
            return "bytes " + quote(Base64.getEncoder().encodeToString((byte[])v));
        if (v instanceof String[])
        {
            StringBuilder sb = new StringBuilder("[");
            String[] list = (String[])v;
            for (int i = 0; i < list.length; i++)
                sb.append(i > 0 ? ", " : "").append(list[i] == null ? "null" : quote(list[i]));
            return sb.append(']').toString();
        }
        return quote(v.toString());
    }

    /** A type or property name: as is when it is a plain word, else quoted. */
    private static String word(String s)
    {
        // An empty name is quoted, since an empty bare word cannot be parsed.
        if (s.isEmpty())
            return quote(s);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Names with spaces, control, non-ASCII or special characters are quoted: "My Name" is
            // quoted, Name is not.
            if (c <= ' ' || c > '~' || MetaDataParser.SPECIALS.indexOf(c) >= 0)
                return quote(s);
        }
        return s;
    }

    private static String quote(String s)
    {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < ' ' || c > '~')
                        sb.append(String.format("\\u%04x", (int)c));
                    else
                        sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
