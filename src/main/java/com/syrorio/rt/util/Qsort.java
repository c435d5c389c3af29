package com.syrorio.rt.util;

import java.util.Arrays;

/**
 * Sorting of QSortCompare objects.
 */
public class Qsort
{
    /** Sorts items (stably) by their compare, in reverse order when ascending is false. */
    public static void sort(QSortCompare[] items, boolean ascending, Object env)
    {
        // Arrays.sort on objects is stable, so equal items keep their input order; for descending
        // order the arguments are swapped rather than the result negated.
        Arrays.sort(items, (a, b) -> ascending ? a.compare(b, env) : b.compare(a, env));
    }

    /**
     * Compares two values of the given kind (3 = Integer; any Comparable
     * values are compared naturally): negative when a is less than b, the
     * sign reversed when ascending is false.
     */
    public static int compare(Object a, Object b, int type, boolean ascending, Object env)
    {
        // a must be Comparable with b, or this throws ClassCastException.
        int c = ((Comparable)a).compareTo(b);
        return ascending ? c : -c;
    }
}
