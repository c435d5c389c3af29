package com.syrorio.rt.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Static URL helpers.
 */
public class AgoURLHelper
{
    /** Returns the URL for spec; a spec with no protocol throws MalformedURLException. */
    public static URL createAgHttpURL(String spec) throws MalformedURLException
    {
        // A spec with an unknown protocol also throws MalformedURLException.
        return new URL(spec);
    }

    /**
     * Returns the URL that spec names, or null when it names none.
     */
    public static URL getUrlFromSpec(String spec)
    {
        try {
            return createAgHttpURL(spec);
        } catch (MalformedURLException ex) {
            // Any malformed spec, including a relative one, gives null.
            return null;
        }
    }

    /**
     * Returns the last non-empty segment of url's path: "sales" for
     * http://h/sales/, "x.jar" for http://h/sales/x.jar; "" for the root.
     */
    public static String getUrlName(URL url)
    {
        String path = url.getPath();
        // For "/sales/", end is 6 and lastIndexOf('/', 5) is 0, giving "sales". For "/" or "", end
        // is 0 and the search gives -1, so the result is "".
        int end = path.endsWith("/") ? path.length() - 1 : path.length();
        return path.substring(path.lastIndexOf('/', end - 1) + 1, end);
    }

    /** Sends a DELETE for url; an error status throws (see checkStatus). */
    public static void deleteURL(URL url) throws IOException, AgoUnrecoverableSystemException
    {
        // A URL that is not HTTP makes this cast throw ClassCastException.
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
        // This is null when the server sends no Last-Modified header.
        return conn.getHeaderField("Last-Modified");
    }

    /**
     * Sends a DELETE for url and returns true; an error status returns false
     * when quiet, else throws.
     */
    public static boolean deleteURL(URL url, boolean quiet) throws IOException, AgoUnrecoverableSystemException
    {
        try
        {
            deleteURL(url);
            return true;
        }
        catch (AgoUnrecoverableSystemException e)
        {
            // Only error statuses are caught; an IOException propagates even when quiet.
            if (!quiet)
                throw e;
            return false;
        }
    }

    /**
     * Splits url into {"proto://host:port/", web base name, path inside the web
     * base}: "http://h/sales/SilverStream/Pages/P" gives {"http://h/", "sales",
     * "SilverStream/Pages/P"}; missing parts are "".
     */
    public static String[] splitWebbaseURL(URL url)
    {
        // "/sales/SilverStream/Pages/P" loses its first "/", then i is 5, splitting at "sales".
        String path = url.getPath().startsWith("/") ? url.getPath().substring(1) : url.getPath();
        int i = path.indexOf('/');
        return new String[] { url.getProtocol() + "://" + url.getAuthority() + "/",
                              i < 0 ? path : path.substring(0, i), i < 0 ? "" : path.substring(i + 1) };
    }

    /** Returns the URL of url's web base, "proto://host:port/webbase/". */
    public static URL getWebbaseURL(URL url)
    {
        return AGC.buildRelativeUrl(url, "/" + splitWebbaseURL(url)[1] + "/");
    }

    /** Returns the HTTP status of the request on conn (sending it if not yet sent); -1 when it is not HTTP. */
    public static int getStatus(URLConnection conn) throws IOException
    {
        return conn instanceof HttpURLConnection ? ((HttpURLConnection)conn).getResponseCode() : -1;
    }

    /**
     * Throws when the request on conn got an error status: an
     * AgoSecurityException for 401 and 403, else an
     * AgoUnrecoverableSystemException holding the status. The message is id
     * of rsrc (%1 the URL, %2 the status), or a plain one when rsrc is null.
     * in is the answer's stream (not read here).
     */
    public static void checkForServerError(URL url, URLConnection conn, InputStream in, AgoRsrcMgr rsrc, int id)
        throws IOException, AgoUnrecoverableSystemException, AgoSecurityException
    {
        int status = getStatus(conn);
        // Statuses below 400, redirects included, pass here, unlike checkStatus, which rejects
        // from 300.
        if (status < 400)
            return;
        String msg = rsrc != null ? rsrc.buildMessage(id, url.toString(), Integer.toString(status))
                                  : "HTTP " + status + ": " + url;
        if (status == 401 || status == 403)
            throw new AgoSecurityException(msg);
        AgoUnrecoverableSystemException ex = new AgoUnrecoverableSystemException(null, msg);
        ex.setStatus(status);
        throw ex;
    }

    /**
     * Returns the URLs of the classes compiled from the IDL object that meta
     * describes (PackageName, Name): the ".class" entries of the folder
     * Classes/package/Name/ of url's web base; null when there are none.
     */
    public static URL[] getIDLClasses(URL url, AgMetaData meta)
        throws IOException, MalformedMetaDataException, AgoException
    {
        // "a.b" becomes "a/b". With no package, Name sits directly under the class path folder.
        String pkg = meta.getStringValue("PackageName", "").replace('.', '/');
        URL dir = AGC.buildRelativeUrl(getWebbaseURL(url), AGC.getClassPath() + "/"
                                       + (pkg.length() > 0 ? pkg + "/" : "") + meta.getStringValue("Name") + "/");
        AgMetaData list;
        try
        {
            list = MetaDataParser.fromURL(dir);
        }
        catch (FileNotFoundException e)
        {
            // A folder listing that is not found means there are no classes, not an error.
            return null;
        }
        Vector<URL> urls = new Vector<URL>();
        for (AgMetaData c = list.getFirstChild(); c != null; c = c.getNextMetaData())
        {
            // String.valueOf turns a null name into "null", so an entry without a name is skipped
            // instead of throwing.
            if (String.valueOf(c.getNameProperty()).endsWith(".class"))
                urls.addElement(AGC.buildRelativeUrl(dir, c.getNameProperty()));
        }
        // This returns null rather than an empty array, so callers must test for it.
        return urls.isEmpty() ? null : urls.toArray(new URL[urls.size()]);
    }

    /**
     * Returns the status of the request on conn. A status of 300 or more
     * (304 Not Modified included) throws an AgoUnrecoverableSystemException
     * holding it.
     */
    static int checkStatus(URL url, HttpURLConnection conn) throws IOException, AgoUnrecoverableSystemException
    {
        int status = conn.getResponseCode();
        // Unlike checkForServerError, 3xx statuses throw here.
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
