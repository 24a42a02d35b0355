/*
 * Represents a query parameter addressed by number; it reports the POSITIONAL kind, uses the
 * number as its id, and dispatches both to query-node visitors and to selectable visitors with an
 * extra parameter.
 */
package com.bralevo.query.ast;

/**
 * Positional input parameter.
 *
 */
public class PositionalInputParameter implements InputParameter {

    public final int pos;

    public PositionalInputParameter(int pos) {
        this.pos = pos;
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public <P, R> R accept(SelectableVisitor<P, R> visitor, P param) {
        return visitor.visit(this, param);
    }

    @Override
    public String id() {
        // The id is the number in decimal, so position 2 gives the id "2".
        return String.valueOf(pos);
    }

    @Override
    public InputParameterType type() {
        return InputParameterType.POSITIONAL;
    }

    @Override
    public String toString() {
        // Prints with a leading question mark, so position 3 prints as ?3.
        return "?" + pos;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        PositionalInputParameter other = (PositionalInputParameter) obj;
        return this.pos == other.pos;
    }

    @Override
    public int hashCode() {
        // The position itself serves as the hash, which agrees with equals since equality compares
        // only the position.
        return pos;
    }
}
