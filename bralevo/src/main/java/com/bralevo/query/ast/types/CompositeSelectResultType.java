package com.bralevo.query.ast.types;

import java.util.Arrays;

/**
 * Result of a query with several select items; each row is an Object[] in select order.
 */
public class CompositeSelectResultType implements SelectResultType {

    public final SelectResultType[] types;

    public CompositeSelectResultType(SelectResultType[] types) {
        this.types = types;
    }

    public int size() {
        return types.length;
    }

    @Override
    public String toString() {
        return Arrays.toString(types);
    }
}
