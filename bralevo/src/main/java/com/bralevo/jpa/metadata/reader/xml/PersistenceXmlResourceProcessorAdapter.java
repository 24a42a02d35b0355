/*
 * No-op processor to extend when only some callbacks matter.
 */
package com.bralevo.jpa.metadata.reader.xml;

import java.io.IOException;
import java.util.Properties;

public class PersistenceXmlResourceProcessorAdapter implements PersistenceXmlResourceProcessor {
  @Override
  public boolean processOrm(String resource) throws IOException {
    // Returning false makes the reader go on to the listed or default mapping files.
    return false;
  }

  @Override
  public void processConfiguration(Properties propertiesElement) throws IOException {

  }
}
