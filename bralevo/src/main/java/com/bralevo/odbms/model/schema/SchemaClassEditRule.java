package com.bralevo.odbms.model.schema;

import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaMismatchCollection;

/**
 * A rule that turns the class mismatches of one class into schema edits and
 * marks the mismatches it covers as compensated.
 */
interface SchemaClassEditRule {

    void apply(UserSchemaMismatchCollection.ClassDetails details,
            SchemaEditCollection edits, int options, SchemaEditor editor);
}
