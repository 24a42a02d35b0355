package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * Handles code-6 (initial value) mismatches by updating the field in the class that declares it.
 */
final class InitValFieldMismatchRule extends AbstractSchemaEditRule implements
		SchemaFieldEditRule {

	private static final String LOGNAME = InitValFieldMismatchRule.class
			.getName();

	@Override
	public void apply(UserSchemaMismatchCollection.ClassDetails.FieldDetails details,
			SchemaEditCollection edits, int options) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "apply", details.getSchemaField());
		}

		UserSchemaFieldMismatch[] mismatches = getMismatches(details.getMismatches(), UserSchemaFieldMismatch.INITVAL_MISMATCH);
		// Mark the mismatches as compensated and add edits for changing the declared fields
		for (int j = 0; j < mismatches.length; j++) {
			// Every code-6 mismatch is marked compensated, including inherited fields that get no
			// edit.
			mismatches[j].setCompensated(true);
			UserSchemaField userField = mismatches[j].getUserField();
			if (!userField.isInherited()) {
				// Dont need to try update inherited fields as the declared field
				// in the super class must be equal for field in the sub class.
				edits.add(new UpdateInitValFieldEdit(userField
						.getSchemaClass().getName(), userField.getName(),
						userField.getInitialValue()));
			}
		}

		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "apply");
		}
	}

}
