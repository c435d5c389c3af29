package com.syrorio.dispatcher.srv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import static org.junit.Assert.*;

/** The client pool hands each connection to a free client, drops it when none is free, and takes clients back. */
public class AgoClientPoolTest {

    /**
     * The reply is read until the pool closes the connection, so this returns only after the whole
     * answer.
     */
    private static String send(Socket c, String text) throws Exception {
        c.getOutputStream().write(text.getBytes("ISO-8859-1"));
        c.getOutputStream().flush();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) out.write(b);
        c.close();
        return out.toString("ISO-8859-1");
    }

    private static void waitFree(AgoClientPool pool) throws Exception {
        // Polls up to 5 s (500 × 10 ms) for the client to be taken back.
        for (int i = 0; i < 500 && pool.freeCount == 0; i++) Thread.sleep(10);
        assertEquals(1, pool.freeCount);
    }

    @Test
    public void handsOutAndTakesBackClients() throws Exception {
        // MAXTHREADS is static: with 1, a second connection finds no free client. The finally
        // block sets it back.
        AgoClientPool.MAXTHREADS = 1;
        AgoClientPool pool = new AgoClientPool(null);
        try (ServerSocket ss = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // the only client serves one connection: an unparsable request gets the parse error
            Socket c1 = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
            pool.handleConnection(ss.accept());
            assertTrue(send(c1, "GARBAGE\r\n\r\n").startsWith("HTTP/1.1 500 INTERNAL DISPATCHER ERROR"));
            waitFree(pool);

            // taken back, it serves the next one; while it waits for that request, a third connection is dropped
            Socket c2 = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
            pool.handleConnection(ss.accept());
            // c2's client is blocked reading c2's request, so c3 finds no free client.
            Socket c3 = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
            pool.handleConnection(ss.accept());
            // The dropped connection is closed with no reply, so reading it to the end gives "".
            assertEquals("", send(c3, ""));
            assertTrue(send(c2, "GET\r\n\r\n").contains("Invalid request line [GET]"));
            waitFree(pool);

            // shutdown wakes the idle client, which ends
            pool.shutdown();
            // Same 5 s poll, now for the client count to reach 0.
            for (int i = 0; i < 500 && pool.clientCount > 0; i++) Thread.sleep(10);
            assertEquals(0, pool.clientCount);
        } finally {
            pool.shutdown();
            AgoClientPool.MAXTHREADS = 50;
        }
    }
}
