/*
 * Template for loading a satellite XML relative to a base URL. The subclass turns the path into an
 * XmlSource. This class opens that source and parses it against a caller-given schema and
 * namespace.
 */
package com.bralevo.jpa.metadata.reader.xml;

import com.bralevo.jpa.core.xml.ValidatingXmlParser;

import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Base loader for the satellite XMLs such 'orm.xml' or 'indexes.xml'.
 */
abstract public class SatelliteXmlLoader {

  public Element load(URL baseUrl, String relativePath, String schemaPath, String schemaNamespace) throws IOException {
    XmlSource xmlSource = loadInternal(baseUrl, relativePath);
    // A null source from the subclass means there is nothing to load, for example a null path in
    // UrlSatelliteXmlLoader, and yields null instead of an error.
    if(xmlSource == null) {
      return null;
    }
    InputSource source = xmlSource.source();
    // A source that cannot be opened counts as a missing file. This is the exception
    // PersistenceUnitInfoReader ignores for the default orm.xml.
    if(source == null) {
      throw new MappingFileNotFoundException(xmlSource.sourceName());
    }

    return validatingParse(source, xmlSource.sourceName(), schemaPath, schemaNamespace);
  }

  abstract public XmlSource loadInternal(URL baseUrl, String relativePath) throws IOException;

  /**
   * Protected so subclasses can change how the parse is done.
   */
  protected Element validatingParse(InputSource in, String debugName, String schemaPath, String schemaNamespace) throws IOException {
    return ValidatingXmlParser.parse(in, debugName, schemaPath, schemaNamespace );
  }
}
