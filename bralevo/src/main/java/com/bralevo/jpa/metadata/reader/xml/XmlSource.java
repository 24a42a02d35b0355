package com.bralevo.jpa.metadata.reader.xml;

import java.net.URL;

import org.xml.sax.InputSource;

/**
 * Provides the XML input and information about the file it originated from
 */
interface XmlSource {

  URL url();

  /**
   * The parsed XML input; url and sourceName describe where it came from.
   */
  InputSource source();

  String sourceName();

}
