/*
 * Marks certain field mismatches as compensated without adding any edit, so they lead to no schema
 * change. Each mismatch of the field that is not yet compensated and has a status, auxiliary
 * object, storage length or offset code is marked; every other code is left as it was.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Process field mismatches.
 */
final class SuppressSecondaryFieldMismatchRule extends AbstractSchemaEditRule
        implements SchemaFieldEditRule {

    /** Fully qualified class name for logging purposes. */
    private static final String LOGNAME =
            SuppressSecondaryFieldMismatchRule.class.getName();

    /**
     * @see SchemaFieldEditRule#apply(com.bralevo.odbms.model.UserSchemaMismatchCollection.ClassDetails.FieldDetails,
     *      SchemaEditCollection, int)
     */
    public void apply(final UserSchemaMismatchCollection.ClassDetails.FieldDetails details,
            final SchemaEditCollection edits, final int options) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "apply", details.getSchemaField());
        }

        UserSchemaFieldMismatch[] mismatches = details.getMismatches();

        for (int i = 0; i < mismatches.length; i++) {
            // Mismatches that are already compensated are skipped, so running this rule a second
            // time changes nothing.
            if (!mismatches[i].isCompensated()) {
                switch (mismatches[i].getCode()) {
                    // These four codes only set the compensated flag and never touch edits.
                    case UserSchemaFieldMismatch.STATUS_MISMATCH:
                    case UserSchemaFieldMismatch.AUXOBJ_MISMATCH:
                    case UserSchemaFieldMismatch.STORLEN_MISMATCH:
                    case UserSchemaFieldMismatch.OFFSET_MISMATCH:
                        mismatches[i].setCompensated(true);
                        break;
                    // Any other code, such as a field inheritance mismatch, stays uncompensated.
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
