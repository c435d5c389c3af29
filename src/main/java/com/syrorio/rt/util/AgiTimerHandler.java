package com.syrorio.rt.util;

/**
 * Receives the timers registered with AgTimerManager.registerTimer.
 */
public interface AgiTimerHandler
{
    /**
     * Called once, on the timer manager's thread, when the timer is due.
     * @param data the object given at registration
     * @param time the time it fired, in milliseconds since 1970
     */
    void handleTimerEvent(Object data, long time);
}
