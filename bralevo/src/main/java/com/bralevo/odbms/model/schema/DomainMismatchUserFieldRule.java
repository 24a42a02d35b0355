/*
 * Rejects any field whose mismatches include code 10, throwing a FIELD_DOMAIN_MISMATCH
 * SchemaException that names the user field and datastore field of the first such mismatch. It
 * never adds edits and never marks mismatches as compensated.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaFieldMismatch;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

final class DomainMismatchUserFieldRule extends AbstractSchemaEditRule
		implements SchemaFieldEditRule {

	private static final String LOGNAME = DomainMismatchUserFieldRule.class
			.getName();

	@Override
	public void apply(UserSchemaMismatchCollection.ClassDetails.FieldDetails details,
			SchemaEditCollection edits, int options) {

		if (LOGGING) {
			LOGGER.entering(LOGNAME, "apply", details.getSchemaField());
		}
		// Get the reference domain mismatches that this rule applies to
		UserSchemaFieldMismatch[] fieldMismatches = getMismatches(
				details.getMismatches(),
				10);
		// An empty filtered array means the rule passes silently and leaves both the edits and the
		// mismatches untouched.
		if (fieldMismatches.length > 0) {
			// we only need to report the first one
			throw PackageHelper.logException(LOGNAME, "apply", new SchemaException(
					"FIELD_DOMAIN_MISMATCH", new Object[] {
							fieldMismatches[0].getUserField(),
							fieldMismatches[0].getDatastoreField() }));
		}
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "apply");
		}
	}

}
