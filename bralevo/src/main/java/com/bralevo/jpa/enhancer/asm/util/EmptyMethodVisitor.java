package com.bralevo.jpa.enhancer.asm.util;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Method visitor without a delegate: every callback it does not override is ignored, and nested
 * visitors are null.
 */
public class EmptyMethodVisitor extends MethodVisitor {

    public EmptyMethodVisitor() {
        super(Opcodes.ASM9);
    }
}
