package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * User schema Class rule to handle mismatched class tags from the
 * datastore schema
 * 
 */
final class ClassChangedUserSchemaRule extends AbstractSchemaEditRule
    implements SchemaClassEditRule {

    private static final String LOGNAME = ClassChangedUserSchemaRule.class
            .getName();

    /**
     * Invoke the rules to convert mismatched class pairs into edits to reconcile
     * the datastore and user schemas
     */
    @Override
    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int options) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
        }

        // For mismatched AuxInfo info tags, update the user schema class
        // with the aux info of the datastore class
        for (UserSchemaClassMismatch ucm : getMismatches(details
                .getMismatches(),
                UserSchemaClassMismatch.AUXINFO_MISMATCH)) {
            // Both the class name and the aux info come from the datastore class, not the user
            // class. The edit is added before the mismatch is marked compensated.
            edits.add(new UpdateAuxInfoUserSchemaClassEdit(ucm.getDatastoreClass().getName(),
                    ucm.getDatastoreClass().getAuxiliaryInfo()));
            ucm.setCompensated(true);
        }

        // Mode mismatches are only marked as compensated
        for (UserSchemaClassMismatch ucm : getMismatches(details
                .getMismatches(),
                6)) {
            ucm.setCompensated(true);
        }

    }


}
