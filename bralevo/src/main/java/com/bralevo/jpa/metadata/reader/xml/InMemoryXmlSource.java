/*
 * Presents a string as an XML source under a given display name, with no location.
 */
package com.bralevo.jpa.metadata.reader.xml;

import java.io.StringReader;
import java.net.URL;

import org.xml.sax.InputSource;

class InMemoryXmlSource implements XmlSource {

  private final String content;
  private final String sourceName;

  public InMemoryXmlSource(String content, String sourceName) {
    this.content = content;
    this.sourceName = sourceName;
  }

  public InputSource source() {
    // A new reader is made on each call, so the same content can be parsed more than once.
    return new InputSource(new StringReader(content));
  }

  public String sourceName() {
    return sourceName;
  }

  public URL url() {
    return null;
  }
}
