/*
 * Supplies a PersistenceUnitInfo, with the given property overrides applied, or throws a
 * PersistenceException.
 */
package com.bralevo.jpa.core;

import java.util.Map;

import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceUnitInfo;

public interface PersistenceUnitInfoProvider {
    public PersistenceUnitInfo createInfo(Map<String, String> propsOverride) throws PersistenceException;
}
