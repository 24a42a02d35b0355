package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Process class mismatches on attributes that no edit sets: they follow from
 * the other changes of the class.
 */
final class SuppressSecondaryClassMismatchRule extends AbstractSchemaEditRule
        implements SchemaClassEditRule {

    /** Fully qualified class name for logging purposes. */
    private static final String LOGNAME =
            SuppressSecondaryClassMismatchRule.class.getName();

    @Override
    public void apply(final UserSchemaMismatchCollection.ClassDetails details,
            final SchemaEditCollection edits, final int options) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
        }

        UserSchemaClassMismatch[] mismatches = details.getMismatches();

        // Uncompensated class mismatches on status (2), auxiliary object (4), default value (5)
        // and storage length (6) are marked compensated without adding any edit.
        for (int i = 0; i < mismatches.length; i++) {
            if (!mismatches[i].isCompensated()) {
                switch (mismatches[i].getCode()) {
                    case UserSchemaClassMismatch.STATUS_MISMATCH:
                    case UserSchemaClassMismatch.AUXOBJ_MISMATCH:
                    case UserSchemaClassMismatch.DEFAULTVAL_MISMATCH:
                    case UserSchemaClassMismatch.STORLEN_MISMATCH:
                        mismatches[i].setCompensated(true);
                        break;
                    default:
                        break;
                }
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "apply");
        }
    }
}
