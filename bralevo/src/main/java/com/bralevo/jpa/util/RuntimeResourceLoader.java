/*
 * Implements ResourceLoader on a ClassLoader fixed at construction, delegating both lookups to it.
 */
package com.bralevo.jpa.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

public class RuntimeResourceLoader implements ResourceLoader {

    private final ClassLoader classLoader;

    public RuntimeResourceLoader(final ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public InputStream getResourceAsStream(final String name) {
        return classLoader.getResourceAsStream(name);
    }

    /**
     * Captures the current thread's context loader at call time; later changes to the context
     * loader do not affect the returned instance.
     */
    public static ResourceLoader newUsingContextClassLoader() {
        return new RuntimeResourceLoader(Thread.currentThread()
                .getContextClassLoader());
    }

    @Override
    public Iterator<URL> getResources(String name) {
        // The checked IOException is rethrown wrapped in a RuntimeException; matching URLs are
        // then read through EnumerationIterator.
        try {
            return new EnumerationIterator(classLoader.getResources(name));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
