package com.syrorio.rt.util;

/**
 * Checks of conditions that the code relies on; a failed check throws
 * an IllegalStateException with the given message.
 */
public class Assert
{
    public static void isTrue(boolean condition, String message)
    {
        if (!condition)
            throw new IllegalStateException(message);
    }

    public static void isNonNull(Object o, String message)
    {
        isTrue(o != null, message);
    }

    public static void isNull(Object o, String message)
    {
        isTrue(o == null, message);
    }

    /** An exception that should not have happened. */
    public static void exception(Exception e, String message)
    {
        // Always throws. e becomes the cause, so its stack trace stays reachable from the thrown
        // exception.
        throw new IllegalStateException(message, e);
    }
}
