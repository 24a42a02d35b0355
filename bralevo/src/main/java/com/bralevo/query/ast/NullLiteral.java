/*
 * Singleton for NULL. The private constructor keeps INSTANCE the only object, so identity
 * comparison is enough and equals is left to Object.
 */
package com.bralevo.query.ast;

/**
 * The NULL of IS NULL. There is one shared instance.
 */
public final class NullLiteral implements Primary {

    public static final NullLiteral INSTANCE = new NullLiteral();

    private NullLiteral() {
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public <P, R> R accept(SelectableVisitor<P, R> visitor, P param) {
        // Dispatches to the primary overload of a SelectableVisitor.
        return visitor.visit(this, param);
    }

    @Override
    public String toString() {
        return "NULL";
    }
}
