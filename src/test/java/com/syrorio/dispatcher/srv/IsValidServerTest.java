package com.syrorio.dispatcher.srv;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * AgoDPMgrSvr.isValidServer: whether the server that a request's cookie names ("host:port", the
 * port of that server for the cookie's protocol) is in the pushed distribution.
 */
public class IsValidServerTest
{
    /** The cookie names, in the order of the ports they stand for. */
    private static final String[] COOKIES = { "dispatch-http-rt", "dispatch-http-des", "dispatch-http-admin",
        "dispatch-https-rsa-rt", "dispatch-https-rsa-des", "dispatch-https-rsa-admin",
        "dispatch-https-dsa-rt", "dispatch-https-dsa-des", "dispatch-https-dsa-admin" };
    /**
     * Same order as COOKIES, so COOKIES[i] is checked against PORTS[i].
     */
    private static final String[] PORTS = { "HTTPPortRuntime", "HTTPPortDesign", "HTTPPortAdministration",
        "HTTPSPortRuntime", "HTTPSPortDesign", "HTTPSPortAdministration",
        "HTTPSDPortRuntime", "HTTPSDPortDesign", "HTTPSDPortAdministration" };

    /**
     * With one port p, PORTS[i] gets p + i. For example, 8001 gives 8001 to 8009.
     */
    private static String server(String name, int... ports)
    {
        StringBuilder text = new StringBuilder(" ClusterServer { Name = \"" + name + "\" Port = 1");
        for (int i = 0; i < PORTS.length; i++)
            text.append(' ').append(PORTS[i]).append(" = ").append(ports.length == 1 ? ports[0] + i : ports[i]);
        return text.append(" }").toString();
    }

    private static void set(Object target, String field, Object value) throws Exception
    {
        Field f = AgoDPMgrSvr.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void theCookiePortMustBeTheServersPortForTheCookie() throws Exception
    {
        AgoDPMgrSvr svr = new AgoDPMgrSvr();
        AgoDPRMIMgr dp = new AgoDPRMIMgr(svr, null);
        // host3:5 has only HTTPPortRuntime 80 and HTTPSPortRuntime 443; all its other ports are
        // -1.
        dp.notifyDP("Distribution { DistrWeighted = false" + server("host1", 8001) + server("host2:7000", 9001)
            + server("host3:5", 80, -1, -1, 443, -1, -1, -1, -1, -1) + " }", true);
        set(svr, "m_dp", dp);
        set(svr, "m_dpc", new AgoDPCalc());

        for (int i = 0; i < COOKIES.length; i++) {
            // The host must match ignoring case; the port written in the Name (7000) plays no
            // part. The next cookie's port is refused, wrapping at i = 8 to 8001, as are "x" and
            // an unknown host.
            String valid = "" + svr.isValidServer("HOST1:" + (8001 + i), COOKIES[i])
                + svr.isValidServer("host2:" + (9001 + i), COOKIES[i]) + svr.isValidServer("host1", COOKIES[i])
                + svr.isValidServer("host1:" + (8001 + (i + 1) % 9), COOKIES[i])
                + svr.isValidServer("host1:x", COOKIES[i]) + svr.isValidServer("host4:" + (8001 + i), COOKIES[i]);
            assertEquals(COOKIES[i], "truetruetruefalsefalsefalse", valid);
            // a cookie without a port stands for 80 (http) or 443 (https), unless it is the Name
            assertEquals(COOKIES[i], i == 0 || i == 3, svr.isValidServer("host3", COOKIES[i]));
        }
    }
}
