/*
 * Starts the dispatcher in child JVMs against registry folders in temporary directories, and talks
 * to it over raw sockets. Class-wide setup does three things in order. It seeds a registry with an
 * RSA and a DSA certificate record. It then starts an HTTPS dispatcher, a load balancer and a
 * standin.ClusterServer process. Finally it polls the plain HTTP port until a 307 shows a
 * distribution has arrived. The HTTPS tests share those processes through the static fields.
 * Upload tests start their own -c dispatcher on an empty folder, stopped after each test, and read
 * back what it stored through inRegistry.
 */
package com.syrorio.dispatcher.srv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.orb.util.ChildJvm;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.rts.rtsutil.ServerCertificateInfo;
import com.syrorio.rts.rtsutil.TestKeys;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dispatcher's certificate upload mode (-c) and its HTTPS listeners, in child JVMs with a
 * temp registry folder. The HTTPS dispatcher serves the RSA runtime, the DSA runtime and a port
 * shared by the RSA and DSA administration listeners; a stand-in cluster server registers with
 * a load balancer that pushes to it.
 */
public class HttpsListenerTest
{
    /**
     * Path the upload tests POST to; the replies must echo it in their Location header in the same
     * case it was sent.
     */
    private static final String CERT_URI = "/SilverStream/Meta/ServerCertificate?action=new";
    /**
     * Bodiless request whose path and query /a?b=1 reappear in every redirect Location the tests
     * check.
     */
    private static final String GET = "GET /a?b=1 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n";
    /**
     * A DSS-authenticated suite: a client offering only this on TLS 1.2 needs a DSA certificate
     * from the server, which is how the tests reach the DSA side of a listener.
     */
    private static final String DSS = "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256";

    /**
     * Folder for the class-wide processes; it lives until every test in the class has run.
     */
    @ClassRule
    public static TemporaryFolder g_tmp = new TemporaryFolder();
    /**
     * Per-test folder for dispatchers that a single test starts in m_dp.
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Started once in startHttpsDispatcher and stopped in stopServers; any that setup never
     * reached stay null.
     */
    private static ChildJvm g_dp, g_lb, g_server;
    /**
     * Ports of g_dp's RSA runtime, DSA runtime and shared administration HTTPS listeners.
     */
    private static int g_rsa, g_dsa, g_shared;
    /**
     * Dispatcher started by one test; stopDispatcher stops it after that test.
     */
    private ChildJvm m_dp;

    /**
     * Serialized certificate record for the RSA test key: encoded certificate, private key
     * encrypted with the password "secret", and that password.
     */
    private static byte[] rsaBlob() throws Exception
    {
        TestKeys k = TestKeys.rsa();
        return new ServerCertificateInfo(k.m_cert.getEncoded(), k.encryptedKey("secret"), "secret").getBytes();
    }

    /**
     * Same record for the DSA test key, but with the key encoded unencrypted and a null password,
     * so both record forms go through the registry.
     */
    private static byte[] dsaBlob() throws Exception
    {
        TestKeys k = TestKeys.dsa();
        return new ServerCertificateInfo(k.m_cert.getEncoded(), k.m_key.getEncoded(), null).getBytes();
    }

    /** Runs call with DBRegistry on the registry folder reg, as a new process would. */
    private static <T> T inRegistry(File reg, Callable<T> call) throws Exception
    {
        // Copied so the finally block can restore every system property, including any the call
        // sets.
        Properties saved = (Properties) System.getProperties().clone();
        // Points DBRegistry at reg for the duration of the call.
        System.setProperty("com.syrorio.registry", reg.getPath());
        try {
            // Resets these two static fields of DBRegistry to null, as in a fresh process, so
            // nothing left by an earlier call on another folder carries over.
            for (String name : new String[] {"g_dpCert", "g_dpdCert"}) {
                Field f = DBRegistry.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
            return call.call();
        } finally {
            // Restores the saved properties so later tests and DBRegistry calls see the original
            // registry setting.
            System.setProperties(saved);
        }
    }

    /** Starts a dispatcher (-c when upload) on a -p file holding ports and the registry folder dir/registry. */
    private static ChildJvm startDispatcher(File dir, int registry, String ports, boolean upload) throws Exception
    {
        // Example: registry 5000 and ports " HTTPPortRuntime = 80\n" give the file text
        // "Dispatcher {\n Registry = 5000\n HTTPPortRuntime = 80\n}\n".
        File props = new File(dir, "dp.props");
        Files.write(props.toPath(), ("Dispatcher {\n Registry = " + registry + "\n" + ports + "}\n").getBytes());
        String reg = "-Dcom.syrorio.registry=" + new File(dir, "registry");
        // The first argument is -c in upload mode and otherwise another copy of the registry
        // option, so only the mode flag differs between the two kinds of start.
        return new ChildJvm(AgoDPMgrSvr.class.getName(), upload ? "-c" : reg, "-p", props.getPath(), "-host", "127.0.0.1", reg);
    }

    /**
     * Rebuilds, from the dispatcher's own resource messages, the exact start line it prints for a
     * listener on url; tests wait for this text in the child's output.
     */
    private static String listening(String url)
    {
        String version = DispatcherRsrc.getIC().buildMessage(1, DispatcherRsrc.getString(2), DispatcherRsrc.getString(0));
        return DispatcherRsrc.getIC().buildMessage(3, version, url);
    }

    /** Sends text over s and returns all the dispatcher answers before it closes. */
    private static String exchange(Socket s, String text) throws Exception
    {
        // The try-with-resources closes the socket whether the exchange succeeds or throws.
        try (Socket c = s) {
            // A 10 s read timeout turns a dispatcher that never closes into an exception instead
            // of a hung test.
            c.setSoTimeout(10000);
            // ISO-8859-1 maps each char to one byte, so binary bodies carried in the text are
            // written unchanged.
            c.getOutputStream().write(text.getBytes("ISO-8859-1"));
            // readAllBytes returns only at end of stream, so the result holds every response sent
            // before the close, such as a 100 Continue followed by a final status.
            return new String(c.getInputStream().readAllBytes(), "ISO-8859-1");
        }
    }

    /** GET over httpsSocket(port, suites). */
    private static String httpsGet(int port, String... suites) throws Exception
    {
        return exchange(httpsSocket(port, suites), GET);
    }

    /** A TLS socket trusting any certificate (curl -k); with suites, only those on TLS 1.2. */
    private static Socket httpsSocket(int port, String... suites) throws Exception
    {
        // The trust manager accepts every server certificate, so the handshake succeeds with the
        // registry's test certificates whatever signed them.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", port);
        // Pinning TLS 1.2 is needed for DSS suites, since TLS 1.3 has no DSA-based suites; with no
        // suites given, the JDK defaults apply.
        if (suites.length > 0) {
            s.setEnabledProtocols(new String[] { "TLSv1.2" });
            s.setEnabledCipherSuites(suites);
        }
        return s;
    }

    /** POSTs a metadata document holding value (none when null) as its Value. */
    private static String post(int port, String path, byte[] value) throws Exception
    {
        // A ServerCertificate metadata document; with a null value it has no Value property, which
        // certificateBodyWithoutValueGets500 relies on.
        AgMetaData meta = new AgMetaData();
        meta.setType("ServerCertificate");
        if (value != null)
            meta.setProperty("Value", value);
        byte[] body = MetaDataStreamer.toByteBuffer(meta, null, 0).toByteArray();
        // Content-Length counts the body bytes, which pass through ISO-8859-1 so exchange writes
        // them out unchanged.
        return exchange(new Socket("127.0.0.1", port), "POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
            + "\r\nContent-Length: " + body.length + "\r\n\r\n" + new String(body, "ISO-8859-1"));
    }

    /** A -c dispatcher on an empty registry folder under dir; returns its HTTP port. */
    private int startUploadDispatcher(File dir) throws Exception
    {
        // p[0] serves both runtime and administration HTTP, p[1] is the registry, and p[2] and
        // p[3] fill HTTPSPort and HTTPSDPort.
        int[] p = ChildJvm.freePorts(4);
        int http = p[0];
        m_dp = startDispatcher(dir, p[1], " HTTPPortRuntime = " + http + "\n HTTPPortAdministration = "
            + http + "\n HTTPSPort = " + p[2] + "\n HTTPSDPort = " + p[3] + "\n", true);
        // Fails with the child's output if the HTTP listener's start line does not appear within
        // 30 s.
        assertTrue(m_dp.getOutput(), m_dp.waitFor(listening("http://127.0.0.1:" + http), 30));
        return http;
    }

    @BeforeClass
    public static void startHttpsDispatcher() throws Exception
    {
        // The registry is seeded in this JVM before the dispatcher starts, so the child finds both
        // certificates when it starts.
        File dir = g_tmp.newFolder();
        final byte[] rsa = rsaBlob(), dsa = dsaBlob();
        // The two results are combined only so the lambda has a value to return.
        inRegistry(new File(dir, "registry"), () -> DBRegistry.addDPCert(rsa) + DBRegistry.addDPDCert(dsa));
        // Five ports: registry, plain HTTP, and three HTTPS ports, since both administration
        // entries use g_shared.
        int[] p = ChildJvm.freePorts(5);
        int registry = p[0], http = p[1];
        g_rsa = p[2];
        g_dsa = p[3];
        g_shared = p[4];
        g_dp = startDispatcher(dir, registry, " HTTPPortRuntime = " + http + "\n HTTPPortAdministration = " + http
            + "\n HTTPSPortRuntime = " + g_rsa + "\n HTTPSDPortRuntime = " + g_dsa
            + "\n HTTPSPortAdministration = " + g_shared + "\n HTTPSDPortAdministration = " + g_shared + "\n", false);
        // Each of the three HTTPS listeners must print its start line within 60 s.
        for (int port : new int[] { g_rsa, g_dsa, g_shared })
            assertTrue(g_dp.getOutput(), g_dp.waitFor(listening("https://127.0.0.1:" + port), 60));

        // The balancer lists this dispatcher by its registry address, so its distributions are
        // pushed there.
        g_lb = ChildJvm.startBalancer(new File(dir, "lb.props"), registry, "127.0.0.1:" + registry);
        // The numeric arguments are the ports the cluster server reports; the tests expect 1443,
        // 1444, 2443 and 2444 back in redirects.
        g_server = new ChildJvm("standin.ClusterServer", "127.0.0.1", "1", "127.0.0.1:" + registry,
            "1080", "1081", "1082", "1443", "1444", "1445", "2443", "2444", "2445", "1099");
        // The server must register with the balancer before any distribution can include it.
        assertTrue(g_server.getOutput(), g_server.waitFor("registerClient 127.0.0.1 at ", 60));
        // the load balancer pushes the new distribution within its 30 s period
        for (long end = System.currentTimeMillis() + 60000; !exchange(new Socket("127.0.0.1", http), GET).contains(" 307 "); ) {
            // Until a plain GET gets a 307 there is no server to redirect to; after 60 s setup
            // fails with all three outputs.
            if (System.currentTimeMillis() > end)
                fail("no distribution pushed:\n" + g_dp.getOutput() + g_lb.getOutput() + g_server.getOutput());
            Thread.sleep(500);
        }
    }

    @AfterClass
    public static void stopServers() throws Exception
    {
        // Stops in reverse start order, skipping any process setup never started.
        for (ChildJvm jvm : new ChildJvm[] { g_server, g_lb, g_dp })
            if (jvm != null)
                jvm.stop();
    }

    @After
    public void stopDispatcher() throws Exception
    {
        // Null when the test did not start its own dispatcher.
        if (m_dp != null)
            m_dp.stop();
    }

    @Test
    public void uploadModeStoresPostedCertificatesInTheRegistry() throws Exception
    {
        File dir = m_tmp.newFolder();
        int http = startUploadDispatcher(dir);
        final byte[] rsa = rsaBlob(), dsa = dsaBlob();

        // The RSA record goes to the lower-case path; the 100 Continue interim response comes
        // first in the same reply.
        String reply = post(http, CERT_URI, rsa);
        assertTrue(reply, reply.startsWith("HTTP/1.1 100 Continue"));
        assertTrue(reply, reply.contains("\r\nHTTP/1.1 200 OK"));      // right after the blank line, as curl needs
        assertTrue(reply, reply.contains("Location: http://127.0.0.1:" + http + CERT_URI));
        // The upper-cased path is still accepted and echoed as sent; the DSA record goes through
        // this request.
        reply = post(http, CERT_URI.toUpperCase(), dsa);
        assertTrue(reply, reply.contains("Location: http://127.0.0.1:" + http + CERT_URI.toUpperCase()));
        // In -c mode any other GET gets 200 with a Location of host and path but no port.
        reply = exchange(new Socket("127.0.0.1", http), GET);
        assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK"));
        assertTrue(reply, reply.contains("Location: http://127.0.0.1/a?b=1"));

        // Reads the folder back as a fresh process would: the RSA record must be stored as the DP
        // certificate and the DSA record as the DPD certificate, byte for byte.
        File reg = new File(dir, "registry");
        assertArrayEquals(rsa, inRegistry(reg, () -> DBRegistry.getDPCert()));
        assertArrayEquals(dsa, inRegistry(reg, () -> DBRegistry.getDPDCert()));
    }

    @Test
    public void certificateBodyWithoutValueGets500() throws Exception
    {
        // A body without Value gets 500, after the 100 Continue, with resource string 23 in the
        // text.
        String reply = post(startUploadDispatcher(m_tmp.getRoot()), CERT_URI, null);
        assertTrue(reply, reply.startsWith("HTTP/1.1 100 Continue"));
        assertTrue(reply, reply.contains("HTTP/1.1 500 "));
        assertTrue(reply, reply.contains(DispatcherRsrc.getString(23)));
    }

    @Test
    public void httpsRedirectsToTheServersHttpsPortWithASecureCookie() throws Exception
    {
        // The RSA runtime listener redirects to the cluster server's HTTPS runtime port 1443 and
        // sets a secure cookie named for protocol, key type and port kind.
        String reply = httpsGet(g_rsa);
        assertTrue(reply, reply.startsWith("HTTP/1.1 307 "));
        assertTrue(reply, reply.contains("Location: https://127.0.0.1:1443/a?b=1"));
        assertTrue(reply, reply.contains("Set-Cookie: dispatch-https-rsa-rt=127.0.0.1:1443; path=/; secure;"));

        // Offering only the DSS suite on the DSA listener leads to port 2443 and the dsa-rt
        // cookie.
        reply = httpsGet(g_dsa, DSS);
        assertTrue(reply, reply.contains("Location: https://127.0.0.1:2443/a?b=1"));
        assertTrue(reply, reply.contains("Set-Cookie: dispatch-https-dsa-rt=127.0.0.1:2443; path=/; secure;"));
    }

    @Test
    public void rsaAndDsaListenersShareOnePort() throws Exception
    {
        // The shared port is announced once, with both administration listener names appended in
        // parentheses.
        assertTrue(g_dp.getOutput(), g_dp.getOutput().contains(listening("https://127.0.0.1:" + g_shared)
            + DispatcherRsrc.getString(DispatcherRsrc.RSA_ADMIN_PORT) + ", "
            + DispatcherRsrc.getString(DispatcherRsrc.DSA_ADMIN_PORT) + ")"));
        // An RSA handshake on the shared port redirects to 1444 with a dispatch-https-rsa-des
        // cookie; a DSS-only handshake gets 2444 and the dsa-des cookie.
        String reply = httpsGet(g_shared);
        assertTrue(reply, reply.contains("Location: https://127.0.0.1:1444/a?b=1"));
        assertTrue(reply, reply.contains("Set-Cookie: dispatch-https-rsa-des=127.0.0.1:1444;"));
        reply = httpsGet(g_shared, DSS);
        assertTrue(reply, reply.contains("Location: https://127.0.0.1:2444/a?b=1"));
        assertTrue(reply, reply.contains("Set-Cookie: dispatch-https-dsa-des=127.0.0.1:2444;"));
        // sent back, the DSS cookie chooses the server: the port as it is written (02444), not the rotation's
        reply = exchange(httpsSocket(g_shared, DSS),
            GET.replace("\r\n\r\n", "\r\nCookie: dispatch-https-dsa-des=127.0.0.1:02444\r\n\r\n"));
        assertTrue(reply, reply.contains("Location: https://127.0.0.1:02444/a?b=1"));
    }

    @Test
    public void failedHandshakeClosesTheConnectionAndTheDispatcherGoesOn() throws Exception
    {
        exchange(new Socket("127.0.0.1", g_rsa), GET);     // plain HTTP: ends when the dispatcher closes
        // The dispatcher logs the failed handshake, and the same listener must still answer a TLS
        // client afterwards.
        assertTrue(g_dp.getOutput(), g_dp.waitFor("SSL handshaking failure, connection terminated.", 10));
        assertTrue(httpsGet(g_rsa).startsWith("HTTP/1.1 307 "));
    }

    @Test
    public void withoutCertificatesOnlyHttpListens() throws Exception
    {
        // The per-test root folder has no registry, so no certificates exist.
        int[] p = ChildJvm.freePorts(3);
        int http = p[0], https = p[1];
        m_dp = startDispatcher(m_tmp.getRoot(), p[2], " HTTPPortRuntime = " + http
            + "\n HTTPPortAdministration = " + http + "\n HTTPSPort = " + https + "\n HTTPSDPort = " + https + "\n", false);
        assertTrue(m_dp.getOutput(), m_dp.waitFor(listening("http://127.0.0.1:" + http), 60));
        assertTrue(exchange(new Socket("127.0.0.1", http), GET).startsWith("HTTP/1.1 500 "));   // empty farm
        // Connecting to the HTTPS port must be refused, because no listener was opened there.
        try {
            new Socket("127.0.0.1", https).close();
            fail("an HTTPS listener without a certificate");
        } catch (ConnectException ex) {}
    }
}
