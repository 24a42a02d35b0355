/*
 * Answers whether an annotation, given as a JVM type descriptor string, is one particular JPA or
 * Bralevo annotation. Each descriptor is computed once, when the class initializes, through ASM's
 * Type.getDescriptor, which turns Id.class into Ljavax/persistence/Id;. Checks for a single
 * annotation compare the argument with one constant using equals. The access-type and mapping
 * checks instead look the argument up in one of two sets that the static block fills. No state
 * changes after initialization, so the methods can be called in any order.
 */
package com.bralevo.jpa.annotations;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.MapKey;
import javax.persistence.MapKeyEnumerated;
import javax.persistence.MapKeyTemporal;
import javax.persistence.MappedSuperclass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.objectweb.asm.Type;

/**
 * Utility class to determine the JPA qualifying access type annotations.
 */
public class JpaAnnotations {

	/**
	 * Each constant holds the descriptor form, so callers must pass strings like
	 * Ljavax/persistence/Version;; a dotted name such as javax.persistence.Version never matches.
	 */
	public static final String ID_ANN_DESC = Type.getDescriptor(Id.class);
	public static final String VERSION_ANN_DESC = Type.getDescriptor(Version.class);
	public static final String TRANSIENT_ANN_DESC = Type.getDescriptor(Transient.class);
	public static final String ENTITY_ANN_DESC = Type.getDescriptor(Entity.class);
	public static final String EMBEDDABLE_ANN_DESC = Type.getDescriptor(Embeddable.class);
	public static final String MAPPED_SUPERCLASS_ANN_DESC = Type.getDescriptor(MappedSuperclass.class);
	public static final String ACCESS_ANN_DESC = Type.getDescriptor(Access.class);
	public static final String ENUMERATED_ANN_DESC = Type.getDescriptor(Enumerated.class);
	public static final String LOB_ANN_DESC = Type.getDescriptor(Lob.class);
	public static final String EMBEDDED_ID_ANN_DESC = Type.getDescriptor(EmbeddedId.class);
	public static final String EMBEDDED_ANN_DESC = Type.getDescriptor(Embedded.class);
	public static final String ELEMENTCOLLECTION_ANN_DESC = Type.getDescriptor(ElementCollection.class);
	public static final String MAP_KEY_ENUMERATED_ADD_DESC = Type.getDescriptor(MapKeyEnumerated.class);
    /**
     * Index and Indexes are not imported, so they resolve to annotation types in this same package
     * rather than to javax.persistence types.
     */
    public static final String INDEX_ANN_DESC = Type.getDescriptor(Index.class);
    public static final String INDEXES_ANN_DESC = Type.getDescriptor(Indexes.class);
	public static final String EQUALS_BY_ID_ANN_DESC = Type.getDescriptor(EqualsById.class);
	public static final String NAMED_QUERY_DESC = Type.getDescriptor(NamedQuery.class);
	public static final String NAMED_QUERIES_DESC = Type.getDescriptor(NamedQueries.class);
    public static final String ONE_TO_ONE_ANN_DESC = Type.getDescriptor(OneToOne.class);
    public static final String MANY_TO_ONE_ANN_DESC = Type.getDescriptor(ManyToOne.class);
    public static final String ONE_TO_MANY_ANN_DESC = Type.getDescriptor(OneToMany.class);
    public static final String MANY_TO_MANY_ANN_DESC = Type.getDescriptor(ManyToMany.class);
    public static final String BASIC_ANN_DESC = Type.getDescriptor(Basic.class);

	/**
	 * Holds 22 descriptors; Transient, Entity, Embeddable, MappedSuperclass, Index, Indexes,
	 * EqualsById and the named-query annotations are left out.
	 */
	private static Set<String> accessTypeQualifiers;
    /**
     * Holds only the four relationship annotations, each of which is also in accessTypeQualifiers.
     */
    private static Set<String> mappingAnnotations;

    static {
		// Both sets are built once here and no method in this class changes them afterwards, so
		// their contents stay fixed for every lookup.
		accessTypeQualifiers = new HashSet<String>();
        accessTypeQualifiers.addAll(Arrays.asList(new String[]{
                Type.getDescriptor(Access.class),
				Type.getDescriptor(Basic.class),
				Type.getDescriptor(Embedded.class),
				Type.getDescriptor(ElementCollection.class),
				Type.getDescriptor(Id.class),
				Type.getDescriptor(EmbeddedId.class),
				Type.getDescriptor(Version.class),
				Type.getDescriptor(Lob.class),
				Type.getDescriptor(Enumerated.class),
				Type.getDescriptor(MapKeyEnumerated.class),
				Type.getDescriptor(Temporal.class),
				Type.getDescriptor(MapKeyTemporal.class),
				Type.getDescriptor(Column.class),
                Type.getDescriptor(ManyToMany.class),
                Type.getDescriptor(ManyToOne.class),
                Type.getDescriptor(OneToMany.class),
                Type.getDescriptor(OneToOne.class),
                Type.getDescriptor(OrderBy.class),
                Type.getDescriptor(MapKey.class),
                Type.getDescriptor(GeneratedValue.class),
                Type.getDescriptor(SequenceGenerator.class),
                Type.getDescriptor(TableGenerator.class)
        }));

        mappingAnnotations = new HashSet<String>();
        mappingAnnotations.addAll(Arrays.asList(new String[]{
                Type.getDescriptor(ManyToMany.class),
                Type.getDescriptor(ManyToOne.class),
                Type.getDescriptor(OneToMany.class),
                Type.getDescriptor(OneToOne.class)
        }));
	}

	/**
	 * A null or unlisted descriptor gives false; for example Ljavax/persistence/Column; gives
	 * true, while Ljavax/persistence/Transient; gives false.
	 */
	public static boolean isQualifyingAccessType(String desc) {
		return accessTypeQualifiers.contains(desc);
	}

	public static boolean isTransientAnnotation(String desc) {
		// Calling equals on the constant rather than on desc means a null argument returns false
		// instead of throwing; every equals-based check below works the same way.
		return TRANSIENT_ANN_DESC.equals(desc);
	}

	public static boolean isEntityAnnotation(String desc) {
		return ENTITY_ANN_DESC.equals(desc);
	}

	public static boolean isEmbeddableAnnotation(String desc) {
		return EMBEDDABLE_ANN_DESC.equals(desc);
	}

	public static boolean isMappedSuperclassAnnotation(String desc) {
		return MAPPED_SUPERCLASS_ANN_DESC.equals(desc);
	}

	public static boolean isIdAnnotation(String desc) {
		return ID_ANN_DESC.equals(desc);
	}

	public static boolean isVersionAnnotation(String desc) {
		return VERSION_ANN_DESC.equals(desc);
	}

	public static boolean isAccessAnnotation(String desc) {
		return ACCESS_ANN_DESC.equals(desc);
	}

    /**
     * Checks set membership, so ManyToOne, OneToOne, OneToMany and ManyToMany each return true,
     * while Basic or Column return false.
     */
    public static boolean isMappingAnnotation(String desc) {
        return mappingAnnotations.contains(desc);
    }

	public static boolean isEnumeratedAnnotation(String desc) {
		return ENUMERATED_ANN_DESC.equals(desc);
	}

	public static boolean isMapKeyEnumeratedAnnotation(String desc) {
		// Compares against MAP_KEY_ENUMERATED_ADD_DESC, which holds the MapKeyEnumerated
		// descriptor.
		return MAP_KEY_ENUMERATED_ADD_DESC.equals(desc);
	}

    /**
     * Matches only the same-package Index descriptor; an Indexes descriptor fails here and is
     * matched by isIndexesAnnotation.
     */
    public static boolean isIndexAnnotation(String desc) {
        return INDEX_ANN_DESC.equals(desc);
    }

    public static boolean isIndexesAnnotation(String desc) {
        return INDEXES_ANN_DESC.equals(desc);
    }

	public static boolean isLobAnnotation(String desc) {
		return LOB_ANN_DESC.equals(desc);
	}

	public static boolean isEmbeddedIdAnnotation(String desc) {
		return EMBEDDED_ID_ANN_DESC.equals(desc);
	}

	public static boolean isEmbeddedAnnotation(String desc) {
		return EMBEDDED_ANN_DESC.equals(desc);
	}

	public static boolean isElementCollectionAnnotation(String desc) {
		return ELEMENTCOLLECTION_ANN_DESC.equals(desc);
	}

	public static boolean isEqualsByIdAnnotation(String desc) {
		return EQUALS_BY_ID_ANN_DESC.equals(desc);
	}

	/**
	 * Matches a single NamedQuery only; NamedQueries needs isNamedQueries, and neither of them is
	 * in the access-type set.
	 */
	public static boolean isNamedQuery(String desc) {
		return NAMED_QUERY_DESC.equals(desc);
	}

	public static boolean isNamedQueries(String desc) {
		return NAMED_QUERIES_DESC.equals(desc);
	}

	/**
	 * Checks if the annotation is one of the qualifying access type annotations.
	 *
	 * @param desc descriptor of the annotation.
	 * @return true if a qualifying access type annotation otherwise false.
	 */
	public static boolean isJpaAnnotation(String desc) {
		// Uses the same 22-entry set as isQualifyingAccessType, so the two always agree; Entity or
		// Transient therefore returns false here.
		return isQualifyingAccessType(desc);
	}

    /**
     * Each of these four relationship checks matches exactly one descriptor, whereas
     * isMappingAnnotation accepts any of the four.
     */
    public static boolean isManyToOneAnnotation(String desc) {
        return MANY_TO_ONE_ANN_DESC.equals(desc);
    }

    public static boolean isOneToOneAnnotation(String desc) {
        return ONE_TO_ONE_ANN_DESC.equals(desc);
    }

    public static boolean isOneToManyAnnotation(String desc) {
        return ONE_TO_MANY_ANN_DESC.equals(desc);
    }

    public static boolean isManyToManyAnnotation(String desc) {
        return MANY_TO_MANY_ANN_DESC.equals(desc);
    }

    /**
     * Basic is also in the access-type set, so any descriptor that passes this check passes
     * isQualifyingAccessType too.
     */
    public static boolean isBasicAnnotation(String desc) {
        return BASIC_ANN_DESC.equals(desc);
    }
}
