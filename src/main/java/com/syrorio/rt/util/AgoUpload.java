package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An upload to the server: a POST (or PUT) whose body the caller writes to
 * getOutputStream(), and whose answer is a serialized object.
 */
public class AgoUpload
{
    private URL m_url;
    private HttpURLConnection m_conn;
    private Object m_result;

    /**
     * @param url the POST/PUT destination
     * @param session not used (callers pass null)
     * @param doPost true for a POST, false for a PUT
     * @param contentType the content type of the body
     * @param length the length of the body, or -1 when not known
     * @param headers not used (callers pass null)
     */
    public AgoUpload(URL url, Object session, boolean doPost, String contentType, int length, Object headers)
        throws IOException
    {
        m_url = url;
        m_conn = (HttpURLConnection)url.openConnection();
        m_conn.setRequestMethod(doPost ? "POST" : "PUT");
        m_conn.setDoOutput(true);
        m_conn.setRequestProperty("Content-Type", contentType);
        // Fixed-length mode streams the body, and the connection then expects exactly length
        // bytes; with -1 the connection buffers the whole body to learn its length.
        if (length >= 0)
            m_conn.setFixedLengthStreamingMode(length);
    }

    /** The stream to write the body to; close it before completing. */
    public OutputStream getOutputStream() throws IOException
    {
        return m_conn.getOutputStream();
    }

    /**
     * Sends the request and reads the serialized object the server answers
     * (see getResultObject). An error status throws an
     * AgoHTTPStatusException holding the server's message.
     */
    public void completeWithObject(ClassLoader loader) throws IOException, AgoException
    {
        // Reading the response code sends the request, so the body must be fully written and its
        // stream closed before this call.
        int status = m_conn.getResponseCode();
        // Only statuses of 400 and above throw; any lower status is read as an answer.
        if (status >= 400)
        {
            AgoHTTPStatusException ex = new AgoHTTPStatusException(status, m_url);
            InputStream err = m_conn.getErrorStream();
            // The error stream is null when the server sent no error body; the exception then
            // carries no HTML.
            if (err != null)
                ex.setHTML(new String(err.readAllBytes(), "UTF-8"));
            throw ex;
        }
        try (InputStream in = m_conn.getInputStream())
        {
            m_result = new AgoObjectInputStream(in, loader).readObject();
        }
        catch (ClassNotFoundException e)
        {
            // An answer holding a class that loader cannot find becomes an AgoException naming the
            // URL.
            throw new AgoException(e, "Cannot read the answer of " + m_url);
        }
    }

    /** The object the server answered, after completeWithObject. */
    public Object getResultObject()
    {
        return m_result;
    }
}
