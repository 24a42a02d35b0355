package com.bralevo.query.ast.check;

import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.types.ASTTypes;

/**
 * Helper class which takes an AST and a structure containing its type information and checks
 * whether this AST is supported.
 */
public class TypeSupportChecker {

    /**
     * Checks the given AST for supportedness.
     *
     * @param root the AST to check
     * @param astTypes the type information for the AST
     * @throws NotImplementedException if some feature required by the AST is not implemented yet.
     * @throws NotSupportedException if some feature required by the AST is not supported by the
     *                               persistence mechanism.
     */
    public static void check(QueryRootNode root, ASTTypes astTypes) {
        // A new visitor is created per check because it carries the acceptLoids position state
        // during the walk.
        root.accept(new TypeSupportCheckerVisitor(astTypes));
    }

    private TypeSupportChecker() {
    }
}
