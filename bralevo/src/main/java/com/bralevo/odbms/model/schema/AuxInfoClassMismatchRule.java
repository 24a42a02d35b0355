package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Class rule to handle mismatched aux info tags from the datastore schema
 * 
 */
final class AuxInfoClassMismatchRule extends AbstractSchemaEditRule implements
        SchemaClassEditRule {

    private static final String LOGNAME = AuxInfoClassMismatchRule.class
            .getName();

    /**
     * Invoke the rules to convert mismatch pairs into edits to reconcile
     * the datastore and user schemas for a class
     */
    @Override
    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int options) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
        }

        // The datastore class takes the aux info of the user class.
        for (UserSchemaClassMismatch ucm : getMismatches(details.getMismatches(), UserSchemaClassMismatch.AUXINFO_MISMATCH)) {
            UserSchemaClass userClass = ucm.getUserClass();
            edits.add(new UpdateAuxInfoClassEdit(userClass.getName(), userClass
                    .getAuxiliaryInfo()));
            ucm.setCompensated(true);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }

}
