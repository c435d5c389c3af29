package com.syrorio.service.srv;

import com.syrorio.service.api.AgiServiceSubject;

/**
 * Runs a service controller's shutdown of a server: overseeShutdown starts it and waits until
 * the server calls notifyShutdownComplete, or until the wait times out.
 */
public class NtSvcShutdownCtrl
{
    /**
     * Wait at most 60000 ms (one minute) after shutdown has been asked for.
     */
    private static final long MAX_WAIT = 60000;

    private AgiServiceSubject m_subject;
    private boolean m_complete = false;

    public NtSvcShutdownCtrl(AgiServiceSubject subject)
    {
        m_subject = subject;
    }

    public void overseeShutdown()
    {
        // When the server completes before the wait starts, m_complete is already true and no
        // waiting happens.
        m_subject.shutdown();
        long end = System.currentTimeMillis() + MAX_WAIT;
        synchronized (this) {
            // The time left is worked out again after each wake-up, so early wake-ups do not
            // stretch the one-minute total.
            for (long left = MAX_WAIT; !m_complete && left > 0; left = end - System.currentTimeMillis()) {
                try {
                    wait(left);
                } catch (InterruptedException ex) {
                    // An interrupt ends the wait without waiting for completion.
                    return;
                }
            }
        }
    }

    /** Called by the server when its shutdown has done its work. */
    public synchronized void notifyShutdownComplete()
    {
        m_complete = true;
        notifyAll();
    }
}
