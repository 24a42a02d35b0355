/*
 * Serves one in-memory string for every mapping file request, ignoring the base URL and relative
 * path, so any requested satellite file resolves to this content.
 */
package com.bralevo.jpa.metadata.reader.xml;

import java.io.IOException;
import java.net.URL;

/**
 * Serves the satellite mapping file from an in-memory string.
 */
public class InMemorySatelliteXmlLoader extends SatelliteXmlLoader {

  private static final String SOURCE_NAME = "InMemory orm.xml";
  private final String content;

  public InMemorySatelliteXmlLoader(String content) {
    this.content = content;
  }

  @Override
  public XmlSource loadInternal(final URL baseUrl, String relativePath) throws IOException {
    return new InMemoryXmlSource(content, SOURCE_NAME);
  }
}
