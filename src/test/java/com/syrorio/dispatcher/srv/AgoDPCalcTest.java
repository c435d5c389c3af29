package com.syrorio.dispatcher.srv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.AgMetaData;

import org.junit.Test;

/**
 * The dispatcher's choice of a server from a distribution as the load balancer pushes it,
 * set before each choice as the dispatcher does for each request.
 */
public class AgoDPCalcTest
{
    /** A pushed distribution of the servers s0, s1, ... with these rotations. */
    static AgMetaData distribution(boolean weighted, int... rotations) throws Exception
    {
        // The distribution goes through notifyDP, so the metadata has the form of a real push.
        AgoDPRMIMgr dp = new AgoDPRMIMgr(null, null);
        StringBuilder text = new StringBuilder("Distribution { DistrWeighted = " + weighted);
        int total = 0;
        for (int i = 0; i < rotations.length; i++) {
            text.append(" ClusterServer { Name = \"s" + i + "\" ServerRotation = " + rotations[i] + " }");
            total += rotations[i];
        }
        // DistrRotation is the sum of the rotations: 3 and 1 give 4.
        dp.notifyDP(text.append(" DistrRotation = " + total + " }").toString(), true);
        return dp.getDistrMeta();
    }

    private static String choose(AgoDPCalc calc, AgMetaData distr)
    {
        // Set before every choice, as the dispatcher does for each request.
        calc.setDistrMeta(distr);
        AgMetaData server = calc.getServerMeta();
        return server == null ? null : calc.getServerName(server);
    }

    @Test
    public void roundRobinTurnsOverTheServersAndStartsAgainOnANewPush() throws Exception
    {
        AgoDPCalc calc = new AgoDPCalc();
        AgMetaData three = distribution(false, 1, 1, 1);
        StringBuilder chosen = new StringBuilder();
        for (int i = 0; i < 5; i++)
            chosen.append(choose(calc, three)).append(' ');
        // Five choices over three servers wrap once: s0 s1 s2, then s0 s1.
        assertEquals("s0 s1 s2 s0 s1 ", chosen.toString());

        // s2 is gone: the next choice is the first server of the new push
        AgMetaData two = distribution(false, 1, 1);
        // The last choice was s1, yet a new distribution starts again at s0.
        assertEquals("s0", choose(calc, two));
        assertEquals("s1", choose(calc, two));

        // An empty distribution and a null one both give no server.
        assertNull(choose(calc, distribution(false)));
        assertNull(choose(calc, null));
    }

    @Test
    public void weightedChoiceFollowsTheRotations() throws Exception
    {
        AgoDPCalc calc = new AgoDPCalc();
        AgMetaData distr = distribution(true, 3, 1);
        int s0 = 0;
        for (int i = 0; i < 4000; i++) {
            String name = choose(calc, distr);
            assertTrue(name, name.equals("s0") || name.equals("s1"));
            if (name.equals("s0"))
                s0++;
        }
        // Rotations 3:1 expect s0 about 3000 times of 4000, and ±200 is allowed.
        assertTrue("s0 chosen " + s0 + " times of 4000", s0 > 2800 && s0 < 3200);
    }
}
