/*
 * Loads the ORM mapping and index XML files of one persistence unit, resolved against the
 * persistence.xml root URL. It chooses the schema and namespace for each kind of file and hands
 * the actual loading to two SatelliteXmlLoader instances. These are UrlSatelliteXmlLoader unless
 * others are injected.
 */
package com.bralevo.jpa.metadata.reader.xml;

import com.bralevo.jpa.core.config.ConfigurationParser;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class SatellitesXmlLoader {

  private final Logger logger = LoggerFactory.getLogger(SatellitesXmlLoader.class);

  private final SatelliteXmlLoader ormXmlLoader;
  private final SatelliteXmlLoader indexXmlLoader;

  /**
   * Only the mapping-file schema depends on this mode; the index file always uses one schema.
   */
  private ConfigurationParser.StrictXmlParsing strictValidation;

  private URL persistenceXmlUrlRoot;

  public SatellitesXmlLoader(URL persistenceXmlUrlRoot, SatelliteXmlLoader ormXmlLoader, SatelliteXmlLoader indexXmlLoader, ConfigurationParser.StrictXmlParsing strictValidation) {
    this.persistenceXmlUrlRoot = persistenceXmlUrlRoot;
    this.ormXmlLoader = ormXmlLoader;
    this.indexXmlLoader = indexXmlLoader;
    this.strictValidation = strictValidation;
  }

  public SatellitesXmlLoader(URL persistenceXmlUrlRoot, ConfigurationParser.StrictXmlParsing strictValidation) {
    this(persistenceXmlUrlRoot, new UrlSatelliteXmlLoader(), new UrlSatelliteXmlLoader(), strictValidation);
  }

  /**
   * A null resource is passed straight to the loader, which for UrlSatelliteXmlLoader returns
   * null. Logging is skipped in that case.
   */
  public Element loadMappingFile(String resource) throws IOException {
    if (resource != null) {
      logger.info("Parsing mapping {}{}", persistenceXmlUrlRoot, resource);
    }

    // Only Strict picks the strict schema; Default and Relaxed both validate against the relaxed
    // one.
    String schemaPath = strictValidation == ConfigurationParser.StrictXmlParsing.Strict ? "xmlschema/orm_2_0.xsd" : "xmlschema/orm_2_0_relaxed.xsd";
    return ormXmlLoader.load(persistenceXmlUrlRoot, resource, schemaPath, "http://java.sun.com/xml/ns/persistence/orm");
  }

  public Element loadIndexesFile(String resource) throws IOException {
    if (resource != null) {
      logger.info("Parsing index {}{}", persistenceXmlUrlRoot, resource);
    }
    return indexXmlLoader.load(persistenceXmlUrlRoot, resource, "xmlschema/indexes_1_0.xsd", "http://bralevo.com/jpa/xml/indexes");
  }
}
