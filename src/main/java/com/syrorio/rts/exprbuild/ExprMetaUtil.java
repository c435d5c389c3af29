package com.syrorio.rts.exprbuild;

import com.syrorio.rt.util.AgMetaData;

/**
 * Reads expressions kept in meta data.
 */
public class ExprMetaUtil
{
    /** Returns the text of the expression held in the named property, or null when there is none. */
    public static String getExpressionText(AgMetaData meta, String prop)
    {
        // Returns what getStringValue gives for prop; nothing is parsed here.
        return meta.getStringValue(prop);
    }
}
