/*
 * Forwards every PersistenceUnitInfo call to the instance given at construction and returns its
 * answer unchanged, adding no state of its own. Since neither the class nor its methods are final,
 * a subclass can override single methods to change one answer while all the others still come from
 * the delegate.
 */
package com.bralevo.jpa.metadata.reader.xml;

import java.net.URL;
import java.util.List;
import java.util.Properties;

import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;

/**
 * A {@link PersistenceUnitInfo} that hands every call on to another one.
 */
public class PersistenceUnitInfoAdapter implements PersistenceUnitInfo {

  /**
   * Not checked for null; a null delegate fails with NullPointerException on the first call, not
   * at construction.
   */
  private final PersistenceUnitInfo delegate;

  public PersistenceUnitInfoAdapter(PersistenceUnitInfo delegate) {
    this.delegate = delegate;
  }

  public String getPersistenceUnitName() {
    return delegate.getPersistenceUnitName();
  }

  public String getPersistenceProviderClassName() {
    return delegate.getPersistenceProviderClassName();
  }

  public PersistenceUnitTransactionType getTransactionType() {
    return delegate.getTransactionType();
  }

  public DataSource getJtaDataSource() {
    return delegate.getJtaDataSource();
  }

  public DataSource getNonJtaDataSource() {
    return delegate.getNonJtaDataSource();
  }

  public List<String> getMappingFileNames() {
    return delegate.getMappingFileNames();
  }

  public List<URL> getJarFileUrls() {
    return delegate.getJarFileUrls();
  }

  public URL getPersistenceUnitRootUrl() {
    return delegate.getPersistenceUnitRootUrl();
  }

  public List<String> getManagedClassNames() {
    return delegate.getManagedClassNames();
  }

  public boolean excludeUnlistedClasses() {
    return delegate.excludeUnlistedClasses();
  }

  public SharedCacheMode getSharedCacheMode() {
    return delegate.getSharedCacheMode();
  }

  public ValidationMode getValidationMode() {
    return delegate.getValidationMode();
  }

  public Properties getProperties() {
    return delegate.getProperties();
  }

  public String getPersistenceXMLSchemaVersion() {
    return delegate.getPersistenceXMLSchemaVersion();
  }

  public ClassLoader getClassLoader() {
    return delegate.getClassLoader();
  }

  /**
   * Transformers are registered on the delegate only; the adapter keeps none.
   */
  public void addTransformer(ClassTransformer transformer) {
    delegate.addTransformer(transformer);
  }

  /**
   * Each call asks the delegate anew; the adapter caches no loader.
   */
  public ClassLoader getNewTempClassLoader() {
    return delegate.getNewTempClassLoader();
  }
}
