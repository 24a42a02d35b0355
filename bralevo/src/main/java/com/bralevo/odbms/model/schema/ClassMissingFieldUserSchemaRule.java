package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Rule to convert a missing field mismatch to a schema edit in the
 * user model read from a datastore
 * 
 */
final class ClassMissingFieldUserSchemaRule extends AbstractSchemaEditRule
    implements SchemaClassEditRule {

    private static final String LOGNAME = ClassMissingFieldUserSchemaRule.class
        .getName();

    /**
     * Invoke the rules to convert missing field mismatches into edits to
     * reconcile the datastore and user schemas
     */
    @Override
    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int options) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
        }

        // Generate Add Surrogate Field steps for fields that exist in the
        // datastore but not in the user model
        for (UserSchemaClassMismatch um : getMismatches(details
                .getMismatches(),
                UserSchemaClassMismatch.USER_CLASS_MISSING_FIELD_MISMATCH)) {
            // For this mismatch kind the cause must be a DatastoreSchemaField; any other cause
            // fails the cast with ClassCastException.
            DatastoreSchemaField missingDatastoreField = (DatastoreSchemaField)um.getCause();
            // The datastore field's declaring class is passed, so the edit looks the field up
            // where it is declared, which can differ from the user class that receives it.
            edits.add(new AddSurrogateUserFieldEdit(um.getUserClass().getName(),
                    missingDatastoreField.getDeclaringSchemaClass().getName(),
                    missingDatastoreField.getName()));
            um.setCompensated(true);
        }

        // Mark missing local user fields as virtual
        for (UserSchemaClassMismatch um : getMismatches(details
                .getMismatches(),
                UserSchemaClassMismatch.DATASTORE_CLASS_MISSING_FIELD_MISMATCH)) {
            // Here the cause must be a UserSchemaField; the edit identifies it by qualified name,
            // not simple name.
            UserSchemaField missingField = (UserSchemaField)um.getCause();
            edits.add(new MarkUserFieldAsVirtualEdit(um.getUserClass().getName(),
                    missingField.getQualifiedName()));
            um.setCompensated(true);
        }

    }

}
