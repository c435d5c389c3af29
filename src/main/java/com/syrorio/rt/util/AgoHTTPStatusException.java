package com.syrorio.rt.util;

import java.net.URL;

/**
 * An HTTP request got an error status; the body the server sent may be
 * attached as HTML.
 */
public class AgoHTTPStatusException extends AgoException
{
    private int m_status;
    private URL m_url;
    private String m_html;

    public AgoHTTPStatusException(int status, URL url)
    {
        super("HTTP status " + status + " from " + url);
        m_status = status;
        m_url = url;
    }

    /**
     * The html is only stored; the message set at construction does not include it.
     */
    public void setHTML(String html)
    {
        m_html = html;
    }
}
