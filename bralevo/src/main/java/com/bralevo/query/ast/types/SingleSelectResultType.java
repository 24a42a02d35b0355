package com.bralevo.query.ast.types;

/**
 * Result of a query with one select item, typed by that item.
 */
public class SingleSelectResultType implements SelectResultType {

    public final SimpleResultType type;

    public SingleSelectResultType(SimpleResultType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type.toString();
    }
}
