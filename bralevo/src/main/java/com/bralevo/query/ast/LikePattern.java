/*
 * Holds a LIKE comparison operand: a pattern value and an optional escape character, where null
 * means no escape character is given.
 */
package com.bralevo.query.ast;

public class LikePattern implements ComparisonOperand {

    public final LikePatternValue pattern;
    public final Character escapeChar;

    public LikePattern(LikePatternValue pattern, Character escapeChar) {
        this.pattern = pattern;
        this.escapeChar = escapeChar;
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        // The escape character, when set, follows the pattern in square brackets, so a pattern
        // with escape '!' prints as the pattern text followed by [!].
        return pattern + (escapeChar == null ? "" : ("[" + escapeChar + "]"));
    }

    @Override
    public int hashCode() {
        // The pattern hash is scaled by 23 and the escape hash added, with 0 standing in when
        // there is no escape character.
        return pattern.hashCode() * 23 + (escapeChar == null ? 0 : escapeChar.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        LikePattern other = (LikePattern) obj;
        if (!this.pattern.equals(other.pattern)) {
            return false;
        }
        // A null escape character only equals another null, and a set one is compared with equals.
        return this.escapeChar == null ? other.escapeChar == null : this.escapeChar.equals(other.escapeChar);
    }
}
