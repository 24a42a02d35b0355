/*
 * Derives a root URL by cutting a known trailing path off a resource URL's file part, keeping its
 * protocol, host and port.
 */
package com.bralevo.jpa.util;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils {

    private UrlUtils() {

    }

    public static URL persistenceXmlBaseUrl(URL persistenceXmlUrl) {
        return baseUrl(persistenceXmlUrl, "META-INF/persistence.xml");
    }

    public static URL baseUrl(URL url, String subPath) {
        if (url == null) {
            return null;
        }
        // Only the length of subPath is removed, nothing is compared.
        // "/app/META-INF/persistence.xml" gives "/app/", and a shorter file part throws.
        String base = url.getFile().substring(0, (url.getFile().length() - subPath.length()));
        try {
            return new URL(url.getProtocol(), url.getHost(), url.getPort(), base);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }


}
