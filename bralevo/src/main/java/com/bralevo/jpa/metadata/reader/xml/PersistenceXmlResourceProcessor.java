/*
 * Callback interface that PersistenceUnitInfoReader drives while reading a unit: once per ORM
 * resource, then once with the unit's properties.
 */
package com.bralevo.jpa.metadata.reader.xml;

import java.io.IOException;
import java.util.Properties;

public interface PersistenceXmlResourceProcessor {
  /**
   * When called with null, returning true tells the reader to skip the mapping files.
   */
  public boolean processOrm(String resource) throws IOException;

  public void processConfiguration(Properties propertiesElement) throws IOException;
}
