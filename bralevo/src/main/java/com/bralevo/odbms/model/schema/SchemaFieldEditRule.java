package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * A rule that turns the mismatches of one field into schema edits and marks
 * the mismatches it covers as compensated.
 */
interface SchemaFieldEditRule {

    void apply(UserSchemaMismatchCollection.ClassDetails.FieldDetails details,
            SchemaEditCollection edits, int options);
}
