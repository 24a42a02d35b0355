/*
 * Adapts an Enumeration of URLs, as ClassLoader.getResources returns, to a read-only Iterator that
 * RuntimeResourceLoader hands out.
 */
package com.bralevo.jpa.util;

import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

public final class EnumerationIterator implements Iterator<URL> {

    private final Enumeration<URL> e;

    public EnumerationIterator(Enumeration<URL> e) {
        this.e = e;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Past the end, nextElement throws NoSuchElementException, matching the Iterator contract.
     */
    @Override
    public URL next() {
        return e.nextElement();
    }

    @Override
    public boolean hasNext() {
        return e.hasMoreElements();
    }
}
