/*
 * Immutable holder for what a persistence.xml loader found: the matching persistence-unit element,
 * the URL of the file it came from, and the validation mode that was finally resolved for it.
 */
package com.bralevo.jpa.metadata.reader.xml;

import com.bralevo.jpa.core.config.ConfigurationParser;

import java.net.URL;

import org.w3c.dom.Element;

public class PersistenceUnitLoadResult {

  public final Element element;

  public final URL url;

  /**
   * May differ from the mode the caller requested, because a Default request is resolved from the
   * unit's own property.
   */
  public final ConfigurationParser.StrictXmlParsing strictValidation;

  public PersistenceUnitLoadResult(Element element, URL url, ConfigurationParser.StrictXmlParsing strictValidation) {
    this.element = element;
    this.url = url;
    this.strictValidation = strictValidation;
  }
}
