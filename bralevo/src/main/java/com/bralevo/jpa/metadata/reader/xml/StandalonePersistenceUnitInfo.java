/*
 * Persistence unit info built from a parsed persistence.xml without a container. It answers the
 * name, transaction type, mapping files, listed classes, properties, root URL and class loader
 * from the constructor arguments, and reports that unlisted classes are excluded. The other
 * getters throw NotImplementedException. Transformers are not kept: addTransformer passes each one
 * to the TransformerListeners registered up to that point.
 */
package com.bralevo.jpa.metadata.reader.xml;

import com.bralevo.jpa.core.exceptions.NotImplementedException;
import com.bralevo.jpa.util.UrlUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;

public class StandalonePersistenceUnitInfo implements BralevoPersistenceUnitInfo {
  private final String persistenceUnitName;

  private final PersistenceUnitTransactionType transactionType;

  /**
   * Stored by reference from the constructor, so changes the caller makes to these lists show
   * through the getters.
   */
  private final List<String> mappingFileNames;
  private final List<String> classNames;

  private final Properties properties;

  private final URL persistenceUnitRootUrl;

  private final ClassLoader loader;

  /**
   * Listeners receive only transformers added after they register; earlier ones are not replayed.
   */
  private List<TransformerListener> transformerListeners = new ArrayList<TransformerListener>();

  public StandalonePersistenceUnitInfo(String persistenceUnitName, PersistenceUnitTransactionType transactionType,
                                       List<String> mappingFileNames, List<String> classNames, Properties properties, URL persistenceXmlUrl, ClassLoader loader) {
    this.persistenceUnitName = persistenceUnitName;
    this.transactionType = transactionType;
    this.mappingFileNames = mappingFileNames;
    this.classNames = classNames;
    this.properties = properties;
    // Derived once from the persistence.xml URL through UrlUtils; the persistence.xml URL itself
    // is not kept.
    this.persistenceUnitRootUrl = UrlUtils.persistenceXmlBaseUrl(persistenceXmlUrl);
    this.loader = loader;
  }

  @Override
  public String getPersistenceUnitName() {
    return persistenceUnitName;
  }

  @Override
  public String getPersistenceProviderClassName() {
    // Unsupported in this standalone info, as are the other getters that throw below.
    throw new NotImplementedException();
  }

  @Override
  public PersistenceUnitTransactionType getTransactionType() {
    return transactionType;
  }

  @Override
  public DataSource getJtaDataSource() {
    throw new NotImplementedException();
  }

  @Override
  public DataSource getNonJtaDataSource() {
    throw new NotImplementedException();
  }

  @Override
  public List<String> getMappingFileNames() {
    return mappingFileNames;
  }

  @Override
  public List<URL> getJarFileUrls() {
    throw new NotImplementedException();
  }

  @Override
  public URL getPersistenceUnitRootUrl() {
    return persistenceUnitRootUrl;
  }

  @Override
  public List<String> getManagedClassNames() {
    return classNames;
  }

  @Override
  public boolean excludeUnlistedClasses() {
    // Always true, so only the listed classes count as managed.
    return true;
  }

  @Override
  public SharedCacheMode getSharedCacheMode() {
    throw new NotImplementedException();
  }

  @Override
  public ValidationMode getValidationMode() {
    throw new NotImplementedException();
  }

  @Override
  public Properties getProperties() {
    return properties;
  }

  @Override
  public String getPersistenceXMLSchemaVersion() {
    throw new NotImplementedException();
  }

  @Override
  public ClassLoader getClassLoader() {
    return loader;
  }

  @Override
  public void addTransformer(ClassTransformer transformer) {
    for (TransformerListener l : transformerListeners) {
      l.transformerAdded(transformer);
    }
  }

  @Override
  public ClassLoader getNewTempClassLoader() {
    // Returns the same loader as getClassLoader, not a new temporary one.
    return loader;
  }

  public void addTransformerListener(TransformerListener listener) {
    transformerListeners.add(listener);
  }

  @Override
  public List<String> unlistedEntityClassNames() {
    // A new empty list on each call, so PersistenceUnitInfoReader registers no unlisted entities
    // for this info.
    return new ArrayList<String>();
  }
}
