/*
 * Persistence exception for a unit name that cannot be located. Its constructors differ only in
 * the message they build: no persistence.xml at all, a unit absent from given sources, or a set of
 * names missing from the classpath.
 */
package com.bralevo.jpa.metadata.reader.xml;

import java.net.URL;
import java.util.List;
import java.util.Set;

import javax.persistence.PersistenceException;

/**
 * Thrown when a persistence unit can not be found.
 */
public class PersistenceUnitNotFoundException extends PersistenceException {
  private static final long serialVersionUID = 1L;

  public PersistenceUnitNotFoundException(String persistenceUnitName, List<URL> urls) {
    // An empty URL list means no persistence.xml was found, so that message is chosen; otherwise
    // the list's toString names every file that was searched.
    super((urls.isEmpty()
          ? persistenceXmlNotFoundMessage(persistenceUnitName)
          : persistenceUnitNamesNotFoundMessage(persistenceUnitName, urls.toString())));
  }

  /**
   * Used when exactly one source was searched and it is known only by a name.
   */
  public PersistenceUnitNotFoundException(String persistenceUnitName, String sourceName) {
    super(persistenceUnitNamesNotFoundMessage(persistenceUnitName, sourceName));

  }

  /**
   * Takes the names left unresolved, for example the set that the resolving methods in
   * PersistenceXmlLoader shrink as units are found.
   */
  public PersistenceUnitNotFoundException( Set<String> unitNames ) {
    super(persistenceUnitNamesNotFoundMessage( unitNames ) );
  }

  private static String persistenceUnitNamesNotFoundMessage(String persistenceUnitName, String sourceName) {
    return "Could not find persistence unit '" +
                persistenceUnitName +
                "' in resource " + sourceName;
  }

  private static String persistenceUnitNamesNotFoundMessage(Set<String> unitNames) {
    return "Persistence unit(s) not found in any persistence.xml in the classpath: " + unitNames;
  }

  /**
   * Public so callers can produce the same text without throwing.
   */
  public static String persistenceXmlNotFoundMessage( String persistenceUnitName) {
    return "Could not find persistence unit '" +
                persistenceUnitName +
        "' because no META-INF/persistence.xml could be found in the classpath";
  }
}
