package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Field rule to handle mismatched aux info tags from the datastore schema
 * 
 */
final class AuxInfoFieldMismatchRule extends AbstractSchemaEditRule implements
        SchemaFieldEditRule {

    private static final String LOGNAME = AuxInfoFieldMismatchRule.class
            .getName();

    /**
     * Invoke the rules to convert mismatch pairs into edits to reconcile
     * the datastore and user schemas for a field
     */
    @Override
    public void apply(UserSchemaMismatchCollection.ClassDetails.FieldDetails details,
            SchemaEditCollection edits, int options) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaField());
        }
        UserSchemaFieldMismatch[] mismatches;

        // For mismatched AuxInfo info tags we need to apply the update aux info
        // edit
        mismatches = getMismatches(details
                .getMismatches(), UserSchemaFieldMismatch.AUXINFO_MISMATCH);
        // Every selected mismatch is marked compensated, but only non-inherited fields get an
        // UpdateAuxInfoFieldEdit; inherited fields are compensated with no edit of their own.
        for (int i = 0; i < mismatches.length; i++) {
            mismatches[i].setCompensated(true);
            UserSchemaField userField = mismatches[i].getUserField();
            if (!userField.isInherited()) {
                // The value carried by the edit is the user field's aux info.
                edits.add(new UpdateAuxInfoFieldEdit(userField.getSchemaClass()
                        .getName(), userField.getName(), userField
                        .getAuxiliaryInfo()));
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }

}
