/*
 * Supplies persistence.xml content held in a string, and on each load parses the single source
 * built in the constructor with the inherited parse method.
 */
package com.bralevo.jpa.metadata.reader.xml;

import com.bralevo.jpa.core.config.ConfigurationParser;

import java.io.IOException;

/**
 * Loads the persistence.xml from an in-memory string.
 */
public class InMemoryPersistenceXmlLoader extends PersistenceXmlLoader {

  private static final String SOURCE_NAME = "InMemory persistence.xml";
  private final InMemoryXmlSource xmlSource;

  public InMemoryPersistenceXmlLoader(String content) {
    xmlSource = new InMemoryXmlSource(content, SOURCE_NAME);
  }

  @Override
  public PersistenceUnitLoadResult load(String persistenceUnitName,
      ConfigurationParser.StrictXmlParsing strictValidation) throws IOException {
    final PersistenceUnitLoadResult result = parse(xmlSource, persistenceUnitName, strictValidation);
    // A null parse result means the named unit is not declared in the content, and that is
    // reported as a not-found error naming the in-memory source.
    if (result != null) {
      return result;
    }
    throw new PersistenceUnitNotFoundException(persistenceUnitName, xmlSource.sourceName());
  }

}
