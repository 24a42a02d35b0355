/*
 * Checks and updates the datastore schema within one datastore transaction. Edits are defined from
 * the user schema model; the schema is evolved if any edit collection needs evolving and is
 * allowed to, and otherwise only validated. After that the transaction is committed. Any failure
 * is wrapped in a PersistenceException, and the finally block rolls back a still-active
 * transaction, ignoring rollback errors, before closing the manager.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.config.Configuration;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.model.schema.SchemaEditCollection;

import javax.persistence.PersistenceException;

class SequentialSchemaLoader extends BaseSchemaLoader {

    public SequentialSchemaLoader(MetadataController controller) throws Exception {
        super(controller);
    }

    @Override
    protected void verifyAndUpdateSchema(DatastoreManagerFactory dmf, UserSchemaModel userSchemaModel, Configuration config) {
        DatastoreManager dm = null;
        try {
            dm = dmf.getDatastoreManager();
            dm.beginTransaction();
            SchemaEditor editor = dm.getSchemaEditor();
            // loose schema mode passes option flag 64 to the schema definition
            SchemaEditCollection[] allEdits = createEdits(userSchemaModel, editor
                    , config.getLooseSchemaMode().enabled() ? 64 : 0);

            boolean schemaEvolve = false;
            for (SchemaEditCollection edits : allEdits) {
                // The non-short-circuit |= runs the check on every edit collection, even after one
                // has already asked for evolution.
                schemaEvolve |= checkIfSchemaEvolveIsAllowedAndNeeded(userSchemaModel, edits, config);
            }
            if (schemaEvolve) {
                editor.evolve(userSchemaModel, allEdits);
            } else {
                userSchemaModel.validate();
            }
            dm.commitTransaction();
        } catch (Exception x) {
            throw new PersistenceException(x);
        } finally {
            if (dm != null) {
                if (dm.isTransactionActive()) {
                    try {
                        dm.rollbackTransaction();
                    } catch (Exception ignored) {
                    }
                }
                dm.close();
            }
        }
    }

    /**
     * Subclasses can override this to change how edits are defined; this version passes the
     * options straight to editor.define with false as the second argument.
     */
    protected SchemaEditCollection[] createEdits(UserSchemaModel userSchemaModel, SchemaEditor editor, int options) {
        SchemaEditCollection[] edits = editor.define(
                userSchemaModel, false, options);
		return edits;
    }
}
