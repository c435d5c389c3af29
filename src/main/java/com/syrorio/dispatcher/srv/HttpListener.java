package com.syrorio.dispatcher.srv;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts plain HTTP connections on one port and hands each accepted socket to the owner until
 * shutdown() is called.
 */
class HttpListener extends Thread {
        /*********************/
        /**     MEMBERS     **/
        /*********************/
        static boolean          m_debug      = false;
        protected volatile boolean m_isfinishing = false;

        protected String        m_host = null;
        protected int           m_port = 0;

        protected ServerSocket  m_socket = null;
        protected AgoDPMgrSvr   m_owner = null;

        /**
         * The accept timeout lets run() wake every 15 seconds and re-check m_isfinishing; without
         * it shutdown() would wait for the next client.
         */
        final static int SERVER_SOCKET_TIMEOUT = 15*1000;

        // If we get a BindException on creating the socket, try again after a
        //   few seconds, up to g_maxBindTries times, since the port may
        //   still be "in use" for a short while.
        private final static int g_maxBindTries = 12;
        /**
         * With 12 retries at 5 seconds each, a busy port is retried for about 60 seconds before
         * the constructor fails.
         */
        private final static int g_bindSleepTime = 5 * 1000;

        /*********************/
        /** CONSTRUCTOR(S)  **/
        /*********************/
        HttpListener(AgoDPMgrSvr owner, String host, int port) throws DispatcherException {
                m_host = host;
                m_port = port;
                m_owner = owner;
                m_socket = null;
                // Any failure to bind or set the timeout becomes a DispatcherException carrying
                // the port and the cause, so a listener never exists without a socket.
                try {
                        m_socket = initialize(m_host, m_port);
                        m_socket.setSoTimeout(SERVER_SOCKET_TIMEOUT);
                } catch (Exception ex) {
                        String err = DispatcherRsrc.getIC().buildMessage(DispatcherRsrc.CANT_CREATE_SOCKET,
                                        Integer.toString(m_port), ex.getMessage());
                        throw new DispatcherException(err);
                }
        }

        // We can get a BindException when trying to create the server socket.
        //   When that event occurs, we try a few times (re: the count & wait
        //   time, see the static vars above), and if still hosed we then do
        //   whatever we were going to do (throw the exception, in this case).
        private ServerSocket initialize(String host, int port) throws Exception {
                // Only BindException is retried; any other exception from the constructor or the
                // host lookup leaves at once.
                int bindCount = 0;      // keep track of how many BindExceptions we get
                ServerSocket socket = null;
                while (true) {
                        try {
                                // A null host binds on all local addresses; otherwise only the
                                // resolved one. The backlog is 128 pending connections.
                                if (host == null) {
                                        socket = new ServerSocket(port, 128);
                                } else {
                                        socket = new ServerSocket(port, 128, InetAddress.getByName(host));
                                }
                                break;  // we're done with the while-loop
                            }
                        catch (BindException bex) {
                                // While we haven't exceeded max-tries, sleep
                                //   for a few seconds & then fall thru to the
                                //   outside 'while loop' & try again...
                                if ((bindCount++) < g_maxBindTries) {
                                        try {
                                                Thread.sleep(g_bindSleepTime);
                                            }
                                        catch (InterruptedException ex) {}
                                    }
                                else
                                        throw(bex);
                            }
                    }
                return socket;
            }

        /*********************/
        /**     METHODS     **/
        /*********************/
        public void shutdown() {
                // Only sets a flag; the accept loop notices it after the current accept returns or
                // times out, so stopping can take up to 15 seconds.
                m_isfinishing = true;
        }

        public void run() {
                String   name=null;
                Socket   ns     = null;

                name = "http://" + m_owner.getHost() + ":" + m_port;
                if (m_socket == null)
                        return;

                // If the owner refuses the start, the thread closes the socket and exits without
                // calling listenerEnded().
                if (! m_owner.listenerStarted()) {
                        try { m_socket.close(); } catch (Exception ex) {}
                        return;
                }

                StringBuffer msg = new StringBuffer(DispatcherRsrc.getIC().buildMessage(
                                DispatcherRsrc.START_MESSAGE,
                                m_owner.getVersion(),name));

                // Build up a "here's which port we're listening on"
                //   message to the user.
                boolean bNeedsSeparator = false;
                // The label is added only when this listener's port matches an enabled runtime or
                // admin port; if neither matches, only ")" is appended.
                if (m_owner.isHttpPortRtEnabled() && (m_port == m_owner.getHttpPortRt()))
                    {
                        msg.append(
                          DispatcherRsrc.getIC().getString(DispatcherRsrc.RUNTIME_PORT));
                        bNeedsSeparator = true;
                    }

                if (m_owner.isHttpPortAdminEnabled() && (m_port == m_owner.getHttpPortAdmin()))
                    {
                        if (bNeedsSeparator) msg.append(", ");
                        msg.append(
                          DispatcherRsrc.getIC().getString(DispatcherRsrc.ADMIN_PORT));
                    }

                msg.append(")");

                System.out.println(msg);

                while (m_isfinishing == false) {
                        try {
                                // Accept timeouts arrive as InterruptedIOException and just loop
                                // to re-check the flag; other IO errors are logged and the loop
                                // goes on.
                                ns = m_socket.accept();
                                // Disables Nagle's algorithm so small responses are not held back.
                                ns.setTcpNoDelay(true);
                                m_owner.handleConnection(ns);
                            } catch (InterruptedIOException ex1) {
                                        // just loop back around
                                    } catch (IOException ex2) {
                                System.out.println(
                                        "failed to accept incoming connection on" + m_socket );
                                ex2.printStackTrace();
                            }
                        ns = null;
                    }

                // Try to close the server socket.  If it fails, not much we can do.
                try        {
                                m_socket.close();
                        }
                catch (Exception ex)   { System.out.println(
                        "[shutdown]: IOException while unblocking listener thread."); }

                // Reached only after the loop ends, so the owner sees one listenerEnded per
                // listener that got past listenerStarted.
                m_owner.listenerEnded();
        }
}
