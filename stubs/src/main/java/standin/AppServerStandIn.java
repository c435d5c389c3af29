package standin;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the application server's HTTP interface. The server is a host program that is not
 * part of this project; this plain HTTP/1.1 server lets the rtsutil client classes (Host, WebBase,
 * DesObjectInfo*, RecursiveMDStore, RtsUtilHelper, SecurityHelper, DBMDUtil) run against it. It
 * keeps the server's documents as files in a folder and computes every answer from them:
 * <ul>
 * <li>GET/HEAD: a file's bytes with its content type (kept in the sidecar file ".NAME.ctype"
 *  beside it) and Last-Modified, 304 for an unchanged If-Modified-Since, 404 when absent. A folder
 *  (with or without a trailing '/') answers a listing, one child {Name, Content-Type} per entry;
 *  the root and AGC.getWebbasesPath() list the web bases {Name, Content-Type, Catalog}. A document
 *  typed application/x-java-serialized-object answers the Java serialization of its meta data.
 *  The query is ignored except name="N", which addresses the document N inside the path.</li>
 * <li>PUT/POST: stores the body and its content type (412 for a stale If-Unmodified-Since) and
 *  answers the Java serialization of the meta data stored. A body whose nodes carry State is merged
 *  into the stored document (what AgModifiedFilter sends); a body with CONNECTION_OPTIONS creates a
 *  web base folder with an empty schema; action=new|update|delete|add_user|remove_user keep user,
 *  group and certificate-user documents; the permissions resource gets, sets and checks the
 *  permissions of a resource.</li>
 * <li>DELETE: removes a document or a folder.</li>
 * </ul>
 * It reads the requests itself because the JDK's com.sun.net.httpserver refuses the raw '"' that
 * SecurityHelper puts in its query strings. Requests are handled one at a time.
 */
public class AppServerStandIn implements Runnable
{
    private static final String DIR_TYPE = "text/x-silver-dir";
    private static final String META_TYPE = "text/x-silver-metadata";
    private static final String OBJECT_TYPE = "application/x-java-serialized-object";
    /** Names of the access rights, by bit of the AccessRights mask (see SecurityHelper). */
    private static final String[] RIGHTS = { "Read", "Write", "Protect", "Select", "Execute" };
    /** The schema of a new web base: the profile WebBase and Table read (128: SQL's identifier length). */
    private static final String NEW_SCHEMA =
        "DATABASE { RESTRICTIONS { MaxColumnLength = 128 } INFORMATION { UpperCase = false LowerCase = false } }\n";
    /** The document of a web base folder (the body that created it), inside the folder. */
    private static final String WEBBASE_DOC = ".webbase";
    private static final DateTimeFormatter HTTP_DATE =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private final ServerSocket m_socket;
    private final File m_root;
    private final String m_webbasesPath = trim(AGC.getWebbasesPath());
    private final String m_tablesPath = trim(AGC.getTablesPath());
    private final String m_permissionsPath = trim(AGC.getStringFromIni(
        "com.syrorio.srv.ambry.Location.Permissions", "SilverStream/Permissions"));

    /** One request and its reply. */
    private static class Exchange
    {
        String m_method;
        String m_path;
        Map<String, String> m_query = new HashMap<String, String>();
        Map<String, String> m_headers = new HashMap<String, String>();
        byte[] m_body;
        int m_status = 200;
        String m_type;
        long m_lastModified;
        byte[] m_reply = new byte[0];

        Exchange reply(int status, String type, byte[] body)
        {
            m_status = status;
            m_type = type;
            m_reply = body == null ? new byte[0] : body;
            return this;
        }
    }

    AppServerStandIn(ServerSocket socket, File folder)
    {
        m_socket = socket;
        m_root = folder.getAbsoluteFile();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) over folder; stop it with stop(). */
    public static AppServerStandIn start(int port, File folder) throws IOException
    {
        AppServerStandIn server = new AppServerStandIn(
            new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), folder);
        Thread t = new Thread(server, "standin");
        t.setDaemon(true);
        t.start();
        return server;
    }

    public int getPort()
    {
        return m_socket.getLocalPort();
    }

    public void stop()
    {
        try
        {
            m_socket.close();
        }
        catch (IOException e)
        {
        }
    }

    /** Usage: standin.AppServerStandIn PORT FOLDER [BIND-ADDRESS] (default 127.0.0.1). */
    public static void main(String[] args) throws IOException
    {
        if (args.length < 2)
        {
            System.err.println("usage: java standin.AppServerStandIn <port> <folder> [<bind address>]");
            System.exit(2);
        }
        AppServerStandIn server = new AppServerStandIn(new ServerSocket(Integer.parseInt(args[0]), 50,
            InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1")), new File(args[1]));
        System.out.println("serving " + server.m_root + " on port " + server.getPort());
        server.run();
    }

    /** Accepts connections until the socket is closed; one thread per connection. */
    public void run()
    {
        try
        {
            while (true)
            {
                Socket s = m_socket.accept();
                Thread t = new Thread(() -> serve(s), "standin-conn");
                t.setDaemon(true);
                t.start();
            }
        }
        catch (IOException e)
        {
            // closed by stop()
        }
    }

    /** Reads one request, answers it and closes the connection. */
    private void serve(Socket s)
    {
        try (Socket socket = s)
        {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String[] line = readLine(in).split(" ");
            Exchange ex = new Exchange();
            ex.m_method = line[0];
            String target = line[1];
            int q = target.indexOf('?');
            ex.m_path = trim(URLDecoder.decode((q < 0 ? target : target.substring(0, q)).replace("+", "%2B"),
                                               StandardCharsets.UTF_8));
            for (String pair : q < 0 ? new String[0] : target.substring(q + 1).split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    ex.m_query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
            {
                int colon = h.indexOf(':');
                if (colon > 0)
                    ex.m_headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(ex.m_headers.get("expect")))
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            ex.m_body = readBody(in, ex.m_headers);
            synchronized (this)
            {
                try
                {
                    handle(ex);
                }
                catch (Exception e)
                {
                    ex.reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 " + ex.m_status + " " + reason(ex.m_status) + "\r\n");
            if (ex.m_type != null)
                head.append("Content-Type: ").append(ex.m_type).append("\r\n");
            if (ex.m_lastModified > 0)
                head.append("Last-Modified: ").append(HTTP_DATE.format(ZonedDateTime.ofInstant(
                    java.time.Instant.ofEpochMilli(ex.m_lastModified), ZoneOffset.UTC))).append("\r\n");
            head.append("Content-Length: ").append(ex.m_reply.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(ex.m_method))
                out.write(ex.m_reply);
            out.flush();
        }
        catch (Exception e)
        {
            // a broken connection: nothing to answer
        }
    }

    private void handle(Exchange ex) throws Exception
    {
        String rel = ex.m_path;
        String name = ex.m_query.get("name");
        if (name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
            name = name.substring(1, name.length() - 1);
        if (name != null)
            rel = join(rel, name);
        if ((name != null && name.contains("/")) || Arrays.stream(rel.split("/")).anyMatch(s -> s.startsWith(".")))
        {
            ex.reply(404, "text/plain", null);
            return;
        }
        String action = ex.m_query.get("action");
        if (ex.m_method.equals("GET") || ex.m_method.equals("HEAD"))
            get(ex, rel);
        else if (ex.m_method.equals("DELETE"))
            delete(ex, file(rel));
        else if (!ex.m_method.equals("POST") && !ex.m_method.equals("PUT"))
            ex.reply(405, "text/plain", null);
        else if (rel.equals(m_permissionsPath))
            permissions(ex);
        else if (Arrays.asList("new", "update", "delete", "add_user", "remove_user").contains(action))
            action(ex, rel, name == null, action);
        else
            store(ex, rel);
    }

    //--------------------------------------------------------------------------
    // documents and folders

    private void get(Exchange ex, String rel) throws Exception
    {
        if (rel.isEmpty() || rel.equals(m_webbasesPath))
        {
            ex.reply(200, DIR_TYPE, text(listing(m_root, true), 0));
            return;
        }
        File f = file(rel);
        if (!f.exists())
        {
            ex.reply(404, "text/plain", ("no " + rel).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.m_lastModified = f.lastModified() / 1000 * 1000;
        long since = date(ex.m_headers.get("if-modified-since"));
        if (since >= 0 && ex.m_lastModified <= since)
            ex.reply(304, null, null);
        else if (f.isDirectory())
            ex.reply(200, typeOf(f), text(listing(f, false), 0));
        else if (OBJECT_TYPE.equals(typeOf(f)))
            ex.reply(200, OBJECT_TYPE, serialize(parse(Files.readAllBytes(f.toPath()))));
        else
            ex.reply(200, typeOf(f), Files.readAllBytes(f.toPath()));
    }

    /**
     * One child {Name, Content-Type} per entry. The web bases are the folders of the root that hold
     * a schema; each entry is a copy of the web base's document (WEBBASE_DOC: the connection options
     * it was created with, Catalog = true for the catalog) with Name, Content-Type and Catalog.
     */
    private AgMetaData listing(File dir, boolean webbases) throws Exception
    {
        AgMetaData list = new AgMetaData();
        String[] names = dir.list();
        Arrays.sort(names);
        for (String n : names)
        {
            File f = new File(dir, n);
            if (n.startsWith(".") || (webbases && !new File(f, m_tablesPath).isFile()))
                continue;
            File doc = new File(f, WEBBASE_DOC);
            AgMetaData child = webbases && doc.isFile() ? parse(Files.readAllBytes(doc.toPath())) : new AgMetaData();
            list.addChild(child);
            child.setProperty("Name", n);
            child.setProperty("Content-Type", typeOf(f));
            if (webbases)
                child.setProperty("Catalog", Boolean.valueOf(child.getBooleanValue("Catalog", false)));
        }
        return list;
    }

    private void store(Exchange ex, String rel) throws Exception
    {
        File f = file(rel);
        AgMetaData posted = parseOrNull(ex.m_body);
        if (posted != null && posted.findChild("CONNECTION_OPTIONS", null, null) != null)
        {
            if (f.exists())
                ex.reply(409, "text/plain", (rel + " exists").getBytes(StandardCharsets.UTF_8));
            else
            {
                write(new File(f, m_tablesPath), NEW_SCHEMA.getBytes(StandardCharsets.US_ASCII), null);
                write(new File(f, WEBBASE_DOC), ex.m_body, null);
            }
            return;
        }
        long since = date(ex.m_headers.get("if-unmodified-since"));
        if (f.isDirectory() || (f.isFile() && since >= 0 && f.lastModified() / 1000 * 1000 > since))
        {
            ex.reply(f.isDirectory() ? 409 : 412, "text/plain", null);
            return;
        }
        byte[] data = ex.m_body;
        if (posted != null && hasState(posted))
        {
            AgMetaData stored = f.isFile() ? parse(Files.readAllBytes(f.toPath())) : new AgMetaData(posted.getType());
            replaceProperties(stored, posted);
            merge(stored, posted);
            posted = stored;
            data = text(stored, 1 << 16);
        }
        write(f, data, ex.m_headers.get("content-type"));
        if (posted != null)
            ex.reply(200, OBJECT_TYPE, serialize(posted));
    }

    private void delete(Exchange ex, File f) throws IOException
    {
        if (!f.exists() || f.equals(m_root))
        {
            ex.reply(404, "text/plain", null);
            return;
        }
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(f.toPath()))
        {
            paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
        sidecar(f).delete();
    }

    //--------------------------------------------------------------------------
    // users, groups, certificate users and permissions

    /** The action= verbs of SecurityHelper on the document rel ("name" given) or, for a new certificate user, inside it. */
    private void action(Exchange ex, String rel, boolean noName, String action) throws Exception
    {
        AgMetaData body = parse(ex.m_body);
        if (noName && action.equals("new"))
        {
            X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream((byte[])body.getObjectValue("Value")));
            String subject = cert.getSubjectX500Principal().getName();
            body.setProperty("Name", subject);
            rel = join(rel, subject.replace('/', '_'));
        }
        File f = file(rel);
        if (action.equals("new") == f.exists())
        {
            ex.reply(action.equals("new") ? 409 : 404, "text/plain", rel.getBytes(StandardCharsets.UTF_8));
            return;
        }
        AgMetaData doc = action.equals("new") ? body : parse(Files.readAllBytes(f.toPath()));
        String member = body.getStringValue("FullyQualifiedName");
        AgMetaData found = doc.findChild("SilverUserInstance", "FullyQualifiedName", member);
        if (action.equals("delete"))
        {
            delete(ex, f);
            return;
        }
        else if (action.equals("update"))
            replaceProperties(doc, body);
        else if (action.equals("add_user") && found == null)
            replaceProperties(doc.addChild(), body).setType("SilverUserInstance");
        else if (action.equals("remove_user") && found != null)
            found.remove();
        write(f, text(doc, 1 << 16), META_TYPE);
        ex.reply(200, META_TYPE, text(doc, 0));
    }

    /**
     * PermissionsType get, set or check for the resource URL: set stores the body, get returns it,
     * check answers 200 when the EXPRESSION of each right in the AccessRights mask names the user
     * Name as userID('Name'), else 403.
     */
    private void permissions(Exchange ex) throws Exception
    {
        AgMetaData body = parse(ex.m_body);
        File f = new File(file(m_permissionsPath), URLEncoder.encode(body.getStringValue("URL", ""), StandardCharsets.UTF_8));
        String type = body.getStringValue("PermissionsType", "");
        AgMetaData stored = f.isFile() ? parse(Files.readAllBytes(f.toPath())) : new AgMetaData();
        if (type.equals("set"))
        {
            body.deleteProperty("PermissionsType");
            write(f, text(body, 1 << 16), META_TYPE);
        }
        else if (type.equals("get"))
            ex.reply(200, META_TYPE, text(stored, 0));
        else if (type.equals("check"))
        {
            int mask = body.getIntValue("AccessRights", 0);
            String user = "userID('" + body.getStringValue("Name", "").replace("\\", "\\\\").replace("'", "\\'")
                .replace("\"", "\\\"") + "')";
            boolean ok = mask != 0 && mask < (1 << RIGHTS.length);
            for (int i = 0; i < RIGHTS.length; i++)
            {
                AgMetaData expr = stored.findChild("EXPRESSION", "Name", RIGHTS[i]);
                boolean named = false;
                for (int v = 0; expr != null && v < expr.getValueCount(); v++)
                    named |= expr.getValue(v) instanceof String && ((String)expr.getValue(v)).contains(user);
                if ((mask & (1 << i)) != 0 && !named)
                    ok = false;
            }
            if (!ok)
                ex.reply(403, "text/plain", "not authorized".getBytes(StandardCharsets.US_ASCII));
        }
        else
            ex.reply(400, "text/plain", null);
    }

    //--------------------------------------------------------------------------
    // the schema merge

    /**
     * Merges the State-tagged nodes that AgModifiedFilter sends (posted's children) into stored's
     * children. A sent node is matched by type and Name among the children, else among the deeper
     * descendants (a node whose untagged parent is not sent arrives one level up). State 1 puts the
     * sent node (with its sent children) in place of the match or adds it; so does a node without
     * State (sent whole below a 4). 2 removes the match; 3 replaces its properties (keeping
     * AccessRights, which is never sent) and merges the sent children into it; 4 and 0 (undeleted)
     * only merge the sent children. Children not sent are left as they are.
     */
    private static void merge(AgMetaData stored, AgMetaData posted)
    {
        for (AgMetaData p = posted.getFirstChild(); p != null; p = p.getNextMetaData())
        {
            int state = p.getIntValue("State", -1);
            AgMetaData s = find(stored, p.getType(), p.getStringValue("Name"));
            if (state == 2)
            {
                if (s != null)
                    s.remove();
                continue;
            }
            if (s == null || state == 1 || state == -1)
            {
                AgMetaData n = new AgMetaData(p.getType());
                if (s == null)
                    stored.addChild(n);
                else
                {
                    s.insertAfter(n);
                    s.remove();
                }
                s = n;
                state = 1;
            }
            if (state == 1 || state == 3)
                replaceProperties(s, p);
            merge(s, p);
        }
    }

    /** The first child of md, else descendant, of that type and Name. */
    private static AgMetaData find(AgMetaData md, String type, String name)
    {
        AgMetaData found = md.findChild(type, "Name", name);
        for (AgMetaData c = md.getFirstChild(); found == null && c != null; c = c.getNextMetaData())
            found = find(c, type, name);
        return found;
    }

    private static AgMetaData replaceProperties(AgMetaData dest, AgMetaData src)
    {
        for (int i = dest.getValueCount() - 1; i >= 0; i--)
        {
            if (!dest.getName(i).equalsIgnoreCase("AccessRights"))
                dest.deleteProperty(dest.getName(i));
        }
        for (int i = 0; i < src.getValueCount(); i++)
        {
            if (!src.getName(i).equals("State"))
                dest.setProperty(src.getName(i), src.getValue(i));
        }
        return dest;
    }

    private static boolean hasState(AgMetaData md)
    {
        if (md.getProperty("State") != null)
            return true;
        for (AgMetaData c = md.getFirstChild(); c != null; c = c.getNextMetaData())
        {
            if (hasState(c))
                return true;
        }
        return false;
    }

    //--------------------------------------------------------------------------
    // files

    private File file(String rel)
    {
        return rel.isEmpty() ? m_root : new File(m_root, rel);
    }

    private static File sidecar(File f)
    {
        return new File(f.getParentFile(), "." + f.getName() + ".ctype");
    }

    /** The stored content type; else text/x-silver-dir for a folder, the JDK's guess from the name, or text/x-silver-metadata. */
    private String typeOf(File f)
    {
        try
        {
            if (!f.equals(m_root) && sidecar(f).isFile())
                return new String(Files.readAllBytes(sidecar(f).toPath()), StandardCharsets.UTF_8).trim();
        }
        catch (IOException e)
        {
        }
        if (f.isDirectory())
            return DIR_TYPE;
        String guess = URLConnection.guessContentTypeFromName(f.getName());
        return guess != null ? guess : META_TYPE;
    }

    /**
     * Writes data (and the content type, when given) to f. Last-Modified goes forward by at least a
     * second on each write, so that an If-Unmodified-Since (whole seconds) taken before it is stale.
     */
    private static void write(File f, byte[] data, String type) throws IOException
    {
        long old = f.isFile() ? f.lastModified() / 1000 : 0;
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        if (type != null)
            Files.write(sidecar(f).toPath(), type.getBytes(StandardCharsets.UTF_8));
        f.setLastModified(Math.max(System.currentTimeMillis() / 1000, old + 1) * 1000);
    }

    //--------------------------------------------------------------------------
    // helpers

    private static AgMetaData parse(byte[] data) throws Exception
    {
        return MetaDataParser.fromStream(new ByteArrayInputStream(data));
    }

    private static AgMetaData parseOrNull(byte[] data)
    {
        try
        {
            return parse(data);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static byte[] text(AgMetaData md, int flags) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MetaDataStreamer.toStream(md, out, null, flags);
        return out.toByteArray();
    }

    /** The Java serialization of md. */
    private static byte[] serialize(AgMetaData md) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(out))
        {
            o.writeObject(md);
        }
        return out.toByteArray();
    }

    /** An HTTP date in milliseconds, or -1 when absent or unreadable. */
    private static long date(String s)
    {
        try
        {
            return s == null ? -1 : ZonedDateTime.parse(s, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        }
        catch (RuntimeException e)
        {
            return -1;
        }
    }

    /** path without leading and trailing '/'. */
    private static String trim(String path)
    {
        path = path == null ? "" : path;
        while (path.startsWith("/"))
            path = path.substring(1);
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    private static String join(String dir, String name)
    {
        return dir.isEmpty() ? name : dir + "/" + name;
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n')
        {
            if (c != '\r')
                line.write(c);
        }
        if (c < 0 && line.size() == 0)
            throw new IOException("connection closed");
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException
    {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding")))
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
                body.write(in.readNBytes(size));
            while (!readLine(in).isEmpty())
                ;
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
    }

    private static String reason(int status)
    {
        switch (status)
        {
            case 200: return "OK";
            case 304: return "Not Modified";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            case 412: return "Precondition Failed";
            case 500: return "Internal Server Error";
            default: return "Error";
        }
    }
}
