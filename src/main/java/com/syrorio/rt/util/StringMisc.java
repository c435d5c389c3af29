package com.syrorio.rt.util;

/**
 * Static string helpers.
 */
public class StringMisc
{
    /** True for null or "". */
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /** Returns {s}, or null for null. */
    public static String[] toStringArray(String s)
    {
        return s == null ? null : new String[] { s };
    }

    /**
     * True when s begins with prefix, ignoring case; a prefix longer than s gives false, and a
     * null s or prefix throws NullPointerException.
     */
    public static boolean startsWithIgnoreCase(String s, String prefix)
    {
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** True when both arrays are null, or have the same length and equal elements ignoring case. */
    public static boolean equalsIgnoreCase(String[] a, String[] b)
    {
        // Exactly one null array gives false.
        if (a == null || b == null)
            return a == b;
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++)
        {
            // A null element matches only a null element at the same index.
            if (a[i] == null ? b[i] != null : !a[i].equalsIgnoreCase(b[i]))
                return false;
        }
        return true;
    }

    /** Returns the file name without its extension: "a.jar" gives "a". */
    public static String getBaseName(String name)
    {
        // The last dot counts: "a.b.jar" gives "a.b", and a dot in a directory part counts too
        // ("x.d/f" gives "x").
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** Returns the extension without the dot ("a.jar" gives "jar"), or null when there is none. */
    public static String getExtension(String name)
    {
        int dot = name.lastIndexOf('.');
        // A trailing dot gives "", not null: "a." gives "".
        return dot < 0 ? null : name.substring(dot + 1);
    }

    /** Turns "a.b.C" into "a/b/C" for separator '/'. */
    public static String packageNameToFilePath(String name, char separator)
    {
        return name.replace('.', separator);
    }

    /** Returns the part before the first sep, or s when there is none. */
    public static String firstPart(String s, char sep)
    {
        int i = s.indexOf(sep);
        return i < 0 ? s : s.substring(0, i);
    }

    /** Returns the part after the last sep, or s when there is none. */
    public static String lastPart(String s, char sep)
    {
        // With no sep, lastIndexOf gives -1 and substring(0) returns all of s; "a.b.C" with '.'
        // gives "C".
        return s.substring(s.lastIndexOf(sep) + 1);
    }

    /** Replaces every occurrence of from in s with to. */
    public static String replaceString(String s, String from, String to)
    {
        return s.replace(from, to);
    }

    /** Puts a backslash before each character of s that is one of chars. */
    public static String escape(String s, String chars)
    {
        // escape("a;b", ";") gives "a\;b"; a backslash already in s is escaped only when chars
        // holds it.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (chars.indexOf(c) >= 0)
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }
}
