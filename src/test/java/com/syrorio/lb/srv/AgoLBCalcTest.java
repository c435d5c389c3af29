/*
 * Builds load records for servers s0, s1, ... with chosen weights and distinct ports, and runs
 * AgoLBCalc.getDistribution on them. The result is read back as a "name:rotation" list. While
 * reading, servers also checks that each ClusterServer child carries its source server's ten ports
 * unchanged.
 */
package com.syrorio.lb.srv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.AgMetaData;

import java.util.Hashtable;

import org.junit.Test;

/**
 * The distribution the load balancer computes from the load records of its cluster servers.
 */
public class AgoLBCalcTest
{
    /**
     * Ports copied into the distribution. Server i gets i * 100 + index + 1 for each, so s1's
     * HTTPPortRuntime is 102.
     */
    private static final String[] PORTS = { "Port", "HTTPPortRuntime", "HTTPPortDesign", "HTTPPortAdministration",
        "HTTPSPortRuntime", "HTTPSPortDesign", "HTTPSPortAdministration",
        "HTTPSDPortRuntime", "HTTPSDPortDesign", "HTTPSDPortAdministration" };

    /** Servers s0, s1, ... with these weights (null: none given); the ports of si are i * 100 + 1 ... */
    private static Hashtable registry(Integer... weights)
    {
        Hashtable registry = new Hashtable();
        for (int i = 0; i < weights.length; i++) {
            AgMetaData meta = new AgMetaData();
            meta.setProperty("Name", "s" + i);
            if (weights[i] != null)
                meta.setProperty("ServerWeight", weights[i]);
            for (int p = 0; p < PORTS.length; p++)
                meta.setProperty(PORTS[p], Integer.valueOf(i * 100 + p + 1));
            // Keyed by name, as the load balancer's registry of clients.
            registry.put("s" + i, new AgoClientEntry(meta));
        }
        return registry;
    }

    /** The servers of distr as "name:rotation ...", checking each one's ports. */
    private static String servers(AgMetaData distr)
    {
        StringBuilder text = new StringBuilder();
        for (AgMetaData s = distr.getFirstChild(); s != null; s = s.getNextMetaData()) {
            assertEquals("ClusterServer", s.getType());
            // The digits after "s" give i, for example "s3" gives 3, to recompute that server's
            // expected ports.
            int i = Integer.parseInt(s.getStringValue("Name").substring(1));
            for (int p = 0; p < PORTS.length; p++)
                assertEquals(Integer.valueOf(i * 100 + p + 1), s.getProperty(PORTS[p]));
            text.append(s.getStringValue("Name")).append(':').append(s.getProperty("ServerRotation")).append(' ');
        }
        return text.toString();
    }

    @Test
    public void equalWeightsGiveAnUnweightedRotation()
    {
        // Weights 2, 2, 2 give an unweighted distribution: DistrRotation 3 equals the server count
        // and each rotation is 1, in any order.
        AgMetaData distr = new AgoLBCalc().getDistribution(registry(2, 2, 2));
        assertEquals("Distribution", distr.getType());
        assertEquals(Boolean.FALSE, distr.getProperty("DistrWeighted"));
        assertEquals(Integer.valueOf(3), distr.getProperty("DistrRotation"));
        String servers = servers(distr);
        assertTrue(servers, servers.matches("(s\\d:1 ){3}"));

        distr = new AgoLBCalc().getDistribution(registry(5));
        assertFalse(distr.getBooleanValue("DistrWeighted", true));
        assertEquals("s0:1 ", servers(distr));

        // With no servers there is no distribution.
        assertNull(new AgoLBCalc().getDistribution(registry()));
    }

    @Test
    public void unequalWeightsGiveAWeightedDistributionHeaviestFirst()
    {
        // Weights 1, 4, none, 0, 2 give rotations 1, 4, 1, 1, 2: a missing and a zero weight both
        // count as 1, and DistrRotation is their sum, 9.
        AgMetaData distr = new AgoLBCalc().getDistribution(registry(1, 4, null, 0, 2));
        assertTrue(distr.getBooleanValue("DistrWeighted", false));
        assertEquals(Integer.valueOf(9), distr.getProperty("DistrRotation"));
        String servers = servers(distr);
        // The heaviest servers come first, s1 with 4 then s4 with 2; the three weight-1 servers
        // follow in any order.
        assertTrue(servers, servers.startsWith("s1:4 s4:2 "));
        assertEquals(5, servers.split(" ").length);
        assertTrue(servers, servers.contains("s0:1 ") && servers.contains("s2:1 ") && servers.contains("s3:1 "));
    }
}
