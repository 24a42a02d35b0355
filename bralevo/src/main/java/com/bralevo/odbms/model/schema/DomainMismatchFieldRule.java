/*
 * Turns a field's domain and repfactor mismatches into datastore edits, marking each handled
 * mismatch as compensated. Inherited datastore fields get no edit. A domain mismatch between two
 * non-primitive domains becomes an in-place domain update, and every other case removes the field
 * and adds it again.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

final class DomainMismatchFieldRule extends AbstractSchemaEditRule implements
		SchemaFieldEditRule {

	private static final String LOGNAME = DomainMismatchFieldRule.class
			.getName();

	@Override
	public void apply(UserSchemaMismatchCollection.ClassDetails.FieldDetails details,
			SchemaEditCollection edits, int options) {

		if (LOGGING) {
			LOGGER.entering(LOGNAME, "apply", details.getSchemaField());
		}
		UserSchemaFieldMismatch[] mismatches = details.getMismatches();
		// Add edits to change the datastore domains and mark the mismatches as compensated.
		for (int i = 0; i < mismatches.length; i++) {
			// Mismatches that are already compensated are skipped, and codes other than the two
			// cases below fall through the switch with no effect.
			if (!mismatches[i].isCompensated()) {
				switch (mismatches[i].getCode()) {
				case UserSchemaFieldMismatch.REPFACTOR_MISMATCH:
				case UserSchemaFieldMismatch.DOMAIN_MISMATCH:
					mismatches[i].setCompensated(true);

					DatastoreSchemaField datastoreField = mismatches[i]
							.getDatastoreField();
					UserSchemaField userField = mismatches[i].getUserField();
					if (datastoreField.isInherited()) {
						mismatches[i].setCompensated(true);
					} else if (!datastoreField.getDomain().isPrimitive()
							&& !userField.getDomain().isPrimitive()
							&& mismatches[i].getCode() == UserSchemaFieldMismatch.DOMAIN_MISMATCH) {
						// For example, a field whose domain changes from one class type to another
						// keeps its data through UpdateDomainFieldEdit. A repfactor mismatch, or
						// any change where either domain is primitive, takes the remove-and-add
						// branch instead.
						edits.add(new UpdateDomainFieldEdit(datastoreField
								.getSchemaClass().getName(), datastoreField
								.getName(), userField.getDomain().getName()));
					} else {
						// The field is recreated, so its data will be lost.
						edits.add(new RemoveFieldEdit(datastoreField
								.getSchemaClass().getName(), datastoreField
								.getName()));
						edits.add(new AddFieldEdit(datastoreField
								.getSchemaClass().getName(), datastoreField
								.getName()));
					}
					break;
				}
			}
		}
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "apply");
		}
	}

}
