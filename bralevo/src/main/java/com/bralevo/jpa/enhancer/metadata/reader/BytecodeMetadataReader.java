/*
 * Reads JPA mapping metadata from a class's bytecode with ASM and reports it to a
 * ClassMetadataVisitor. accept first parses the whole class once to report the superclass and to
 * learn which of the entity, mapped-superclass and embeddable annotations are present. It then
 * runs analyzeBytecode once for each kind that applies. Each analysis shares one ProcessingContext
 * across three declaration-only passes: step1 settles the access type and records annotated
 * attribute names, the id and the version; step2 then reports getter properties, paired with their
 * setters, and after them non-static, non-transient fields. The resource loader is used only to
 * tell whether an attribute's type is an interface.
 */
package com.bralevo.jpa.enhancer.metadata.reader;

import com.bralevo.jpa.annotations.JpaAnnotations;
import com.bralevo.jpa.enhancer.asm.EntityAnnotationCheckerVisitor;
import com.bralevo.jpa.enhancer.asm.util.AnnotationVisitorModel;
import com.bralevo.jpa.enhancer.asm.util.AsmUtils;
import com.bralevo.jpa.enhancer.asm.util.EmptyClassVisitor;
import com.bralevo.jpa.enhancer.asm.util.EmptyFieldVisitor;
import com.bralevo.jpa.enhancer.asm.util.EmptyMethodVisitor;
import com.bralevo.jpa.foundation.TernaryBoolean;
import com.bralevo.jpa.foundation.UnableToLoadClassException;
import com.bralevo.jpa.metadata.AccessTypeSource;
import com.bralevo.jpa.metadata.AttributeMapping;
import com.bralevo.jpa.metadata.MethodDescriptor;
import com.bralevo.jpa.metadata.reader.api.AttributeMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.ClassMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.IndexesMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.NamedQueryMetadataVisitor;
import com.bralevo.jpa.util.ResourceLoader;
import com.bralevo.jpa.util.StreamUtils;
import com.bralevo.jpa.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.EnumType;
import javax.persistence.FetchType;
import javax.persistence.LockModeType;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class BytecodeMetadataReader {

    /**
     * Descriptor of a method with no parameters returning void, "()V". step1 matches it against
     * "<init>" to detect a default constructor.
     */
    private static final String NO_ARGS_METHOD_DESC = Type.getMethodDescriptor(Type.VOID_TYPE);

    /**
     * Flags for the analysis passes. Method bodies, stack map frames and debug attributes are not
     * parsed, so visitors see only declarations and their annotations, which is all the metadata
     * passes read.
     */
    public static final int DECLARATION_ONLY = ClassReader.SKIP_CODE
                                               | ClassReader.SKIP_FRAMES
                                               | ClassReader.SKIP_DEBUG;

    private final byte[] bytecode;

    /**
     * Used only by isInterfaceOrArrayOfInterface, to load the bytecode of attribute types.
     */
    private ResourceLoader loader;

    public BytecodeMetadataReader(byte[] bytecode, ResourceLoader loader) {
        this.bytecode = bytecode;
        this.loader = loader;
    }

    public void acceptEntity(ClassMetadataVisitor visitor) {
        accept(TernaryBoolean.TRUE, visitor);
    }

    /**
     * The three checks are independent. A class whose bytecode carries more than one of the
     * markers gets a marker call and a full analyzeBytecode run for each, all reported to the same
     * visitor. With notSure, the entity branch depends on the preprocessor having seen the entity
     * annotation; with false, it never runs.
     */
    public void accept(TernaryBoolean entity, ClassMetadataVisitor visitor) {
        // This first pass uses flags 0, so unlike the analysis passes it parses the whole class.
        // Its superclass report reaches the visitor before any marker call.
        PreProcessorVisitor prePrecessor = new PreProcessorVisitor(visitor);
        new ClassReader(bytecode).accept(prePrecessor, 0);

        // The marker call precedes the analysis, so the visitor knows the kind before any
        // attribute is reported.
        if (entity.definitelyTrue()
                || (entity.notSure() && prePrecessor.isAnnotatedWithEntity())) {
            visitor.entity();
            analyzeBytecode(visitor, bytecode);
        }
        if (prePrecessor.isAnnotatedWithMappedSuperclass()) {
            visitor.mappedSuperclass();
            analyzeBytecode(visitor, bytecode);
        }
        if (prePrecessor.isAnnotatedWithEmbeddable()) {
            visitor.embeddable();
            analyzeBytecode(visitor, bytecode);
        }
    }

    /**
     * Relies on its superclass for the annotation checks queried in accept. This subclass adds
     * only the superclass report.
     */
    class PreProcessorVisitor extends EntityAnnotationCheckerVisitor {

        protected ClassMetadataVisitor classVisitor;

        public PreProcessorVisitor(ClassMetadataVisitor 
                classVisitor) {
            this.classVisitor = classVisitor;
        }

        public void visit(int version, int access, String name,
                String signature, String superName, String[] interfaces) {
            // ASM passes a null superName only for a class with no superclass, such as
            // java.lang.Object. The visitor then receives the literal "ORPHAN" instead of a
            // converted class name.
            classVisitor.superClass(superName==null?"ORPHAN":AsmUtils.getClassName(superName));
        }
    }

    /**
     * State shared by step1 and step2 of a single analysis. The same ClassReader is replayed by
     * every pass. The two sets hold attribute names whose field or getter carried a qualifying
     * annotation in step1, and step2 reads them to choose each attribute's AccessTypeSource.
     */
    static class ProcessingContext {
        final ClassReader reader;
        final ClassMetadataVisitor classVisitor;
        final Set<String> declaredAsField;
        final Set<String> declaredAsProperty;

        /**
         * id and version hold attribute names recorded by step1. The access-type fields are
         * compared alongside them in callAttributeKind.
         */
        String id;
        AccessType idAccessType;
        String version;
        AccessType versionAccessType;

        public ProcessingContext(ClassMetadataVisitor ci,
                ClassReader classReader, Set<String> declaredAsField,
                Set<String> declaredAsProperty) {
            classVisitor = ci;
            reader = classReader;
            this.declaredAsField = declaredAsField;
            this.declaredAsProperty = declaredAsProperty;
        }
    }

    /**
     * A fresh context per call keeps the sets and id/version names from leaking between the
     * repeated analyses that accept may run. step1 must come first because step2 reads what it
     * collected.
     */
    private void analyzeBytecode(ClassMetadataVisitor ci, byte[] bytecode) {
        ProcessingContext context = new ProcessingContext(ci,
                new ClassReader(bytecode), new HashSet<String>(),
                new HashSet<String>());
        step1(context);
        step2(context);
    }

    /**
     * Translates the annotations on one field or getter into calls on that attribute's visitor. It
     * is shared by both step2 passes.
     */
    static class AttributeAnnotationReader {
        public final AttributeMetadataVisitor amb;

        public AttributeAnnotationReader(AttributeMetadataVisitor amb) {
            this.amb = amb;
        }

        /**
         * Each check is independent, so one annotation can cause several calls. An id annotation
         * reports id() and suppresses the version check. The returned visitor, when not null,
         * collects the annotation's element values and reports them in visitEnd; null makes ASM
         * skip the values.
         */
        public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            if (JpaAnnotations.isTransientAnnotation(desc)) amb.markAsTransient();
            if (JpaAnnotations.isJpaAnnotation(desc)) amb.annotation(desc);
            if (JpaAnnotations.isIdAnnotation(desc)) amb.id();
            else if (JpaAnnotations.isVersionAnnotation(desc)) amb.version();
            if (JpaAnnotations.isEqualsByIdAnnotation(desc)) amb.annotation(desc);

            // Mapping annotations return right away, so the enum checks below are reached only for
            // other annotations.
            if (JpaAnnotations.isMappingAnnotation(desc)) return produceAnnotationMapping(amb, desc);
            
            if (JpaAnnotations.isMapKeyEnumeratedAnnotation(desc)) {
                return new AnnotationVisitorModel() {
                    @Override
                    public void visitEnd() {
                        EnumType keyEnumType = (EnumType) get("value");
                        // An absent "value" element means the annotation relied on its default,
                        // which is filled in here as ORDINAL before the key enum type is reported.
                        if (keyEnumType == null) keyEnumType = EnumType.ORDINAL;
                        amb.keyEnumType(keyEnumType);
                    }
                };
            }
            if (JpaAnnotations.isEnumeratedAnnotation(desc)) {
                return new AnnotationVisitorModel() {
                    @Override
                    public void visitEnd() {
                        EnumType valueEnumType = (EnumType)get("value");
                        if (valueEnumType == null) valueEnumType = EnumType.ORDINAL;
                        amb.valueEnumType(valueEnumType);
                    }
                };
            }
            // Annotations not handled above have their element values skipped, although the calls
            // made above have already happened.
            return null;
        }
    }

    /**
     * Methods are visited in a pass before fields, so the class visitor receives all property
     * attributes before any field attribute.
     */
    private void step2(final ProcessingContext context) {
        step2_1(context);
        step2_2(context);
    }

    /**
     * Reads the class-level annotations for entity name, indexes and named queries, and reports
     * each getter as a PROPERTY attribute.
     */
    private void step2_1(final ProcessingContext context) {
        context.reader.accept(new EmptyClassVisitor() {
            
            // Both visitors are requested once, when this pass starts. Either may be null, in
            // which case the matching registration methods return without reporting.
            NamedQueryMetadataVisitor namedQueriesVisitor = context.classVisitor.namedQueries();
            IndexesMetadataVisitor indexes = context.classVisitor.indexes();
            // Setters seen before their getter, keyed by attribute name.
            Map<String, MethodDescriptor> setters = new HashMap<String, MethodDescriptor>();
            // Attribute visitors whose getter arrived before its setter, keyed by attribute name,
            // waiting for that setter.
            Map<String, AttributeMetadataVisitor> visitors = new HashMap<String, AttributeMetadataVisitor>();
            
            @Override
            public AnnotationVisitor visitAnnotation(String desc,
                    boolean visible) {
                if (JpaAnnotations.isEntityAnnotation(desc)) {
                    return new AnnotationVisitorModel() {

                        @Override
                        public void visitEnd() {
                            // The entity name is reported only when the annotation sets "name"
                            // explicitly.
                            String name = (String) get("name");
                            if (name != null) {
                                context.classVisitor.entityName(name);
                            }
                        }
                    };
                }
                if (JpaAnnotations.isIndexAnnotation(desc)) {
                    return new AnnotationVisitorModel() {
                        @Override
                        public void visitEnd() {
                            addIndex(this, 0);
                        }
                    };
                }
                if (JpaAnnotations.isIndexesAnnotation(desc)) {
                    return new AnnotationVisitorModel() {
                        @Override
                        public void visitEnd() {
                            // Each element of the container's "value" array is a nested index
                            // model. The loop counter is passed as the index number, so the first
                            // index is 0, as for a single index.
                            AnnotationVisitorModel[] indexes = (AnnotationVisitorModel[]) get("value");
                            if (indexes != null) {
                                for (int i = 0; i < indexes.length; i++) {
                                    addIndex(indexes[i], i);
                                }
                            }
                        }
                    };
                }
                if (JpaAnnotations.isNamedQuery(desc)) {
                    return new AnnotationVisitorModel() {

                        @Override
                        public void visitEnd() {
                            registerNamedQuery(this, namedQueriesVisitor);
                        }
                    };
                }
                if (JpaAnnotations.isNamedQueries(desc)) {
                    return new AnnotationVisitorModel() {

                        @Override
                        public void visitEnd() {
                            AnnotationVisitorModel[] namedQueries = (AnnotationVisitorModel[]) get("value");
                            // Every nested @NamedQuery in "value" is registered in declaration
                            // order, in the same way as a single @NamedQuery.
                            for (AnnotationVisitorModel namedQuery : namedQueries) {
                                registerNamedQuery(namedQuery, namedQueriesVisitor);
                            }
                        }
                    };
                }
                return super.visitAnnotation(desc, visible);
            }

            final void registerNamedQuery(
                    AnnotationVisitorModel namedQuery,
                    NamedQueryMetadataVisitor visitor) {
                if (visitor == null) {
                    return;
                }
                // Elements the annotation leaves unset come back as null, so lockMode can reach
                // namedQuery as null.
                String queryName = (String) namedQuery.get("name");
                String query = (String) namedQuery.get("query");
                LockModeType lockModeType = (LockModeType) namedQuery.get("lockMode");
                visitor.namedQuery(queryName, query, lockModeType);
            }

            // indexNumber is not used in building the index, which is made from the "name" and
            // "attributes" elements only.
            final void addIndex(AnnotationVisitorModel index, int indexNumber) {
                if (indexes == null) {
                    return;
                }
                String name = (String) index.get("name");
                String[] members = (String[]) index.get("attributes");
                indexes.index(name, members);
            }

            public MethodVisitor visitMethod(int access, final String name,
                    String desc, String signature, String[] exceptions) {
                // Static methods and methods with the transient bit set are never reported.
                if (!isPersistentAttribute(access)) {
                    return null;
                }
                boolean isSetter = StringUtils.isBeanSetterMethod(name);
                boolean isGetter = StringUtils.isBeanGetterMethod(name);
                if (!(isSetter || isGetter)) {
                    return null;
                }
                // Setter and getter are matched only through this stripped name. A setter that
                // never meets a getter stays in the setters map and is never reported.
                String attrName = StringUtils.removeBeanPrefix(name);
                if (isSetter) {
                    MethodDescriptor setter = new MethodDescriptor(access,
                            name, desc, signature, exceptions);
                    // Methods arrive in class-file order, so the pairing works both ways. If the
                    // getter came first, its visitor is waiting here and gets the setter now;
                    // otherwise the setter is parked for the getter to pick up.
                    AttributeMetadataVisitor amb = visitors.remove(attrName);
                    if (amb == null) {
                        setters.put(attrName, setter);
                        return null;
                    } else {
                        amb.setter(setter);
                        return null;
                    }
                } else {
                    // ATTRIBUTE marks a getter that step1 saw carrying a qualifying annotation.
                    // Any other getter takes its access type from the entity.
                    AccessTypeSource source = context.declaredAsProperty.contains(attrName)?
                            AccessTypeSource.ATTRIBUTE:AccessTypeSource.ENTITY;
                    // For a getter the descriptor is a method descriptor, so only its return part
                    // is kept as the attribute's type.
                    final String typeDescriptor = getTypeDescriptorWithoutGenericInfo(
                            desc, signature);
                    AttributeMetadataVisitor amb = context.classVisitor
                            .attribute(AccessType.PROPERTY,source,attrName);
                    // A null visitor means the class visitor declined this attribute. Its setter
                    // pairing and annotations are then skipped.
                    if (amb == null) {
                        return null;
                    }
                    callAttributeKind(context, attrName, AccessType.PROPERTY,
                            amb);
                    Type returnType = Type.getReturnType(desc);
                    // The asm type is the getter's erased return type, and the interface test
                    // loads that type's bytecode through the resource loader.
                    amb.asmType(returnType,isInterfaceOrArrayOfInterface(returnType));
                    amb.typeDescriptor(typeDescriptor);
                    amb.getter(new MethodDescriptor(access, name, desc,
                            signature, exceptions));
                    MethodDescriptor setter = setters.remove(attrName);
                    if (setter != null) {
                        amb.setter(setter);
                    } else {
                        visitors.put(attrName, amb);
                    }
                    // Only annotations on the getter are read; any setter annotations are ignored.
                    final AttributeAnnotationReader annotationReader = new AttributeAnnotationReader(amb);
                    return new EmptyMethodVisitor() {
                        @Override
                        public AnnotationVisitor visitAnnotation(String desc,
                                boolean visible) {
                            return annotationReader.visitAnnotation(desc,
                                    visible);
                        }
                    };
                }
            }
        }, BytecodeMetadataReader.DECLARATION_ONLY);
    }

    /**
     * Reports each non-static, non-transient field as a FIELD attribute and reads its annotations.
     */
    private void step2_2(final ProcessingContext context) {
        context.reader.accept(new EmptyClassVisitor() {
            @Override
            public FieldVisitor visitField(int access, String name,
                    String desc, String signature, Object value) {
                if (!isPersistentAttribute(access)) {
                    return null;
                }
                // Same rule as for getters: a field named in declaredAsField during step1 is
                // ATTRIBUTE-sourced, any other field is ENTITY-sourced.
                AccessTypeSource source = context.declaredAsField.contains(name)?
                        AccessTypeSource.ATTRIBUTE:AccessTypeSource.ENTITY;
                // The generic signature is preferred when the field has one. For a List<String>
                // field, for example, the descriptor becomes
                // "Ljava/util/List<Ljava/lang/String;>;" rather than "Ljava/util/List;".
                String typeDescriptor = (signature == null) ? desc : signature;
                AttributeMetadataVisitor amb = context.classVisitor
                        .attribute(AccessType.FIELD, source,name);
                if (amb == null) {
                    return null;
                }
                callAttributeKind(context, name, AccessType.FIELD, amb);
                Type type = Type.getType(desc);
                amb.asmType(type,isInterfaceOrArrayOfInterface(type));
                amb.typeDescriptor(typeDescriptor);
                return new EmptyFieldVisitor() {
                    private AttributeAnnotationReader helper = new AttributeAnnotationReader(amb);

                    @Override
                    public AnnotationVisitor visitAnnotation(String desc,
                            boolean visible) {
                        return helper.visitAnnotation(desc, visible);
                    }
                };
            }
        }, DECLARATION_ONLY);
    }
    
    /**
     * Tells whether the type, or the element type of an array, is an
     * interface, reading the class's bytecode through the resource loader.
     * @param type the type to check
     * @return true if the (element) type is an interface
     */
    final boolean isInterfaceOrArrayOfInterface(Type type) {
        // Strips every array dimension, so "[[Ljava/util/List;" is checked as java.util.List.
        while (type.getSort() == Type.ARRAY) {
            type = type.getElementType();
        }
        try {
            // Primitive element types, such as int in int[], can never be interfaces, so no class
            // is loaded for them.
            if (type.getSort() != Type.OBJECT) {
                return false;
            }
            String toBeChecked = AsmUtils.getResourceName(AsmUtils
                    .getClassName(type.getInternalName()));
            InputStream is = loader.getResourceAsStream(toBeChecked);
            // A type that the loader cannot find makes the analysis fail with
            // UnableToLoadClassException instead of returning false.
            if (is == null) {
                throw new UnableToLoadClassException(AsmUtils.getClassName(type
                        .getInternalName()));
            }
            final byte[] classBytes = StreamUtils.readFullyAndClose(is);
            // A one-element array lets the anonymous visitor record its result, since it cannot
            // assign a local variable of the enclosing method. Only the class header is read.
            final boolean[] isInterface = new boolean[1];
            new ClassReader(classBytes).accept(new ClassVisitor(
                    Opcodes.ASM9) {
                @Override
                public void visit(int version, int access, String name,
                        String signature, String superName, String[] interfaces) {
                    if ((access & Opcodes.ACC_INTERFACE) != 0) {
                        isInterface[0] = true;
                    }
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG
                    | ClassReader.SKIP_FRAMES);
            return isInterface[0];
        } catch (IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Builds the AttributeMapping when the mapping annotation's visit ends. Elements the
     * annotation leaves unset stay at the defaults that AttributeMapping gives for that
     * annotation.
     */
    protected static AnnotationVisitor produceAnnotationMapping(final AttributeMetadataVisitor ci, final String desc) {
        return new AnnotationVisitorModel() {
            @Override
            public void visitEnd() {
                // The mapping kind comes from the annotation's class name; a descriptor such as
                // "Ljavax/persistence/OneToMany;" yields "javax.persistence.OneToMany".
                AttributeMapping am = AttributeMapping.fromAnnotationName(Type.getType(desc).getClassName());
                // targetEntity keeps its default: the named class is not loaded here, since that
                // could load an entity before it is enhanced.
                CascadeType[] cascade = (CascadeType[]) get("cascade");
                if (cascade != null) {
                    am.setCascade(cascade);
                }
                FetchType fetch = (FetchType) get("fetch");
                if (fetch != null) {
                    am.setFetch(fetch);
                }
                Boolean optional = (Boolean) get("optional");
                if (optional != null) {
                    am.setOptional(optional);
                }
                String mappedBy = (String) get("mappedBy");
                if (mappedBy != null) {
                    am.setMappedBy(mappedBy);
                }
                Boolean orphanRemoval = (Boolean) get("orphanRemoval");
                if (orphanRemoval != null) {
                    am.setOrphanRemoval(orphanRemoval);
                }
                ci.mapping(am);
            }
        };
    }

    /**
     * Collects what step2 needs: an explicit access type, the names of fields and getters that
     * carry qualifying annotations, and the id and version names. It also reports a no-argument
     * constructor.
     */
    private void step1(final ProcessingContext context) {
        context.reader.accept(new EmptyClassVisitor() {

            // Set only when an access annotation on the class finishes being read. visitEnd checks
            // it to decide whether to infer the access type.
            boolean explicitAccessType = false;
            
            @Override
            public AnnotationVisitor visitAnnotation(String desc, 
                    boolean visible) {
                // Other class-level annotations are ignored in this pass; step2_1 reads them.
                if (JpaAnnotations.isAccessAnnotation(desc)) 
                    return new AnnotationVisitorModel() {
                    @Override
                    public void visitEnd() {
                        AccessType at = (AccessType) get("value");
                        context.classVisitor.accessType(at,AccessTypeSource.ENTITY);
                        explicitAccessType = true;  
                    }
                };
                else return null;
            }

            // ASM calls the class visitEnd after all fields and methods, so the name sets are
            // complete when inference runs here.
            @Override
            public void visitEnd() {
                if (!explicitAccessType) 
                {
                    // With no qualifying annotation on any field or getter, no access type can be
                    // inferred and the visitor is told so.
                    if (context.declaredAsField.isEmpty() 
                            && context.declaredAsProperty.isEmpty()) {
                        context.classVisitor.cannotInferAccessType();
                    }
                    else {
                        // Any annotated getter wins. One annotated getter together with ten
                        // annotated fields still infers PROPERTY, and FIELD is chosen only when no
                        // getter was annotated.
                        context.classVisitor.accessType(
                                context.declaredAsProperty.isEmpty()?
                                        AccessType.FIELD
                                        :AccessType.PROPERTY,
                                AccessTypeSource.INFERRED);
                    }
                }
            }

            // Records the annotations of one field or getter under its attribute name. It returns
            // null so ASM skips the annotation values, which this pass never reads.
            class AttributeCollector {
                private final Collection<String> attributes;
                private final String name;

                public AttributeCollector(Collection<String> attributes,
                        String name) {
                    this.attributes = attributes;
                    this.name = name;
                }

                public AnnotationVisitor visitAnnotation(String desc,
                        boolean visible) {
                    if (JpaAnnotations.isQualifyingAccessType(desc))
                            attributes.add(name);
                    // Names are recorded without their source. If both a field and a getter carry
                    // an id annotation, whichever ASM visits last sets context.id; the same
                    // applies to version.
                    if (JpaAnnotations.isIdAnnotation(desc)) {
                        context.id = name;
                    } else if (JpaAnnotations.isVersionAnnotation(desc)){
                        context.version = name;
                    }
                    
                    return null;
                    
                };
            }

            @Override
            public MethodVisitor visitMethod(int access, String name,
                    String desc, String signature, String[] exceptions) {
                // Any access is accepted, so a private no-argument constructor is also reported.
                if ("<init>".equals(name) && desc.equals(NO_ARGS_METHOD_DESC)) {
                    context.classVisitor.defaultCtorFound();
                }
                // Only getters are collected here; setter annotations never count toward
                // access-type inference.
                if (!StringUtils.isBeanGetterMethod(name)) return null;
                return new EmptyMethodVisitor() {
                    AttributeCollector collector = new AttributeCollector(context.declaredAsProperty,
                            StringUtils.removeBeanPrefix(name));
                    @Override
                    public AnnotationVisitor visitAnnotation(String desc,  
                            boolean visible) {
                        return collector.visitAnnotation(desc, visible);
                    }
                };
                    
            }

            // Unlike step2_2, this pass does not filter static or transient fields, so their
            // qualifying annotations also feed access-type inference.
            public FieldVisitor visitField(int access, String name,
                    String desc, String signature, Object value) {
                return new EmptyFieldVisitor() {
                    AttributeCollector collector = new AttributeCollector(context.declaredAsField,
                            name);
                    @Override
                    public AnnotationVisitor visitAnnotation(String desc,  
                            boolean visible) {
                        return collector.visitAnnotation(desc, visible);
                    }
                };
            }
        },DECLARATION_ONLY);
    }
    
    /**
     * Reports id or version only when both the stored name and the stored access type match the
     * attribute being reported. When both match, id wins and version is not reported.
     */
    public static void callAttributeKind(ProcessingContext context,
            final String attrName, final AccessType accessType,
            AttributeMetadataVisitor amb) {
        if (context.idAccessType == accessType
                && attrName.equals(context.id)) {
            amb.id();
            
        } else if (context.versionAccessType == accessType
                && attrName.equals(context.version)) {
            amb.version();
        }
    }

    /**
     * Prefers the generic signature over the erased descriptor. For a method it keeps only the
     * return part: "()Ljava/lang/String;" gives "Ljava/lang/String;", and a signature
     * "()Ljava/util/List<Ljava/lang/String;>;" keeps its type arguments as
     * "Ljava/util/List<Ljava/lang/String;>;".
     */
    public static String getTypeDescriptorWithoutGenericInfo(String desc,
            String signature) {
        String typeDescriptor = (signature == null) ? desc : signature;
        // Field descriptors never start with "(", so they are returned unchanged.
        if (typeDescriptor.startsWith("(")) {
            typeDescriptor = typeDescriptor.substring(typeDescriptor
                    .indexOf(')') + 1);
        }
        return typeDescriptor;
    }

    /**
     * Tests only the static and transient bits. For example, ACC_PRIVATE | ACC_TRANSIENT gives
     * false, while ACC_PRIVATE alone gives true.
     */
    public static boolean isPersistentAttribute(int access) {
        return ((access & Opcodes.ACC_STATIC) == 0)
                && (access & Opcodes.ACC_TRANSIENT) == 0;
    }
}
