/*
 * Adapts a string literal to the LIKE pattern interface. accept picks the literal overload of a
 * LikePatternValueVisitor, and primary returns the literal itself.
 */
package com.bralevo.query.ast;

/**
 * LIKE pattern given as a string literal, still in JPQL wildcard syntax.
 */
public class StringLiteralPatternValue implements LikePatternValue {

    public final Literal<String> pattern;

    public StringLiteralPatternValue(Literal<String> pattern) {
        this.pattern = pattern;
    }

    @Override
    public <C, R> R accept(LikePatternValueVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public LiteralPrimary primary() {
        return pattern;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || obj.getClass() != getClass()) return false;
        // Delegates to Literal.equals, so both the type and the pattern text must match.
        return pattern.equals(((StringLiteralPatternValue) obj).pattern);
    }

    @Override
    public int hashCode() {
        return pattern.hashCode();
    }

    @Override
    public String toString() {
        // Prints through Literal.toString, so the pattern A% shows as 'A%' with quotes.
        return pattern.toString();
    }
}
