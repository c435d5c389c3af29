package com.syrorio.rt.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Enumerates the nodes of a meta data tree that have a given type (all
 * nodes when the type is null): the direct children, or with recurse all
 * descendants depth first; with includeRoot the root itself comes first
 * when it matches.
 */
public class MetaDataTypeEnumeration implements Enumeration
{
    private Enumeration m_elements;

    public MetaDataTypeEnumeration(AgMetaData root, String type, boolean recurse,
                                   boolean includeRoot, boolean ignoreCase)
    {
        // Matches are collected once here; later changes to the tree are not seen.
        Vector v = new Vector();
        if (includeRoot && matches(root, type, ignoreCase))
            v.addElement(root);
        // collect starts at the root's children, so the root is listed only through includeRoot.
        collect(root, type, recurse, ignoreCase, v);
        m_elements = v.elements();
    }

    private static boolean matches(AgMetaData node, String type, boolean ignoreCase)
    {
        // A null node type never equals a non-null type; only a null type matches untyped nodes.
        return type == null
            || (ignoreCase ? type.equalsIgnoreCase(node.getType()) : type.equals(node.getType()));
    }

    private static void collect(AgMetaData node, String type, boolean recurse, boolean ignoreCase, Vector v)
    {
        for (AgMetaData child = node.getFirstChild(); child != null; child = child.getNextMetaData())
        {
            if (matches(child, type, ignoreCase))
                v.addElement(child);
            // Each child comes before its own descendants, depth first.
            if (recurse)
                collect(child, type, true, ignoreCase, v);
        }
    }

    public boolean hasMoreElements()
    {
        return m_elements.hasMoreElements();
    }

    public Object nextElement()
    {
        return m_elements.nextElement();
    }
}
