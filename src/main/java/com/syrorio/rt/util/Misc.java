package com.syrorio.rt.util;

import java.util.Vector;

/**
 * Static helpers for arrays and boxed values.
 */
public class Misc
{
    /** Returns an Integer for i, shared for small values. */
    public static Integer getInteger(int i)
    {
        return Integer.valueOf(i);
    }

    /** True for null or an empty array. */
    public static boolean isEmpty(String[] a)
    {
        return a == null || a.length == 0;
    }

    /** True when a holds s. */
    public static boolean contains(String[] a, String s)
    {
        // A null array holds nothing: the loop does not run and false is returned.
        for (int i = 0; a != null && i < a.length; i++)
        {
            // A null element matches only a null s; other elements are compared with equals, so
            // null and "" never match each other.
            if (a[i] == null ? s == null : a[i].equals(s))
                return true;
        }
        return false;
    }

    /** Copies the elements of v into a new array of the given element class. */
    public static Object[] vectorToArray(Vector v, Class elementClass)
    {
        // The new array's runtime type is elementClass[], so callers can cast it; copyInto throws
        // ArrayStoreException for an element of another class.
        Object[] a = (Object[])java.lang.reflect.Array.newInstance(elementClass, v.size());
        v.copyInto(a);
        return a;
    }
}
