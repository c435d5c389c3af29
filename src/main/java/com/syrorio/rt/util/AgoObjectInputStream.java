package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that finds the classes of the objects it reads
 * through a given class loader (the loader of AGO objects).
 */
public class AgoObjectInputStream extends ObjectInputStream
{
    private ClassLoader m_loader;

    /**
     * @param in the stream of serialized objects
     * @param loader the class loader to find classes with; null for the default
     */
    public AgoObjectInputStream(InputStream in, ClassLoader loader) throws IOException
    {
        super(in);
        // Set after super(in), which reads only the stream header; resolveClass runs later, during
        // readObject.
        m_loader = loader;
    }

    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        if (m_loader == null)
            return super.resolveClass(desc);
        // With false, static initializers run at first use rather than here, as with the default
        // resolveClass.
        return Class.forName(desc.getName(), false, m_loader);
    }
}
