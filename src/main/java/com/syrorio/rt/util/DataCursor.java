package com.syrorio.rt.util;

/**
 * A position in a MetaDataStore: a node of the store's tree, or the store's
 * root (no current node). Moving to a child of a node that has a child store
 * moves the cursor into that store.
 */
public class DataCursor
{
    /**
     * Moving into a child store replaces m_store, so the same cursor can go on in another store.
     */
    MetaDataStore m_store;
    AgMetaData m_node;

    DataCursor(MetaDataStore store, AgMetaData node)
    {
        m_store = store;
        // A null node means the root of m_store, which is not itself a row.
        m_node = node;
    }

    /** A new cursor at the same position. */
    public DataCursor copyCursor()
    {
        // The copy moves independently of this cursor afterwards.
        return new DataCursor(m_store, m_node);
    }

    /** The property name of the current node (see MetaDataStore.getProperty). */
    public Object getProperty(String name)
    {
        return m_store.getProperty(this, name);
    }

    /** Moves to the first child of the current node; true if moved. */
    public boolean gotoChild()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return m_store.gotoChild(this);
    }

    /** Moves to the next sibling; true if moved. */
    public boolean gotoNext()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        return m_store.gotoNext(this);
    }

    /** True when the cursor is at the root of store. */
    public boolean isRoot(MetaDataStore store)
    {
        // False when the cursor is at a node, or at the root of a different store.
        return m_store == store && m_node == null;
    }
}
