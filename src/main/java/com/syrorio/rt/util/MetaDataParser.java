package com.syrorio.rt.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Reads the meta data text that MetaDataStreamer writes (see there for the
 * format); such text is also easy to write by hand. A "#" outside a quoted
 * string starts a comment that runs to the end of the line. The ...NE forms
 * return null instead of throwing.
 */
public class MetaDataParser
{
    /** Characters that end a plain word. */
    static final String SPECIALS = "{}[]=,\"#";

    private String m_text;
    private int m_pos;
    /**
     * Lines count from 1 and advance on each newline, skipped or inside a quoted string, for error
     * messages.
     */
    private int m_line = 1;

    private MetaDataParser(String text)
    {
        m_text = text;
    }

    public static AgMetaData fromFile(String path) throws IOException, MalformedMetaDataException
    {
        try (InputStream in = new FileInputStream(path))
        {
            return fromStream(in);
        }
    }

    /** Reads the meta data at url (an HTTP GET). */
    public static AgMetaData fromURL(URL url) throws IOException, MalformedMetaDataException
    {
        try (InputStream in = url.openStream())
        {
            return fromStream(in);
        }
    }

    /** Reads the meta data at url into root (its type, properties and children are set). */
    public static AgMetaData fromURL(URL url, AgMetaData root) throws IOException, MalformedMetaDataException
    {
        try (InputStream in = url.openStream())
        {
            // Decoded as UTF-8 whatever charset the server names.
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), root);
        }
    }

    /**
     * Reads the document at url and returns {meta, Last-Modified, Content-Type};
     * meta is null when the content type is neither a text type nor one of the
     * server's x-silver types (a jar's bytes, an image).
     * With ifModifiedSince (an HTTP date) the GET is conditional: a document
     * not changed since then throws an AgoUnrecoverableSystemException with
     * status 304, and so does any error status with its own. The options are
     * not used (callers pass null).
     */
    public static Object[] fromURLWithInfo(URL url, Object options, String ifModifiedSince)
        throws IOException, MalformedMetaDataException, AgoUnrecoverableSystemException
    {
        URLConnection conn = url.openConnection();
        // With a date the server can answer 304 instead of the body; checkStatus then throws.
        if (ifModifiedSince != null)
            conn.setRequestProperty("If-Modified-Since", ifModifiedSince);
        // Non-HTTP URLs such as file: have no status and are read as they are.
        if (conn instanceof HttpURLConnection)
            AgoURLHelper.checkStatus(url, (HttpURLConnection)conn);
        String contentType = conn.getContentType();
        try (InputStream in = conn.getInputStream())
        {
            // A missing content type is taken as meta data; for any other non-matching type the
            // body is not parsed.
            AgMetaData meta = contentType == null || contentType.startsWith("text/")
                || contentType.contains("/x-silver") ? fromStream(in) : null;
            return new Object[] { meta, conn.getHeaderField("Last-Modified"), contentType };
        }
    }

    /**
     * Any failure, I/O or malformed text alike, gives null and the cause is lost.
     */
    public static AgMetaData fromFileNE(String path)
    {
        try
        {
            return fromFile(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Reads the whole stream (UTF-8) and parses it; the stream is not closed. */
    public static AgMetaData fromStream(InputStream in) throws IOException, MalformedMetaDataException
    {
        return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), null);
    }

    /**
     * Any failure gives null, as in fromFileNE.
     */
    public static AgMetaData fromStreamNE(InputStream in)
    {
        try
        {
            return fromStream(in);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Parses text into root (its type, properties and children are set), or
     * into a new node when root is null. Malformed text throws
     * IllegalArgumentException.
     */
    public static AgMetaData fromString(String text, AgMetaData root)
    {
        try
        {
            return parse(text, root);
        }
        catch (MalformedMetaDataException e)
        {
            // The message keeps its "line N: " prefix.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    static AgMetaData parse(String text, AgMetaData root) throws MalformedMetaDataException
    {
        MetaDataParser p = new MetaDataParser(text);
        // An optional root type may come before the opening brace: "T { ... }" or just "{ ... }".
        String token = p.next();
        String type = null;
        if (token != null && !token.equals("{"))
        {
            type = p.name(token);
            token = p.next();
        }
        // Empty or comment-only text reaches here with a null token and fails.
        if (!"{".equals(token))
            throw p.error("'{' expected");
        if (root == null)
            root = new AgMetaData();
        root.setType(type);
        p.body(root);
        // Only whitespace and comments may follow the root's closing brace.
        if (p.next() != null)
            throw p.error("text after the end of the tree");
        return root;
    }

    /** Reads the properties and children of node up to its closing brace. */
    private void body(AgMetaData node) throws MalformedMetaDataException
    {
        String token;
        // Entries are "name = value", "name { ... }" or an untyped "{ ... }" child, with no
        // separator between them.
        while (!"}".equals(token = next()))
        {
            if (token == null)
                throw error("'}' expected");
            // For an untyped child the name stays null and the '{' token is kept for the test
            // below.
            String name = token.equals("{") ? null : name(token);
            if (name != null)
                token = next();
            if ("{".equals(token))
            {
                AgMetaData child = new AgMetaData(name);
                node.addChild(child);
                body(child);
            }
            else if ("=".equals(token) && name != null)
                node.setProperty(name, value(next()));
            else
                throw error("'=' or '{' expected after " + name);
        }
    }

    private Object value(String token) throws MalformedMetaDataException
    {
        if (token == null)
            throw error("value expected");
        // Quoted tokens carry a leading '"', so a quoted "true" or "12" stays a String; only bare
        // words become Boolean, null or Integer.
        if (token.startsWith("\""))
            return token.substring(1);
        if (token.equals("["))
        {
            ArrayList<String> list = new ArrayList<String>();
            token = next();
            while (!"]".equals(token))
            {
                if (token != null && token.startsWith("\""))
                    list.add(token.substring(1));
                else if ("null".equals(token))
                    list.add(null);
                else
                    throw error("string expected in list");
                token = next();
                // A trailing comma before ']' is accepted: ["a", ] gives one item, and [] gives an
                // empty array.
                if (",".equals(token))
                    token = next();
                else if (!"]".equals(token))
                    throw error("',' or ']' expected");
            }
            // A list is always a String[]; null items are kept.
            return list.toArray(new String[list.size()]);
        }
        if (token.equals("true") || token.equals("false"))
            return Boolean.valueOf(token);
        if (token.equals("null"))
            return null;
        if (token.equals("bytes"))
        {
            token = next();
            // Malformed base64 ends in the same error as a missing string.
            try
            {
                if (token != null && token.startsWith("\""))
                    return Base64.getDecoder().decode(token.substring(1));
            }
            catch (IllegalArgumentException e)
            {
            }
            throw error("base64 string expected after bytes");
        }
        try
        {
            // Any other bare word must be a decimal int; 3000000000 or 1.5 is an error.
            return Integer.valueOf(token);
        }
        catch (NumberFormatException e)
        {
            throw error("bad value " + token);
        }
    }

    /** A type or property name: a word or a quoted string. */
    private String name(String token) throws MalformedMetaDataException
    {
        if (token.startsWith("\""))
            return token.substring(1);
        // Words never contain a special character, so this only catches punctuation in a name's
        // place, as in "= 1".
        if (SPECIALS.indexOf(token.charAt(0)) >= 0)
            throw error("name expected, found " + token);
        return token;
    }

    /**
     * Returns the next token: a one-character punctuation mark, a quoted
     * string as '"' followed by its unescaped content, or a plain word; null
     * at the end of the text.
     */
    private String next() throws MalformedMetaDataException
    {
        while (m_pos < m_text.length())
        {
            char c = m_text.charAt(m_pos);
            if (c == '#')
            {
                // Stops before the newline, so the whitespace branch below counts the line.
                while (m_pos < m_text.length() && m_text.charAt(m_pos) != '\n')
                    m_pos++;
            }
            else if (Character.isWhitespace(c))
            {
                if (c == '\n')
                    m_line++;
                m_pos++;
            }
            else
                break;
        }
        if (m_pos >= m_text.length())
            return null;
        char c = m_text.charAt(m_pos);
        // Checked before SPECIALS, which also holds '"'.
        if (c == '"')
            return string();
        if (SPECIALS.indexOf(c) >= 0)
        {
            m_pos++;
            return String.valueOf(c);
        }
        int start = m_pos;
        // A word ends at whitespace or any special character, so "a=1" reads as a, =, 1.
        while (m_pos < m_text.length() && !Character.isWhitespace(c = m_text.charAt(m_pos))
               && SPECIALS.indexOf(c) < 0)
            m_pos++;
        return m_text.substring(start, m_pos);
    }

    private String string() throws MalformedMetaDataException
    {
        // The leading '"' marks the token as quoted, so an empty string gives the one-character
        // token "\"", never null.
        StringBuilder sb = new StringBuilder("\"");
        m_pos++;
        while (m_pos < m_text.length())
        {
            char c = m_text.charAt(m_pos++);
            if (c == '"')
                return sb.toString();
            if (c == '\n')
                m_line++;
            // A backslash as the last character is kept literally, and the string then fails as
            // unterminated.
            if (c == '\\' && m_pos < m_text.length())
            {
                c = m_text.charAt(m_pos++);
                switch (c)
                {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'u':
                        try
                        {
                            c = (char)Integer.parseInt(m_text.substring(m_pos, m_pos + 4), 16);
                            m_pos += 4;
                        }
                        catch (RuntimeException e)
                        {
                            throw error("bad \\u escape");
                        }
                        break;
                    // Any other escaped character stands for itself, so \" and \\ give '"' and
                    // '\'.
                    default:
                        break;
                }
            }
            sb.append(c);
        }
        throw error("unterminated string");
    }

    private MalformedMetaDataException error(String message)
    {
        return new MalformedMetaDataException("line " + m_line + ": " + message);
    }
}
