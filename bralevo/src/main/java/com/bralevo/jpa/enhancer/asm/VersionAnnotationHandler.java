/*
 * Generates the bodies of _vjpaSetVersion(int) and _vjpaGetVersion() for the version attribute the
 * class declares, reached through the nested Setter and Getter handlers. The setter converts the
 * int argument to the attribute's type and writes it by field or by setter. The getter reads the
 * value by field or getter and narrows it to int. With no declared version attribute, the setter
 * does nothing and the getter returns 0.
 */
package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.metadata.AttributeMetaDataImpl;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.spi.EntityReflector;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import static org.objectweb.asm.Opcodes.*;

public class VersionAnnotationHandler {

    public static class Setter implements MethodInjectionHandler {

        public void inject(MethodVisitor mv, ClassMetaDataImpl classMetaData) {
            injectSetter(mv, classMetaData);
        }
    }

    public static void injectSetter(MethodVisitor mv, ClassMetaDataImpl classMetaData) {
        AttributeMetaDataImpl version = classMetaData.getDeclaredVersionAttribute();

        if (version != null) {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ILOAD, 1);
            // The stack holds this and the int: an int stays as it is, is boxed to Integer, is
            // widened and boxed to Long, or is widened to long with I2L.
            injectCasToVersionFieldsType(mv, version);
            injectAttributeSetter(version, classMetaData.getInternalName(), mv);
            mv.visitInsn(RETURN);
            mv.visitMaxs(0, 0);
        } else {
            mv.visitInsn(RETURN);
            mv.visitMaxs(0, 0);
        }
    }


    public static class Getter implements MethodInjectionHandler {
        public void inject(MethodVisitor mv, ClassMetaDataImpl classMetaData) {
            injectGetter(mv, classMetaData);
        }
    }

    public static void injectGetter(MethodVisitor mv, ClassMetaDataImpl classMetaData) {
        AttributeMetaDataImpl version = classMetaData.getDeclaredVersionAttribute();
        if (version != null) {
            mv.visitVarInsn(ALOAD, 0);
            injectAttributeGetter(version, classMetaData.getInternalName(), mv);
            injectReturnInt(mv, version);
        } else {
            // Without a declared version attribute the getter returns the constant 0.
            mv.visitIntInsn(BIPUSH, 0);
            mv.visitInsn(IRETURN);
            mv.visitMaxs(0, 0);
        }


    }

    private static void injectAttributeGetter(AttributeMetaDataImpl attribute, String internalName, MethodVisitor mv) {
        if (attribute.isField()) {
            mv.visitFieldInsn(GETFIELD, internalName, attribute.getName(), attribute.getEnhancerType().getDescriptor());
        } else {
            mv.visitMethodInsn(INVOKEVIRTUAL, internalName, attribute.getOriginalGetter().getName(), Type.getMethodDescriptor(attribute.getEnhancerType()));
        }
    }

    private static void injectAttributeSetter(AttributeMetaDataImpl attribute, String internalName, MethodVisitor mv) {
        if (attribute.isField()) {
            mv.visitFieldInsn(PUTFIELD, internalName, attribute.getName(), attribute.getEnhancerType().getDescriptor());
        } else {
            // For a property-access attribute, the setter call goes to the name produced by
            // prefixWithOriginal, while the getter calls the original getter name unchanged.
            mv.visitMethodInsn(INVOKEVIRTUAL, internalName, EntityReflector.prefixWithOriginal(
                    attribute.getOriginalSetter().getName()),
                    Type.getMethodDescriptor(Type.VOID_TYPE, new Type[]{attribute.getEnhancerType()}));
        }
    }

    private static void injectReturnInt(MethodVisitor mv, AttributeMetaDataImpl attribute) {
        if (Type.getType(Integer.class).equals(attribute.getEnhancerType())) {
            // The boxed value read before this call is consumed by the null test, so null returns
            // 0; otherwise the value is read a second time and unboxed.
            Label elseLabel = injectNullValueCheck(mv, attribute);
            mv.visitLabel(elseLabel);
            mv.visitVarInsn(ALOAD, 0);
            injectAttributeGetter(attribute, attribute.getDeclaringClass().getInternalName(), mv);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Integer", "intValue", "()I");
        } else if (Type.getType(Long.class).equals(attribute.getEnhancerType())) {
            Label elseLabel = injectNullValueCheck(mv, attribute);
            mv.visitLabel(elseLabel);
            mv.visitVarInsn(ALOAD, 0);
            injectAttributeGetter(attribute, attribute.getDeclaringClass().getInternalName(), mv);
            // Long values are narrowed with L2I, which keeps the low 32 bits: 4294967297L returns
            // 1 and 4294967296L returns 0.
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Long", "longValue", "()J");
            mv.visitInsn(L2I);
        } else if (Type.LONG_TYPE == attribute.getEnhancerType()) {
            // A primitive long is already on the stack and is only narrowed; int, short, byte and
            // char values return as they are.
            mv.visitInsn(L2I);
        }

        mv.visitInsn(IRETURN);
        Label end = new Label();
        mv.visitLabel(end);
        mv.visitMaxs(0, 0);
    }

    private static Label injectNullValueCheck(MethodVisitor mv, AttributeMetaDataImpl attribute) {
        Label thenLabel = new Label();
        Label elseLabel = new Label();
        // IFNONNULL pops the value and jumps past the early return of 0; the caller places
        // elseLabel right after it.
        mv.visitJumpInsn(IFNONNULL, elseLabel);
        mv.visitLabel(thenLabel);
        mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);
        return elseLabel;
    }

    private static void injectCasToVersionFieldsType(MethodVisitor mv, AttributeMetaDataImpl attribute) {
        if (Type.getType(Integer.class).equals(attribute.getEnhancerType())) {
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;");
        } else if (Type.getType(Long.class).equals(attribute.getEnhancerType())) {
            mv.visitInsn(I2L);
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;");
        } else if (Type.LONG_TYPE == attribute.getEnhancerType()) {
            mv.visitInsn(I2L);
        }
    }
}
