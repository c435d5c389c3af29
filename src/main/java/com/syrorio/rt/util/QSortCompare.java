package com.syrorio.rt.util;

/**
 * An object that Qsort can sort.
 */
public interface QSortCompare
{
    /** Negative when this object comes before other, 0 when equal, positive after. */
    public int compare(QSortCompare other, Object env);
}
