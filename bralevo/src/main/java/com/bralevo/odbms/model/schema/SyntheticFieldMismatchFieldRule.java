package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.SchemaField;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Process synthetic field mismatches. These are mismatches where we create
 * fields in the DB schema that do not show up in the Java model. They
 * are used to store various internal information that is not required by
 * the application.
 */
final class SyntheticFieldMismatchFieldRule extends AbstractSchemaEditRule implements SchemaFieldEditRule {

    /** Fully qualified class name for logging purposes. */
    private static final String LOGNAME = SyntheticFieldMismatchFieldRule.class.getName();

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
            if (!mismatches[i].isCompensated()) {
                // Only codes 14 and 15 are handled here. Every other code stays uncompensated for
                // other rules.
                switch (mismatches[i].getCode()) {
                    case UserSchemaFieldMismatch.USER_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH:
                    case UserSchemaFieldMismatch.DATASTORE_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH:
                        // Compensation is set before the inherited check, so the mismatch is
                        // resolved on both paths.
                        mismatches[i].setCompensated(true);
                        UserSchemaField userField = mismatches[i].getUserField();

                        // if we get one of these mismatches for an inherited
                        // field then we can just go ahead and compensate it
                        if (userField.isInherited()) {
                            mismatches[i].setCompensated(true);
                            break;
                        }

                        // The cause must be a SchemaField, and its name is taken as the synthetic
                        // field's name.
                        String syntheticFieldName = ((SchemaField)mismatches[i].getCause()).getName();
                        // each mismatch is compensated by the opposite edit
                        if (mismatches[i].getCode() == UserSchemaFieldMismatch.USER_CLASS_MISSING_SYNTHETIC_FIELD_MISMATCH) {
                            // Code 14 leads to a remove edit and code 15 to an add edit. Both are
                            // keyed by the user field's class and name plus the synthetic field
                            // name.
                            edits.add(new RemoveSyntheticFieldEdit(userField.getSchemaClass().getName(),
                                    userField.getName(), syntheticFieldName));

                        } else {
                            edits.add(new AddSyntheticFieldEdit(userField.getSchemaClass().getName(),
                                    userField.getName(), syntheticFieldName));
                        }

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
