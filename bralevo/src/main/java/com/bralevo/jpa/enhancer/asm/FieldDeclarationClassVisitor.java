package com.bralevo.jpa.enhancer.asm;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import static org.objectweb.asm.Opcodes.*;

/**
 * Head of the enhancer chain. Starts the field declarations of the adapters behind it before the
 * first member of the class, runs their field initializers in every constructor right after the
 * super() or this() call, and their static initializers at the start of the static initializer,
 * which is added when the class has none.
 */
public class FieldDeclarationClassVisitor extends EnhancerClassAdapter {

    private boolean fieldsDeclared;
    private boolean hasStaticInitializer;

    public FieldDeclarationClassVisitor(ClassVisitor cv) {
        super(cv);
    }

    private void declareFields() {
        if (!fieldsDeclared) {
            fieldsDeclared = true;
            visitFieldDeclaration();
        }
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        declareFields();
        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        declareFields();
        return super.visitField(access, name, desc, signature, value);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        declareFields();
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if ("<clinit>".equals(name)) {
            hasStaticInitializer = true;
            return new MethodVisitor(Opcodes.ASM9, mv) {
                @Override
                public void visitCode() {
                    super.visitCode();
                    visitStaticFieldInitializers(this.mv);
                }
            };
        }
        if ("<init>".equals(name)) {
            // The first constructor call that does not belong to a NEW of this constructor is the
            // super() or this() call.
            return new MethodVisitor(Opcodes.ASM9, mv) {
                private int pendingNews;
                private boolean initialized;

                @Override
                public void visitTypeInsn(int opcode, String type) {
                    if (opcode == NEW) {
                        pendingNews++;
                    }
                    super.visitTypeInsn(opcode, type);
                }

                @Override
                public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                    super.visitMethodInsn(opcode, owner, name, desc, itf);
                    if (!initialized && opcode == INVOKESPECIAL && "<init>".equals(name)) {
                        if (pendingNews == 0) {
                            initialized = true;
                            visitFieldInitializers(this.mv);
                        } else {
                            pendingNews--;
                        }
                    }
                }
            };
        }
        return mv;
    }

    @Override
    public void visitEnd() {
        declareFields();
        if (!hasStaticInitializer) {
            MethodVisitor mv = super.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
            mv.visitCode();
            visitStaticFieldInitializers(mv);
            mv.visitInsn(RETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        super.visitEnd();
    }
}
