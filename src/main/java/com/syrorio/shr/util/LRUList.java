package com.syrorio.shr.util;

import java.util.ArrayDeque;

/** A least-recently-used list: entries are put at the head, the oldest is taken from the tail. Not synchronized. */
public class LRUList {

    private ArrayDeque<Object> m_list = new ArrayDeque<Object>();

    /** Put the entry at the head, moving it there when it is already listed. */
    public void toHead(Object entry) {
        // remove scans by equals and drops the first match. As every add follows a remove, no
        // entry is listed twice.
        m_list.remove(entry);
        m_list.addFirst(entry);
    }

    /** @return the entry at the tail, taken off the list, or null when the list is empty. */
    public Object removeTail() {
        return m_list.pollLast();
    }
}
