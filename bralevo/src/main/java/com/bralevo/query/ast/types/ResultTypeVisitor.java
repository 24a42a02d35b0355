/*
 * Visitor over the five result type kinds, passing a context of type C and returning R.
 */
package com.bralevo.query.ast.types;

public interface ResultTypeVisitor<C, R> {
    R visit(BaseResultType type, C context);
    R visit(NullResultType type, C context);
    R visit(InputParameterResultType type, C context);
    R visit(CompositeResultType type, C context);
    R visit(IdResultType type, C context);
}
