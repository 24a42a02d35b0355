package com.bralevo.query.ast.resolve;

import com.bralevo.query.ast.FieldPath;
import com.bralevo.query.ast.types.SimpleResultType;

import java.util.Map;

/**
 * Resolves the types of dereferenced field paths evaluated in the context of
 * an entity. Implementations may come from different sources such as metadata.
 * <p>
 * The results are normally added to an {@link com.bralevo.query.ast.types.ASTTypes}.
 */
interface ASTFieldTypeResolver {

    /**
     * Determines the type of every field in the dereferenced field path
     * starting from a starting entity type.
     *
     * @return A map from every possible field path starting from
     * <code>fieldPath.root</code> to the type of each of these paths.
     */
    Map<FieldPath, SimpleResultType> typesFor(String entityName, FieldPath fieldPath);

}
