/*
 * Runs AgoRMILBMgrSvr in child JVMs, alone or with a dispatcher on the same registry port. The
 * tests check its console output, the name it binds, its exit codes, and the property file that
 * its admin calls rewrite. Each test keeps its processes in m_lb and m_dp, so stopServers ends
 * them whatever the outcome. m_props records the file that startBalancer created, so a test can
 * parse it back.
 */
package com.syrorio.lb.srv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.lb.api.AgiLBAdmin;
import com.syrorio.lb.api.AgiLBMgr;
import com.syrorio.orb.util.ChildJvm;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.rmi.RemoteException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The load balancer's main in child JVMs, alone or with a dispatcher on the same name service.
 */
public class AgoRMILBMgrSvrTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /**
     * Dispatcher of tests that start one; null otherwise.
     */
    private ChildJvm m_dp;
    private ChildJvm m_lb;
    /**
     * Property file of the balancer started by startBalancer.
     */
    private File m_props;

    @After
    public void stopServers() throws Exception
    {
        // The null checks cover tests that start only a balancer, or one that has already exited.
        if (m_lb != null)
            m_lb.stop();
        if (m_dp != null)
            m_dp.stop();
    }

    /** Starts a load balancer on registry listing the dispatchers, and waits for its start message. */
    private void startBalancer(int registry, String... dispatchers) throws Exception
    {
        // A new empty file per test, which ChildJvm.startBalancer fills in.
        m_props = m_tmp.newFile("lb.props");
        m_lb = ChildJvm.startBalancer(m_props, registry, dispatchers);
    }

    /** A dispatcher and a load balancer that lists it, on one name service. */
    private int startWithDispatcher() throws Exception
    {
        // One free port serves as the name service for both processes.
        int registry = ChildJvm.freePort();
        m_dp = ChildJvm.startDispatcher(m_tmp.newFile("dp.props"), registry);
        startBalancer(registry, "127.0.0.1:" + registry);
        return registry;
    }

    @Test
    public void registersWithTheDispatcherAndBindsItsName() throws Exception
    {
        int registry = startWithDispatcher();
        String dpName = "127.0.0.1:" + registry;
        // The balancer reports looking up this dispatcher and prints neither registration failure
        // message.
        assertTrue(m_lb.getOutput().contains("looking up dispatcher manager..." + dpName));
        assertFalse(m_lb.getOutput(), m_lb.getOutput().contains(LoadBalancerRsrc.getIC().buildMessage(LoadBalancerRsrc.EXCEPTION_REGISTERING_WITH_DISPATCHERS, dpName, "")));
        assertFalse(m_lb.getOutput(), m_lb.getOutput().contains(LoadBalancerRsrc.getIC().buildMessage(LoadBalancerRsrc.DISPATCHERS_NOT_UP, dpName, null)));
        // Its manager is bound under LOAD_BALANCER_NAME in that registry.
        assertTrue(ChildJvm.lookup(registry, AgiLBAdmin.LOAD_BALANCER_NAME) instanceof AgiLBMgr);
    }

    @Test
    public void startsWithNoDispatcherListed() throws Exception
    {
        // Listing no dispatchers prints the empty-farm message rather than failing.
        startBalancer(ChildJvm.freePort());
        assertTrue(m_lb.getOutput(), m_lb.getOutput().contains(LoadBalancerRsrc.getString(LoadBalancerRsrc.EMPTY_DISPATCHER_FARM_MESSAGE)));
    }

    @Test
    public void startsWhenTheDispatcherIsNotUp() throws Exception
    {
        // Nothing listens on this free port, so either failure message is accepted.
        String dpName = "127.0.0.1:" + ChildJvm.freePort();
        startBalancer(ChildJvm.freePort(), dpName);
        String out = m_lb.getOutput();
        assertTrue(out, out.contains(LoadBalancerRsrc.getIC().buildMessage(LoadBalancerRsrc.EXCEPTION_REGISTERING_WITH_DISPATCHERS, dpName, ""))
            || out.contains(LoadBalancerRsrc.getIC().buildMessage(LoadBalancerRsrc.DISPATCHERS_NOT_UP, dpName, null)));
    }

    @Test
    public void refusesAPlatformKeyThatOrbsDblLacks() throws Exception
    {
        File props = m_tmp.newFile("lb.props");
        Files.write(props.toPath(), ("LoadBalancer {\n Registry = " + ChildJvm.freePort() + "\n}\n").getBytes());
        // An unknown platform key ends with exit 1 and ERROR_CONFIG_ORB naming the key.
        m_lb = new ChildJvm(AgoRMILBMgrSvr.class.getName(), "-p", props.getPath(), "-k", "nope");
        assertEquals(Integer.valueOf(1), m_lb.waitForExit(30));
        assertTrue(m_lb.getOutput(), m_lb.getOutput().contains(LoadBalancerRsrc.getIC().buildMessage(LoadBalancerRsrc.ERROR_CONFIG_ORB, "nope", null)));

        // a flag without its value
        m_lb = new ChildJvm(AgoRMILBMgrSvr.class.getName(), "-p");
        // -p with no file after it ends with exit 1 and an unknown option message.
        assertEquals(Integer.valueOf(1), m_lb.waitForExit(30));
        assertTrue(m_lb.getOutput(), m_lb.getOutput().contains("unknown option: [-p]"));

        // a host name that does not resolve (the JVM option goes before the main class)
        File hosts = m_tmp.newFile("hosts");
        // An empty hosts file makes local name lookups fail, and the balancer exits with 1.
        m_lb = new ChildJvm("-Djdk.net.hosts.file=" + hosts, AgoRMILBMgrSvr.class.getName(), "-p", props.getPath());
        assertEquals(m_lb.getOutput(), Integer.valueOf(1), m_lb.waitForExit(30));
    }

    @Test
    public void adminCallsRewriteThePropertyFileAndShutdownEndsBoth() throws Exception
    {
        int registry = startWithDispatcher();
        AgiLBAdmin admin = (AgiLBAdmin) ChildJvm.lookup(registry, AgiLBAdmin.LOAD_BALANCER_NAME);
        // initPropFile rewrites the file with the registry port and no dispatcher children.
        admin.initPropFile(registry);
        AgMetaData meta = MetaDataParser.fromFile(m_props.getPath());
        assertEquals(registry, meta.getIntValue("Registry", -1));
        assertNull(meta.getFirstChild());

        // Adding the same name twice leaves a single entry.
        admin.addDispatcherToPropFile("dphost:" + registry);
        admin.addDispatcherToPropFile("dphost:" + registry);
        AgMetaData dp = MetaDataParser.fromFile(m_props.getPath()).getFirstChild();
        assertEquals("dphost:" + registry, dp.getStringValue("Name", null));
        assertNull(dp.getNextMetaData());

        try {
            admin.shutdown();
        } catch (RemoteException ex) {}     // it ends inside the call
        // Shutdown ends the balancer and the dispatcher it registered with, each with exit 0.
        assertEquals(Integer.valueOf(0), m_lb.waitForExit(30));
        assertEquals(Integer.valueOf(0), m_dp.waitForExit(30));
    }

    @Test
    public void forceShutdownEndsTheBalancer() throws Exception
    {
        File props = m_tmp.newFile("lb.props");
        int registry = ChildJvm.freePort();
        Files.write(props.toPath(), ("LoadBalancer {\n Registry = " + registry + "\n}\n").getBytes());
        // Here the child's main class is ChildJvm itself, given the balancer class and its
        // arguments; the "stop" line below is sent to it.
        m_lb = new ChildJvm(ChildJvm.class.getName(), AgoRMILBMgrSvr.class.getName(), "-p", props.getPath());
        // The registry port appearing in the output marks the balancer as started.
        assertTrue(m_lb.getOutput(), m_lb.waitFor(":" + registry, 60));
        m_lb.send("stop");
        Integer exit = m_lb.waitForExit(60);
        assertEquals(m_lb.getOutput(), Integer.valueOf(0), exit);
        // The stop ends the child with exit 0 and a "forcing shutdown" line in its output.
        assertTrue(m_lb.getOutput(), m_lb.getOutput().contains("forcing shutdown"));
    }
}
