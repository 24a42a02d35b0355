package com.bralevo.query.ast.types;

/**
 * Type of the NULL literal and of a parameter bound to null.
 */
public final class NullResultType implements ResultType {

    public static final NullResultType INSTANCE = new NullResultType();

    private NullResultType() {
    }

    @Override
    public <C, R> R accept(ResultTypeVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public String toString() {
        return "NULL";
    }
}
