package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.IdentityHashMap;

/**
 * A data store over a meta data tree, read with DataCursors: the rows are the
 * nodes below the root, a node's properties are its columns. A node can have
 * a child store attached (setChildDataStore), whose root's children are then
 * its children.
 */
public class MetaDataStore
{
    private DataCursor m_parentCursor;
    private AgMetaData m_root;
    /**
     * Keyed by node identity, so two equal nodes keep separate child stores.
     */
    private IdentityHashMap<AgMetaData, MetaDataStore> m_childStores = new IdentityHashMap<AgMetaData, MetaDataStore>();

    /**
     * @param parent the cursor of the store this one is attached under, or null
     */
    public MetaDataStore(DataCursor parent)
    {
        m_parentCursor = parent;
    }

    /** Takes meta as the store's tree. */
    public void initStore(AgMetaData meta)
    {
        m_root = meta;
        // Attached child stores belong to nodes of the old tree, so they go with it.
        m_childStores.clear();
        mungeMetaData();
    }

    /**
     * Takes the meta data at url (for a folder, its listing: one child per
     * entry with Name and Content-Type) as the store's tree. An error status
     * throws (see AgoURLHelper.checkForServerError).
     */
    public void initStore(URL url) throws IOException, MalformedMetaDataException, AgoException
    {
        URLConnection conn = url.openConnection();
        // Checked before reading, so an error page is never parsed as meta data.
        AgoURLHelper.checkForServerError(url, conn, null, null, 0);
        try (InputStream in = conn.getInputStream())
        {
            initStore(MetaDataParser.fromStream(in));
        }
    }

    /** Called when the store's tree is set, to let a subclass adjust it. */
    protected void mungeMetaData()
    {
    }

    /** The tree of the store. */
    public TreeNode getRoot()
    {
        return m_root;
    }

    /** A cursor at the root of the store. */
    public DataCursor getCursor()
    {
        return new DataCursor(this, null);
    }

    /** The current node of cursor, or null when it is at the root. */
    public Object validate(DataCursor cursor)
    {
        return cursor.m_node;
    }

    /** The property name of the cursor's current node, or null. */
    public Object getProperty(DataCursor cursor, String name)
    {
        return cursor.m_node == null ? null : cursor.m_node.getProperty(name);
    }

    /** Moves cursor to the first child of its node (of the root when it has none); true if moved. */
    public boolean gotoChild(DataCursor cursor)
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        // At the root the children come from this store's tree; at a node with a child store they
        // come from that store's root, not from the node.
        MetaDataStore store = cursor.m_node == null ? this : m_childStores.get(cursor.m_node);
        AgMetaData child = store != null ? store.firstChild() : cursor.m_node.getFirstChild();
        if (child == null)
            return false;
        // Entering a child store moves the cursor into it; later moves then use that store and its
        // map.
        if (store != null)
            cursor.m_store = store;
        cursor.m_node = child;
        return true;
    }

    /** Moves cursor to the next sibling of its node; true if moved. */
    public boolean gotoNext(DataCursor cursor)
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        // At the root there is no sibling.
        AgMetaData next = cursor.m_node == null ? null : cursor.m_node.getNextMetaData();
        if (next == null)
            return false;
        cursor.m_node = next;
        return true;
    }

    /** Moves cursor to the first sibling of its node; true if it has a node. */
    public boolean gotoFirst(DataCursor cursor)
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException
    {
        if (cursor.m_node == null)
            return false;
        // Goes through the parent, so inside a child store it returns to the first child of that
        // store's root.
        cursor.m_node = cursor.m_node.getParentMetaData().getFirstChild();
        return true;
    }

    /** True when the cursor's node has children, in the tree or in a child store. */
    public boolean allowsChildren(DataCursor cursor)
    {
        MetaDataStore store = cursor.m_node == null ? this : m_childStores.get(cursor.m_node);
        return store != null ? store.firstChild() != null : cursor.m_node.getFirstChild() != null;
    }

    /** Attaches store under the cursor's node. */
    public void setChildDataStore(DataCursor cursor, MetaDataStore store)
    {
        // A cursor at the root stores a null key, which gotoChild never looks up: at the root it
        // reads this store's own tree.
        m_childStores.put(cursor.m_node, store);
    }

    /** Stops change events from this store; it sends none (nothing listens to them), so this does nothing. */
    public void disableBroadcast()
    {
    }

    /** Lets change events go again (see disableBroadcast). */
    public void enableBroadcast()
    {
    }

    private AgMetaData firstChild()
    {
        // A store whose tree is not set has no rows.
        return m_root == null ? null : m_root.getFirstChild();
    }
}
