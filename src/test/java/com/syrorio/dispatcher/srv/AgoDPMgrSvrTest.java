/*
 * Runs the dispatcher's main class in child JVMs and checks it from outside: the RMI names it
 * binds, its HTTP replies, how it refuses bad command lines, admin and remote-dispatcher calls
 * over RMI, and its two ways of ending. A dispatcher child that may outlive its test is kept in
 * m_dp, and the @After method stops it even when an assertion fails. Each test gets property files
 * from a fresh temporary folder.
 */
package com.syrorio.dispatcher.srv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.dispatcher.api.AgiDPAdmin;
import com.syrorio.dispatcher.api.AgiDPRMIMgr;
import com.syrorio.orb.util.ChildJvm;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgVersionNumber;
import com.syrorio.rt.util.AgiRemoteDispatcher;
import com.syrorio.rt.util.AgoVersionUnsupportedException;
import com.syrorio.rt.util.MetaDataParser;

import java.io.File;
import java.net.Socket;
import java.rmi.RemoteException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dispatcher's main in child JVMs: start, command line, admin calls and shutdowns.
 */
public class AgoDPMgrSvrTest
{
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private ChildJvm m_dp;

    @After
    public void stopDispatcher() throws Exception
    {
        // JUnit makes a new instance for each test, so m_dp is null unless this test started a
        // dispatcher there.
        if (m_dp != null)
            m_dp.stop();
    }

    /** Sends text to the port and returns all the dispatcher answers before it closes. */
    private static String request(int port, String text) throws Exception
    {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(text.getBytes("ISO-8859-1"));
            // readAllBytes reads until the dispatcher closes the connection; the 10 s timeout
            // turns a connection left open into a SocketTimeoutException instead of a hang.
            return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
        }
    }

    @Test
    public void startsBindsItsNamesAndAnswersBeforeAnyServerRegisters() throws Exception
    {
        File props = m_tmp.newFile("dp.props");
        int registry = ChildJvm.freePort();
        m_dp = ChildJvm.startDispatcher(props, registry);
        // The ports used below are read back from the property file after the start.
        AgMetaData meta = MetaDataParser.fromFile(props.getPath());

        assertTrue(ChildJvm.lookup(registry, "SilverStream-Dispatcher") instanceof AgiDPRMIMgr);
        assertTrue(ChildJvm.lookup(registry, "SilverStream-DispatcherServer") instanceof AgiRemoteDispatcher);

        // No cluster server has registered, so the farm is empty and the runtime port answers 500
        // with resource string 26, the same text that chooseServer's RemoteException carries in
        // adminCallsFromAnotherJvm.
        String reply = request(meta.getIntValue("HTTPPortRuntime", -1), "GET /a?b=1 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
        assertTrue(reply, reply.startsWith("HTTP/1.1 500 "));
        assertTrue(reply, reply.contains(DispatcherRsrc.getString(26)));

        // The administration port also answers a request it cannot parse with a 500, and that
        // reply names HttpParserException.
        reply = request(meta.getIntValue("HTTPPortAdministration", -1), "garbage\r\n\r\n");
        assertTrue(reply, reply.startsWith("HTTP/1.1 500 "));
        assertTrue(reply, reply.contains("HttpParserException"));
    }

    @Test
    public void refusesAMissingPropertyFileAndAnUnknownOption() throws Exception
    {
        ChildJvm noFile = new ChildJvm(AgoDPMgrSvr.class.getName(), "-host", "127.0.0.1");
        // waitForExit returns the exit status, here 1, within 30 s.
        assertEquals(Integer.valueOf(1), noFile.waitForExit(30));
        assertTrue(noFile.getOutput(), noFile.getOutput().contains(DispatcherRsrc.getString(19)));

        ChildJvm unknown = new ChildJvm(AgoDPMgrSvr.class.getName(), "-p", "dp.props", "-x");
        assertEquals(Integer.valueOf(1), unknown.waitForExit(30));
        assertTrue(unknown.getOutput(), unknown.getOutput().contains("unknown option: [-x]"));

        // the process user comes from com.syrorio.dispatcher.user
        File props = m_tmp.newFile("dp.props");
        // A written property file gets the start past the file check, so it fails at the
        // process-user check instead: the test JVM is expected not to run as nobody, giving exit 1
        // and message 35 with that name.
        ChildJvm.writeDispatcherProps(props, ChildJvm.freePort());
        m_dp = new ChildJvm(AgoDPMgrSvr.class.getName(), "-p", props.getPath(), "-host", "127.0.0.1",
            "-Dcom.syrorio.dispatcher.user=nobody");
        assertEquals(m_dp.getOutput(), Integer.valueOf(1), m_dp.waitForExit(60));
        assertTrue(m_dp.getOutput(), m_dp.getOutput().contains(DispatcherRsrc.getIC().buildMessage(35, "nobody", null)));
    }

    @Test
    public void refusesAPlatformKeyThatOrbsDblLacks() throws Exception
    {
        File props = m_tmp.newFile("dp.props");
        ChildJvm.writeDispatcherProps(props, ChildJvm.freePort());
        m_dp = new ChildJvm(AgoDPMgrSvr.class.getName(), "-p", props.getPath(), "-host", "127.0.0.1", "-k", "nope");
        // The dispatcher keeps running after this message, so the test waits for the output
        // instead of an exit and leaves the stop to the @After method.
        assertTrue(m_dp.getOutput(), m_dp.waitFor(DispatcherRsrc.getIC().buildMessage(29, "nope", null), 30));
    }

    @Test
    public void adminCallsFromAnotherJvm() throws Exception
    {
        File props = m_tmp.newFile("dp.props");
        int registry = ChildJvm.freePort();
        m_dp = ChildJvm.startDispatcher(props, registry);

        AgiDPAdmin admin = (AgiDPAdmin) ChildJvm.lookup(registry, "SilverStream-Dispatcher");
        // With nine ports the file is written with type Dispatcher, the third value as
        // HTTPPortAdministration, the ninth as HTTPSDPortAdministration and ListenRMIIIOP true;
        // the ten-argument form with false sets that flag off.
        admin.initPropFile(registry, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        AgMetaData meta = MetaDataParser.fromFile(props.getPath());
        assertEquals("Dispatcher", meta.getType());
        assertEquals(3, meta.getIntValue("HTTPPortAdministration", -1));
        assertEquals(9, meta.getIntValue("HTTPSDPortAdministration", -1));
        assertTrue(meta.getBooleanValue("ListenRMIIIOP", false));
        admin.initPropFile(registry, 1, 2, 3, 4, 5, 6, 7, 8, 9, false);
        assertFalse(MetaDataParser.fromFile(props.getPath()).getBooleanValue("ListenRMIIIOP", true));

        AgiRemoteDispatcher remote = (AgiRemoteDispatcher) ChildJvm.lookup(registry, "SilverStream-DispatcherServer");
        // A matching version is answered with the current version; version 99.0 must throw
        // AgoVersionUnsupportedException.
        assertEquals(AgVersionNumber.CUR_VALUE.toString(), remote.versionCheck(AgVersionNumber.CUR_VALUE).toString());
        try {
            remote.versionCheck(new AgVersionNumber(99, 0));
            fail("incompatible version accepted");
        } catch (AgoVersionUnsupportedException ex) {}
        try {
            remote.chooseServer();
            fail("a server chosen from an empty farm");
        } catch (RemoteException ex) {
            assertTrue(ex.toString(), ex.getMessage().contains(DispatcherRsrc.getString(26)));
        }
    }

    @Test
    public void shutdownEndsTheDispatcher() throws Exception
    {
        int registry = ChildJvm.freePort();
        m_dp = ChildJvm.startDispatcher(m_tmp.newFile("dp.props"), registry);
        try {
            ((AgiDPRMIMgr) ChildJvm.lookup(registry, "SilverStream-Dispatcher")).shutdown();
        } catch (RemoteException ex) {}     // it ends inside the call
        assertEquals(Integer.valueOf(0), m_dp.waitForExit(30));
    }

    /** A service controller's forceShutdown of a -c dispatcher, which has no timer. */
    @Test
    public void forceShutdownEndsACertificateUploadDispatcher() throws Exception
    {
        File props = m_tmp.newFile("dp.props");
        int[] http = ChildJvm.writeDispatcherProps(props, ChildJvm.freePort());
        // The child's main class here is ChildJvm, given the dispatcher class and its options.
        m_dp = new ChildJvm(ChildJvm.class.getName(), AgoDPMgrSvr.class.getName(), "-c", "-p", props.getPath(), "-host", "127.0.0.1");
        // The URL on the second port returned by writeDispatcherProps shows the -c dispatcher is
        // up before "stop" is sent.
        assertTrue(m_dp.getOutput(), m_dp.waitFor("http://127.0.0.1:" + http[1], 30));
        m_dp.send("stop");
        Integer exit = m_dp.waitForExit(60);
        assertEquals(m_dp.getOutput(), Integer.valueOf(0), exit);
        assertTrue(m_dp.getOutput(), m_dp.getOutput().contains("forcing shutdown"));
    }
}
