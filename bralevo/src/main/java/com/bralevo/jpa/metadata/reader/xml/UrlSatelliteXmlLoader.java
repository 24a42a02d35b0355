/*
 * SatelliteXmlLoader that turns a path into a URL, resolved against the base URL when there is
 * one.
 */
package com.bralevo.jpa.metadata.reader.xml;

import java.io.IOException;
import java.net.URL;

public class UrlSatelliteXmlLoader extends SatelliteXmlLoader {


  @Override
  public XmlSource loadInternal(URL baseUrl, String relativePath) throws IOException {
    // A null path gives null, which SatelliteXmlLoader returns as "nothing to load".
    if (relativePath == null) {
      return null;
    }

    URL url;
    if (baseUrl == null) {
      // Without a base, the path is treated as absolute from the file-system root.
      url = new URL("file:///" + relativePath);
    } else {
      // java.net.URL rules apply: a relative path replaces the last segment of the base, and an
      // absolute URL ignores the base.
      url = new URL(baseUrl, relativePath);
    }
    return new URLXmlSource(url);
  }
}
