/*
 * Field visitor at the ASM9 API level that discards everything: returning null from
 * visitAnnotation tells ASM to skip the annotation's values, and attributes and the end event are
 * ignored.
 */
package com.bralevo.jpa.enhancer.asm.util;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;

public class EmptyFieldVisitor extends FieldVisitor {

    public EmptyFieldVisitor() {
        super(Opcodes.ASM9);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        return null;
    }

    @Override
    public void visitAttribute(Attribute attr) {
    }

    @Override
    public void visitEnd() {
    }

}
