/*
 * Validates where JPA annotations are placed on the attributes of every class held in a MetaData,
 * and throws on the first misuse it finds. check walks classes and attributes, and checkAnnotation
 * routes each annotation descriptor to the matching ensure or check helper. The helpers inspect
 * the attribute's Java class and its category, and look up class names in the metadata to tell
 * known classes from other types. Every method is static and no state is shared between calls.
 * Failures are InvalidAnnotationUsageException carrying class, attribute, annotation simple name
 * and usually a message, while Embedded and EmbeddedId always raise
 * UnsupportedAnnotationException.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.annotations.JpaAnnotations;
import com.bralevo.jpa.core.exceptions.InvalidAnnotationUsageException;
import com.bralevo.jpa.core.exceptions.UnsupportedAnnotationException;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.metadata.ClassMetaData;
import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.jpa.util.ClassUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.Type;

/**
 * Checks if annotations are used correctly (do not use them all over the place).
 */
public class AnnotationChecker {

    /**
     * Checks if annotations on attributes are all right. If anything is wrong this method throws an exception.
     *
     * @param metaData metadata to check
     */
    public static void check(MetaData metaData) {
        // Classes come unsorted, so when several attributes are wrong, which one is reported
        // depends on iteration order; the first exception ends the whole check.
        for (ClassMetaData cm : metaData.getAllClassesUnsorted()) {
            for (AttributeMetaData am : cm.getAllAttributesArray()) {
                checkAnnotation(metaData, am);
            }
        }
    }

    private static void checkAnnotation(MetaData metaData, AttributeMetaData am) {
        Set<String> jpaAnnotations = am.getJpaAnnotations();
        if (jpaAnnotations == null) {
            // No annotations on this attribute so nothing to check.
            return;
        }
        for (String annotationDesc : jpaAnnotations) {
            // The simple name is used only in exception messages, so it is computed once per
            // descriptor.
            String annotationSimpleName = getSimpleName(annotationDesc);
            // Single-valued relations run only these two checks, and the rest of the branch is
            // skipped. The entity check runs first, so for an array such as Foo[] the name lookup
            // fails and the non-entity message wins over the collection message.
            if (JpaAnnotations.isOneToOneAnnotation(annotationDesc) || JpaAnnotations.isManyToOneAnnotation(annotationDesc)) {
                ensureAttributeIsEntity(metaData, am, annotationSimpleName);
                ensureAttributeIsNotArrayOrCollection(metaData, am, annotationSimpleName);
            } else {
                // These ifs are independent and are each tested against the descriptor, while the
                // final three form an else-if chain, so at most one of those runs.
                if (JpaAnnotations.isEqualsByIdAnnotation(annotationDesc)) {
                    ensureEqualsByIdIsApplicable(am, annotationSimpleName);
                }
                if (JpaAnnotations.isLobAnnotation(annotationDesc)) {
                    ensureLobIsApplicable(am, annotationSimpleName);
                }
                if (JpaAnnotations.isEmbeddedIdAnnotation(annotationDesc)) {
                    ensureEmbeddedIdIsApplicable(am, annotationSimpleName);
                }
                if (JpaAnnotations.isEmbeddedAnnotation(annotationDesc)) {
                    ensureEmbeddedIsApplicable(am, annotationSimpleName);
                }
                if (JpaAnnotations.isElementCollectionAnnotation(annotationDesc)) {
                    ensureElementCollectionIsApplicable(am, annotationSimpleName);
                }
                if (JpaAnnotations.isOneToManyAnnotation(annotationDesc) || JpaAnnotations.isManyToManyAnnotation(annotationDesc)) {
                    ensureAttributeIsEntityArrayOrCollectionOrMap(metaData, am, annotationSimpleName);
                } else if (JpaAnnotations.isBasicAnnotation(annotationDesc)) {
                    checkBasic(metaData, am, annotationSimpleName);
                } else if (JpaAnnotations.isEnumeratedAnnotation(annotationDesc)) {
                    checkEnumerated(metaData, am, annotationSimpleName);
                }
            }
        }
    }

    private static void ensureEqualsByIdIsApplicable(AttributeMetaData am, String annotationSimpleName) {
        Class<?> clazz = (Class<?>) am.getType();
        // The declared type is checked before the category: a List attribute fails here even when
        // its category is COLLECTION_REFERENCES.
        if (!(Map.class.isAssignableFrom(clazz) || Set.class.isAssignableFrom(clazz))) {
            throw new InvalidAnnotationUsageException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName,
                    "Annotation is allowed only on Set or Map.");
        }
        // Only the two MAP_REFERENCE categories and COLLECTION_REFERENCES pass; the listed
        // primitive and array categories, and any category not named here, fall to default and
        // throw.
        switch (am.getCategory()) {
            case MAP_REFERENCE_REFERENCE:
            case MAP_REFERENCE_PRIMITIVE:
            case COLLECTION_REFERENCES:
                return; // ok
            case COLLECTION_PRIMITIVES:
            case MAP_PRIMITIVE_PRIMITIVE:
            case MAP_PRIMITIVE_REFERENCE:
            case ARRAY_REFERENCES:
            default:
                throw new InvalidAnnotationUsageException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName,
                        "Annotation is allowed only on Entity collections.");
        }
    }

    private static void ensureLobIsApplicable(AttributeMetaData am, String annotationSimpleName) {
        // Every map and collection category is rejected here; ARRAY_REFERENCES and all other
        // categories go on to the Serializable test.
        switch (am.getCategory()) {
            case MAP_REFERENCE_REFERENCE:
            case MAP_REFERENCE_PRIMITIVE:
            case COLLECTION_REFERENCES:
            case MAP_PRIMITIVE_PRIMITIVE:
            case MAP_PRIMITIVE_REFERENCE:
            case COLLECTION_PRIMITIVES:
                throw new InvalidAnnotationUsageException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName,
                        "Annotation is not supported for collections of references.");
        }
        // Java arrays implement Serializable, so byte[] passes, and so does String; a primitive
        // such as int.class is not assignable to Serializable and is rejected.
        Class<?> clazz = (Class<?>) am.getType();
        if (!Serializable.class.isAssignableFrom(clazz)) {
            throw new InvalidAnnotationUsageException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName,
                    "Annotation is allowed only on Serializable attributes.");
        }
    }

    private static void ensureEmbeddedIdIsApplicable(AttributeMetaData am, String annotationSimpleName) {
        // Throws for any attribute, whatever its type.
        throw new UnsupportedAnnotationException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName);
    }

    private static void ensureEmbeddedIsApplicable(AttributeMetaData am, String annotationSimpleName) {
        // Throws for any attribute, whatever its type.
        throw new UnsupportedAnnotationException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName);
    }

    private static void ensureElementCollectionIsApplicable(AttributeMetaData am, String annotationSimpleName) {
        Class<?> attributeClass = (Class<?>) am.getType();

        // The declared type must be an array, a Collection or a Map before the category is looked
        // at.
        if (!isArrayOrCollectionOrMap(attributeClass)) {
            throw new InvalidAnnotationUsageException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName,
                    "Annotation is only allowed on collections.");
        }
        // Categories whose elements or values are references are rejected; COLLECTION_PRIMITIVES,
        // MAP_PRIMITIVE_PRIMITIVE and unlisted categories pass.
        switch (am.getCategory()) {
            case MAP_REFERENCE_REFERENCE:
            case MAP_REFERENCE_PRIMITIVE:
            case COLLECTION_REFERENCES:
            case MAP_PRIMITIVE_REFERENCE:
            case ARRAY_REFERENCES:
                throw new InvalidAnnotationUsageException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName,
                        "Annotation is not supported for collections of references.");
        }
    }

    private static void checkEnumerated(MetaData metaData, AttributeMetaData am, String annotationSimpleName) {
        Class<?> attributeClass = (Class<?>) am.getType();
        // Any enum type is accepted directly.
        if (attributeClass.isEnum()) {
            return;
        }
        // Arrays, Collections and Maps are accepted without looking at their element type.
        if (attributeClass.isArray() || Collection.class.isAssignableFrom(attributeClass) || Map.class.isAssignableFrom(attributeClass)) {
            return; // means collection of enums
        }
        throw new InvalidAnnotationUsageException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName,
                "Annotation allowed only on enums.");
    }

    private static String getSimpleName(String annotationDesc) {
        // The descriptor is turned into an internal name, so "La/b/Lob;" becomes "a/b/Lob".
        String internalName = Type.getType(annotationDesc).getInternalName();

        // A nested annotation keeps only the part after the last '$', so "a/b/Outer$Inner" gives
        // "Inner". When neither '$' nor '/' is present, i stays -1 and substring(0) returns the
        // whole name.
        int i = internalName.lastIndexOf('$');
        if (i == -1) {
            i = internalName.lastIndexOf('/');
        }
        return internalName.substring(i + 1);
    }

    private static void checkBasic(MetaData metaData, AttributeMetaData am, String annotationSimpleName) {
        Class<?> attributeClass = (Class<?>) am.getType();
        // Types known to the metadata are rejected before the allow-list below is tried.
        ClassMetaData cm = metaData.getClassByQualifiedName(attributeClass.getName());
        if (cm != null) {
            throw new InvalidAnnotationUsageException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName,
                    "Annotation is not allowed on entities.");
        }
        if (attributeClass == String.class) {
            return;
        }
        if (attributeClass.isEnum()) {
            return;
        }
        // Covers both int.class and Integer, assuming ClassUtils treats the boxed types as
        // wrappers.
        if (attributeClass.isPrimitive() || ClassUtils.isPrimitiveWrapper(attributeClass)) {
            return;
        }
        if (attributeClass == BigDecimal.class || attributeClass == BigInteger.class) {
            return;
        }
        if (attributeClass == Date.class || attributeClass == Calendar.class || attributeClass == java.sql.Date.class
                || attributeClass == Time.class || attributeClass == Timestamp.class) {
            return;
        }
        // Only byte and char arrays, primitive or boxed, are allowed; int[] falls through and
        // throws below.
        if (attributeClass.isArray()) {
            Class<?> compType = attributeClass.getComponentType();
            if (compType == byte.class || compType == Byte.class) {
                return;
            }
            if (compType == char.class || compType == Character.class) {
                return;
            }
        }
        // No message is passed for this case, unlike the other rejections.
        throw new InvalidAnnotationUsageException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName);
    }

    private static void ensureAttributeIsEntityArrayOrCollectionOrMap(MetaData metaData, AttributeMetaData am, String annotationSimpleName) {
        Class<?> attributeClass = (Class<?>) am.getType();
        // A Map is accepted here as well as arrays and Collections, unlike the single-valued
        // checks.
        if (!(attributeClass.isArray() || Collection.class.isAssignableFrom(attributeClass) || Map.class.isAssignableFrom(attributeClass))) {
            throw new InvalidAnnotationUsageException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName,
                    "Annotation is only allowed on collections/arrays.");
        }
        // getComponentType returns null for anything that is not an array, so List<Foo> or
        // Map<K,V> returns at once.
        Class<?> componentType = attributeClass.getComponentType();
        // element types of collections and untyped arrays are not checked
        if (componentType == null) {
            return;
        }
        // Object[] or arrays of an interface type are accepted without a lookup.
        if (isUntyped(componentType)) {
            return;
        }
        // The component class name is looked up in the metadata; String[] throws if String is not
        // a class the metadata knows.
        ClassMetaData cm = metaData.getClassByQualifiedName(componentType.getName());
        if (cm == null) {
            throw new InvalidAnnotationUsageException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName,
                    "Annotation is not allowed on non-entity arrays.");
        }
    }

    private static void ensureAttributeIsNotArrayOrCollection(MetaData metaData, AttributeMetaData am, String annotationSimpleName) {
        Class<?> attributeClass = (Class<?>) am.getType();

        // Arrays and Collection subtypes are rejected because a OneToOne or ManyToOne target must
        // be a single reference.
        if (isArrayOrCollection(attributeClass)) {
            throw new InvalidAnnotationUsageException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName,
                    "Annotation is not allowed on collections/arrays.");
        }
    }

    private static void ensureAttributeIsEntity(MetaData metaData, AttributeMetaData am, String annotationSimpleName) {
        Class<?> attributeClass = (Class<?>) am.getType();
        // allow interfaces and Object as untyped references
        if (isUntyped(attributeClass)) {
            return;
        }
        // For an array the lookup uses a name like "[Lcom.x.Foo;", which no metadata class has, so
        // arrays fail here first.
        ClassMetaData cm = metaData.getClassByQualifiedName(attributeClass.getName());
        if (cm == null) {
            throw new InvalidAnnotationUsageException(am.getDeclaringClass().getClassName(), am.getName(), annotationSimpleName,
                    "Annotation is not allowed on non-entity attribute.");
        }
    }

    private static boolean isUntyped(Class<?> attributeClass) {
        // True for interfaces, such as any collection interface, and for Object itself; concrete
        // classes and arrays give false.
        return attributeClass.isInterface() || attributeClass == Object.class;
    }

    private static boolean isArrayOrCollection(Class<?> attributeClass) {
        // Map is left out here, so callers that must also accept or reject maps use
        // isArrayOrCollectionOrMap.
        return attributeClass.isArray() || Collection.class.isAssignableFrom(attributeClass);
    }

    private static boolean isArrayOrCollectionOrMap(Class<?> attributeClass) {
        // Extends the array-or-collection test with Map subtypes, for the ElementCollection check.
        return isArrayOrCollection(attributeClass) || Map.class.isAssignableFrom(attributeClass);
    }

}
