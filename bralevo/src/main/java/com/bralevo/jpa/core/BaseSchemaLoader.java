package com.bralevo.jpa.core;

import com.bralevo.jpa.core.config.Configuration;
import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.jpa.metadata.MetaDataImpl;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.model.schema.AbstractUserSchemaEdit;
import com.bralevo.odbms.model.schema.SchemaEdit;
import com.bralevo.odbms.model.schema.SchemaEditCollection;

import java.util.Arrays;

import javax.persistence.PersistenceException;

/**
 * Builds the metadata of a unit once, then on each load derives the user schema from it and has the
 * subclass check it against the datastore and, where the configuration allows, define or evolve
 * the datastore schema.
 */
abstract class BaseSchemaLoader implements SchemaLoader {

    private final MetadataController controller;

    /**
     * Created once: a reload must hand out the same metadata objects that live entity managers
     * already hold.
     */
    private final MetaDataImpl metaData;

    public BaseSchemaLoader(MetadataController controller) throws Exception {
        this.controller = controller;
        this.metaData = controller.createMetaData();
    }

    public MetaData load(DatastoreManagerFactory dmf) throws Exception {
        preLoad();
        try {
            final Configuration config = controller.getConfig();
            final UserSchemaModel userSchemaModel = new UserSchemaModelBuilder(metaData, config).produceUserSchemaModel();
            verifyAndUpdateSchema(dmf, userSchemaModel, config);
        } finally {
            postLoad();
        }
        return metaData;
    }

    protected void preLoad() {
    }

    protected void postLoad() {
    }

    protected abstract void verifyAndUpdateSchema(DatastoreManagerFactory dmf, UserSchemaModel userSchemaModel, Configuration config);

    protected boolean isMultiDB() {
        return controller.getConfig().getNoOfDatabases() > 1;
    }

    /**
     * Throws where the edits need a change that the configuration does not allow; a loose schema
     * mapping tolerates mismatches that it may not evolve and applies the edits where they change
     * only the user model (virtual classes and fields). Returns true when edits are to be
     * applied; where classes only need defining, SchemaEditor.preEvolve has applied all edits.
     */
    protected boolean checkIfSchemaEvolveIsAllowedAndNeeded(UserSchemaModel userSchemaModel, SchemaEditCollection edits, Configuration config) {
        boolean apply = false;
        if (edits.isDefinitionRequired()) {
            if (!config.isDynamicSchemaDefinition()) {
                throw new PersistenceException("Schema definition is disabled, but these classes are not defined in the database: "
                        + Arrays.toString(edits.getUndefinedClasses()));
            }
        }
        if (edits.isEvolutionRequired()) {
            if (config.isDynamicSchemaEvolution()) {
                apply = true;
            } else if (!config.getLooseSchemaMode().enabled()) {
                throw new PersistenceException("Schema evolution is disabled, but the classes differ from the database schema: "
                        + edits.getMismatches());
            } else {
                apply = true;
                for (SchemaEdit edit : edits) {
                    apply &= edit instanceof AbstractUserSchemaEdit;
                }
            }
        }
        if (edits.isIndexDefinitionRequired()) {
            if (!config.isDynamicIndexDefinition()) {
                throw new PersistenceException("Index definition is disabled, but indexes are not defined in the database");
            }
            apply |= !edits.isDefinitionRequired();
        }
        if (edits.isIndexEvolutionRequiered()) {
            if (!config.isDynamicIndexEvolution()) {
                throw new PersistenceException("Index evolution is disabled, but indexes differ from the database");
            }
            apply |= !edits.isDefinitionRequired();
        }
        return apply;
    }
}
