/*
 * Abstracts resource lookup by name: one stream, or every matching URL.
 */
package com.bralevo.jpa.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

public interface ResourceLoader {

    InputStream getResourceAsStream(String resource);
    Iterator<URL> getResources(String resource);
}
