package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * User schema Class rule to handle mismatched superclass tags from the
 * datastore schema
 * 
 */
final class ClassMissingSuperclassUserSchemaRule extends AbstractSchemaEditRule
    implements SchemaClassEditRule {

    /**
     * Invoke the rules to convert mismatched class pairs into edits to reconcile
     * the datastore and user schemas
     */
    @Override
    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int options) {

        // Remap any surrogate superclasses as required
        for (UserSchemaClassMismatch us : getMismatches(details
                .getMismatches(),
                UserSchemaClassMismatch.USER_CLASS_MISSING_SUPERCLASS_MISMATCH)) {
            // For this kind the cause must be a DatastoreSchemaClass; it becomes a surrogate
            // superclass of the user class in details.
            DatastoreSchemaClass dsc = (DatastoreSchemaClass)us.getCause();
            edits.add(new AddSurrogateSuperclassEdit(details.getUserSchemaClass().getName(),
                    dsc.getName()));
            us.setCompensated(true);
        }
        for (UserSchemaClassMismatch um : getMismatches(details
                .getMismatches(),
                UserSchemaClassMismatch.DATASTORE_CLASS_MISSING_SUPERCLASS_MISMATCH)) {
            UserSchemaClass superclass = (UserSchemaClass)um.getCause();
            // The superclass taken from the cause is marked virtual, not the class in details.
            edits.add(new MarkUserClassAsVirtualEdit(superclass.getName()));
            um.setCompensated(true);
        }
    }
}
