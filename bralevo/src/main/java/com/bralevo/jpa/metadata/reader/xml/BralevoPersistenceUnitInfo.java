package com.bralevo.jpa.metadata.reader.xml;

import java.util.List;

import javax.persistence.spi.PersistenceUnitInfo;

/**
 * Interface extension for {@link PersistenceUnitInfo} which gives access to
 * entities defined via annotations that were not
 * included in <code>orm.xml</code>
 */
public interface BralevoPersistenceUnitInfo extends PersistenceUnitInfo {

  /**
   * Returns a list of entity class names that were
   * annotated explicitly and included in the persistence unit in addition to
   * those listed explicitly.
   * @return List of unlisted entities.
   */
  public List<String> unlistedEntityClassNames();

}
