/*
 * Keeps the element types of an IN list in order and lets callers walk them with for-each. The
 * list is stored as given, and equality, hash and string form all follow List's rules.
 */
package com.bralevo.query.ast.types;

import java.util.Iterator;
import java.util.List;

/**
 * Type of an IN literal list: the types of its elements in list order.
 */
public class CompositeResultType implements ResultType, Iterable<ResultType> {

    private final List<ResultType> types;

    public CompositeResultType(List<ResultType> types) {
        this.types = types;
    }

    @Override
    public <C, R> R accept(ResultTypeVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public Iterator<ResultType> iterator() {
        // Iterates the list passed to the constructor, in list order.
        return types.iterator();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        // Lists compare element by element, so [int, String] and [String, int] differ, and a
        // repeated type counts twice.
        return types.equals(((CompositeResultType) obj).types);
    }

    @Override
    public int hashCode() {
        return types.hashCode();
    }

    @Override
    public String toString() {
        // Prints in List.toString brackets, with each element in its own string form.
        return types.toString();
    }
}
