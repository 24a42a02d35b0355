package com.bralevo.jpa.metadata.reader.xml;

import javax.persistence.spi.ClassTransformer;

/**
 * Notified by StandalonePersistenceUnitInfo each time a class transformer is added.
 */
public interface TransformerListener {
  void transformerAdded(ClassTransformer transformer);
}
