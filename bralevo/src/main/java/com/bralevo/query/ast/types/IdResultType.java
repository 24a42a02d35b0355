/*
 * Result type for entity ids, fixed as a primitive long with no element type and shared through
 * one static instance.
 */
package com.bralevo.query.ast.types;

import com.bralevo.jpa.metadata.AttributeMetaData;

/**
 * Simple result type for ids, typed as a primitive {@code long}.
 */
public class IdResultType extends SimpleResultType {

    public static IdResultType INSTANCE = new IdResultType();

    private IdResultType() {
        super(long.class, AttributeMetaData.Category.PRIMITIVE, null);
    }

    /**
     * This override routes ids to the id overloads of a visitor.
     */
    @Override
    public <C, R> R accept(ResultTypeVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public String toString() {
        return description()+"[ID]";
    }
}
