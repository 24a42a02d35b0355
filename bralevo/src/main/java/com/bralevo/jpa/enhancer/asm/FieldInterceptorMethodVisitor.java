/*
 * Method visitor that rewrites field access on persistent fields into static interceptor calls,
 * using the metadata of the entity being enhanced. Reads and writes of ordinary field-access
 * attributes become calls to read and write methods on the declaring class; writes to id and
 * version fields are dropped and replaced by a no-argument EntityReflector call. Inside
 * constructors, the fields and bean accessors of this class or its ancestors keep direct access.
 */
package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.enhancer.asm.util.AsmUtils;
import com.bralevo.jpa.metadata.AttributeMetaDataImpl;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.spi.EntityReflector;
import com.bralevo.jpa.util.StringUtils;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class FieldInterceptorMethodVisitor extends MethodVisitor {
    
    private final ClassMetaDataImpl entityInfo;
    private final boolean inCtor;
    
    public FieldInterceptorMethodVisitor(MethodVisitor mv, ClassMetaDataImpl entityInfo, boolean inCtor) {
        super(Opcodes.ASM9, mv);
        this.entityInfo = entityInfo;
        this.inCtor = inCtor;
    }
    
    @Override
    public void visitEnd() {
        super.visitEnd();
    }

    /**
     * True when the attribute is declared by the enhanced class or one of its superclasses; null
     * gives false.
     */
    private boolean isMyAttribute(AttributeMetaDataImpl attribute) {
        if (attribute == null) {
            return false;
        }
        ClassMetaDataImpl clazz = attribute.getDeclaringClass();
        if (clazz.getInternalName().equals(this.entityInfo.getInternalName())) {
            return true;
        }
        return isSubClassOf(this.entityInfo.getInternalName(), clazz);
    }

    /**
     * Walks up from the enhanced class's metadata through resolveSuper, comparing by identity, so
     * it relies on the resolver returning one metadata object per class. Missing metadata for the
     * enhanced class is treated as an internal error.
     */
    private static boolean isSubClassOf(String internalSubClassName, ClassMetaDataImpl superClass) {
        ClassMetaDataImpl cls = superClass.getResolver().metadata(AsmUtils.getClassName(internalSubClassName));
        if (cls == null) {
            throw new RuntimeException("internal error");
        }
        while (cls != null) {
            if (superClass == cls) {
                return true;
            }
            cls = cls.resolveSuper();
        }
        return false;
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        AttributeMetaDataImpl attribute;
        // Fields owned by other classes are looked up through the resolver; an owner without
        // metadata leaves the instruction untouched.
        if (owner.equals(this.entityInfo.getInternalName())) {
            attribute = this.entityInfo.getAttribute(name);
        } else {
            ClassMetaDataImpl cmd = this.entityInfo.getResolver().metadata(AsmUtils.getClassName(owner));
            if (cmd != null) {
                attribute = cmd.getAttribute(name);
            } else {
                attribute = null;
            }
        }


        // Constructor access to own or inherited fields stays direct, while fields of unrelated
        // entities are intercepted even in constructors.
        if ((attribute != null) && !attribute.isTransient() && attribute.isField() && !(isMyAttribute(attribute) && inCtor)) {
            ClassMetaDataImpl fieldDeclaringClass = attribute.getDeclaringClass();

            if (attribute.isId()) {
                // Only PUTFIELD is replaced; a GETFIELD of an id or version field falls out of the
                // switch and is emitted unchanged.
                switch (opcode) {                
                case Opcodes.PUTFIELD: {
                    popFieldWrite(desc);
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(EntityReflector.class), EntityReflector.INTERCEPT_WRITE_ID_METHOD_NAME, "()V");
                    return;
                }
                }
                
            } else if (attribute.isVersion()) {
                switch (opcode) {                   
                case Opcodes.PUTFIELD: {
                    popFieldWrite(desc);
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(EntityReflector.class), EntityReflector.INTERCEPT_WRITE_VERSION_METHOD_NAME, "()V");
                    return;
                }
                }
             
            } else {
                switch (opcode) {
                case Opcodes.GETFIELD: {
                    // For a field int age in class Person this builds (LPerson;)I, so the static
                    // reader consumes the instance just as GETFIELD would and leaves the int.
                    String descriptor = Type.getMethodDescriptor(attribute.getAsmType(), fieldDeclaringClass.getAsmType());
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, fieldDeclaringClass.getInternalName(), EntityReflector.INTERCEPT_READ_PREFIX + name, descriptor);
                    return;
                }
                case Opcodes.PUTFIELD: {
                    // The static writer takes the instance and the value and returns void,
                    // matching PUTFIELD's use of both stack operands.
                    String descriptor = Type.getMethodDescriptor(Type.VOID_TYPE, fieldDeclaringClass.getAsmType(), attribute.getAsmType());
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, fieldDeclaringClass.getInternalName(), EntityReflector.INTERCEPT_WRITE_PREFIX + name, descriptor);
                    return;
                }
                }
            }
        }
        super.visitFieldInsn(opcode, owner, name, desc);
    }

    /**
     * Drops the value and the instance of the replaced PUTFIELD, so the stack is left as the
     * PUTFIELD would have left it.
     */
    private void popFieldWrite(String desc) {
        super.visitInsn(Type.getType(desc).getSize() == 2 ? Opcodes.POP2 : Opcodes.POP);
        super.visitInsn(Opcodes.POP);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        // In constructors, calls to bean accessors of a property-access attribute declared by this
        // class or an ancestor are renamed to the original accessor; the attribute is looked up on
        // the enhanced class whatever the call's owner.
        if (inCtor) {
            if (StringUtils.isBeanMethod(name)) {
                AttributeMetaDataImpl property = entityInfo.getAttribute(StringUtils.removeBeanPrefix(name));
                if ((property == null) || property.isProperty()) { 
                    if (isMyAttribute(property)) {
                        // redirect the accessor call to the original accessor method
                        name = EntityReflector.prefixWithOriginal(name);
                    }
                }
            }
        }
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }
    

}
