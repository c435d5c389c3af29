package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgrServerSession;
import com.syrorio.rt.util.AgrServerSessionHTTP;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a host - a place where we can contact a silverstream invoker.
 */
public final class Host
{
  //
  // Indices into the database info array of newWebbase
  //
  public static final int DATABASE_NAME = 0;
  public static final int USERNAME = 1;
  public static final int PASSWORD = 2;
  public static final int JDBC_URL = 3;
  public static final int JDBC_URL_ATTR = 4;
  public static final int LDS_KEY = 5;
  // internal
  //
  private URL m_URL;

  private Hashtable m_webbases; // Webbases of this host, keyed by
                                 // lower-case name.

  private String m_name;

  private AgMetaData m_meta;

  private AgMetaData m_webbasesMeta;

  private WebBase m_silvermaster;

  private AgrServerSession m_session;

  private String m_logininfo;

  /**
   * Return the <code>Host</code> object given a host name. (This method should
   * be used as a factory and <b><u>not</u></b> <code>new Host()</code>.)
   * @param name String "http://" + Internet name of the host or just Internet name of the host.
   *    Name may contain "https://" and the internet name name may contain the port number like "http://host.domain:port".
   * @return Host <code>Host</code> object given a host name.
   * @exception AgoException if the host name is malformed
   */
  public static Host fromName(String name) throws AgoException
  {
    Host h;
    String lcname;

    // Lookups are case-insensitive: the cache key is the lower-cased name, while the Host keeps
    // the name as given.
    lcname = name.toLowerCase();
    // The whole lookup-or-create runs under the cache lock, so two threads asking for the same
    // name get one shared Host.
    synchronized (m_hosts)
    {
      if ((h = (Host) m_hosts.get(lcname)) != null) //
        return h;
      else if (!lcname.startsWith("http://") && !lcname.startsWith("https://"))
      {
        //
        // A host given without protocol may already be known under
        // its "http://" name.
        //
        if ((h = (Host) m_hosts.get("http://" + lcname)) != null)
          return h;
      }
      try
      {
        h = new Host(name);
        m_hosts.put(lcname, h);
      }
      catch (java.net.MalformedURLException ex)
      {
        // A malformed name reaches the caller as an AgoException with id 0 and the name; nothing
        // is cached for it.
        AgoException.rethrow(
          ex,
          Strings.getIC(),
          Strings.ERR_GET_HOST,
          name,
          null);
      }
      return h;
    }
  }

  /**
   * Return the <code>Host</code> object given a URL.
   * @param url URL "http://" + Internet name of the host or just Internet name of the host.
   *    Name may contain "https://" and the internet name name may contain the port number like "http://host.domain:port".
   * @return Host <code>Host</code> object given a host name.
   * @exception AgoException
   * @see Host#fromName
   */
  public static Host fromURL(URL url) throws AgoException
  {
    Host h = Host.fromName(nameFromURL(url));
    return (h);
  }

  /**
   * Create the host name given a URL (doesn't validate the name).
   * @param url URL "http://" + Internet name of the host or just Internet name of the host.
   *    Name may contain "https://" and the internet name name may contain the port number like "http://host.domain:port".
   * @return name of the host given a url.
   */
  public static String nameFromURL(URL url)
  {
    StringBuffer sb = new StringBuffer();
    String protocol = url.getProtocol();
    String host = url.getHost();
    
    if (protocol.equalsIgnoreCase("https")){
        sb.append("https://");
    }

    sb.append(host);

    // Check to see if the port number needs to be added
    int port = url.getPort();
    // -1 means the URL has no explicit port, so none is appended and the default port is implied.
    if (port != -1)
    {
      sb.append(":").append(Integer.toString(port));
    }
    
    return (sb.toString());
  }

  /**
   * Return this <code>Host</code> url.
   * @return URL
   */
  public URL getURL()
  {
    return m_URL;
  }

  /**
   * Return this <code>Host</code> name.
   * @return Host name
   */
  public String getName()
  {
    return m_name;
  }

  /**
   * Return a webbase where it is stored. Case is insignificant.
   * @param name Webbase name.
   * @return WebBase <code>WebBase</code> object where it is stored.
   * @exception AgoException Error Id = 1, name.
   * @see WebBase
   * @see Host#getSilvermaster
   */
  public synchronized WebBase getWebbase(String name) throws AgoException
  {
    // The webbase table is built lazily on first use and rebuilt after clearMetaData.
    if (m_webbases == null)
      buildWebbasesHashtable();
    WebBase wb = (WebBase) m_webbases.get(name.toLowerCase());
    if (wb == null)
      throw new AgoException(null, Strings.getIC(), Strings.ERR_GET_WEBBASE, name, null);

    return wb;
  }

  /**
   * Building the table also picks out the catalog webbase, so this may contact the server on first
   * call.
   */
  public WebBase getSilvermaster() throws AgoException
  {
    if (m_webbases == null)
      buildWebbasesHashtable();

    return m_silvermaster;
  }

  /**
   * Delete a webase.  Sends a DELETE to the webbase resource.
   * @param w WebBase to be deleted.
   * @throws AgoException if the delete fails
   * @see WebBase
   */
  public void deleteWebbase(WebBase w) throws AgoException
  {
    try
    {
      AgoURLHelper.deleteURL(w.getURL());
      // Cached lists are dropped only after a successful delete, so the next read refetches them
      // from the server.
      clearMetaData();
    }
    catch (Exception ex)
    {
      AgoException.rethrow(ex, Strings.getIC(), Strings.ERR_DELETE_WEBBASE, w.getName());
    }
  }

  /**
   * Resets all three caches together; the lazy getters check different fields, so clearing only
   * some would leave them out of step.
   */
  public synchronized void clearMetaData()
  {
      m_webbases = null;
      m_webbasesMeta = null;
      m_meta = null;
  }

  public synchronized AgMetaData getMetaData() throws AgoException
  {
    if (m_meta == null)
      buildWebbasesHashtable();
    return m_meta;
  }

  public AgMetaData getCopyOfMetaData() throws AgoException
  {
    AgMetaData amd;

    amd = getMetaData();
    // The clone lets callers change the result without touching the cached tree shared by later
    // calls.
    amd = (AgMetaData) amd.clone();
    return amd;
  }

  public synchronized AgMetaData getWebbasesMetaData() throws AgoException
  {
    if (m_webbasesMeta == null)
      buildWebbasesOnlyMeta();
    return m_webbasesMeta;
  }

  public AgMetaData getCopyOfWebbasesMetaData() throws AgoException
  {
    AgMetaData amd;

    amd = getWebbasesMetaData();
    amd = (AgMetaData) amd.clone();
    return amd;
  }

  /**
   * Returns a list of webbases (not only names, but objects!).
   * @return Enumeration of WebBases(s)
   * @see WebBase
   */
  public synchronized Enumeration getWebbases() throws AgoException
  {
    if (m_webbases == null)
      buildWebbasesHashtable();

    Vector v = new Vector();
    // Walks m_meta rather than the hashtable so the result keeps the "Name" sort order set when
    // building.
    AgMetaData amd = m_meta.getFirstChild();
    String name;

    while (amd != null)
    {
      name = amd.getStringValue("Name");
      v.addElement(m_webbases.get(name.toLowerCase()));
      amd = amd.getNextMetaData();
    }
    return v.elements();
  }

  /**
   * Get an invoker path.
   * @return URL URL to the invoker.
   * @exception AgoException Host is not specified.
   */
  public URL getInvokerURL() throws AgoException
  {
    String key = "com.syrorio.srv.ambry.Location.Invoker";
    String def = "SilverStream/Invoker";

    // The invoker path is read from the ini key and resolved against the catalog webbase URL, not
    // the host URL.
    return AGC.buildRelativeUrl(getSilvermaster().getURL(), AGC.getStringFromIni(key, def));
  }

  public void newWebbase(String[] dbInfo, String[] shDbInfo, String[] plainTables, String[] patternTables) throws AgoException, IOException
  {
    // The new webbase is posted at host URL plus the database name and a trailing slash.
    URL webbasesURL = AGC.buildRelativeUrl(m_URL, dbInfo[DATABASE_NAME] + "/");

    AgMetaData meta = new AgMetaData();
    String tmp;
    AgMetaData conn = meta.addChild();
    conn.setType("CONNECTION_OPTIONS");
    AgMetaData tab = conn.addChild();
    tab.setType("DATABASE_TABLES");

    tmp = dbInfo[DATABASE_NAME];
    if (null != tmp && !tmp.equals(""))
      setNewWebbaseParameter(tab, "DatabaseName", tmp);

    tmp = dbInfo[USERNAME];
    if (null != tmp && !tmp.equals(""))
      setNewWebbaseParameter(tab, "User", tmp);

    tmp = dbInfo[PASSWORD];
    // The password is set even when empty, so an empty password is sent; only null leaves it out.
    setNewWebbaseParameter(tab, "Passwd", tmp);

    tmp = dbInfo[JDBC_URL];
    if (null != tmp && !tmp.equals(""))
      setNewWebbaseParameter(tab, "JdbcURL", tmp);

    tmp = dbInfo[JDBC_URL_ATTR];
    if (null != tmp && !tmp.equals(""))
      setNewWebbaseParameter(tab, "JdbcURLAttr", tmp);

    tmp = dbInfo[LDS_KEY];
    if (null != tmp && !tmp.equals(""))
      setNewWebbaseParameter(tab, "LDSKey", tmp);

    if (shDbInfo != null)
    {
      // The shadow flag is set whenever shadow info is given; the null and empty test always
      // passes.
      tmp = "TRUE"; // shadowed
      if (null != tmp && !tmp.equals(""))
        setNewWebbaseParameter(tab, "Shadowed", tmp);

      tmp = shDbInfo[DATABASE_NAME];
      if (null != tmp && !tmp.equals(""))
        setNewWebbaseParameter(tab, "sDBName", tmp);

      tmp = shDbInfo[USERNAME];
      if (null != tmp && !tmp.equals(""))
        setNewWebbaseParameter(tab, "sUser", tmp);

      tmp = shDbInfo[PASSWORD];
      setNewWebbaseParameter(tab, "sPasswd", tmp);

      tmp = shDbInfo[JDBC_URL];
      if (null != tmp && !tmp.equals(""))
        setNewWebbaseParameter(tab, "sJdbcURL", tmp);

      tmp = shDbInfo[JDBC_URL_ATTR];
      if (null != tmp && !tmp.equals(""))
        setNewWebbaseParameter(tab, "sJdbcURLAttr", tmp);

      tmp = shDbInfo[LDS_KEY];
      if (null != tmp && !tmp.equals(""))
        setNewWebbaseParameter(tab, "sLdsKey", tmp);
    }

    // Null and zero-length table lists count alike as empty; the DATABASE node is added only if at
    // least one list has entries.
    boolean empty1 = plainTables == null || plainTables.length == 0;
    boolean empty2 = patternTables == null || patternTables.length == 0;

    if (!(empty1 && empty2))
    {
      AgMetaData db = meta.addChild();
      db.setType("DATABASE");

      if (!empty1)
        db.setProperty("TableNameList", plainTables);

      if (!empty2)
      {
        // every pattern must contain a SQL wildcard
        for (int i = 0; i < patternTables.length; i++)
        {
          // A pattern with neither "%" nor "_" fails the whole call with id 14 before anything is
          // sent to the server.
          if (patternTables[i].indexOf("%") == -1 && patternTables[i].indexOf("_") == -1)
          {
            throw new AgoException(
              null,
              Strings.getIC(),
              Strings.ERROR_TABLE_LIST_INVALID_PATTERN,
              patternTables[i],
              null);
          }
        }

        db.setProperty("TableNamePattern", patternTables);
      }
    }

    MetaDataStreamer.toURL(
      /* source */
      meta,
      /* destURL */
      webbasesURL,
      /* filter */
      null,
      /* flags */
      0,
      /* options */
      null,
      /* mimeType */
      "text/x-silver-metadata;resource-class=com.syrorio.srv.resources.AgWebbaseResource",
      /* ifUnmodifiedSince */
      null,
      /* doPost */
      false);

    // Cached webbase lists are stale once the server has the new webbase.
    clearMetaData();
  }

  public AgrServerSession getServerSession() throws AgoException
  {
    if (m_session == null)
    {
      m_session = AgRuntime.connect(m_URL);
      // The session may report a different server URL from the one asked for; it replaces m_URL,
      // so later relative URLs use it.
      m_URL = ((AgrServerSessionHTTP) m_session).getServerURL();
    }
    return m_session;
  }

  public void closeServerSession() throws AgoException
  {
    if (m_session != null)
    {
      m_session.close();
      // Clearing the field lets the next getServerSession open a fresh session.
      m_session = null;
    }
  }

  public void setLoginInfo(String li)
  {
    m_logininfo = li;
  }

  public String getLoginInfo()
  {
    return m_logininfo;
  }

  // /////////////////////Private//Internal///////////////////////////////////

  private void setNewWebbaseParameter(AgMetaData target, String name, String value)
  {
    if (null != value)
    {
      target.setProperty(name, value);
    }
  }

  /**
   * Private so that fromName and its cache stay the only way to get a Host.
   */
  private Host(String name) throws java.net.MalformedURLException
  {
    m_name = name;
    m_URL = getHostURL(name);
  }

  /**
   * Creates the host URL object from the name given. The name can either contain
   * or lack the "http://" protocol string. If the server is given as a name, a
   * URL to that host is created and if the server is given as a URL, the host URL
   * object is simple created from the URL.
   */
  private URL getHostURL(String name) throws java.net.MalformedURLException
  {
    URL hostUrl = null;

    try
    {
      // this will throw a MalformedURLException if the name we pass in does not
      // already have a "http://" protocol string as a prefix.
      hostUrl = AgoURLHelper.createAgHttpURL(name);

      // now we can reinitialize our name string to the host name
      // string minus the protocol string
      name = hostUrl.getHost();
    }
    catch (java.net.MalformedURLException ignore)
    {
      // not a full URL; built from host and port below
    }

    // Reached only when the name had no protocol; such names always get an "http" URL with root
    // path "/".
    if (hostUrl == null)
    {
      // Construct a URL from the name string, which is just the webserverName
      // and port string, not a fully qualified url .. result from the last try
      // block which threw the MalformedURLException.
      int idx = name.indexOf(':');
      if (idx != -1)
      {
        // A port part that is not a number throws NumberFormatException, which is not a
        // MalformedURLException, so fromName does not wrap it.
        int port = Integer.parseInt(name.substring(idx + 1));
        String serverName = name.substring(0, idx);

        hostUrl = new URL("http", serverName, port, "/", AgoURLStreamHandlerFactory.getURLStreamHandler("http"));

      }
      else
      {
        hostUrl = new URL("http", name, -1, "/", AgoURLStreamHandlerFactory.getURLStreamHandler("http"));
      }
    }

    return hostUrl;
  }

  private synchronized void buildWebbasesHashtable() throws AgoException
  {
    URL u;
    AgMetaData amd;
    WebBase wb;
    String name;

    // Checked again inside the lock because another thread may have built the table while this one
    // waited.
    if (m_webbases != null)
      return;

    // This call inits m_session, if not already defined. We need
    // this so that buildWebbasesOnlyMeta (which calls this method) is guaranteed
    // to have a valid m_session.
    getServerSession();

    m_meta = null;
    m_silvermaster = null;

    try
    {
      u = AGC.buildRelativeUrl(m_URL, URLLocs.WEBBASES_REL_PATH);
      m_meta = new AgMetaData();
      MetaDataParser.fromURL(u, m_meta);
      m_meta.sortChildren("Name");
    }
    catch (Exception ex)
    {
      // On failure m_meta stays null and m_webbases stays null, so the next call retries the
      // fetch.
      m_meta = null;
      AgoException.rethrow(ex, null, 0);
    }

    m_webbases = new Hashtable();
    amd = m_meta.getFirstChild();

    while (amd != null)
    {
      name = amd.getStringValue("Name", "");
      // Each webbase URL is host URL plus name and a slash; an entry without a name gets the host
      // root.
      u = AGC.buildRelativeUrl(m_URL, name + "/");
      wb = new WebBase(u, this);

      // Keys are lower-case to match the lookup in getWebbase.
      m_webbases.put(name.toLowerCase(), wb);
      //
      // While we're at it, see if this is the web base that is supposed
      // to hold the catalog, so we can keep it at hand.
      //
      if (amd.getBooleanValue("Catalog", false))
        m_silvermaster = wb;

      amd = amd.getNextMetaData();
    }

    // A server listing no catalog webbase fails here, and the table is dropped so that each
    // later call fails the same way.
    if (m_silvermaster == null)
      m_webbases = null;
    Assert.isNonNull(m_silvermaster, "Server did not specify the catalog (Silvermaster).");
  }

  private synchronized void buildWebbasesOnlyMeta() throws AgoException
  {
    // make sure that we have full meta data
    // this creates m_meta
    if (m_webbases == null)
      buildWebbasesHashtable(); // sets m_meta

    AgMetaData tmp = null, next = null;

    // keep only the webbase entries, dropping their children
    m_webbasesMeta = (AgMetaData) m_meta.clone();
    tmp = m_webbasesMeta.getFirstChild();
    while (tmp != null)
    {
      AgMetaData dbs = tmp.getFirstChild();
      while (dbs != null)
      {
        // The next sibling is saved before remove, which unlinks the current node from the chain.
        next = dbs.getNextMetaData();

        dbs.remove();
        dbs = next;
      }

      tmp = tmp.getNextMetaData();
    }

  }

  private static Hashtable m_hosts = new Hashtable();

  // end class Host
}
