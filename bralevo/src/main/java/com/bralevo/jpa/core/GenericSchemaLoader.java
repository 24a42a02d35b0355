/*
 * Builds metadata for generic access by reading the datastore schema inside its own transaction.
 * That transaction is rolled back before the datastore manager is closed. The controller supplies
 * the unit info, XML loader and configuration, and the factory passed in is handed on to the
 * builder.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.generic.GenericMetaDataBuilder;
import com.bralevo.jpa.metadata.LifecycleCallbackFactoryImpl;
import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.model.SchemaEditor;

import javax.persistence.EntityManagerFactory;

/**
 * Builds the metadata from the datastore schema itself, for generic access without entity classes.
 * The datastore schema is only read, never changed.
 */
class GenericSchemaLoader implements SchemaLoader {

    private final MetadataController controller;
    private final EntityManagerFactory emf;

    public GenericSchemaLoader(MetadataController controller, EntityManagerFactory emf) {
        this.controller = controller;
        this.emf = emf;
    }

    public MetaData load(DatastoreManagerFactory dmf) throws Exception {
        final DatastoreManager dm = dmf.getDatastoreManager();
        try {
            dm.beginTransaction();
            final SchemaEditor editor = dm.getSchemaEditor();
            // Schema info for every datastore schema model is pre-fetched before the builder reads
            // it.
            editor.preFetchAllSchemaInfo(editor.getDatastoreSchemaModels());
            return GenericMetaDataBuilder.buildGenericMetaData(controller.getInfo(), controller.getXmlLoader(), dmf, emf,
                    controller.getConfig(), new LifecycleCallbackFactoryImpl());
        } finally {
            // Checked because beginTransaction may have thrown before any transaction existed;
            // close runs either way.
            if (dm.isTransactionActive()) {
                dm.rollbackTransaction();
            }
            dm.close();
        }
    }
}
