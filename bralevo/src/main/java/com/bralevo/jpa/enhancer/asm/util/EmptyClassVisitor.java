package com.bralevo.jpa.enhancer.asm.util;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Class visitor without a delegate: every callback it does not override is ignored, and nested
 * visitors are null.
 */
public class EmptyClassVisitor extends ClassVisitor {

    public EmptyClassVisitor() {
        super(Opcodes.ASM9);
    }
}
