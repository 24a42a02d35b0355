/*
 * Reads a whole persistence unit into a metadata visitor: first the unit description, loading and
 * reading each ORM mapping file as it is named, then an indexes file, and finally done.
 * Configuration properties reported while the description is read are kept in a field, so the
 * index step can look up an alternative indexes file path. For that reason the description must be
 * read before parseIndexFile runs.
 */
package com.bralevo.jpa.metadata.reader.xml;

import com.bralevo.jpa.core.config.ConfigurationProperties;
import com.bralevo.jpa.metadata.reader.api.MetadataRepositoryVisitor;

import java.io.IOException;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * {@link JpaPersistenceUnitInfoReader} is responsible to extensively read the content of
 * a JPA persistence unit.
 */
public class JpaPersistenceUnitInfoReader {

  private final SatellitesXmlLoader loader;
  /**
   * Set by the processor callback while the description is read; stays null if no configuration is
   * reported.
   */
  private Properties configuration;
  private final BralevoPersistenceUnitInfo info;

  public JpaPersistenceUnitInfoReader(BralevoPersistenceUnitInfo info, SatellitesXmlLoader loader) {
    this.info = info;
    this.loader = loader;
  }

  public void accept(final MetadataRepositoryVisitor visitor) throws IOException {
    PersistenceUnitInfoReader persistenceXmlReader = new PersistenceUnitInfoReader(info,
        new PersistenceXmlResourceProcessor() {

          @Override
          public boolean processOrm(String resourcePath) throws IOException {
            Element orm = loader.loadMappingFile(resourcePath);
            // Returns false when the loader finds no mapping file at that path, and true only
            // after the file's metadata has been passed to the visitor.
            if (orm == null) {
              return false;
            }
            new OrmXmlMetadataReader(orm).accept(visitor);
            return true;
          }

          @Override
          public void processConfiguration(Properties p) {
            configuration = p;
          }
        });

    persistenceXmlReader.accept(visitor);
    parseIndexFile(visitor);
    visitor.done();
  }

  protected void parseIndexFile(final MetadataRepositoryVisitor visitor) throws IOException {
    // A default indexes file, requested with a null path, takes precedence; the configured
    // property is consulted only when no default is found.
    Element indexes = loader.loadIndexesFile(null);
    if (indexes == null && configuration != null) {
      String indexesDefinitionFile = configuration.getProperty(ConfigurationProperties.INDEXES_DEFINITION_FILE
          .propertyName());
      if (indexesDefinitionFile != null) {
        indexes = loader.loadIndexesFile(indexesDefinitionFile);
      }
    }
    // Having no indexes file is not an error; the index step is simply skipped.
    if (indexes != null) {
      new IndexesXmlMetadataReader(indexes).accept(visitor);
    }
  }
}
