/*
 * Forwards every result type kind to defaultVisit, so subclasses override only the kinds that need
 * different treatment.
 */
package com.bralevo.query.ast.types;

public abstract class ResultTypeVisitorBase<C, R> implements ResultTypeVisitor<C, R> {

    @Override public R visit(BaseResultType type, C context) { return defaultVisit(type, context); }
    @Override public R visit(NullResultType type, C context) { return defaultVisit(type, context); }
    @Override public R visit(InputParameterResultType type, C context) { return defaultVisit(type, context); }
    @Override public R visit(CompositeResultType type, C context) { return defaultVisit(type, context); }
    @Override public R visit(IdResultType type, C context) { return defaultVisit(type, context); }

    /**
     * Receives the visited type and the context unchanged for any kind a subclass does not
     * override.
     */
    protected abstract R defaultVisit(ResultType type, C context);
}
