package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.metadata.ClassMetaDataImpl;

import org.objectweb.asm.MethodVisitor;

/**
 * Writes the body of a generated method, return and visitMaxs included. The caller calls
 * visitCode before and visitEnd after.
 */
public interface MethodInjectionHandler {

    void inject(MethodVisitor mv, ClassMetaDataImpl classMetaData);
}
