/*
 * Base class visitor for enhancement passes that records the class and superclass internal names
 * on visit and collects FieldInitializer callbacks. When the downstream visitor is itself an
 * EnhancerClassAdapter, the initializer and field-declaration hooks forward down the chain, so a
 * single method visitor receives the code of every adapter in it. The hooks should run only after
 * visit, since the initializers receive the names it stores.
 */
package com.bralevo.jpa.enhancer.asm;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class EnhancerClassAdapter extends ClassVisitor {
    
    /**
     * Set only when the wrapped visitor is an enhancer adapter; null ends the forwarding chain.
     */
    protected EnhancerClassAdapter enhancerClassVisitor = null;

    protected String superInternalName;
    
    protected String classInternalName;
    
    private List<FieldInitializer> fieldInitializers = new ArrayList<FieldInitializer>();
    private List<FieldInitializer> staticFieldInitializers = new ArrayList<FieldInitializer>();
    
    public EnhancerClassAdapter(ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
        if (cv instanceof EnhancerClassAdapter) {
            this.enhancerClassVisitor = (EnhancerClassAdapter) cv;
        }
    }
    
    public void addFieldInitializer(FieldInitializer injector){
        fieldInitializers.add(injector);
    }
    
    public void addStaticFieldInitializer(FieldInitializer injector){
        staticFieldInitializers.add(injector);
    }
    
    @Override
    public void visit(int version, int access, String name,
            String signature, String superName, String[] interfaces) {
        this.classInternalName = name;
        this.superInternalName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    protected void visitFieldInitializers(MethodVisitor mv) {
        // This adapter's initializers emit first, then the downstream adapter's, so the emitted
        // order follows the chain order.
        for (FieldInitializer injector : fieldInitializers){
            injector.visitFieldInitializers(mv, classInternalName, superInternalName);
        }
        if (enhancerClassVisitor != null) {
            enhancerClassVisitor.visitFieldInitializers(mv);
        }
    }
    
    protected void visitStaticFieldInitializers(MethodVisitor mv) {
        for (FieldInitializer injector : staticFieldInitializers){
            injector.visitFieldInitializers(mv, classInternalName, superInternalName);
        }
        if (enhancerClassVisitor != null) {
            enhancerClassVisitor.visitStaticFieldInitializers(mv);
        }
    }

    protected void visitFieldDeclaration() {
        if (enhancerClassVisitor != null) {
            enhancerClassVisitor.visitFieldDeclaration();
        }
    }
}
