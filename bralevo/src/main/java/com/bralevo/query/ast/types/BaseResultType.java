package com.bralevo.query.ast.types;

import com.bralevo.jpa.metadata.AttributeMetaData;

import java.lang.reflect.Type;

/**
 * Ordinary type of a path, literal or function: its Java type, its category and, for collections,
 * the element type.
 */
public class BaseResultType extends SimpleResultType {

    public BaseResultType(Type type, AttributeMetaData.Category category, Type elementType) {
        super(type, category, elementType);
    }

    @Override
    public <C, R> R accept(ResultTypeVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public String toString() {
        return description();
    }
}
