package com.syrorio.rt.util;

/**
 * The shared message table of com.syrorio.rt.util (identifier checks, ORB set-up errors).
 */
public class UtilStrings
{
    private static AgoRsrcMgr m_IC = null;

    /**
     * Lazily creates one shared resource manager on first use, like DispatcherRsrc.getIC.
     */
    public static AgoRsrcMgr getIC()
    {
        // Created on the first call; later calls return the same manager.
        if (null == m_IC)
            m_IC = new AgoRsrcMgr("com/syrorio/rt/util/", "UtilStrings%1.123");
        return m_IC;
    }
}
