package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Class rule for datastore classes whose inherited fields are not in the order
 * of their base class: one reorder edit per class compensates them all.
 */
final class DatastoreClassInconsistentFieldOrderMismatchRule extends AbstractSchemaEditRule
        implements SchemaClassEditRule {

    private static final String LOGNAME =
            DatastoreClassInconsistentFieldOrderMismatchRule.class.getName();

    @Override
    public void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int options) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
        }

        // One mismatch is reported per misplaced field, and equal edits are kept once.
        for (UserSchemaClassMismatch ucm : getMismatches(details.getMismatches(), UserSchemaClassMismatch.DATASTORE_CLASS_INHERITED_FIELD_ORDER_MISMATCH)) {
            edits.add(new ReorderFieldsClassEdit(details.getSchemaClass().getName()));
            ucm.setCompensated(true);
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }
}
