/*
 * Holds a StringBuilder seeded with the initial text; append adds to its end and toString returns
 * the whole text.
 */
package com.syrorio.rt.util;

/**
 * A growable text buffer.
 */
public class AgoEditBuffer
{
    private StringBuilder m_buffer;

    public AgoEditBuffer(String s)
    {
        // A null s throws NullPointerException here.
        m_buffer = new StringBuilder(s);
    }

    public void append(String s)
    {
        m_buffer.append(s);
    }

    public String toString()
    {
        return m_buffer.toString();
    }
}
