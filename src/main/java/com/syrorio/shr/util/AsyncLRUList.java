package com.syrorio.shr.util;

/** An LRUList that several threads can use at once. */
public class AsyncLRUList extends LRUList {

    /**
     * Both methods lock the list itself, so a move never interleaves with a removal.
     */
    public synchronized void toHead(Object entry) {
        super.toHead(entry);
    }

    public synchronized Object removeTail() {
        return super.removeTail();
    }
}
