/*
 * Callback that emits field-initialising bytecode into a given method visitor.
 */
package com.bralevo.jpa.enhancer.asm;

import org.objectweb.asm.MethodVisitor;

public interface FieldInitializer {
    
    void visitFieldInitializers(MethodVisitor mv, String classInternalName, String superInternalName);

}
