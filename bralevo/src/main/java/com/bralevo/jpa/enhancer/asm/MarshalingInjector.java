/*
 * Emits the bytecode bodies of the marshal and unmarshal methods that enhancement adds to an
 * entity class, going through the class metadata's attributes in order. Marshal and Unmarshal are
 * the two MethodInjectionHandler implementations. Both start with injectSuperCall, so inherited
 * attributes are handled by the superclass method. They then push operands for each attribute in
 * exactly the order the interface method's descriptor expects. valueType and typeName together
 * choose the typed DataCollector or DataProvider method, so they must agree on the descriptor and
 * the name suffix.
 */
package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.metadata.AttributeMetaDataImpl;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.spi.EntityReflector;
import com.bralevo.jpa.util.StringUtils;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import static org.objectweb.asm.Opcodes.*;

/**
 * Generates _vjpaMarshal and _vjpaUnmarshal. A subclass first calls the superclass method, then
 * hands each declared attribute to the DataCollector, or takes it from the DataProvider, under its
 * absolute number. Primitives and String use the typed methods, everything else the Object ones.
 */
public class MarshalingInjector {

    /**
     * Internal (slash-separated) names, the form ASM takes as the owner of an INVOKEINTERFACE.
     */
    private static final String DATA_COLLECTOR = "com/bralevo/jpa/spi/DataCollector";
    private static final String DATA_PROVIDER = "com/bralevo/jpa/spi/DataProvider";

    /**
     * Builds the marshal body: local 0 is the entity and local 1 the DataCollector it writes into.
     */
    public static class Marshal implements MethodInjectionHandler {

        public void inject(MethodVisitor mv, ClassMetaDataImpl classMetaData) {
            injectSuperCall(mv, classMetaData, EntityReflector.MARSHAL_METHOD_NAME, DATA_COLLECTOR);
            for (AttributeMetaDataImpl attribute : classMetaData.getAttributeValues_Enhancer()) {
                Type type = valueType(attribute.getEnhancerType());
                // The operands must end up as receiver, int number, value to match set<Type>(int,
                // value), so the collector is loaded before the number and the attribute value.
                mv.visitVarInsn(ALOAD, 1);
                AttributeAccessMethodInjector.pushAbsAttributeNo(mv, classMetaData, attribute);
                mv.visitVarInsn(ALOAD, 0);
                AttributeAccessMethodInjector.getValue(mv, attribute);
                // For an int attribute this calls setInt with descriptor (II)V; for a
                // java.util.Date attribute valueType gives Object, so setObject with
                // (ILjava/lang/Object;)V.
                mv.visitMethodInsn(INVOKEINTERFACE, DATA_COLLECTOR, "set" + typeName(type),
                        Type.getMethodDescriptor(Type.VOID_TYPE, Type.INT_TYPE, type), true);
            }
            mv.visitInsn(RETURN);
            mv.visitMaxs(0, 0);
        }
    }

    /**
     * Builds the unmarshal body: local 0 is the entity to fill and local 1 the DataProvider it
     * reads from.
     */
    public static class Unmarshal implements MethodInjectionHandler {

        public void inject(MethodVisitor mv, ClassMetaDataImpl classMetaData) {
            injectSuperCall(mv, classMetaData, EntityReflector.UNMARSHAL_METHOD_NAME, DATA_PROVIDER);
            for (AttributeMetaDataImpl attribute : classMetaData.getAttributeValues_Enhancer()) {
                Type type = valueType(attribute.getEnhancerType());
                // The entity is loaded first so it stays under the provider's result, ready for
                // setValue once get<Type> returns.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 1);
                AttributeAccessMethodInjector.pushAbsAttributeNo(mv, classMetaData, attribute);
                mv.visitMethodInsn(INVOKEINTERFACE, DATA_PROVIDER, "get" + typeName(type),
                        Type.getMethodDescriptor(type, Type.INT_TYPE), true);
                // Only Object and String results (sort OBJECT) go through unbox with the
                // attribute's own type; primitive results are stored as returned.
                if (type.getSort() == Type.OBJECT) {
                    AttributeAccessMethodInjector.unbox(mv, attribute.getEnhancerType());
                }
                AttributeAccessMethodInjector.setValue(mv, attribute);
            }
            mv.visitInsn(RETURN);
            mv.visitMaxs(0, 0);
        }
    }

    /**
     * Adds nothing for a top-level class, so its method starts straight with its own attributes.
     */
    private static void injectSuperCall(MethodVisitor mv, ClassMetaDataImpl ci, String name, String argument) {
        if (!ci.isTopLevel()) {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            // INVOKESPECIAL on the superclass runs the parent's own method rather than dispatching
            // virtually back to this override, which would recurse; for marshal the descriptor is
            // (Lcom/bralevo/jpa/spi/DataCollector;)V.
            mv.visitMethodInsn(INVOKESPECIAL, AttributeAccessMethodInjector.superInternalName(ci), name,
                    Type.getMethodDescriptor(Type.VOID_TYPE, Type.getObjectType(argument)), false);
        }
    }

    /**
     * The type the collector and provider methods take: the attribute type for primitives and
     * String, Object for everything else.
     */
    private static Type valueType(Type type) {
        // Primitive sorts are returned unchanged.
        if (type.getSort() != Type.OBJECT && type.getSort() != Type.ARRAY) {
            return type;
        }
        // Array types have internal names such as "[I", so they fall to Object, as
        // java/lang/Integer does.
        return "java/lang/String".equals(type.getInternalName()) ? type : Type.getType(Object.class);
    }

    /**
     * "Int" for int, "String" for String, "Object" for Object.
     */
    private static String typeName(Type type) {
        // Both OBJECT results of valueType live in java/lang, so cutting that prefix gives
        // "String" or "Object"; array types never reach here, because valueType has already turned
        // them into Object.
        if (type.getSort() == Type.OBJECT) {
            return type.getInternalName().substring("java/lang/".length());
        }
        return StringUtils.toPascalCase(type.getClassName());
    }
}
