package com.syrorio.rt.util;

/**
 * Chooses what MetaDataStreamer writes. getHints tells which of the calls
 * the streamer makes: bit 1 asks okToEmitNode for every node, bit 2 lets
 * emitProperties write a node's properties in place of the default
 * action, and bit 4 asks okToEmitProperty for every property.
 */
public interface AgiMetaStreamFilter
{
    /** Returns the bits 1, 2 and 4 described above. */
    public int getHints();

    /**
     * False leaves the node itself out; its children are still offered and,
     * when written, go to the nearest written ancestor. A refused root is
     * written as an untyped node with no properties.
     */
    public boolean okToEmitNode(AgMetaData node);

    /** False leaves the property out. */
    public boolean okToEmitProperty(AgMetaData node, String propName);

    /** Writes the properties of node (called only with hint bit 2). */
    public void emitProperties(MetaDataStreamer processor, AgMetaData node) throws java.io.IOException;
}
