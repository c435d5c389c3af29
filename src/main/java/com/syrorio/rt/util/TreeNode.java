package com.syrorio.rt.util;

/**
 * A node of an ordered tree: each node knows its parent, its previous and
 * next siblings and its first and last children.
 */
public class TreeNode implements java.io.Serializable
{
    TreeNode m_parent;
    TreeNode m_prev;
    TreeNode m_next;
    TreeNode m_firstChild;
    TreeNode m_lastChild;
    /**
     * Kept in step by appendTail, appendHead, insertAfter and remove; the child list is never
     * counted.
     */
    int m_childCount;

    /** Returns the next sibling, or null. */
    public TreeNode getNext()
    {
        return m_next;
    }

    /** Returns the previous sibling, or null. */
    public TreeNode getPrev()
    {
        return m_prev;
    }

    /** Returns the parent, or null at the root. */
    public TreeNode getParent()
    {
        return m_parent;
    }

    /** Returns the number of direct children. */
    public int getChildEntryCount()
    {
        return m_childCount;
    }

    /** Appends the given node (unlinked first) as the last child. */
    public void appendTail(TreeNode node)
    {
        // Unlinking first keeps the old parent's links and count right, and lets an existing child
        // be moved to the end.
        node.remove();
        node.m_parent = this;
        node.m_prev = m_lastChild;
        if (m_lastChild != null)
            m_lastChild.m_next = node;
        else
            m_firstChild = node;
        m_lastChild = node;
        m_childCount++;
    }

    /** Inserts the given node (unlinked first) as the first child. */
    public void appendHead(TreeNode node)
    {
        node.remove();
        node.m_parent = this;
        // node.m_prev stays null, as remove left it.
        node.m_next = m_firstChild;
        if (m_firstChild != null)
            m_firstChild.m_prev = node;
        else
            m_lastChild = node;
        m_firstChild = node;
        m_childCount++;
    }

    /** Inserts the given node (unlinked first) as the next sibling of this node. */
    public void insertAfter(TreeNode node)
    {
        if (m_parent == null)
            throw new IllegalStateException("insertAfter on a root node");
        // When node is already this node's next sibling, remove updates m_next before it is read
        // below.
        node.remove();
        node.m_parent = m_parent;
        node.m_prev = this;
        node.m_next = m_next;
        if (m_next != null)
            m_next.m_prev = node;
        else
            m_parent.m_lastChild = node;
        m_next = node;
        m_parent.m_childCount++;
    }

    /** Unlinks this node (with its children) from its parent; a no-op at the root. */
    public void remove()
    {
        // A root has no sibling links to repair, so nothing changes.
        if (m_parent == null)
            return;
        if (m_prev != null)
            m_prev.m_next = m_next;
        else
            m_parent.m_firstChild = m_next;
        if (m_next != null)
            m_next.m_prev = m_prev;
        else
            m_parent.m_lastChild = m_prev;
        m_parent.m_childCount--;
        // Clearing the links makes the node a root, so a second remove does nothing; its own
        // children stay attached to it.
        m_parent = m_prev = m_next = null;
    }

    /** Unlinks all the children. */
    void removeChildren()
    {
        // Each remove moves m_firstChild on to the next child, so the loop ends when none are
        // left; grandchildren stay with their parents.
        while (m_firstChild != null)
            m_firstChild.remove();
    }
}
