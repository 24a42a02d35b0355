/*
 * Static helpers that build base result types, filling in a null element type and, when no
 * category is given, deriving the category from the type.
 */
package com.bralevo.query.ast.types;

import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.util.ClassUtils;

import java.lang.reflect.Type;

/**
 * Helper methods to instantiate result type instances.
 */
public class ResultTypeFactory {

    public static <T> BaseResultType base(Type type, AttributeMetaData.Category category, Type elementType) {
        return new BaseResultType(type, category, elementType);
    }

    public static <T> BaseResultType base(Type type, AttributeMetaData.Category category) {
        return base(type, category, null);
    }

    /**
     * Primitive types get the PRIMITIVE category and all others SINGLE_REFERENCE, both without an
     * element type.
     */
    public static <T> BaseResultType base(Type type) {
        return base(type, ClassUtils.isPrimitive(type) ? AttributeMetaData.Category.PRIMITIVE
                                                       : AttributeMetaData.Category.SINGLE_REFERENCE);
    }

    private ResultTypeFactory() {
    }
}
