/*
 * Holds the metadata for one persistent attribute of an entity class, used both while classes are
 * enhanced with ASM and at runtime after the metadata is reloaded from a stream. During
 * enhancement, callers record the ASM type, JPA annotation descriptors, access type, mapping and
 * original getter and setter. assertConsistency then validates them, and isOptimizedInterception
 * decides how accesses are intercepted. The static serializer writes the non-transient state. On
 * reading, postDeserialization parses the stored type descriptor into runtime classes and calls
 * init, which derives the category, date flags, eager fetch and default enum types. Equality and
 * hashing use the declaring class and name, while ordering compares names only.
 */
package com.bralevo.jpa.metadata;

import com.bralevo.jpa.annotations.JpaAnnotations;
import com.bralevo.jpa.core.exceptions.Exceptions;
import com.bralevo.jpa.core.exceptions.NotSupportedException;
import com.bralevo.jpa.enhancer.asm.util.AsmUtils;
import com.bralevo.jpa.enhancer.exceptions.DuplicateMappingException;
import com.bralevo.jpa.enhancer.exceptions.EnhancerException;
import com.bralevo.jpa.foundation.TernaryBoolean;
import com.bralevo.jpa.generic.DatabaseClass;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.util.ClassUtils;
import com.bralevo.jpa.util.GenericTypeMetaData;
import com.bralevo.jpa.util.SerializationUtil;
import com.bralevo.jpa.util.StringUtils;
import com.bralevo.odbms.model.UserSchemaField;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.EnumType;
import javax.persistence.FetchType;
import javax.persistence.Transient;

import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.tree.AnnotationNode;

/**
 * Implementation of {@link AttributeMetaData}.
 * <p>
 * Maps a single JPA Attribute
 */
public class AttributeMetaDataImpl implements Comparable<AttributeMetaData>, AttributeMetaData {

    /**
     * Generic type descriptor of the attribute, stored in the serialized metadata;
     * postDeserialization parses it with SerializationUtil.getGenericType to rebuild type,
     * valueOrKeyType and valueType.
     */
    private String typeDescriptor;

    /**
     * Tri-state cache for the interception decision: UNDEFINED means not yet computed, so
     * isOptimizedInterception computes and stores it on first use, and the serializer persists
     * whatever value it holds.
     */
    protected TernaryBoolean interceptOptimized = TernaryBoolean.UNDEFINED;

    /**
     * Tri-state flags; isId and isVersion report true only for a definite TRUE, so an attribute
     * never marked stays not-id and not-version.
     */
    private TernaryBoolean id = TernaryBoolean.UNDEFINED;
    private TernaryBoolean version = TernaryBoolean.UNDEFINED;

    // In JPA, access type can be defined either on class-level or on member-level,
    // so it stays undefined until we really know if it is defined as class-level
    // or field-level.
    private AccessType accessType = null;
    /**
     * Records whether the access type was inferred or set explicitly; isInferredAccessType needs
     * both the type and INFERRED to match.
     */
    private AccessTypeSource accessTypeSource = AccessTypeSource.INFERRED;
    private ClassMetaDataImpl declaringClass;
    private String name;
    private EnumType keyEnumType;
    private EnumType valueEnumType;
    private AttributeMapping mapping;

    /**
     * Derived by init from the runtime types and not serialized; it stays null until init runs, so
     * isReference, isCollection and getCascadeBitmap dereference it only after init.
     */
    private transient AttributeMetaData.Category category;
    private transient boolean isDate;
    private transient boolean isDate2;
    private transient boolean isEagerFetch;

    /**
     * Runtime types: for a Map, valueOrKeyType is the key and valueType the value; for other
     * generic types, valueOrKeyType is the first type argument (for example, the element of a
     * List) and valueType stays null.
     */
    private transient Type type;
    private transient Type valueOrKeyType;
    private transient Type valueType;
    /**
     * Absolute attribute number, set from outside through setAbsAttrNo and only stored here.
     */
    private transient int absAttrNo;
    private transient UserSchemaField userSchemaField;
    private transient UserSchemaField userSchemaField2;
    /**
     * -1 means the cascade bitmap is not computed yet; init resets it so getCascadeBitmap
     * recomputes from the current mapping and category.
     */
    private transient int cascade = -1;

    /**
     * Descriptors of the JPA annotations found on the attribute, created lazily by
     * addJpaAnnotation; null means none were recorded, and isLob, isEmbedded and the similar
     * checks then return false.
     */
    private Set<String> jpaAnnotations;
    /**
     * Read by isOptimizedInterception: an interface (or array of one) outside java/util forces
     * non-optimized interception.
     */
    private boolean isInterfaceOrArrayOfInterface;

    /**
     * Set only during enhancement; when it is null the code treats itself as running at runtime
     * (inRuntime), and assertConsistency skips its type checks.
     */
    private transient org.objectweb.asm.Type asmType;
    private transient MethodDescriptor originalGetter;
    private transient MethodDescriptor originalSetter;

    /**
     * Copies only the non-transient state. The jpaAnnotations set is shared by reference, not
     * duplicated. Runtime types, category and date flags start unset, so init must run before
     * those are read, and the getter and setter annotation lists start empty.
     */
    public AttributeMetaDataImpl(AttributeMetaDataImpl other) {
        this.typeDescriptor = other.typeDescriptor;
        this.interceptOptimized = other.interceptOptimized;
        this.id = other.id;
        this.version = other.version;
        this.accessType = other.accessType;
        this.accessTypeSource = other.accessTypeSource;
        this.declaringClass = other.declaringClass;
        this.name = other.name;
        this.valueEnumType = other.valueEnumType;
        this.keyEnumType = other.keyEnumType;
        this.mapping = other.mapping;
        this.jpaAnnotations = other.jpaAnnotations;
        this.isInterfaceOrArrayOfInterface = other.isInterfaceOrArrayOfInterface;
    }

    /**
     * Creates an attribute with only a declaring class and name; all other state keeps its field
     * defaults until set by the enhancer or the deserializer.
     */
    public AttributeMetaDataImpl(ClassMetaDataImpl declaringClass, String name) {
        this.declaringClass = declaringClass;
        this.name = name;
    }

    /**
     * Forces the lazy interception decision while the ASM type is still available, so the
     * serialized interceptOptimized is already resolved when it is read back at runtime.
     */
    public void preSerialize() {
        isOptimizedInterception(); // Force calc
    }

    public void setTypeDescriptor(String typeDescriptor) {
        this.typeDescriptor = typeDescriptor;
    }

    public String getTypeDescriptor() {
        return typeDescriptor;
    }

    /**
     * Parses the stored descriptor and fills the runtime types from its first and second generic
     * arguments, then calls init. Example: a descriptor for Map<String, Foo> gives type Map,
     * valueOrKeyType String and valueType Foo. Each generic argument is first validated as a
     * basic, interface or PersistenceCapable class.
     */
    private void postDeserialization(boolean isTransient) throws IOException, ClassNotFoundException {
        // Transient attributes and ids of mapped superclasses get no runtime type information
        if (!isTransient && !(isId() && getDeclaringClass().isMappedSuperclass())) {
            GenericTypeMetaData g = SerializationUtil.getGenericType(typeDescriptor);
            checkForGenericTypeParameter(g);
            type = g.getRuntimeClass();
            Iterator<GenericTypeMetaData> it = g.getGenericArguments().iterator();
            if (it.hasNext()) {
                GenericTypeMetaData gArg = it.next();
                checkForValidMapKeyValueType(gArg.getRuntimeClass());
                valueOrKeyType = gArg.getRuntimeClass();
            }
            if (it.hasNext()) {
                GenericTypeMetaData gArg = it.next();
                checkForValidMapKeyValueType(gArg.getRuntimeClass());
                valueType = gArg.getRuntimeClass();
            }
            init();
        }
    }

    /**
     * Walks the generic type tree depth first and rejects any node named "<T>", so a type variable
     * at any nesting depth, such as List<List<T>>, raises NotSupportedException.
     */
    private void checkForGenericTypeParameter(GenericTypeMetaData metaData) {
        if ("<T>".equals(metaData.getName())) {
            throw new NotSupportedException("Generic fields not supported. Check field '" + getName() +
                    "' of class '" + getDeclaringClass().getClassName() + "'");
        }
        for (GenericTypeMetaData m : metaData.getGenericArguments()) {
            checkForGenericTypeParameter(m);
        }
    }

    /**
     * Accepts a type argument only if ClassUtils.isBasicTypeOrInterface accepts it or it is
     * assignable to PersistenceCapable; anything else raises NotSupportedException naming the
     * class and attribute.
     */
    private void checkForValidMapKeyValueType(Class<?> clazz) {
        if (!(ClassUtils.isBasicTypeOrInterface(clazz))
                && !(ClassUtils.isAssignableFrom(PersistenceCapable.class, clazz))) {
            throw new NotSupportedException("Unsupported key or value type parameter '" + clazz.getName() +
                    "' for Map field '" + getDeclaringClass().getClassName() + "." + getName() + "'. " +
                    "Only Basic and Entity types are supported.");
        }
    }

    /**
     * Orders by name alone, so attributes with the same name in different classes compare as 0
     * even though equals treats them as different.
     */
    public int compareTo(AttributeMetaData other) {
        return name.compareTo(other.getName());
    }

    public ClassMetaDataImpl getDeclaringClass() {
        return declaringClass;
    }

    public void setDeclaringClass(ClassMetaDataImpl declaringClass) {
        this.declaringClass = declaringClass;
    }

    /**
     * Is this an id field?
     */
    @Override
    public boolean isId() {
        return id.definitelyTrue();
    }

    protected void setId(boolean b) {
        id = TernaryBoolean.fromBoolean(b);
    }

    /**
     * Is this a version field?
     */
    @Override
    public boolean isVersion() {
        return version.definitelyTrue();
    }

    /**
     * Sets whether this is a version field.
     */
    public void setVersion(boolean b) {
        version = TernaryBoolean.fromBoolean(b);
    }

    public void setAccessType(AccessType accessType, AccessTypeSource source) {
        this.accessTypeSource = source;
        this.accessType = accessType;
    }

    public AccessType getAccessType() {
        return accessType;
    }


    /**
     * Throws IllegalStateException if the declaring class or access type is still unset, rather
     * than answering false.
     */
    public boolean isField() {
        checkAccessType();
        return accessType == AccessType.FIELD;
    }

    /**
     * Precondition shared by isField, isProperty, and through them friendlyName, getOriginalName
     * and assertConsistency: both the declaring class and the access type must be known.
     */
    private void checkAccessType() {
        if (declaringClass == null) {
            throw new IllegalStateException("Declaring class of field/property '" + name + "' is undefined.");
        }
        if (accessType == null) {
            throw new IllegalStateException("Access type for field/property '" + name + "' "
                    + "of entity '" + declaringClass.getQualifiedName() + "' is undefined");
        }
    }

    /**
     * Is a property (as opposed to a field)?
     */
    public boolean isProperty() {
        checkAccessType();
        return accessType == AccessType.PROPERTY;
    }

    public boolean isInferredAccessType(AccessType at) {
        return accessType == at && accessTypeSource == AccessTypeSource.INFERRED;
    }

    /**
     * Initialize using the field type.
     */
    public final void init() {
        // Resets the cached cascade bitmap before recomputing the category it depends on.
        this.cascade = -1;
        /* Basic setup */
        category = getCategory(type, valueOrKeyType, valueType);
        isDate = isDateType(type) || isDateType(valueOrKeyType);
        isDate2 = isDateType(valueType);
        // getFetchType uses the mapping's fetch when a mapping exists; otherwise SINGLE_REFERENCE
        // and PRIMITIVE attributes are eager and every other category is lazy.
        isEagerFetch = getFetchType(category) == FetchType.EAGER;

        /* Enum types */
        if (type != null && valueEnumType == null) {
            if (type instanceof Class && ((Class)type).isEnum()) {
                valueEnumType = EnumType.ORDINAL;
            }
        }
        // For maps, the key's enum type comes from valueOrKeyType and the value's from valueType;
        // for collections and arrays, the element in valueOrKeyType supplies the value enum type.
        if (category.isMap) {
            if (valueOrKeyType != null && keyEnumType == null) {
                if (valueOrKeyType instanceof Class && ((Class)valueOrKeyType).isEnum()) {
                    keyEnumType = EnumType.ORDINAL;
                }
            }
            if (valueType != null && valueEnumType == null) {
                if (valueType instanceof Class && ((Class)valueType).isEnum()) {
                    valueEnumType = EnumType.ORDINAL;
                }
            }
        } else {
            if (valueOrKeyType != null && valueEnumType == null) {
                if (valueOrKeyType instanceof Class && ((Class)valueOrKeyType).isEnum()) {
                    valueEnumType = EnumType.ORDINAL;
                }
            }
        }
    }

    /**
     * Checks are ordered: entity types (PersistenceCapable or DatabaseClass) win first, then
     * Collection, Map and array, each split by whether its element, key or value is primitive per
     * ClassUtils.isPrimitive. Any remaining interface or Object becomes a single reference, and
     * everything else is PRIMITIVE. A Set of entities, for example, is COLLECTION_REFERENCES.
     */
    private static AttributeMetaData.Category getCategory(
            Type attributeType, Type elementType, Type valueType) {

        if (ClassUtils.isAssignableFrom(PersistenceCapable.class, attributeType) || attributeType instanceof DatabaseClass) {
            return AttributeMetaData.Category.SINGLE_REFERENCE;
        }

        if (ClassUtils.isAssignableFrom(Collection.class, attributeType)) {
            if (ClassUtils.isPrimitive(elementType)) {
                return AttributeMetaData.Category.COLLECTION_PRIMITIVES;
            }
            return AttributeMetaData.Category.COLLECTION_REFERENCES;
        }

        if (ClassUtils.isAssignableFrom(Map.class, attributeType)) {
            if (ClassUtils.isPrimitive(elementType)) {
                if (ClassUtils.isPrimitive(valueType)) {
                    return AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE;
                }
                return AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE;
            }
            if (ClassUtils.isPrimitive(valueType)) {
                return AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE;
            }
            return AttributeMetaData.Category.MAP_REFERENCE_REFERENCE;
        }

        if (ClassUtils.isArray(attributeType)) {
            if (ClassUtils.isPrimitive(elementType)) {
                return AttributeMetaData.Category.ARRAY_PRIMITIVES;
            }
            return AttributeMetaData.Category.ARRAY_REFERENCES;
        }

        if (ClassUtils.isInterfaceOrObject(attributeType)) {
            return AttributeMetaData.Category.SINGLE_REFERENCE;
        }
        return AttributeMetaData.Category.PRIMITIVE;
    }

    /**
     * Category-based variant of the interception decision: Lob attributes are optimized, single
     * references and reference arrays are not, and every other category is. It needs init to have
     * set category first.
     */
    public final void initInterceptOptimized() {
        if (isLob()) {
            interceptOptimized = TernaryBoolean.TRUE;
        } else if (category == AttributeMetaData.Category.SINGLE_REFERENCE
                || category == AttributeMetaData.Category.ARRAY_REFERENCES) {
            interceptOptimized = TernaryBoolean.FALSE;
        } else {
            interceptOptimized = TernaryBoolean.TRUE;
        }
    }

    /**
     * Computed once and cached in cascade. The mapping's cascade types are turned into bits, and
     * reference categories always get PERSIST added, so a reference with no mapping still cascades
     * PERSIST.
     */
    public int getCascadeBitmap() {
        if (cascade == -1) {
            int bitmap = CascadeBitmap.typesToBitmap(getCascadeTypes());
            if (category.isReference) {
                bitmap |= CascadeBitmap.typeToBitmap(CascadeType.PERSIST);
            }
            cascade = bitmap;
        }
        return cascade;
    }

    public boolean isCascade(int cascadeType) {
        // True only when every bit of the argument is set, so passing a combined mask requires all
        // of its cascade types.
        return (getCascadeBitmap() & cascadeType) == cascadeType;
    }

    private CascadeType[] getCascadeTypes() {
        if (getMapping() != null) {
            return getMapping().getCascade();
        }
        return new CascadeType[] {};
    }

    private FetchType getFetchType(AttributeMetaData.Category category) {
        if (getMapping() != null) {
            return getMapping().getFetch();
        }
        return category == AttributeMetaData.Category.SINGLE_REFERENCE
                || category == AttributeMetaData.Category.PRIMITIVE ? FetchType.EAGER : FetchType.LAZY;
    }

    public String getName() {
        return name;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setValueOrKeyType(Type type) {
        this.valueOrKeyType = type;
    }

    public void setValueType(Type type) {
        this.valueType = type;
    }

    /* Type Utility */
    public Type getType() {
        return type;
    }

    public Type getValueOrKeyType() {
        return valueOrKeyType;
    }

    public Type getValueType() {
        return valueType;
    }

    public UserSchemaField getUserSchemaField() {
        return userSchemaField;
    }

    public void setUserSchemaField(UserSchemaField userSchemaField) {
        this.userSchemaField = userSchemaField;
    }

    public UserSchemaField getUserSchemaField2() {
        return userSchemaField2;
    }

    public void setUserSchemaField2(UserSchemaField userSchemaField) {
        this.userSchemaField2 = userSchemaField;
    }

    public AttributeMetaData.Category getCategory() {
        return category;
    }

    public boolean isReference() {
        return category.isReference;
    }

    public boolean isCollection() {
        return category.isCollection;
    }

    public final boolean isDate() {
        return isDate;
    }

    public final boolean isDate2() {
        return isDate2;
    }

    private static boolean isDateType(Type type) {
        return type == Date.class ||
                type == java.sql.Date.class ||
                type == Time.class ||
                type == Timestamp.class;
    }

    public void setAbsAttrNo(int absAttrNo) {
        this.absAttrNo = absAttrNo;
    }

    public int getAbsAttributeNo() {
        return absAttrNo;
    }

    public boolean isEagerFetch() {
        return isEagerFetch;
    }

    public EnumType getValueEnumType() {
        return valueEnumType;
    }

    public EnumType getKeyEnumType() {
        return keyEnumType;
    }

    public boolean equalsById() {
        return jpaAnnotations != null && jpaAnnotations.contains(JpaAnnotations.EQUALS_BY_ID_ANN_DESC);
    }

    public String toString() {
        return name;
    }

    /**
     * A mapping may be assigned only once; a second call throws DuplicateMappingException. The
     * copy constructor and deserializer assign the field directly.
     */
    public void setMapping(AttributeMapping mapping) {
        if (this.mapping != null) {
            throw new DuplicateMappingException(declaringClass.getQualifiedName(), name);
        }
        this.mapping = mapping;
    }

    public AttributeMapping getMapping() {
        return mapping;
    }

    public void setValueEnumType(EnumType enumType) {
        valueEnumType = enumType;
    }

    public void setKeyEnumType(EnumType enumType) {
        keyEnumType = enumType;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns names in the same order as the input array; an empty array yields an empty array.
     */
    public static String[] names(AttributeMetaDataImpl[] attributes) {
        String[] ret = new String[attributes.length];
        for (int i = 0;i < attributes.length;i++) {
            ret[i] = attributes[i].getName();
        }
        return ret;
    }

    public String getFullyQualifiedName() {
        // Example: declaring class qualified name "a.B" and name "x" give "a.B.x"; without a
        // declaring class the result is just "x".
        return (declaringClass != null ? declaringClass.getQualifiedName() + "." : "") + name;
    }

    public Set<String> getJpaAnnotations() {
        return jpaAnnotations;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((declaringClass == null) ? 0 : declaringClass.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AttributeMetaDataImpl other = (AttributeMetaDataImpl) obj;
        if (declaringClass == null) {
            if (other.declaringClass != null)
                return false;
        } else if (!declaringClass.equals(other.declaringClass))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    public void addJpaAnnotation(String desc) {
        // Created on first add; duplicates collapse because the set ignores repeated descriptors.
        if (jpaAnnotations == null) {
            jpaAnnotations = new HashSet<String>();
        }
        jpaAnnotations.add(desc);
    }

    public AccessTypeSource getAccessTypeSource() {
        return accessTypeSource;
    }

    /**
     * Annotations captured from the original getter and setter, replayed in insertion order into
     * generated methods by acceptGetterAnnotations and acceptSetterAnnotations; not serialized.
     */
    private transient List<PropertyAnnotation> setterAnnotations = new ArrayList<PropertyAnnotation>();
    private transient List<PropertyAnnotation> getterAnnotations = new ArrayList<PropertyAnnotation>();

    public void markAsId() {
        // Registers this attribute with the declaring class; it does not itself change the id
        // flag.
        getDeclaringClass().setIdAttribute(this);
    }

    public void markAsVersion() {
        // Sets the flag locally and also registers the attribute as the class's version attribute.
        setVersion(true);
        getDeclaringClass().setVersionAttribute(this);
    }

    public void assertConsistency() {
        if (jpaAnnotations != null && jpaAnnotations.contains(org.objectweb.asm.Type.getDescriptor(Transient.class))) {
            if (jpaAnnotations.size() > 1) {
                throw new IllegalStateException("@Transient must be the only jpa annotation defined in the attribute: "
                        + name + " of entity " + getDeclaringClass().getClassName());
            }
        }
        if (accessType == null) {
            if (keyEnumType != null
                    || valueEnumType != null) {
                Exceptions.throwMappedAttributeNotFound(getDeclaringClass().getQualifiedName(), getName());
            }
        }

        if (inRuntime()) {
            return;
        }

        if (!getDeclaringClass().isMappedSuperclass()) {
            if (isId() && !isLong()) {
                throw new EnhancerException("@Id field/property '" + getDeclaringClass().getQualifiedName() + "."
                        + getOriginalName() + "' should be typed either to long or Long (Actual: '"
                        + getAsmType().getClassName() + "')");
            }
        }
        if (isVersion() && !isLong() && !isInteger()) {
            throw new EnhancerException("@Version field/property '" + getDeclaringClass().getQualifiedName() + "."
                    + getOriginalName()
                    + "' should be typed either to int/Integer or long/Long (Actual: '"
                    + getAsmType().getClassName() + "')");
        }

        if (isProperty() && getOriginalSetter() == null) {
            throw new EnhancerException("Setter method 'set" + StringUtils.toPascalCase(getName()) + "' not found in class "
                    + getDeclaringClass().getQualifiedName());
        }
    }

    private boolean inRuntime() {
        return getAsmType() == null;
    }

    public MethodDescriptor getOriginalGetter() {
        return originalGetter;
    }

    public void setOriginalGetter(MethodDescriptor getter) {
        this.originalGetter = getter;
    }
    public MethodDescriptor getOriginalSetter() {
        return originalSetter;
    }

    public void setOriginalSetter(MethodDescriptor setter) {
        this.originalSetter = setter;
    }

    public String friendlyName() {
        // Fields report their own name; properties report the original getter's name, which
        // requires originalGetter to be set.
        return isField() ? name : getOriginalGetter().getName();
    }

    public void addSetterAnnotation(String desc, boolean visible, AnnotationNode annotationNode) {
        setterAnnotations.add(new PropertyAnnotation(desc, visible, annotationNode));
    }

    public void addGetterAnnotation(String desc, boolean visible, AnnotationNode annotationNode) {
        getterAnnotations.add(new PropertyAnnotation(desc, visible, annotationNode));
    }

    public void acceptSetterAnnotations(MethodVisitor mv) {
        // Each recorded annotation is visited on the target method with its original descriptor
        // and visibility, then its AnnotationNode replays its values into the returned visitor.
        for (PropertyAnnotation pa : setterAnnotations) {
            pa.annotationNode.accept(mv.visitAnnotation(pa.desc, pa.visible));
        }
    }

    public void acceptGetterAnnotations(MethodVisitor mv) {
        for (PropertyAnnotation pa : getterAnnotations) {
            pa.annotationNode.accept(mv.visitAnnotation(pa.desc, pa.visible));
        }
    }

    public String getOriginalName() {
        // Same choice as friendlyName, but keyed on isProperty, so both throw
        // IllegalStateException when the access type is unset.
        return isProperty() ? getOriginalGetter().getName() : getName();
    }

    public org.objectweb.asm.Type getAsmType() {
        return asmType;
    }

    public org.objectweb.asm.Type getEnhancerType() {
        return getAsmType();
    }

    public void setAsmType(org.objectweb.asm.Type type) {
        this.asmType = type;
    }

    /**
     * Plain holder for one captured method annotation: descriptor, runtime visibility and the ASM
     * tree node holding its values.
     */
    static class PropertyAnnotation {
        String desc;
        boolean visible;
        AnnotationNode annotationNode;

        public PropertyAnnotation(String desc, boolean visible, AnnotationNode annotationNode) {
            this.desc = desc;
            this.visible = visible;
            this.annotationNode = annotationNode;
        }
    }

    public TernaryBoolean getInterceptOptimized() {
        return interceptOptimized;
    }

    @Override
    public boolean isOptimizedInterception() {
        // Computed only while undecided. Non-object, non-array types and Lobs are optimized. An
        // interface outside java/util is not. Otherwise, an entity type or Object, or an array
        // whose element is one, is not optimized, and the rest are. Example: a java.util.List
        // attribute is neither an entity nor Object, so it is optimized, while an Object[] is not.
        // This needs getAsmType, so at runtime it relies on the value restored by the serializer.
        if (interceptOptimized.notSure()) {

            if ((!isObject() && !isArray()) || isLob()) {
                interceptOptimized = TernaryBoolean.TRUE;
            } else {
                MetadataManager resolver = getDeclaringClass().getResolver();
                if (isInterfaceOrArrayOfInterface && !getAsmType().getInternalName().startsWith("java/util/")) {
                    interceptOptimized = TernaryBoolean.FALSE;
                } else {
                    if (isArray()) {
                        org.objectweb.asm.Type elementType = getAsmType().getElementType();
                        if (AsmUtils.isObject(elementType)) {
                            if (resolver.isEntity(elementType.getClassName()) || elementType.getInternalName().equals(org.objectweb.asm.Type.getInternalName(Object.class))) {
                                interceptOptimized = TernaryBoolean.FALSE;
                            } else {
                                interceptOptimized = TernaryBoolean.TRUE;
                            }
                        } else {
                            interceptOptimized = TernaryBoolean.TRUE;
                        }
                    } else {
                        if (resolver.isEntity(getAsmType().getClassName()) || getAsmType().getInternalName().equals(org.objectweb.asm.Type.getInternalName(Object.class))) {
                            interceptOptimized = TernaryBoolean.FALSE;
                        } else {
                            interceptOptimized = TernaryBoolean.TRUE;
                        }
                    }
                }
            }
        }
        return interceptOptimized.definitelyTrue();
    }

    @Override
    public boolean isArray() {
        return AsmUtils.isArray(getAsmType());
    }

    @Override
    public boolean isObject() {
        return AsmUtils.isObject(getAsmType());
    }

    @Override
    public boolean isLong() {
        return AsmUtils.isLong(getAsmType());
    }

    @Override
    public boolean isInteger() {
        return AsmUtils.isInteger(getAsmType());
    }

    public void remove() {
        this.getDeclaringClass().remove(this);
    }

    public boolean isLob() {
        // Each of these annotation checks returns false when no annotations were recorded, and
        // otherwise tests for one descriptor constant from JpaAnnotations.
        return jpaAnnotations != null
                ? jpaAnnotations.contains(
                    JpaAnnotations.LOB_ANN_DESC)
                : false;
    }

    public boolean isEmbeddedId() {
        return jpaAnnotations != null
                ? jpaAnnotations.contains(
                    JpaAnnotations.EMBEDDED_ID_ANN_DESC)
                : false;
    }

    public boolean isEmbedded() {
        return jpaAnnotations != null
                ? jpaAnnotations.contains(
                    JpaAnnotations.EMBEDDED_ANN_DESC)
                : false;
    }

    public boolean isElementCollection() {
        return jpaAnnotations != null
                ? jpaAnnotations.contains(
                    JpaAnnotations.ELEMENTCOLLECTION_ANN_DESC)
                : false;
    }

    public void markAsTransient() {
        this.getDeclaringClass().markAsTransient(this);
    }

    public boolean isTransient() {
        // Asks the declaring class by name rather than keeping a local flag, so the answer follows
        // markAsTransient calls made on the class.
        return getDeclaringClass().isTransient(this.getName());
    }

    /**
     * Merging only verifies that both attributes agree on access type, compared through
     * ClassMetaDataImpl.safeEqual, and throws ConflictingMetadataException otherwise; no other
     * state is combined.
     */
    public void merge(AttributeMetaDataImpl other) {
        if (!ClassMetaDataImpl.safeEqual(getAccessType(), other.getAccessType())) {
            throw new ConflictingMetadataException("Cannot merge different access types for entity class "
                    + getDeclaringClass().getClassName() + " attribute " + getName());
        }
    }

    /**
     * Serializer
     */
    public static final Serializer<AttributeMetaDataImpl> serializer = new Serializer<AttributeMetaDataImpl>() {

        // Writes a presence flag first so null attributes round-trip. Field order must match
        // deserialize exactly. Nullable values are written as a boolean followed by the value, and
        // enums as their ordinal byte, so reordering AccessType, AccessTypeSource or EnumType
        // constants would misread stored data.
        public void serialize(MetadataOutput out, AttributeMetaDataImpl am) throws IOException {
            out.writeBoolean(am != null);
            if (am == null) {
                return;
            }
            out.writeEntityClassMetadataRef(am.declaringClass);
            out.writeUTF(am.name);
            out.writeBoolean(am.jpaAnnotations != null);
            if (am.jpaAnnotations != null) {
                out.writeInt(am.jpaAnnotations.size());
                for (String s : am.jpaAnnotations) {
                    out.writeUTF(s);
                }
            }
            out.writeNullableUTF(am.typeDescriptor);
            out.writeTernaryBoolean(am.interceptOptimized);
            out.writeTernaryBoolean(am.id);
            out.writeTernaryBoolean(am.version);

            out.writeBoolean(am.accessType != null);
            if (am.accessType != null) {
                out.writeByte(am.accessType.ordinal());
            }

            out.writeBoolean(am.accessTypeSource != null);
            if (am.accessTypeSource != null) {
                out.writeByte(am.accessTypeSource.ordinal());
            }

            out.writeBoolean(am.keyEnumType != null);
            if (am.keyEnumType != null) {
                out.writeByte(am.keyEnumType.ordinal());
            }

            out.writeBoolean(am.valueEnumType != null);
            if (am.valueEnumType != null) {
                out.writeByte(am.valueEnumType.ordinal());
            }

            out.writeAttributeMapping(am.mapping);

            // The transient flag comes from the declaring class, and postDeserialization uses it
            // to skip rebuilding runtime types.
            out.writeBoolean(am.isTransient());
        }

        // Mirrors serialize field by field. Enums are rebuilt by indexing values() with the stored
        // ordinal. Streams older than version 2 carry no transient flag, so their attributes are
        // treated as non-transient. A ClassNotFoundException while resolving runtime classes is
        // rethrown wrapped in RuntimeException.
        public AttributeMetaDataImpl deserialize(MetadataInput in) throws IOException {
            if (!in.readBoolean()) {
                return null;
            }
            AttributeMetaDataImpl am = new AttributeMetaDataImpl(in.readClassMetadataRef(), in.readUTF());
            if (in.readBoolean()) {
                int size = in.readInt();
                for (int i = 0;i < size;i++) {
                    am.addJpaAnnotation(in.readUTF());
                }
            }
            am.typeDescriptor = in.readNullableUTF();
            am.interceptOptimized = in.readTernaryBoolean();
            am.id = in.readTernaryBoolean();
            am.version = in.readTernaryBoolean();

            if (in.readBoolean()) {
                // Assigns the fields directly instead of through setters, so setMapping's
                // duplicate check and setAccessType's paired update are bypassed on purpose to
                // restore stored state as-is.
                am.accessType = AccessType.values()[in.readByte()];
            }
            if (in.readBoolean()) {
                am.accessTypeSource = AccessTypeSource.values()[in.readByte()];
            }

            if (in.readBoolean()) {
                am.keyEnumType = EnumType.values()[in.readByte()];
            }
            if (in.readBoolean()) {
                am.valueEnumType = EnumType.values()[in.readByte()];
            }
            am.mapping = in.readAttributeMapping();
            boolean isTransient = false;
            if (in.version() >= 2) {
                isTransient = in.readBoolean();
            }
            try {
                am.postDeserialization(isTransient);
                return am;
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    };

    public boolean isInterfaceOrArrayOfInterface() {
        return isInterfaceOrArrayOfInterface;
    }

    public void setInterfaceOrArrayOfInterface(boolean isInterfaceOrArrayOfInterface) {
        this.isInterfaceOrArrayOfInterface = isInterfaceOrArrayOfInterface;
    }
}
