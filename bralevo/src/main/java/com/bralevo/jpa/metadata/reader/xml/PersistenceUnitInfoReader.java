/*
 * Sends one persistence unit's settings to a metadata repository visitor in a fixed order: the
 * transaction type first, then the ORM mapping files through the resource processor, then the
 * unit's properties, and last the entity classes. The resource processor is called for its side
 * effects. The visitor receives only the transaction type and the entity registrations.
 */
package com.bralevo.jpa.metadata.reader.xml;

import com.bralevo.jpa.metadata.reader.api.ClassMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.MetadataRepositoryVisitor;

import java.io.IOException;
import java.util.List;

public class PersistenceUnitInfoReader {

  private final BralevoPersistenceUnitInfo info;

  private final PersistenceXmlResourceProcessor resourceProcessor;

  public PersistenceUnitInfoReader(BralevoPersistenceUnitInfo info, PersistenceXmlResourceProcessor resourceProcessor) {
    this.info = info;
    this.resourceProcessor = resourceProcessor;
  }

  public void accept(MetadataRepositoryVisitor repoVisitor) throws IOException {

    // The transaction type is forwarded only when the unit declares one, so the visitor keeps its
    // own default otherwise.
    if(info.getTransactionType() != null) {
      repoVisitor.transactionType(info.getTransactionType());
    }

    // The processor is asked first with a null resource; if it returns true, no mapping file is
    // loaded at all.
    if (!resourceProcessor.processOrm(null)) {
      // With no mapping files listed, the default orm.xml is tried and a missing one is ignored;
      // listed files are not guarded, so a missing one propagates its exception.
      if (info.getMappingFileNames().isEmpty()) {
        try {
          resourceProcessor.processOrm("META-INF/orm.xml");
        } catch (MappingFileNotFoundException exc) {
          // Swallow
        }
      } else {
        for (String mappingFileName : info.getMappingFileNames()) {
          resourceProcessor.processOrm(mappingFileName);
        }
      }
    }
    // Runs after the mapping files, so configuration sees an ORM state that is already loaded.
    resourceProcessor.processConfiguration(info.getProperties());

    // Listed classes are registered first, then the unlisted entity names; a class named in both
    // lists is visited twice.
    registerEntities(repoVisitor, info.getManagedClassNames());
    registerEntities(repoVisitor, info.unlistedEntityClassNames());
  }

  private void registerEntities(MetadataRepositoryVisitor repoVisitor, List<String> entityClassNames) {
    for (String className : entityClassNames) {
      ClassMetadataVisitor classVisitor = repoVisitor.clazz(className);
      // A null class visitor means the repository declined the class, so it is skipped without
      // error.
      if(classVisitor != null) {
        classVisitor.entity();
      }
    }
  }
}
