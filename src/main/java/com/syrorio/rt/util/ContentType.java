package com.syrorio.rt.util;

/**
 * Parts of a MIME content type such as "text/x-silver-meta;subtype=Frameset".
 */
public class ContentType
{
    /** Returns the part before the first ';', trimmed; null for null. */
    public static String getBasicType(String type)
    {
        if (type == null)
            return null;
        int i = type.indexOf(';');
        // Without a ';' the whole type is trimmed: " text/plain " gives "text/plain".
        return (i < 0 ? type : type.substring(0, i)).trim();
    }

    /** Returns the value of the "subtype" parameter, or null. */
    public static String getSubtype(String type)
    {
        if (type == null)
            return null;
        String[] params = type.split(";");
        // Index 0 is the basic type, so the search starts at 1.
        for (int i = 1; i < params.length; i++)
        {
            int eq = params[i].indexOf('=');
            // The name match ignores case: "a/b; SubType = X" gives "X".
            if (eq > 0 && params[i].substring(0, eq).trim().equalsIgnoreCase("subtype"))
                return params[i].substring(eq + 1).trim();
        }
        return null;
    }
}
