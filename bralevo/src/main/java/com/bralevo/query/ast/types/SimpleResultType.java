/*
 * Base for result types described by a Java type, an attribute category and an optional element
 * type, giving subclasses equality over those three fields and a readable description.
 */
package com.bralevo.query.ast.types;

import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.util.ClassUtils;

import java.lang.reflect.Type;

public abstract class SimpleResultType implements ResultType {
    public final Type type;
    public final AttributeMetaData.Category category;
    public final Type elementType;

    protected SimpleResultType(Type type, AttributeMetaData.Category category, Type elementType) {
        this.type = type;
        this.category = category;
        this.elementType = elementType;

    }

    public final boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj != null && getClass() == obj.getClass()) {
            SimpleResultType other = (SimpleResultType) obj;
            // Fields are compared by reference, so only identical Type objects match, and the
            // getClass check keeps different subclasses unequal.
            return type == other.type && category == other.category && elementType == other.elementType;
        }
        return false;
    }

    /**
     * type must be non-null here; a null elementType adds 0.
     */
    public final int hashCode() {
        return
                31 * type.hashCode() +
                        19 * category.hashCode() +
                        (elementType == null ? 0 : elementType.hashCode());
    }

    /**
     * A null element type is shown as ?, giving name<?>:[category].
     */
    protected String description() {
        return
                ClassUtils.getName(type) + "<" + (elementType == null ? "?" : ClassUtils.getName(elementType)) + ">:[" +
                        category + "]";
    }


}
