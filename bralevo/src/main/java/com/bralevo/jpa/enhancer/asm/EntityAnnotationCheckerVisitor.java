/*
 * Class visitor that only records whether a class carries entity, mapped-superclass or embeddable
 * annotations, judged by the descriptors JpaAnnotations recognises. The flags are set and never
 * cleared, so each instance suits reading a single class.
 */
package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.annotations.JpaAnnotations;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public class EntityAnnotationCheckerVisitor extends ClassVisitor {

    private boolean annotatedWithEntity = false;
    private boolean annotatedWithMappedSuperclass = false;
    private boolean annotatedWithEmbeddable = false;

    public EntityAnnotationCheckerVisitor() {
        super(Opcodes.ASM9);
    }

    public boolean isAnnotatedWithEntity() {
        return annotatedWithEntity;
    }

    public boolean isAnnotatedWithMappedSuperclass() {
        return annotatedWithMappedSuperclass;
    }

    public boolean isAnnotatedWithEmbeddable() {
        return annotatedWithEmbeddable;
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        if (JpaAnnotations.isEntityAnnotation(desc)) {
            annotatedWithEntity = true;
        }
        if (JpaAnnotations.isMappedSuperclassAnnotation(desc)) {
            annotatedWithMappedSuperclass = true;
        }
        if (JpaAnnotations.isEmbeddableAnnotation(desc)) {
            annotatedWithEmbeddable = true;
        }
        // Returning null tells ASM to skip the annotation's values, which this check does not
        // need.
        return null;
    }
}
