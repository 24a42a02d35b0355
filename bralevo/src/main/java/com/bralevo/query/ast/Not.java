/*
 * Wraps one condition so that it is negated, with equality and hashing decided entirely by the
 * wrapped condition.
 */
package com.bralevo.query.ast;

/**
 * NOT condition.
 *
 */
public class Not implements Condition {

    public final Condition node;

    public Not(Condition node) {
        this.node = node;
    }

    @Override
    public String toString() {
        return "NOT " + node;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || obj.getClass() != getClass()) return false;
        Not other = (Not) obj;
        return node.equals(other.node);
    }

    @Override
    public int hashCode() {
        // Negating the wrapped hash keeps equal NOT nodes hashing alike, e.g. an inner hash of 7
        // gives -7.
        return -node.hashCode();
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }
}
