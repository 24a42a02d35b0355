/*
 * XmlSource that reads from a URL and opens a new stream on every call to source. It never throws
 * on failure and returns null instead, which PersistenceXmlLoader treats as "skip" and
 * SatelliteXmlLoader as a missing file.
 */
package com.bralevo.jpa.metadata.reader.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.InputSource;

class URLXmlSource implements XmlSource {
  private final URL url;

  public URLXmlSource(URL url) {
    this.url = url;
  }

  @Override
  public InputSource source() {
    InputStream in;
    // The stream is not closed here; it goes out inside the returned InputSource.
    try {
      in = url.openStream();
    } catch (IOException e) {
      // An IOException is turned into null, so an unreadable resource looks the same as a missing
      // one.
      return null;
    }
    if(in == null) {
      return null;
    }
    return new InputSource(in);
  }

  @Override
  public String sourceName() {
    return url.toString();
  }

  @Override
  public URL url() {
    return url;
  }

}
