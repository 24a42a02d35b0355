/*
 * Holds an AND of two conditions with value equality, an order-sensitive hash and visitor
 * dispatch.
 */
package com.bralevo.query.ast;

/**
 * AND condition.
 *
 */
public class And implements Condition {

    public final Condition left;
    public final Condition right;

    public And(Condition left, Condition right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public String toString() {
        return "(" + left + " AND " + right + ")";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Exact class comparison means a subclass instance never equals an And.
        if (obj == null || obj.getClass() != getClass()) return false;
        And other = (And) obj;
        return left.equals(other.left) && right.equals(other.right);
    }

    @Override
    public int hashCode() {
        // And(a, b) and And(b, a) may hash and compare differently; operand order counts.
        return 31 * left.hashCode() + right.hashCode();
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }
}
