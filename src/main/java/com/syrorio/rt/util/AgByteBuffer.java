package com.syrorio.rt.util;

/**
 * A growable byte buffer that MetaDataStreamer writes into.
 */
public class AgByteBuffer extends java.io.ByteArrayOutputStream
{
}
