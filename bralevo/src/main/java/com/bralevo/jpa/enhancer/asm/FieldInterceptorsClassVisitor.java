package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.metadata.AttributeMetaDataImpl;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.metadata.MethodDescriptor;
import com.bralevo.jpa.spi.EntityReflector;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;

import static org.objectweb.asm.Opcodes.*;

/**
 * Routes access to the persistent attributes through the state manager. Every method of the class
 * gets a FieldInterceptorMethodVisitor, which calls the static _vjpaInterceptRead_/Write_ methods
 * written here for each field attribute. The getter and setter of each property attribute are
 * renamed to their _vjpaOriginal names and replaced by intercepting ones that carry their
 * annotations. The class declaring the id, and every top-level class, gets _vjpaGetId and
 * _vjpaSetId.
 */
public class FieldInterceptorsClassVisitor extends EnhancerClassAdapter {

    private final ClassMetaDataImpl ci;

    public FieldInterceptorsClassVisitor(ClassVisitor cv, ClassMetaDataImpl ci) {
        super(cv);
        this.ci = ci;
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        // Unmarshalling writes persistent fields outside the constructors, so they can't stay
        // final.
        if ((access & ACC_STATIC) == 0) {
            AttributeMetaDataImpl attribute = ci.getAllAttributesMap().get(name);
            if (attribute != null && attribute.isField()) {
                access &= ~ACC_FINAL;
            }
        }
        return super.visitField(access, name, desc, signature, value);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        AttributeMetaDataImpl getterOf = null;
        AttributeMetaDataImpl setterOf = null;
        for (AttributeMetaDataImpl attribute : ci.getAttributes_Enhancer()) {
            if (attribute.isProperty()) {
                if (isMethod(attribute.getOriginalGetter(), name, desc)) {
                    getterOf = attribute;
                } else if (isMethod(attribute.getOriginalSetter(), name, desc)) {
                    setterOf = attribute;
                }
            }
        }
        boolean ctor = "<init>".equals(name);
        if (getterOf != null || setterOf != null) {
            name = EntityReflector.prefixWithOriginal(name);
        }
        MethodVisitor mv = new FieldInterceptorMethodVisitor(super.visitMethod(access, name, desc, signature, exceptions), ci, ctor);
        if (getterOf == null && setterOf == null) {
            return mv;
        }
        final AttributeMetaDataImpl getter = getterOf;
        final AttributeMetaDataImpl setter = setterOf;
        // The annotations move to the intercepting accessor written at visitEnd.
        return new MethodVisitor(ASM9, mv) {
            @Override
            public AnnotationVisitor visitAnnotation(String annotationDesc, boolean visible) {
                AnnotationNode node = new AnnotationNode(annotationDesc);
                if (getter != null) {
                    getter.addGetterAnnotation(annotationDesc, visible, node);
                } else {
                    setter.addSetterAnnotation(annotationDesc, visible, node);
                }
                return node;
            }
        };
    }

    private static boolean isMethod(MethodDescriptor method, String name, String desc) {
        return method != null && method.getName().equals(name) && method.getDesc().equals(desc);
    }

    @Override
    public void visitEnd() {
        for (AttributeMetaDataImpl attribute : ci.getAttributes_Enhancer()) {
            if (attribute.isProperty()) {
                addGetter(attribute);
                addSetter(attribute);
            } else if (!(attribute.isId() || attribute.isVersion())) {
                addInterceptRead(attribute);
                addInterceptWrite(attribute);
            }
        }
        addIdAccessors();
        super.visitEnd();
    }

    private void addInterceptRead(AttributeMetaDataImpl attribute) {
        Type type = attribute.getEnhancerType();
        MethodVisitor mv = super.visitMethod(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, EntityReflector.INTERCEPT_READ_PREFIX + attribute.getName(),
                Type.getMethodDescriptor(type, ci.getAsmType()), null, null);
        mv.visitCode();
        injectRead(mv, attribute);
        mv.visitEnd();
    }

    private void addInterceptWrite(AttributeMetaDataImpl attribute) {
        Type type = attribute.getEnhancerType();
        MethodVisitor mv = super.visitMethod(ACC_PUBLIC | ACC_STATIC | ACC_SYNTHETIC, EntityReflector.INTERCEPT_WRITE_PREFIX + attribute.getName(),
                Type.getMethodDescriptor(Type.VOID_TYPE, ci.getAsmType(), type), null, null);
        mv.visitCode();
        injectWrite(mv, attribute);
        mv.visitEnd();
    }

    private void addGetter(AttributeMetaDataImpl attribute) {
        MethodDescriptor original = attribute.getOriginalGetter();
        MethodVisitor mv = super.visitMethod(original.getAccess(), original.getName(), original.getDesc(), original.getSignature(), original.getExceptions());
        attribute.acceptGetterAnnotations(mv);
        mv.visitCode();
        if (attribute.isId() || attribute.isVersion()) {
            mv.visitVarInsn(ALOAD, 0);
            AttributeAccessMethodInjector.getValue(mv, attribute);
            mv.visitInsn(attribute.getEnhancerType().getOpcode(IRETURN));
            mv.visitMaxs(0, 0);
        } else {
            injectRead(mv, attribute);
        }
        mv.visitEnd();
    }

    private void addSetter(AttributeMetaDataImpl attribute) {
        MethodDescriptor original = attribute.getOriginalSetter();
        MethodVisitor mv = super.visitMethod(original.getAccess(), original.getName(), original.getDesc(), original.getSignature(), original.getExceptions());
        attribute.acceptSetterAnnotations(mv);
        mv.visitCode();
        if (attribute.isId() || attribute.isVersion()) {
            mv.visitMethodInsn(INVOKESTATIC, EnhancerAsmConstants.ENTITY_REFLECTOR_TYPE.getInternalName(),
                    attribute.isId() ? EntityReflector.INTERCEPT_WRITE_ID_METHOD_NAME : EntityReflector.INTERCEPT_WRITE_VERSION_METHOD_NAME, "()V", false);
            mv.visitInsn(RETURN);
            mv.visitMaxs(0, 0);
        } else {
            injectWrite(mv, attribute);
        }
        mv.visitEnd();
    }

    /**
     * Local 0 holds the instance. Without a state manager the value is returned as it is. An
     * optimized attribute loads the whole object first when the intercept flag asks for reads;
     * any other attribute is passed through StateManager.load(absNo, value) and the result stored
     * back.
     */
    private void injectRead(MethodVisitor mv, AttributeMetaDataImpl attribute) {
        Type type = attribute.getEnhancerType();
        Label done = new Label();
        loadStateManager(mv, 1);
        mv.visitJumpInsn(IFNULL, done);
        if (attribute.isOptimizedInterception()) {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, ci.getInternalName(), EntityReflector.INTERCEPT_FIELD_NAME, "B");
            mv.visitInsn(ICONST_1);
            mv.visitJumpInsn(IF_ICMPNE, done);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKEINTERFACE, EnhancerAsmConstants.STATE_MANAGER_TYPE.getInternalName(), EntityReflector.STATE_MANAGER_LOAD_METHOD_NAME, "()V", true);
        } else {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            AttributeAccessMethodInjector.pushAbsAttributeNo(mv, ci, attribute);
            mv.visitVarInsn(ALOAD, 0);
            AttributeAccessMethodInjector.getValue(mv, attribute);
            AttributeAccessMethodInjector.box(mv, type);
            mv.visitMethodInsn(INVOKEINTERFACE, EnhancerAsmConstants.STATE_MANAGER_TYPE.getInternalName(), EntityReflector.STATE_MANAGER_LOAD_METHOD_NAME,
                    "(ILjava/lang/Object;)Ljava/lang/Object;", true);
            AttributeAccessMethodInjector.unbox(mv, type);
            AttributeAccessMethodInjector.setValue(mv, attribute);
        }
        mv.visitLabel(done);
        mv.visitVarInsn(ALOAD, 0);
        AttributeAccessMethodInjector.getValue(mv, attribute);
        mv.visitInsn(type.getOpcode(IRETURN));
        mv.visitMaxs(0, 0);
    }

    /**
     * Local 0 holds the instance and local 1 the new value. The state manager is told first, since
     * marking a hollow object dirty loads it, and the value is written after. An optimized
     * attribute is only reported while the intercept flag is set.
     */
    private void injectWrite(MethodVisitor mv, AttributeMetaDataImpl attribute) {
        Type type = attribute.getEnhancerType();
        int smLocal = 1 + type.getSize();
        Label write = new Label();
        loadStateManager(mv, smLocal);
        mv.visitJumpInsn(IFNULL, write);
        if (attribute.isOptimizedInterception()) {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, ci.getInternalName(), EntityReflector.INTERCEPT_FIELD_NAME, "B");
            mv.visitJumpInsn(IFEQ, write);
        }
        mv.visitVarInsn(ALOAD, smLocal);
        AttributeAccessMethodInjector.pushAbsAttributeNo(mv, ci, attribute);
        mv.visitMethodInsn(INVOKEINTERFACE, EnhancerAsmConstants.STATE_MANAGER_TYPE.getInternalName(), EntityReflector.STATE_MANAGER_MAKE_DIRTY_METHOD_NAME, "(I)V", true);
        mv.visitLabel(write);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(type.getOpcode(ILOAD), 1);
        AttributeAccessMethodInjector.setValue(mv, attribute);
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
    }

    /**
     * Stores the instance's state manager in the given local and leaves it on the stack.
     */
    private void loadStateManager(MethodVisitor mv, int local) {
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, ci.getInternalName(), EntityReflector.STATE_MANAGER_FIELD_NAME, EnhancerAsmConstants.STATE_MANAGER_TYPE.getDescriptor());
        mv.visitInsn(DUP);
        mv.visitVarInsn(ASTORE, local);
    }

    /**
     * _vjpaGetId and _vjpaSetId read and write a long or Long id declared by this class, a null
     * Long reading as 0. A top-level class without such an id gets methods that return 0 and do
     * nothing; other classes inherit them.
     */
    private void addIdAccessors() {
        AttributeMetaDataImpl id = ci.getIdAttribute();
        boolean declared = id != null && id.getDeclaringClass().getInternalName().equals(ci.getInternalName()) && id.isLong();
        if (!declared && !ci.isTopLevel()) {
            return;
        }
        boolean wrapper = declared && id.getEnhancerType().getSort() == Type.OBJECT;

        MethodVisitor mv = super.visitMethod(ACC_PUBLIC, EntityReflector.GET_ID_METHOD_NAME, "()J", null, null);
        mv.visitCode();
        if (declared) {
            mv.visitVarInsn(ALOAD, 0);
            AttributeAccessMethodInjector.getValue(mv, id);
            if (wrapper) {
                Label notNull = new Label();
                mv.visitInsn(DUP);
                mv.visitJumpInsn(IFNONNULL, notNull);
                mv.visitInsn(POP);
                mv.visitInsn(LCONST_0);
                mv.visitInsn(LRETURN);
                mv.visitLabel(notNull);
                mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Long", "longValue", "()J", false);
            }
        } else {
            mv.visitInsn(LCONST_0);
        }
        mv.visitInsn(LRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();

        mv = super.visitMethod(ACC_PUBLIC, EntityReflector.SET_ID_METHOD_NAME, "(J)V", null, null);
        mv.visitCode();
        if (declared) {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(LLOAD, 1);
            if (wrapper) {
                AttributeAccessMethodInjector.box(mv, Type.LONG_TYPE);
            }
            AttributeAccessMethodInjector.setValue(mv, id);
        }
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }
}
