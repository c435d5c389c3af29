package com.syrorio.rt.util;

import java.util.ArrayList;

/**
 * A thread that runs one-shot timers: each registered timer calls its handler once, after its
 * delay; a handler that wants to repeat registers itself again.
 */
public class AgTimerManager extends Thread
{
    /** The pending timers, each {Long due time, AgiTimerHandler, Object data}. */
    private ArrayList m_timers = new ArrayList();
    /**
     * Read and written only while holding this object's lock, so it needs no volatile.
     */
    private boolean m_stopped = false;

    public AgTimerManager(String name)
    {
        super(name);
    }

    /**
     * Calls handler.handleTimerEvent(data, time) once, ms milliseconds from now.
     */
    public synchronized void registerTimer(int ms, AgiTimerHandler handler, Object data)
    {
        // The due time is absolute. Registering 250 ms at time 1000 gives 1250; a zero or negative
        // delay fires on the next pass.
        m_timers.add(new Object[] { Long.valueOf(System.currentTimeMillis() + ms), handler, data });
        notifyAll();
    }

    /** Ends the thread; pending timers never fire. */
    public synchronized void stopTimerManager()
    {
        m_stopped = true;
        notifyAll();
    }

    public void run()
    {
        while (true) {
            Object[] timer = null;
            synchronized (this) {
                while (!m_stopped && timer == null) {
                    long now = System.currentTimeMillis();
                    long next = Long.MAX_VALUE;
                    // The loop ends at the first due timer in list order, so remove(i) never
                    // shifts an index still to be visited.
                    for (int i = 0; i < m_timers.size() && timer == null; i++) {
                        long due = ((Long) ((Object[]) m_timers.get(i))[0]).longValue();
                        if (due <= now)
                            timer = (Object[]) m_timers.remove(i);
                        else
                            next = Math.min(next, due);
                    }
                    if (timer == null) {
                        try {
                            // wait(0) waits until notified. Otherwise next > now, so the wait is
                            // positive: at now 1000 with next 1250 it waits 250 ms.
                            wait(next == Long.MAX_VALUE ? 0 : next - now);
                        } catch (InterruptedException ex) {}
                    }
                }
                // This is checked after the search, so a stop wins over a timer that has just
                // become due.
                if (m_stopped)
                    return;
            }
            // outside the lock: the handler may register again, or wait for its own lock
            ((AgiTimerHandler) timer[1]).handleTimerEvent(timer[2], System.currentTimeMillis());
        }
    }
}
