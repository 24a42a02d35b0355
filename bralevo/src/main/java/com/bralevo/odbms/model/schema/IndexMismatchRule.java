/*
 * Converts a class's index mismatches into index edits. Plain index mismatches are always
 * converted. Index name mismatches are converted only when the DROP_INDEXES_OPTION bit is set;
 * otherwise the first one aborts with an INDEX_NAME_MISMATCH exception. Each converted mismatch
 * goes through createEdits, which refuses any change of main index type and emits either a create
 * or a remove-then-create pair. When no edit results, it flags the datastore index as not defined
 * in the user schema.
 */
package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.DatastoreSchemaIndex;
import com.bralevo.odbms.model.DatastoreSchemaIndexImpl;
import com.bralevo.odbms.model.SchemaIndex;
import com.bralevo.odbms.model.SchemaIndexType;
import com.bralevo.odbms.model.UserSchemaClassMismatch;
import com.bralevo.odbms.model.UserSchemaIndex;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

final class IndexMismatchRule extends AbstractSchemaEditRule implements
		SchemaClassEditRule {

	private static final String LOGNAME = IndexMismatchRule.class.getName();

	@Override
	public void apply(UserSchemaMismatchCollection.ClassDetails details, SchemaEditCollection edits,
			int options) {

		if (LOGGING) {
			LOGGER.entering(LOGNAME, "apply", details.getSchemaClass());
		}
		// Apply rule for index mismatches
		UserSchemaClassMismatch[] indexMismatches = getMismatches(details
				.getMismatches(), UserSchemaClassMismatch.INDEX_MISMATCH);
		for (int i = 0; i < indexMismatches.length; i++) {
			createEdits(indexMismatches[i], details, edits, options);
		}

		// Check for index name mismatches
		UserSchemaClassMismatch[] indexNameMismatches = getMismatches(details
				.getMismatches(), UserSchemaClassMismatch.INDEX_NAME_MISMATCH);
		if (indexNameMismatches.length > 0) {
			// options is a bit set, and only the DROP_INDEXES_OPTION bit is tested here, so other
			// bits do not change this choice.
			if ((options & SchemaEditFactory.DROP_INDEXES_OPTION) == 0) {
				// Throw error if not specified in options
				DatastoreSchemaIndex datastoreIndex = (DatastoreSchemaIndex) indexNameMismatches[0]
						.getValues()[0];
				UserSchemaIndex userIndex = (UserSchemaIndex) indexNameMismatches[0]
						.getValues()[1];
				throw PackageHelper.logException(LOGNAME, "apply", new SchemaException(
						"INDEX_NAME_MISMATCH", new Object[] {
								details.getSchemaClass(),
								userIndex.getIndexName(),
								datastoreIndex.getIndexName() }));
			} else {
				for (int i = 0; i < indexNameMismatches.length; i++) {
					createEdits(indexNameMismatches[i], details, edits, options);
				}
			}
		}

		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "apply");
		}
	}

	private void createEdits(UserSchemaClassMismatch mismatch,
			UserSchemaMismatchCollection.ClassDetails details, SchemaEditCollection edits, int options) {

		// The mismatch is marked compensated before any check runs, so it counts as handled even
		// when the type check below throws.
		mismatch.setCompensated(true);

		boolean editCreated = false;
		DatastoreSchemaIndex datastoreIndex = (DatastoreSchemaIndex) mismatch
				.getValues()[0];
		UserSchemaIndex userIndex = (UserSchemaIndex) mismatch.getValues()[1];
		// This check runs for both codes. The main type of an existing index cannot change, so a
		// main type difference throws instead of producing edits.
		if (datastoreIndex != null
				&& userIndex != null
				&& getMainIndexType(datastoreIndex) != getMainIndexType(userIndex)) {
			// The type of an existing index can't be changed
			throw PackageHelper.logException(LOGNAME, "apply", new SchemaException(
					"INVALID INDEX CHANGE", new Object[] {
							details.getUserSchemaClass(),
							userIndex.toString() }));
		}

		// For INDEX_MISMATCH with no datastore index and a user index present, a new index is
		// created. When both are present, the old index is removed and recreated with reason
		// REDEFINED. An INDEX_NAME_MISMATCH never enters this block.
		if (mismatch.getCode() == UserSchemaClassMismatch.INDEX_MISMATCH
				&& (datastoreIndex == null || userIndex != null)) {
			if (datastoreIndex == null && userIndex != null) {
				// Need to create a new index
				editCreated = true;
				edits.addIndexEdit(new CreateIndexEdit(userIndex.getIndexName(),
						userIndex.getIndexedSchemaClass().getName(), userIndex
								.getQualifiedFieldNames(), userIndex
								.getIndexType(), AbstractUpdateIndexEdit.UpdateReason.NEW, userIndex
								.getIndexApplyMode()));
			} else {
				// The index is redefined, so drop the datastore index and create it again from the user index
				editCreated = true;
				edits.addIndexEdit(new RemoveIndexEdit(datastoreIndex
						.getIndexName(), datastoreIndex
						.getIndexedSchemaClass().getName(), datastoreIndex
						.getQualifiedFieldNames(), datastoreIndex
						.getIndexType(), AbstractUpdateIndexEdit.UpdateReason.REDEFINED));
				edits.addIndexEdit(new CreateIndexEdit(userIndex.getIndexName(),
						userIndex.getIndexedSchemaClass().getName(), userIndex
								.getQualifiedFieldNames(), userIndex
								.getIndexType(), AbstractUpdateIndexEdit.UpdateReason.REDEFINED,
						userIndex.getIndexApplyMode()));
			}
		}
		// Reached for INDEX_NAME_MISMATCH, or when the user index is null. The datastore index is
		// kept and only flagged, which requires it to be a DatastoreSchemaIndexImpl.
		if (!editCreated) {
			((DatastoreSchemaIndexImpl) datastoreIndex)
					.setNotDefinedInUserSchemaModel(true);
		}
	}

	/**
	 * Compares indexes by their encoded flags with bits 0x40 and 0x80 cleared. For example,
	 * encoded flags 0xC5 and 0x05 both yield 0x05, so those two indexes share a main type.
	 */
	private int getMainIndexType(SchemaIndex index) {
		int flag = 0xffffffff;
		flag = flag & MAIN_INDEX_TYPE_BIT_MASK;
		return SchemaIndexType.encodeIndexFlags(index.getIndexType()) & flag;
	}

	/**
	 * ~0xc0 is 0xFFFFFF3F, every bit set except 0x40 and 0x80, so AND-ing it with 0xffffffff in
	 * getMainIndexType leaves it unchanged.
	 */
	private static final int MAIN_INDEX_TYPE_BIT_MASK = ~0xc0;

}
