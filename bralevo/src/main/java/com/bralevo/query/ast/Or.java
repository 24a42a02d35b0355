/*
 * Binary OR of two conditions. toString wraps each OR in parentheses, so nested conditions print
 * unambiguously, e.g. (a OR (b OR c)).
 */
package com.bralevo.query.ast;

/**
 * OR condition.
 *
 */
public class Or implements Condition {

    public final Condition left;
    public final Condition right;

    public Or(Condition left, Condition right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public String toString() {
        return "(" + left + " OR " + right + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || obj.getClass() != getClass()) return false;
        Or other = (Or) obj;
        // Operands are compared by position, so a OR b does not equal b OR a even though they mean
        // the same.
        return left.equals(other.left) && right.equals(other.right);
    }

    @Override
    public int hashCode() {
        // A different factor than And, so AND and OR of the same operands hash apart.
        return 37 * left.hashCode() + right.hashCode();
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }
}
