/*
 * Signals invalid ORM metadata as a persistence exception that carries only a message.
 */
package com.bralevo.jpa.metadata.reader.xml;

import javax.persistence.PersistenceException;

/**
 * An ORM metadata exception.
 */
public class InvalidMetadataException extends PersistenceException {
  private static final long serialVersionUID = 1L;

  public InvalidMetadataException(String message) {
    super(message);
  }

}
