package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Compensates the missing inherited fields that a superclass reports as well.
 * The edit made for the superclass (add, remove, rename, pull up) is carried
 * to its subclasses by the schema editor, so the subclass needs none.
 */
final class SuppressMissingFieldMismatchRule extends AbstractSchemaEditRule
        implements SchemaClassEditRule {

    private static final String LOGNAME =
            SuppressMissingFieldMismatchRule.class.getName();

    @Override
    public void apply(final UserSchemaMismatchCollection.ClassDetails details,
            final SchemaEditCollection edits, final int options) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
        }

        // A datastore field missing in the user class: the superclass holding it misses it too.
        for (UserSchemaClassMismatch ucm : getMismatches(details.getMismatches(), UserSchemaClassMismatch.USER_CLASS_MISSING_FIELD_MISMATCH)) {
            final DatastoreSchemaField field = (DatastoreSchemaField) ucm.getCause();
            if (field.isInherited() && isReportedBySuperClass(details, field.getQualifiedName(), true)) {
                ucm.setCompensated(true);
            }
        }

        // A user field missing in the datastore class: the superclass lacks it as well.
        for (UserSchemaClassMismatch ucm : getMismatches(details.getMismatches(), UserSchemaClassMismatch.DATASTORE_CLASS_MISSING_FIELD_MISMATCH)) {
            final UserSchemaField field = (UserSchemaField) ucm.getCause();
            if (field.isInherited() && isReportedBySuperClass(details, field.getQualifiedName(), false)) {
                ucm.setCompensated(true);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }

    /**
     * True when a direct datastore superclass that the user class extends too
     * holds the field (heldInDatastore) or lacks it (!heldInDatastore). Both
     * superclasses are then compared and the mismatch is reported there.
     */
    private static boolean isReportedBySuperClass(
            final UserSchemaMismatchCollection.ClassDetails details,
            final String qualifiedName, final boolean heldInDatastore) {
        for (DatastoreSchemaClass superClass : details.getSchemaClass().getSuperClasses()) {
            if ((superClass.getField(qualifiedName) != null) == heldInDatastore
                    && isUserSuperClass(details.getUserSchemaClass(), superClass.getName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUserSuperClass(final UserSchemaClass cls, final String name) {
        for (UserSchemaClass superClass : cls.getSuperClasses()) {
            if (superClass.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
