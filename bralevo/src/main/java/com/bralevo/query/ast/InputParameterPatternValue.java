/*
 * Adapts an input parameter to the LIKE pattern interface. accept picks the parameter overload of
 * a LikePatternValueVisitor, and primary hands back the parameter so callers can treat it like any
 * other literal primary.
 */
package com.bralevo.query.ast;

/**
 * LIKE pattern given as an input parameter; its value is converted when the parameters are bound.
 */
public class InputParameterPatternValue implements LikePatternValue {

    public final InputParameter pattern;

    public InputParameterPatternValue(InputParameter pattern) {
        this.pattern = pattern;
    }

    @Override
    public <C, R> R accept(LikePatternValueVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public LiteralPrimary primary() {
        // Returns the wrapped parameter itself, not a copy, so later lookups keyed on it match
        // other uses of the same parameter.
        return pattern;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || obj.getClass() != getClass()) return false;
        // Equal exactly when the wrapped parameters are equal, so two wrappers of the same :p
        // match.
        return pattern.equals(((InputParameterPatternValue) obj).pattern);
    }

    @Override
    public int hashCode() {
        return pattern.hashCode();
    }

    @Override
    public String toString() {
        return pattern.toString();
    }
}
