/*
 * Adds per-instance plumbing to an entity class: a protected state-manager field, a transient byte
 * intercept flag set to 0, final accessors for both, version accessors built by
 * VersionAnnotationHandler, and a clone override. visitMethod renames the class's own
 * parameterless clone to _vjpaOriginalClone and remembers its descriptor. visitEnd then emits a
 * new clone with that descriptor. The generated clone gives the copy whatever state manager
 * preClone returns, or null, and clears its intercept flag.
 */
package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.spi.EntityReflector;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import static org.objectweb.asm.Opcodes.*;

public class TopLevelPersistenceCapableEnhancer extends EnhancerClassAdapter {

    private final ClassMetaDataImpl ci;
    /**
     * Becomes true when visitMethod renames the class's own clone; addMethodClone then calls that
     * body instead of the superclass's clone.
     */
    private boolean hasOwnCloneMethod;
    /**
     * Descriptor of the generated clone: the Object-returning default, unless the class declares a
     * covariant clone such as ()Lcom/x/Order;, whose return type is then kept.
     */
    private String cloneDesc = "()Ljava/lang/Object;";

    public TopLevelPersistenceCapableEnhancer(ClassVisitor cv, ClassMetaDataImpl ci) {
        super(cv);
        this.ci = ci;
    }

    protected void visitFieldDeclaration() {
        addFieldStateManager();
        addFieldIntercept();
        super.visitFieldDeclaration();
    }

    public void visitEnd() {
        addMethodGetStateManager();
        addMethodSetStateManager();
        addMethodGetIntercept();
        addMethodSetIntercept();
        addMethodSetVersion();
        addMethodGetVersion();
        // addMethodClone runs in visitEnd because cloneDesc and hasOwnCloneMethod are settled only
        // after every original method has passed through visitMethod.
        addMethodClone();

        super.visitEnd();
    }

    private void addMethodGetVersion() {
        MethodVisitor mv = visitMethod(
                ACC_PUBLIC,
                "_vjpaGetVersion", "()I", null, null);
        mv.visitCode();
        new VersionAnnotationHandler.Getter().inject(mv, ci);
        mv.visitEnd();
    }

    private void addMethodSetVersion() {
        MethodVisitor mv = visitMethod(
                ACC_PUBLIC, "_vjpaSetVersion", "(I)V", null, null);
        mv.visitCode();
        new VersionAnnotationHandler.Setter().inject(mv, ci);
        mv.visitEnd();
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Only a clone without parameters is renamed to _vjpaOriginalClone, keeping the class's
        // own body and descriptor; any return type matches, and overloads with parameters pass
        // through unchanged. The compiler's bridge for a covariant clone stays as it is and calls
        // the generated clone, which takes the same descriptor.
        if ("clone".equals(name) && (access & ACC_BRIDGE) == 0) {
            Type returnType = Type.getReturnType(desc);
            // Rebuilds the descriptor with no parameters: ()Lcom/x/Order; comes back unchanged and
            // is renamed, while (Z)Ljava/lang/Object; becomes ()Ljava/lang/Object; and does not
            // match.
            String methodDesc = Type.getMethodDescriptor(returnType);
            if (methodDesc.equals(desc)) {
                name = "_vjpaOriginalClone";
                hasOwnCloneMethod = true;
                cloneDesc = desc;
            }
        }
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

    private void addMethodClone() {
        // Calls super.visitMethod directly so the renaming override does not catch this generated
        // clone.
        MethodVisitor mv = super.visitMethod(
                ACC_PUBLIC, "clone", cloneDesc, null, new String[]{"java/lang/CloneNotSupportedException"});
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        if (hasOwnCloneMethod) {
            mv.visitMethodInsn(INVOKESPECIAL, ci.getInternalName(), "_vjpaOriginalClone", cloneDesc);//call original clone
        } else {
            // Without its own clone, the class uses the superclass's clone; when that is
            // Object.clone, a class not implementing Cloneable gets CloneNotSupportedException,
            // which the declared throws clause allows.
            mv.visitMethodInsn(INVOKESPECIAL, superInternalName, "clone", "()Ljava/lang/Object;");  //call superclass clone
        }
        mv.visitTypeInsn(CHECKCAST, "com/bralevo/jpa/spi/PersistenceCapable");
        mv.visitVarInsn(ASTORE, 1);
        // Local 2 holds the state manager for the copy and stays null when the original has none.
        mv.visitInsn(ACONST_NULL);
        mv.visitVarInsn(ASTORE, 2);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, ci.getInternalName(), EntityReflector.STATE_MANAGER_FIELD_NAME, EnhancerAsmConstants.STATE_MANAGER_TYPE.getDescriptor());
        Label l2 = new Label();
        // Only an attached state manager is asked: preClone receives the copy and returns the
        // manager to install on it.
        mv.visitJumpInsn(IFNULL, l2);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, ci.getInternalName(), EntityReflector.STATE_MANAGER_FIELD_NAME, EnhancerAsmConstants.STATE_MANAGER_TYPE.getDescriptor());
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEINTERFACE, EnhancerAsmConstants.STATE_MANAGER_TYPE.getInternalName(), "preClone", Type.getMethodDescriptor(EnhancerAsmConstants.STATE_MANAGER_TYPE, new Type[]{EnhancerAsmConstants.PERSISTENCE_CAPABLE_TYPE}));
        mv.visitVarInsn(ASTORE, 2);
        mv.visitLabel(l2);
        // The manager is written to the copy even when null, because the shallow field copy would
        // otherwise leave it pointing at the original's manager.
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitMethodInsn(INVOKEINTERFACE, "com/bralevo/jpa/spi/PersistenceCapable", "_vjpaSetStateManager", Type.getMethodDescriptor(Type.VOID_TYPE, new Type[]{EnhancerAsmConstants.STATE_MANAGER_TYPE}));
        mv.visitVarInsn(ALOAD, 1);
        // The copy's intercept flag is reset to 0, the same value the field initializer gives a
        // new instance.
        mv.visitInsn(ICONST_0);
        mv.visitMethodInsn(INVOKEINTERFACE, "com/bralevo/jpa/spi/PersistenceCapable", "_vjpaSetIntercept", "(B)V");
        mv.visitVarInsn(ALOAD, 1);
        // Casts back to the declared return type so the result matches cloneDesc.
        mv.visitTypeInsn(CHECKCAST, Type.getReturnType(cloneDesc).getInternalName());
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void addMethodSetIntercept() {
        MethodVisitor mv = visitMethod(
                ACC_PUBLIC + ACC_FINAL, "_vjpaSetIntercept", "(B)V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ILOAD, 1);
        mv.visitFieldInsn(PUTFIELD, ci.getInternalName(),
                "_vjpaIntercept", "B");
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void addMethodGetIntercept() {
        MethodVisitor mv = visitMethod(
                ACC_PUBLIC + ACC_FINAL, "_vjpaGetIntercept", "()B", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, ci.getInternalName(),
                "_vjpaIntercept", "B");
        mv.visitInsn(IRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void addMethodSetStateManager() {
        MethodVisitor mv = visitMethod(
                ACC_PUBLIC + ACC_FINAL, "_vjpaSetStateManager", "(Lcom/bralevo/jpa/spi/StateManager;)V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitFieldInsn(PUTFIELD, ci.getInternalName(), EntityReflector.STATE_MANAGER_FIELD_NAME,
                EnhancerAsmConstants.STATE_MANAGER_TYPE.getDescriptor());
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void addMethodGetStateManager() {
        MethodVisitor mv = visitMethod(
                ACC_PUBLIC + ACC_FINAL, "_vjpaGetStateManager",
                "()Lcom/bralevo/jpa/spi/StateManager;", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, ci.getInternalName(), EntityReflector.STATE_MANAGER_FIELD_NAME,
                EnhancerAsmConstants.STATE_MANAGER_TYPE.getDescriptor());
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void addFieldIntercept() {
        // Transient keeps the flag out of Java serialization.
        FieldVisitor fv = visitField(ACC_TRANSIENT + ACC_PROTECTED, EntityReflector.INTERCEPT_FIELD_NAME, "B", null, null);
        fv.visitEnd();
        // The registered initializer writes 0 into the intercept field of this.
        addFieldInitializer(new FieldInitializer() {

            public void visitFieldInitializers(MethodVisitor mv, String classInternalName, String superInternalName) {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitInsn(ICONST_0);
                mv.visitFieldInsn(PUTFIELD, ci.getInternalName(),
                        EntityReflector.INTERCEPT_FIELD_NAME, "B");
            }
        });
    }

    private void addFieldStateManager() {
        FieldVisitor fv = visitField(ACC_PROTECTED, EntityReflector.STATE_MANAGER_FIELD_NAME,
                EnhancerAsmConstants.STATE_MANAGER_TYPE.getDescriptor(), null, null);
        fv.visitEnd();
    }
}
