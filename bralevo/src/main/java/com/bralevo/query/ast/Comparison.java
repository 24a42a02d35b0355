/*
 * Holds one comparison as three final fields. Equality and hashing use all three, so two parses of
 * the same comparison compare equal, and accept hands the node to the Comparison overload of the
 * visitor.
 */
package com.bralevo.query.ast;

/**
 * Comparison of two operands, e.g. e.age &gt;= 18, e.name LIKE 'A%' or e.id IN (1, 2).
 *
 */
public class Comparison implements Condition {

    public final ComparisonOperand left;
    public final ComparisonOperator op;
    public final ComparisonOperand right;

    public Comparison(ComparisonOperand left, ComparisonOperator op, ComparisonOperand right) {
        this.left = left;
        this.op = op;
        this.right = right;
    }

    @Override
    public String toString() {
        return left + " " + op + " " + right;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The exact-class check means an instance of a subclass never equals a plain Comparison,
        // even with the same operands.
        if (obj == null || obj.getClass() != getClass()) return false;
        Comparison other = (Comparison) obj;
        return op == other.op && left.equals(other.left) && right.equals(other.right);
    }

    @Override
    public int hashCode() {
        // Left, op and right get different factors, so swapping the operands (a < b against b < a)
        // usually changes the hash.
        return (31 * left.hashCode() + op.hashCode()) * 23 + right.hashCode();
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }
}
