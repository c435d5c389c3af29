package com.syrorio.rt.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.MissingResourceException;
import java.util.Properties;

/**
 * A numbered message table. The class-path resource dir + name (with "%1", the locale suffix,
 * replaced by "") is a UTF-8 properties file whose keys are the message ids. In a message,
 * %1 and %2 stand for the arguments of buildMessage.
 */
public class AgoRsrcMgr
{
    private Properties m_messages = new Properties();

    /**
     * Loads the table, e.g. ("com/syrorio/dispatcher/srv/", "DispatcherRsrc%1.123") reads
     * com/syrorio/dispatcher/srv/DispatcherRsrc.123.
     */
    public AgoRsrcMgr(String dir, String name)
    {
        // Every "%1" in name is removed, not only the first.
        String path = dir + name.replace("%1", "");
        // ClassLoader resource paths are absolute and take no leading "/".
        try (InputStream in = AgoRsrcMgr.class.getClassLoader().getResourceAsStream(path)) {
            // A missing table throws the unchecked MissingResourceException from the constructor.
            if (in == null)
                throw new MissingResourceException(path, name, "");
            // The reader is needed because Properties.load(InputStream) would read ISO-8859-1
            // rather than UTF-8.
            m_messages.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (java.io.IOException ex) {
            throw new MissingResourceException(path + ": " + ex, name, "");
        }
    }

    /**
     * The text of message id, or "" when the table has none.
     */
    public String getString(int id)
    {
        return m_messages.getProperty(Integer.toString(id), "");
    }

    /**
     * The text of message id with %1 replaced by a1 and %2 by a2; a null argument gives "".
     */
    public String buildMessage(int id, String a1, String a2)
    {
        String text = getString(id);
        StringBuilder sb = new StringBuilder(text.length() + 32);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // n is 0 at the last character, so a trailing "%" is copied as is.
            char n = i + 1 < text.length() ? text.charAt(i + 1) : 0;
            if (c == '%' && (n == '1' || n == '2')) {
                String arg = n == '1' ? a1 : a2;
                sb.append(arg == null ? "" : arg);
                // This skips the digit. Inserted text is not scanned again, so "%2" inside a1
                // stays literal; "File %1 (%2)" with "a", "3" gives "File a (3)".
                i++;
            } else
                sb.append(c);
        }
        return sb.toString();
    }
}
