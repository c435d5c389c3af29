/*
 * Runs the dispatcher's and the load balancer's usage printers with System.out sent to a buffer,
 * and checks that each expected option appears in what they print.
 */
package com.syrorio.dispatcher.srv;

import static org.junit.Assert.assertTrue;

import com.syrorio.lb.srv.SilverLoadMgrUsage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class UsagePrintersTest
{
    private static String run(Runnable main)
    {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush pushes each println into buf; the finally block restores the old stream even
        // if main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    public void dispatcherUsageListsItsOptions()
    {
        String out = run(() -> SilverDispatcherUsage.main(new String[0]));
        for (String opt : new String[] {"-p file", "-c", "-k orbkey", "-host name", "-ntservice name", "-ciphersuites file"})
            assertTrue(opt, out.contains(opt));
    }

    @Test
    public void loadBalancerUsageListsItsOptions()
    {
        String out = run(() -> SilverLoadMgrUsage.main(new String[0]));
        for (String opt : new String[] {"-p file", "-k orbkey", "-ntservice name"})
            assertTrue(opt, out.contains(opt));
    }
}
