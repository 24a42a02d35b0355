package com.bralevo.jpa.metadata.reader.xml;

import javax.persistence.PersistenceException;

/**
 * Thrown when a mapping file could not be opened.
 */
public class MappingFileNotFoundException extends PersistenceException {
  private static final long serialVersionUID = 1L;

  /**
   * The resource we tried to open.
   */
  public final String location;

  public MappingFileNotFoundException(String location) {
    this(location, null);
  }

  /**
   * ex may be null, as with the one-argument constructor. location is kept so that callers can
   * read it.
   */
  public MappingFileNotFoundException(String location, Exception ex) {
    super("Could not open: " + location, ex);
    this.location = location;
  }

}
