package com.syrorio.dispatcher.srv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.lb.api.AgiLBAdmin;
import com.syrorio.lb.api.AgiLBMgr;
import com.syrorio.orb.util.ChildJvm;
import com.syrorio.rt.util.AgiRemoteDispatcher;
import com.syrorio.rt.util.MetaDataParser;

import java.io.File;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Two dispatchers, a load balancer that lists both and cluster servers, each in its own JVM as
 * at run time; the balancer pushes its distribution at once and then every 30 s. Servers A and B
 * are stand-ins (standin.ClusterServer); C is registered by this test and then never reports.
 * Dispatcher 1 is restarted after the balancer has looked it up, so push 1 to it fails and it
 * is looked up again for push 2. The methods run in name order,
 * each on the state the one before left: push 1 {A, B, C}, push 2 weighted {A:1, B:3}, push 3 empty.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterRedirectTest
{
    @ClassRule
    public static TemporaryFolder g_tmp = new TemporaryFolder();

    private static ChildJvm g_dp1, g_dp2, g_lb, g_a, g_b;
    private static int g_registry1, g_registry2;
    private static AgiLBMgr g_lbMgr;

    /** The cluster servers: name and ports, base (HTTP runtime) to base + 9 (RMI). */
    private enum Server
    {
        /**
         * Each server has its own loopback address, so a redirect or cookie names exactly one of
         * them.
         */
        A("127.0.0.2", 8001), B("127.0.0.3", 9001), C("127.0.0.4", 7001);

        final String m_name;
        final int m_base;

        Server(String name, int base)
        {
            m_name = name;
            m_base = base;
        }

        /** Its standin.ClusterServer command line. */
        String[] args(int weight)
        {
            // Name, weight, the registry the balancer is bound in, then the ten ports from base to
            // base + 9.
            String[] args = new String[13];
            args[0] = m_name;
            args[1] = String.valueOf(weight);
            args[2] = "127.0.0.1:" + g_registry2;
            for (int i = 0; i < 10; i++)
                args[3 + i] = String.valueOf(m_base + i);
            return args;
        }

        String loadRecord(int weight) throws Exception
        {
            return standin.ClusterServer.getLoadRecord(args(weight));
        }

        ChildJvm start() throws Exception
        {
            ChildJvm jvm = new ChildJvm("standin.ClusterServer", args(1));
            assertTrue(jvm.getOutput(), jvm.waitFor("registerClient " + m_name + " at ", 30));
            return jvm;
        }
    }

    private static int runtimePort(File props) throws Exception
    {
        return MetaDataParser.fromFile(props.getPath()).getIntValue("HTTPPortRuntime", -1);
    }

    /** Sends one request and returns the reply, head lines ending in "\n". */
    private static String request(File dpProps, String head) throws Exception
    {
        try (Socket s = new Socket("127.0.0.1", runtimePort(dpProps))) {
            s.setSoTimeout(10000);
            s.getOutputStream().write((head + "\r\nHost: 127.0.0.1\r\n\r\n").getBytes("ISO-8859-1"));
            // CRs are dropped so that checks can match lines ending in "\n".
            return new String(s.getInputStream().readAllBytes(), "ISO-8859-1").replace("\r", "");
        }
    }

    /** The server that a redirect of GET /app/page?x=1 names, checking the redirect's headers. */
    private static Server redirected(String reply)
    {
        for (Server s : Server.values()) {
            String server = s.m_name + ":" + s.m_base;
            // The Location must keep the path and query. The cookie must name the same
            // server:port, so later requests come back to it.
            if (reply.contains("\nLocation: http://" + server + "/app/page?x=1\n")) {
                assertTrue(reply, reply.contains("\nSet-Cookie: dispatch-http-rt=" + server + "; path=/;\n"));
                return s;
            }
        }
        throw new AssertionError(reply);
    }

    /** Sends requests to the dispatcher until its reply starts with status, for up to 45 s. */
    private static void waitForPush(File dpProps, String status) throws Exception
    {
        // 45 s covers one 30 s push interval with room to spare, polling every 250 ms.
        for (long end = System.currentTimeMillis() + 45000; System.currentTimeMillis() < end; Thread.sleep(250)) {
            if (request(dpProps, "GET / HTTP/1.1").startsWith(status))
                return;
        }
        fail("no push gave " + status + "\nbalancer:\n" + g_lb.getOutput());
    }

    private static File props(String name)
    {
        return new File(g_tmp.getRoot(), name);
    }

    @BeforeClass
    public static void startCluster() throws Exception
    {
        g_registry1 = ChildJvm.freePort();
        g_registry2 = ChildJvm.freePort();
        g_dp1 = ChildJvm.startDispatcher(props("dp1.props"), g_registry1);
        g_dp2 = ChildJvm.startDispatcher(props("dp2.props"), g_registry2);
        // The balancer is bound in registry 2 and lists both dispatchers' registries.
        g_lb = ChildJvm.startBalancer(props("lb.props"), g_registry2, "127.0.0.1:" + g_registry1, "127.0.0.1:" + g_registry2);
        g_lbMgr = (AgiLBMgr) ChildJvm.lookup(g_registry2, AgiLBAdmin.LOAD_BALANCER_NAME);
        // C has no process, so nothing reports for it and the balancer later expires it.
        g_lbMgr.registerClient(Server.C.loadRecord(1));
        g_dp1.stop();
        g_dp1 = ChildJvm.startDispatcher(props("dp1.props"), g_registry1);
        g_a = Server.A.start();
        g_b = Server.B.start();
        // Waits on dispatcher 2 only, as dispatcher 1 misses push 1. 307 appears once a push with
        // servers has arrived.
        waitForPush(props("dp2.props"), "HTTP/1.1 307 ");
    }

    @AfterClass
    public static void stopCluster() throws Exception
    {
        for (ChildJvm jvm : new ChildJvm[] { g_a, g_b, g_lb, g_dp1, g_dp2 }) {
            if (jvm != null)
                jvm.stop();
        }
    }

    @Test
    public void step1RedirectsInTurnToTheServersOfThePush() throws Exception
    {
        Server[] chosen = new Server[6];
        for (int i = 0; i < 6; i++) {
            String reply = request(props("dp2.props"), "GET /app/page?x=1 HTTP/1.1");
            assertTrue(reply, reply.startsWith("HTTP/1.1 307 "));
            chosen[i] = redirected(reply);
        }
        // The first three choices cover A, B and C, and the next three repeat them in the same
        // order.
        assertEquals(EnumSet.allOf(Server.class), EnumSet.of(chosen[0], chosen[1], chosen[2]));
        assertEquals(Arrays.asList(chosen).subList(0, 3), Arrays.asList(chosen).subList(3, 6));

        String reply = request(props("dp2.props"), "GET /app/page?x=1 HTTP/1.0");
        // An HTTP/1.0 request gets 302 instead of 307, with the same Location and cookie.
        assertTrue(reply, reply.startsWith("HTTP/1.0 302 "));
        redirected(reply);
    }

    @Test
    public void step2ACookieSendsTheRequestBackToItsServer() throws Exception
    {
        for (int i = 0; i < 4; i++) {
            // The cookie naming B wins over the turn on every request.
            String reply = request(props("dp2.props"), "GET /app/page?x=1 HTTP/1.1\r\nCookie: dispatch-http-rt=127.0.0.3:9001");
            assertEquals(Server.B, redirected(reply));
        }
    }

    @Test
    public void step3ChooseServerAnswersAServerAndItsRmiPort() throws Exception
    {
        AgiRemoteDispatcher rd = (AgiRemoteDispatcher) ChildJvm.lookup(g_registry2, "SilverStream-DispatcherServer");
        String chosen = rd.chooseServer();
        // The answer has the server's RMI port, base + 9: 8001 gives 8010.
        assertTrue(chosen, Arrays.asList("127.0.0.2:8010", "127.0.0.3:9010", "127.0.0.4:7010").contains(chosen));
        // Two calls in a row differ, since each one moves the turn on.
        assertNotEquals(chosen, rd.chooseServer());
    }

    /**
     * B stops and the test reports in its place with weight 3; C has been silent since the start.
     * The next push, to both dispatchers (dispatcher 1 looked up again), is weighted without C.
     */
    @Test
    public void step4WeightChangeAndExpiryReachBothDispatchers() throws Exception
    {
        g_b.stop();
        // B's process is gone, but this record keeps B listed, now with weight 3.
        g_lbMgr.notify(Server.B.loadRecord(3));
        // Waits on dispatcher 1, which gets only push 2, after it is looked up again.
        waitForPush(props("dp1.props"), "HTTP/1.1 307 ");
        assertTrue(g_lb.getOutput(), g_lb.getOutput().contains("==> client expired : " + Server.C.m_name));
        for (String dp : new String[] { "dp1.props", "dp2.props" }) {
            Map<Server, Integer> count = new EnumMap<Server, Integer>(Server.class);
            for (int i = 0; i < 200; i++)
                count.merge(redirected(request(props(dp), "GET /app/page?x=1 HTTP/1.1")), 1, Integer::sum);
            assertEquals(count.toString(), EnumSet.of(Server.A, Server.B), count.keySet());
            // Weights 1:3 expect about 50 and 150 of 200. Only B > 1.5 × A is required: with A at
            // 60, B must pass 90.
            assertTrue(count.toString(), count.get(Server.B) > count.get(Server.A) * 3 / 2);
        }
    }

    /** B and A unregister: the next push leaves no server. */
    @Test
    public void step5NoServerLeftGivesTheEmptyFarmError() throws Exception
    {
        g_lbMgr.unregisterClient(Server.B.loadRecord(3));
        // Ending A's process makes it unregister itself, and its output must show no failure.
        assertNotNull(g_a.terminate());
        assertTrue(g_a.getOutput(), g_a.waitFor("unregisterClient " + Server.A.m_name + " at ", 10));
        assertFalse(g_a.getOutput(), g_a.getOutput().contains("failed"));

        // A 500 appears once the empty push has reached dispatcher 2, and then both dispatchers
        // give it.
        waitForPush(props("dp2.props"), "HTTP/1.1 500 ");
        for (String dp : new String[] { "dp1.props", "dp2.props" }) {
            String reply = request(props(dp), "GET /app/page?x=1 HTTP/1.1");
            assertTrue(reply, reply.startsWith("HTTP/1.1 500 ") && reply.contains(DispatcherRsrc.getString(26)));
        }
        try {
            ((AgiRemoteDispatcher) ChildJvm.lookup(g_registry2, "SilverStream-DispatcherServer")).chooseServer();
            fail("a server chosen from an empty farm");
        } catch (RemoteException ex) {
            assertTrue(ex.toString(), ex.getMessage().contains(DispatcherRsrc.getString(26)));
        }
    }
}
