/*
 * Lists the class names in a jar whose class files carry an entity, mapped-superclass or
 * embeddable annotation. Each non-folder jar entry ending in .class is parsed with ASM while
 * skipping code, debug info and frames, and an EntityAnnotationCheckerVisitor subclass captures
 * the class name along with the annotation flags. Names are returned in the order the traverser
 * visits entries.
 */
package com.bralevo.jpa.enhancer.asm;

import com.bralevo.jpa.enhancer.asm.util.AsmUtils;
import com.bralevo.jpa.foundation.ByRef;
import com.bralevo.jpa.foundation.Pair;
import com.bralevo.jpa.foundation.Procedure;
import com.bralevo.jpa.util.JarTraverser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.ClassReader;

public class EntityCollector {
    
    public List<String> collect(File jarFile) throws IOException {
        final ArrayList<String> entityNames = new ArrayList<>();
        JarTraverser traverser = new JarTraverser(jarFile, JarTraverser.Option.SkipFolders);
        
        traverser.traverse(new Procedure<Pair<String,InputStream>>() {
            @Override
            public void run(Pair<String,InputStream> args) {
                try {
                    // A ByRef holder lets the anonymous visitor hand the name back, since it
                    // cannot assign a local variable.
                    final ByRef<String> className = ByRef.newRef();
                    
                    if (!args.x.endsWith(".class")) {
                        return; // skip non-class items
                    }
                    
                    ClassReader cr = new ClassReader(args.y);
                    // check entity annotations without loading whole class
                    EntityAnnotationCheckerVisitor entityChecker = new EntityAnnotationCheckerVisitor() {
                        @Override
                        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                            className.value = AsmUtils.getClassName(name);
                        }
                    };
                    
                    cr.accept(entityChecker, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    
                    if (entityChecker.isAnnotatedWithEntity() || entityChecker.isAnnotatedWithMappedSuperclass() || entityChecker.isAnnotatedWithEmbeddable()) {
                        entityNames.add(className.value);
                    }
                } catch (IOException e) {
                    // Read failures are rethrown unchecked with the entry name, because the
                    // procedure cannot throw IOException.
                    throw new RuntimeException("Class: " + args.x, e);
                }
            }
        });
        
        return entityNames;
    }

}
