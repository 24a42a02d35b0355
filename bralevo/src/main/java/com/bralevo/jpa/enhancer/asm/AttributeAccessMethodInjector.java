package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.enhancer.asm.util.AsmUtils;
import com.bralevo.jpa.metadata.AttributeMetaDataImpl;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.metadata.MethodDescriptor;
import com.bralevo.jpa.spi.EntityReflector;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import static org.objectweb.asm.Opcodes.*;

/**
 * Generates _vjpaGetAttribute and _vjpaSetAttribute, which read and write an attribute by its
 * absolute number without interception. Numbers below the inherited attribute count go to the
 * superclass. Also holds the value access helpers the other injectors share.
 */
public class AttributeAccessMethodInjector {

    public static class GetAttribute implements MethodInjectionHandler {

        public void inject(MethodVisitor mv, ClassMetaDataImpl classMetaData) {
            Label[] labels = injectSwitch(mv, classMetaData, 2, "(I)Ljava/lang/Object;");
            int i = 0;
            for (AttributeMetaDataImpl attribute : classMetaData.getAttributeValues_Enhancer()) {
                mv.visitLabel(labels[i++]);
                mv.visitVarInsn(ALOAD, 0);
                getValue(mv, attribute);
                box(mv, attribute.getEnhancerType());
                mv.visitInsn(ARETURN);
            }
            injectDefault(mv, labels[labels.length - 1]);
        }
    }

    public static class SetAttribute implements MethodInjectionHandler {

        public void inject(MethodVisitor mv, ClassMetaDataImpl classMetaData) {
            Label[] labels = injectSwitch(mv, classMetaData, 3, "(ILjava/lang/Object;)V");
            int i = 0;
            for (AttributeMetaDataImpl attribute : classMetaData.getAttributeValues_Enhancer()) {
                mv.visitLabel(labels[i++]);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 2);
                unbox(mv, attribute.getEnhancerType());
                setValue(mv, attribute);
                mv.visitInsn(RETURN);
            }
            injectDefault(mv, labels[labels.length - 1]);
        }
    }

    /**
     * Stores the local attribute number (absolute number minus the inherited count) in the given
     * local, hands negative numbers to the superclass method of the same name and descriptor, and
     * switches over the rest. Returns one label per declared attribute, then the default label.
     */
    private static Label[] injectSwitch(MethodVisitor mv, ClassMetaDataImpl ci, int local, String desc) {
        Type[] args = Type.getArgumentTypes(desc);
        mv.visitVarInsn(ILOAD, 1);
        mv.visitFieldInsn(GETSTATIC, ci.getInternalName(), EntityReflector.INHERITED_ATTRIBUTE_COUNT_FIELD_NAME, "I");
        mv.visitInsn(ISUB);
        mv.visitVarInsn(ISTORE, local);
        if (!ci.isTopLevel()) {
            Label own = new Label();
            mv.visitVarInsn(ILOAD, local);
            mv.visitJumpInsn(IFGE, own);
            mv.visitVarInsn(ALOAD, 0);
            for (int i = 0; i < args.length; i++) {
                mv.visitVarInsn(args[i].getOpcode(ILOAD), i + 1);
            }
            String name = args.length == 1 ? EntityReflector.GET_ATTRIBUTE_METHOD_NAME : EntityReflector.SET_ATTRIBUTE_METHOD_NAME;
            mv.visitMethodInsn(INVOKESPECIAL, superInternalName(ci), name, desc, false);
            mv.visitInsn(Type.getReturnType(desc).getOpcode(IRETURN));
            mv.visitLabel(own);
        }
        int count = ci.getAttributeValues_Enhancer().size();
        Label[] labels = new Label[count + 1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new Label();
        }
        if (count > 0) {
            Label[] cases = new Label[count];
            System.arraycopy(labels, 0, cases, 0, count);
            mv.visitVarInsn(ILOAD, local);
            mv.visitTableSwitchInsn(0, count - 1, labels[count], cases);
        }
        return labels;
    }

    private static void injectDefault(MethodVisitor mv, Label label) {
        mv.visitLabel(label);
        mv.visitTypeInsn(NEW, "java/lang/IllegalArgumentException");
        mv.visitInsn(DUP);
        mv.visitVarInsn(ILOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/String", "valueOf", "(I)Ljava/lang/String;", false);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalArgumentException", "<init>", "(Ljava/lang/String;)V", false);
        mv.visitInsn(ATHROW);
        mv.visitMaxs(0, 0);
    }

    static String superInternalName(ClassMetaDataImpl ci) {
        return AsmUtils.getInternalName(ci.getSuperClassName());
    }

    /**
     * Pushes the absolute number of an attribute declared by ci: the inherited count plus its
     * position among the declared attributes.
     */
    static void pushAbsAttributeNo(MethodVisitor mv, ClassMetaDataImpl ci, AttributeMetaDataImpl attribute) {
        int index = 0;
        for (AttributeMetaDataImpl a : ci.getAttributeValues_Enhancer()) {
            if (a == attribute) {
                break;
            }
            index++;
        }
        mv.visitFieldInsn(GETSTATIC, ci.getInternalName(), EntityReflector.INHERITED_ATTRIBUTE_COUNT_FIELD_NAME, "I");
        mv.visitIntInsn(SIPUSH, index);
        mv.visitInsn(IADD);
    }

    /**
     * Instance on the stack → attribute value, read from the field or through the original getter.
     */
    static void getValue(MethodVisitor mv, AttributeMetaDataImpl attribute) {
        String owner = attribute.getDeclaringClass().getInternalName();
        if (attribute.isField()) {
            mv.visitFieldInsn(GETFIELD, owner, attribute.getName(), attribute.getEnhancerType().getDescriptor());
        } else {
            invokeOriginal(mv, owner, attribute.getOriginalGetter());
        }
    }

    /**
     * Instance and value on the stack → written to the field or through the original setter.
     */
    static void setValue(MethodVisitor mv, AttributeMetaDataImpl attribute) {
        String owner = attribute.getDeclaringClass().getInternalName();
        if (attribute.isField()) {
            mv.visitFieldInsn(PUTFIELD, owner, attribute.getName(), attribute.getEnhancerType().getDescriptor());
        } else {
            invokeOriginal(mv, owner, attribute.getOriginalSetter());
        }
    }

    /**
     * Calls the renamed original accessor; a private one with INVOKESPECIAL.
     */
    static void invokeOriginal(MethodVisitor mv, String owner, MethodDescriptor accessor) {
        int opcode = (accessor.getAccess() & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
        mv.visitMethodInsn(opcode, owner, EntityReflector.prefixWithOriginal(accessor.getName()), accessor.getDesc(), false);
    }

    /**
     * Internal name of the wrapper class of a primitive type, null for other types.
     */
    static String wrapper(Type type) {
        switch (type.getSort()) {
        case Type.BOOLEAN:
            return "java/lang/Boolean";
        case Type.CHAR:
            return "java/lang/Character";
        case Type.BYTE:
            return "java/lang/Byte";
        case Type.SHORT:
            return "java/lang/Short";
        case Type.INT:
            return "java/lang/Integer";
        case Type.FLOAT:
            return "java/lang/Float";
        case Type.LONG:
            return "java/lang/Long";
        case Type.DOUBLE:
            return "java/lang/Double";
        default:
            return null;
        }
    }

    static void box(MethodVisitor mv, Type type) {
        String wrapper = wrapper(type);
        if (wrapper != null) {
            mv.visitMethodInsn(INVOKESTATIC, wrapper, "valueOf", Type.getMethodDescriptor(Type.getObjectType(wrapper), type), false);
        }
    }

    /**
     * Object on the stack → a value of the given type: unwrapped for primitives, cast otherwise.
     */
    static void unbox(MethodVisitor mv, Type type) {
        String wrapper = wrapper(type);
        if (wrapper != null) {
            mv.visitTypeInsn(CHECKCAST, wrapper);
            mv.visitMethodInsn(INVOKEVIRTUAL, wrapper, type.getClassName() + "Value", "()" + type.getDescriptor(), false);
        } else if (!"java/lang/Object".equals(type.getInternalName())) {
            mv.visitTypeInsn(CHECKCAST, type.getInternalName());
        }
    }
}
