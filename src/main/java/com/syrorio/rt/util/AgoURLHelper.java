package com.syrorio.rt.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Static URL helpers.
 */
public class AgoURLHelper
{
    /** Returns the URL for spec; a spec with no protocol throws MalformedURLException. */
    public static URL createAgHttpURL(String spec) throws MalformedURLException
    {
        return new URL(spec);
    }

    /**
     * Returns the last non-empty segment of url's path: "sales" for
     * http://h/sales/, "x.jar" for http://h/sales/x.jar; "" for the root.
     */
    public static String getUrlName(URL url)
    {
        String path = url.getPath();
        int end = path.endsWith("/") ? path.length() - 1 : path.length();
        return path.substring(path.lastIndexOf('/', end - 1) + 1, end);
    }

    /** Sends a DELETE for url; an error status throws (see checkStatus). */
    public static void deleteURL(URL url) throws IOException, AgoUnrecoverableSystemException
    {
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("DELETE");
        checkStatus(url, conn);
        conn.disconnect();
    }

    /** Returns the Last-Modified date (as the server sent it) of the document at url, from a HEAD request. */
    public static String getLastModifiedDate(URL url) throws IOException, AgoUnrecoverableSystemException
    {
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("HEAD");
        checkStatus(url, conn);
        return conn.getHeaderField("Last-Modified");
    }

    /**
     * Returns the status of the request on conn. A status of 300 or more
     * (304 Not Modified included) throws an AgoUnrecoverableSystemException
     * holding it.
     */
    static int checkStatus(URL url, HttpURLConnection conn) throws IOException, AgoUnrecoverableSystemException
    {
        int status = conn.getResponseCode();
        if (status >= 300)
        {
            AgoUnrecoverableSystemException ex = new AgoUnrecoverableSystemException(null,
                "HTTP " + status + " " + conn.getResponseMessage() + ": " + url);
            ex.setStatus(status);
            throw ex;
        }
        return status;
    }
}
