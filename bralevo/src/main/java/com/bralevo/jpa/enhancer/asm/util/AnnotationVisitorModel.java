/*
 * Collects an annotation's values into the attributes map as ASM walks it: plain values by name,
 * nested annotations as child models, enum constants as Enum instances, and arrays as Java arrays.
 * visitAnnotation and visitArray return child models that write their result into this parent only
 * in their visitEnd. An array child reports visitingArray as true, so visit and nested annotations
 * append to its arrayAttributes list instead of the map.
 */
package com.bralevo.jpa.enhancer.asm.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class AnnotationVisitorModel extends AnnotationVisitor {
    public final Map<String, Object> attributes = new HashMap<String, Object>();
    protected final List<Object> arrayAttributes = new ArrayList<Object>();

    public AnnotationVisitorModel() {
        super(Opcodes.ASM9);
    }

    public boolean visitingArray() {
        return false;
    }

    public void visit(String name, Object value) {
        if (visitingArray()) {
            arrayAttributes.add(value);
        } else {
            attributes.put(name, value);
        }
    }

    /**
     * The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
     * assignment, and an unknown name gives null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
        return (T) attributes.get(name);
    }

    public AnnotationVisitor visitAnnotation(final String name, String descr) {
        final AnnotationVisitorModel parent = this;
        return new AnnotationVisitorModel() {
            public void visitEnd() {
                super.visitEnd();

                if (parent.visitingArray()) {
                    parent.arrayAttributes.add(this);
                } else {
                    parent.attributes.put(name, this);
                }
            }
        };
    }

    public AnnotationVisitor visitArray(final String name) {
        final AnnotationVisitorModel parent = this;
        return new AnnotationVisitorModel() {
            public boolean visitingArray() {
                return true;
            }

            @Override
            public void visitEnd() {
                super.visitEnd();
                if (!arrayAttributes.isEmpty()) {
                    // The element type comes from the first element: {"a","b"} becomes a String[2]
                    // stored under name, while an empty array stores nothing, so get returns null
                    // for it.
                    Object array = Array.newInstance(arrayAttributes.get(0).getClass(), arrayAttributes.size());
                    arrayAttributes.toArray((Object[]) array);
                    parent.attributes.put(name, array);
                }
            }
        };
    }

    @Override
    public void visitEnd() {
    }

    public void visitEnum(String name, String typeDesc, String value) {
        try {
            // The enum class is loaded and initialised through the thread's context class loader,
            // and a class it cannot find is rethrown as IllegalStateException.
            Class<? extends Object> clazz = Class.forName(Type.getType(typeDesc).getClassName(), true, Thread
                    .currentThread().getContextClassLoader());
            @SuppressWarnings("unchecked")
            Enum<?> enumValue = Enum.valueOf((Class) clazz, value);
            if (name == null) { // array elements are visited without a name
                arrayAttributes.add(enumValue);
            } else {
                attributes.put(name, enumValue);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
