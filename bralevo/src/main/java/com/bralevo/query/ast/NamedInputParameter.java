/*
 * Represents :name in a query. It gives its name as its id and NAMED as its kind, and prints back
 * as :name. It takes part in both the QueryNodeVisitor and the SelectableVisitor dispatch.
 */
package com.bralevo.query.ast;

/**
 * Named input parameter.
 *
 */
public class NamedInputParameter implements InputParameter {

    public final String name;

    public NamedInputParameter(String name) {
        this.name = name;
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public <P, R> R accept(SelectableVisitor<P, R> visitor, P param) {
        // As an input parameter is a Primary, this call resolves to the primary overload of the
        // visitor, never the FieldPath one.
        return visitor.visit(this, param);
    }

    @Override
    public String id() {
        return name;
    }

    @Override
    public InputParameterType type() {
        return InputParameterType.NAMED;
    }

    @Override
    public String toString() {
        // For example, the name age prints as :age, matching the query text it came from.
        return ":" + name;
    }

    /**
     * Every use of :name in a query is the same parameter, so equality is by name.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        // A null name would make equals and hashCode throw, so callers must pass a name.
        return name.equals(((NamedInputParameter) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
