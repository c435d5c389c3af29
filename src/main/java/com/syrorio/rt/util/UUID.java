package com.syrorio.rt.util;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * A random (version 4) universally unique identifier.
 */
public class UUID
{
    private java.util.UUID m_uuid;

    private UUID(java.util.UUID uuid)
    {
        m_uuid = uuid;
    }

    /**
     * @return a new random identifier
     */
    public static UUID generate()
    {
        return new UUID(java.util.UUID.randomUUID());
    }

    /**
     * @return the 16 bytes of the identifier as 22 printable characters (URL-safe base64)
     */
    public String toEncodedString()
    {
        ByteBuffer b = ByteBuffer.allocate(16);
        // Big-endian, high long first, so the bytes follow the UUID's usual byte order.
        b.putLong(m_uuid.getMostSignificantBits()).putLong(m_uuid.getLeastSignificantBits());
        // 16 bytes are 128 bits, which is 22 characters of 6 bits without the "==" padding; '-'
        // and '_' replace '+' and '/'.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b.array());
    }
}
