/*
 * The entry point for type checking: check runs a new checker visitor over a query root, using the
 * given node types and entity name resolver. The class cannot be instantiated.
 */
package com.bralevo.query.ast.check;

import com.bralevo.jpa.metadata.EntityNameResolver;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.types.ASTTypes;

public class ASTTypeChecker {

    private ASTTypeChecker() {
    }

    public static void check(final QueryRootNode root, final ASTTypes astTypes, EntityNameResolver entityNameResolver) {
        root.accept(new ASTTypeCheckerVisitor(astTypes, entityNameResolver));
    }
}
