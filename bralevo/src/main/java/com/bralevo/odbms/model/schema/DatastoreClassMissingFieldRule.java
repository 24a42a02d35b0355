package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Adds the user fields that a datastore class lacks. Runs after the rules
 * that match such fields to renamed, pulled up or pushed down datastore
 * fields, so only new fields are left.
 */
final class DatastoreClassMissingFieldRule extends AbstractSchemaEditRule
        implements SchemaClassEditRule {

    private static final String LOGNAME =
            DatastoreClassMissingFieldRule.class.getName();

    @Override
    public void apply(final UserSchemaMismatchCollection.ClassDetails details,
            final SchemaEditCollection edits, final int options) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
        }

        final DatastoreSchemaClass datastoreClass = details.getSchemaClass();
        // Causes of these mismatches are user fields.
        for (UserSchemaClassMismatch ucm : getMismatches(details.getMismatches(), UserSchemaClassMismatch.DATASTORE_CLASS_MISSING_FIELD_MISMATCH)) {
            final UserSchemaField field = (UserSchemaField) ucm.getCause();
            if (!field.isInherited()) {
                // A pull-up edit from a subclass already brings the field here.
                if (!pullUpEditExists(edits, field)) {
                    if (LOGGING) {
                        LOGGER.log(Level.FINEST, "Add field [{0}]", field);
                    }
                    edits.add(new AddFieldEdit(datastoreClass.getName(), field.getName()));
                }
                ucm.setCompensated(true);
            } else if (isHeldBySuperClass(datastoreClass, field.getQualifiedName())) {
                // The superclass has the field but this class lacks its copy. When the superclass
                // lacks it too, the superclass's own mismatch adds it and the edit reaches the
                // subclasses, see SuppressMissingFieldMismatchRule.
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Add inherited field [{0}]", field);
                }
                edits.add(new AddInheritedFieldEdit(datastoreClass.getName(), field
                        .getDeclaringSchemaClass().getName(), field.getName()));
                ucm.setCompensated(true);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }

    /**
     * True when a direct superclass holds the field, which is where
     * AddInheritedFieldEdit takes it from.
     */
    private static boolean isHeldBySuperClass(final DatastoreSchemaClass cls,
            final String qualifiedName) {
        for (DatastoreSchemaClass superClass : cls.getSuperClasses()) {
            if (superClass.getField(qualifiedName) != null) {
                return true;
            }
        }
        return false;
    }
}
