/*
 * Walks the direct children of an AgMetaData node in sibling order, starting at the parent's first
 * child and following each child's getNextMetaData link until that returns null.
 */
package com.syrorio.rt.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the direct children of a meta data node.
 */
public class SubMetaDataEnumeration implements Enumeration
{
    private AgMetaData m_next;

    public SubMetaDataEnumeration(AgMetaData parent)
    {
        m_next = parent.getFirstChild();
    }

    public boolean hasMoreElements()
    {
        return m_next != null;
    }

    public Object nextElement()
    {
        if (m_next == null)
            throw new NoSuchElementException();
        AgMetaData current = m_next;
        m_next = current.getNextMetaData();
        return current;
    }
}
