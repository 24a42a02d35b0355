/*
 * Rewrites an entity class as it streams through ASM so that it implements PersistenceCapable and
 * ObjectFactory and carries generated persistence methods. visit adds the two interfaces and notes
 * whether Serializable is listed. The first field visit stamps the enhancer-version annotation,
 * and the field-declaration hook adds a static inherited-attribute count with its initializer.
 * visitEnd then appends the generated methods. Any writeObject or writeReplace passing through
 * visitMethod, including the writeObject this class generates, is wrapped so that it first
 * notifies an attached state manager.
 */
package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.core.enhancer.VJpaEnhancerInfo;
import com.bralevo.jpa.metadata.AttributeMetaDataImpl;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.spi.EntityReflector;

import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import static org.objectweb.asm.Opcodes.*;

public class PersistenceCapableEnhancer extends EnhancerClassAdapter {

    public static final int CURRENT_ENHANCER_VERSION = 4;

    /**
     * Set on the first visitField call, so the annotation is added once however many fields,
     * generated or declared, follow.
     */
    private boolean annotationsDeclared;

    private final ClassMetaDataImpl ci;
    /**
     * True only when java/io/Serializable is named directly in the class's own interface list; an
     * interface reached through a superclass or superinterface is not seen here.
     */
    private boolean serializable = false;
    /**
     * Set when the class already declares writeObject(ObjectOutputStream), which stops visitEnd
     * from generating one.
     */
    private boolean hasOwnWriteObject = false;
    private static final String WRITE_OBJECT_METHOD_DESC =
            Type.getMethodDescriptor(Type.VOID_TYPE,
                    new Type[]{Type.getType(ObjectOutputStream.class)});

    public PersistenceCapableEnhancer(ClassVisitor cv, ClassMetaDataImpl ci) {
        super(cv);
        this.ci = ci;
    }

    public void visit(int version, int access, String name, String signature,
                      String superName, String[] interfaces) {
        // A LinkedHashSet keeps the declared order and drops duplicates, so a class that already
        // lists PersistenceCapable or ObjectFactory does not get it twice.
        Set<String> ifaces = new LinkedHashSet<String>();
        ifaces.addAll(Arrays.asList(interfaces));

        if (ifaces.contains("java/io/Serializable")) {
            serializable = true;
        }
        ifaces.add("com/bralevo/jpa/spi/PersistenceCapable");
        ifaces.add("com/bralevo/jpa/metadata/ObjectFactory");

        super.visit(version, access, name, signature, superName, ifaces.toArray(new String[ifaces.size()]));
    }

    protected void visitFieldDeclaration() {
        addFieldInheritedAttributesCount();
        super.visitFieldDeclaration();
    }

    private void addFieldInheritedAttributesCount() {
        FieldVisitor fv = visitField(ACC_FINAL | ACC_STATIC | ACC_PRIVATE, "_vjpaInheritedAttributesCount", "I", null, null);
        fv.visitEnd();
        // The static initializer fixes the count when the class loads: a top-level entity stores
        // 0, while a subclass stores the full count returned by its superclass's static
        // _vjpaGetManagedAttributeCount.
        addStaticFieldInitializer(new FieldInitializer() {

            public void visitFieldInitializers(MethodVisitor mv, String classInternalName, String superInternalName) {
                if (ci.isTopLevel()) {
                    mv.visitInsn(ICONST_0);
                } else {
                    mv.visitMethodInsn(INVOKESTATIC, superInternalName, "_vjpaGetManagedAttributeCount", "()I");
                }
                mv.visitFieldInsn(PUTSTATIC, classInternalName, "_vjpaInheritedAttributesCount", "I");
            }
        });
    }

    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        if (!annotationsDeclared) {
            annotationsDeclared = true;
            addAnnotations();
        }
        return super.visitField(access, name, desc, signature, value);
    }

    private void addAnnotations() {
        // Passing true makes VJpaEnhancerInfo runtime-visible, so the version 4 it records can be
        // read by reflection from the loaded class.
        AnnotationVisitor annotationVisitor = visitAnnotation(Type.getDescriptor(VJpaEnhancerInfo.class), true);
        annotationVisitor.visit("version", CURRENT_ENHANCER_VERSION);
        annotationVisitor.visitEnd();
    }

    public void visitEnd() {
        addMethodGetManagedAttributeCount();
        addMethodGetDeclaredManagedAttributeCount();
        addMethodGetMarshalledMetaData();
        addMethodSetAttribute();
        addMethodGetAttribute();
        addMethodMarshal();
        addMethodUnmarshal();
        addMethodNewInstance();
        addMethodCreate();
        // A default writeObject is generated only for a Serializable class without its own;
        // because it is emitted through visitMethod, it also receives the preSerialize prologue.
        if (serializable) {
            if (!hasOwnWriteObject) {
                addMethodWriteObject();
            }
        }
        super.visitEnd();
    }

    private void addMethodNewInstance() {
        MethodVisitor mv = visitMethod(ACC_PUBLIC, "_vjpaNewInstance", "()Lcom/bralevo/jpa/spi/PersistenceCapable;", null, null);
        mv.visitCode();
        // Builds a new instance of the enhanced class itself through its no-argument constructor,
        // so the class needs one.
        mv.visitTypeInsn(Opcodes.NEW, this.ci.getInternalName());
        mv.visitInsn(Opcodes.DUP);
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.ci.getInternalName(), "<init>", "()V");
        mv.visitInsn(Opcodes.ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * ObjectFactory._vjpaCreate, answered by _vjpaNewInstance.
     */
    private void addMethodCreate() {
        MethodVisitor mv = visitMethod(ACC_PUBLIC, EntityReflector.CREATE_METHOD_NAME, "()Ljava/lang/Object;", null, null);
        mv.visitCode();
        // Dispatches virtually, so a subclass with its own generated _vjpaNewInstance yields an
        // instance of that subclass.
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, this.ci.getInternalName(), "_vjpaNewInstance", "()Lcom/bralevo/jpa/spi/PersistenceCapable;", false);
        mv.visitInsn(Opcodes.ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void addMethodUnmarshal() {
        MethodVisitor mv = visitMethod(ACC_PUBLIC, "_vjpaUnmarshal", "(Lcom/bralevo/jpa/spi/DataProvider;)V", null, null);
        mv.visitCode();
        new MarshalingInjector.Unmarshal().inject(mv, ci);
        mv.visitEnd();
    }

    private void addMethodMarshal() {
        MethodVisitor mv = visitMethod(ACC_PUBLIC, "_vjpaMarshal", "(Lcom/bralevo/jpa/spi/DataCollector;)V", null, null);
        mv.visitCode();
        new MarshalingInjector.Marshal().inject(mv, ci);
        mv.visitEnd();
    }

    private void addMethodSetAttribute() {
        MethodVisitor mv = visitMethod(ACC_PUBLIC, "_vjpaSetAttribute", "(ILjava/lang/Object;)V", null, null);
        mv.visitCode();
        new AttributeAccessMethodInjector.SetAttribute().inject(mv, ci);
        mv.visitEnd();
    }

    private void addMethodGetAttribute() {
        MethodVisitor mv = visitMethod(ACC_PUBLIC, "_vjpaGetAttribute", "(I)Ljava/lang/Object;", null, null);
        mv.visitCode();
        new AttributeAccessMethodInjector.GetAttribute().inject(mv, ci);
        mv.visitEnd();
    }

    private void addMethodGetMarshalledMetaData() {
        MethodVisitor mv = visitMethod(ACC_PUBLIC + ACC_STATIC,
                "_vjpaGetMarshalledMetaData", "()Ljava/lang/String;", null, null);
        mv.visitCode();
        // The metadata string is embedded as a constant-pool literal, and the class-file format
        // caps such a constant at 65535 encoded bytes.
        mv.visitLdcInsn(ci.getMarshalledMetaData());
        mv.visitInsn(Opcodes.ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void addMethodGetDeclaredManagedAttributeCount() {
        {
            MethodVisitor mv = visitMethod(ACC_PRIVATE + ACC_STATIC, "_vjpaGetDeclaredManagedAttributeCount", "()I", null, null);
            mv.visitCode();
            int count = 0;
            // Counts only attributes that are neither the id nor the version; for example, id,
            // version, name and price give 2.
            for (AttributeMetaDataImpl fieldInfo : ci.getAttributes_Enhancer()) {
                if (!(fieldInfo.isId() || fieldInfo.isVersion()))
                    count++;
            }
            // SIPUSH takes a signed 16-bit operand, so the count is emitted correctly only up to
            // 32767.
            mv.visitIntInsn(SIPUSH, count);
            mv.visitInsn(IRETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }

    }

    private void addMethodGetManagedAttributeCount() {
        MethodVisitor mv = visitMethod(ACC_PUBLIC + ACC_STATIC, "_vjpaGetManagedAttributeCount", "()I", null, null);
        mv.visitCode();
        // Adds the inherited count fixed at class load to this class's own count; a superclass
        // with 3 managed attributes and 2 declared here give 5.
        mv.visitFieldInsn(GETSTATIC, classInternalName, "_vjpaInheritedAttributesCount",
                "I");
        mv.visitMethodInsn(INVOKESTATIC, classInternalName, "_vjpaGetDeclaredManagedAttributeCount", "()I");
        mv.visitInsn(IADD);
        mv.visitInsn(IRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // A declared writeObject is flagged before wrapping, so visitEnd, which runs after the
        // original methods, skips generating a second one.
        if ("writeObject".equals(name) && desc.equals(WRITE_OBJECT_METHOD_DESC)) { //writeObject(ObjectOutputStream)
            hasOwnWriteObject = true;
            return getPreSerializeInjector(mv);
        }

        // writeReplace() returning Object gets the same prologue whether or not the class is
        // Serializable.
        if ("writeReplace".equals(name) && desc.equals(Type.getMethodDescriptor(Type.getType(Object.class)))) {
            return getPreSerializeInjector(mv);
        }
        return mv;
    }

    // Prepends a call to StateManager.preSerialize() when a state manager is attached.
    private MethodVisitor getPreSerializeInjector(MethodVisitor mv) {
        mv = new MethodVisitor(ASM9, mv) {
            @Override
            public void visitCode() {
                super.visitCode();
                // Emitted right after visitCode, the check runs before the original body; the
                // field is read twice instead of kept in a local, so no local slot of the wrapped
                // method is taken.
                visitVarInsn(Opcodes.ALOAD, 0);
                visitFieldInsn(GETFIELD, ci.getInternalName(),
                        "_vjpaStateManager", "Lcom/bralevo/jpa/spi/StateManager;");
                Label L3 = new Label();
                visitJumpInsn(IFNULL, L3);
                visitVarInsn(ALOAD, 0);
                visitFieldInsn(GETFIELD, ci.getInternalName(),
                        "_vjpaStateManager", "Lcom/bralevo/jpa/spi/StateManager;");
                visitMethodInsn(INVOKEINTERFACE, "com/bralevo/jpa/spi/StateManager", "preSerialize", "()V");
                visitLabel(L3);

            }
        };
        return mv;
    }

    private void addMethodWriteObject() {
        {
            MethodVisitor mv = visitMethod(ACC_PRIVATE, "writeObject", WRITE_OBJECT_METHOD_DESC,
                    null, new String[]{"java/io/IOException"});
            mv.visitCode();
            // Local 1 is the ObjectOutputStream parameter; defaultWriteObject writes the
            // non-static, non-transient fields as ordinary Java serialization does.
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/ObjectOutputStream", "defaultWriteObject", "()V");
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
    }
}
