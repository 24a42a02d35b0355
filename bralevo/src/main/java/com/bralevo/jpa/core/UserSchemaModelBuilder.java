/*
 * Builds a database schema model from JPA entity metadata in three passes over the classes in
 * sorted order: one schema class per entity, then fields for each attribute, then B-tree indexes.
 * The passes must run in that order because fields look up entity classes by name, and indexes
 * reuse the fields stored on each attribute. An attribute's category picks its field shape: a LOB
 * becomes a byte array, a collection or array becomes one array field, a map becomes two parallel
 * array fields, and anything else becomes a scalar or reference field. The finished model is
 * cached, so later calls return the same instance.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.config.Configuration;
import com.bralevo.jpa.foundation.Pair;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.metadata.AttributeMetaDataImpl;
import com.bralevo.jpa.metadata.ClassMetaData;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.metadata.IndexMetaData;
import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.jpa.metadata.MetaDataImpl;
import com.bralevo.odbms.model.SchemaClass;
import com.bralevo.odbms.model.SchemaIndexType;
import com.bralevo.odbms.model.SystemSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.model.transcriber.OrdinalEnum;
import com.bralevo.odbms.model.transcriber.OrdinalEnumObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.OrdinalEnumTranscriber;
import com.bralevo.odbms.model.transcriber.StringEnum;
import com.bralevo.odbms.model.transcriber.StringEnumObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.StringEnumTranscriber;
import com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory;

import java.lang.reflect.Array;
import java.util.LinkedList;
import java.util.List;

public class UserSchemaModelBuilder {
    private final MetaDataImpl metaData;
    private final Configuration config;
    /**
     * Stays null until the first produceUserSchemaModel call. It is assigned before any pass runs
     * because every helper reads and adds classes through this field.
     */
    private UserSchemaModel userSchemaModel = null;

    /**
     * Null flags used for the {@link UserSchemaField} instances created for {@link AttributeMetaData}.
     */
    private static final int DEFAULT_NULL_FLAGS = 3;

    public UserSchemaModelBuilder(MetaDataImpl metaData, Configuration config) {
        this.metaData = metaData;
        this.config = config;
    }

    /**
     * Not synchronized. A second call returns the cached model without rebuilding, so later
     * metadata changes are not reflected.
     */
    public UserSchemaModel produceUserSchemaModel() {
        if (userSchemaModel != null) {
            return userSchemaModel;
        }
        userSchemaModel = new UserSchemaModel();
        // Classes come first so that superclass and domain lookups by entity name in the later
        // passes can find them. Indexes come last because they read the field each attribute
        // received in createUserSchemaFields.
        createUserSchemaClasses();
        createUserSchemaFields();
        defineClassesIndexes();
        return userSchemaModel;
    }

    /**
     * Every index in every class gets the same inherit setting from the configuration. Classes
     * without indexes are looked up but left unchanged.
     */
    private void defineClassesIndexes() {
        for (ClassMetaData cmd : metaData.getAllClassesSorted()) {
            UserSchemaClass userSchemaClass = userSchemaModel.getSchemaClass(cmd.getEntityName());
            if (cmd.hasIndexes()) {
                defineClassIndexes(userSchemaClass, cmd, config.inheritIndexes());
            }
        }
    }

    /**
     * Each attribute stores both halves of the pair. The second half is null except for maps,
     * where it holds the values field.
     */
    private void createUserSchemaFields() {
        for (ClassMetaDataImpl cmd : metaData.getAllClassesSorted()) {
            UserSchemaClass userSchemaClass = userSchemaModel.getSchemaClass(cmd.getEntityName());
            for (AttributeMetaDataImpl amd : cmd.getAttributeValues_Enhancer()) {
                Pair<UserSchemaField, UserSchemaField> fieldPair = createUserSchemaField(userSchemaClass, amd);
                amd.setUserSchemaField(fieldPair.x);
                amd.setUserSchemaField2(fieldPair.y);
            }
        }
    }

    private void createUserSchemaClasses() {
        // createUserSchemaClass looks up the persistent superclass by entity name, so that
        // superclass must already be in the model when its subclass is reached in this loop.
        for (ClassMetaDataImpl cmd : metaData.getAllClassesSorted()) {
            cmd.setUserSchemaClass(createUserSchemaClass(cmd));
        }
    }

    private UserSchemaClass createUserSchemaClass(ClassMetaDataImpl cmd) {
        // Gives zero or one superclass, because only the single persistent superclass from the
        // metadata is carried over.
        UserSchemaClass[] superclasses = cmd.getPersistentSuperClass() == null ? new UserSchemaClass[0] :
                new UserSchemaClass[] {
                        userSchemaModel.getSchemaClass(cmd.getPersistentSuperClass().getEntityName())};
        // The model is handed to the constructor, and later lookups by entity name find the class
        // there.
        UserSchemaClass userSchemaClass = new UserSchemaClass(cmd.getEntityName(), superclasses, userSchemaModel,
                config.getNoOfDatabases());
        // Records the qualified Java class name, prefixed with "JPA:", next to the entity name.
        userSchemaClass.setAuxiliaryInfo("JPA:" + cmd.getQualifiedName());
        return userSchemaClass;
    }

    /**
     * Each index keeps its attribute order. An attribute name resolves to the field stored on that
     * attribute, which for a map attribute is its keys field, because only the first field of the
     * pair is read.
     */
    private void defineClassIndexes(UserSchemaClass userSchemaClass, ClassMetaData cmd, boolean inheritIndexes) {
        for (IndexMetaData index : cmd.getIndexes()) {
            String[] attributeNames = index.getAttributeNames();
            List<UserSchemaField> fields = new LinkedList<UserSchemaField>();
            for (int j = 0; j < attributeNames.length; j++) {
                AttributeMetaData amd = cmd.getAttribute(attributeNames[j]);
                fields.add(amd.getUserSchemaField());
            }
            UserSchemaField[] indexedFields = fields.toArray(new UserSchemaField[fields.size()]);

            userSchemaClass.newIndex(index.getName(), indexedFields, SchemaIndexType.BTREE_INDEX, inheritIndexes);
        }

    }

    /**
     * LOB is tested first, so a LOB attribute always becomes a byte array whatever its category.
     * Attributes that are neither collections, arrays nor maps fall through to a regular field.
     */
    private Pair<UserSchemaField, UserSchemaField> createUserSchemaField(UserSchemaClass userSchemaClass,
                                                                     AttributeMetaDataImpl amd) {
        if (amd.isLob()) {
            return createByteArrayUserSchemaField(userSchemaClass, amd);
        } else if (isCollectionOrArray(amd)) {
            return createCollectionOrArrayUserSchemaField(userSchemaClass, amd);
        } else if (isMap(amd)) {
            return createMapUserSchemaField(userSchemaClass, amd);
        } else {
            return createRegularUserSchemaField(userSchemaClass, amd);
        }
    }

    /**
     * Stores the LOB as a byte[] field with no element domain and the default null flags. A LOB
     * has no second field.
     */
    public Pair<UserSchemaField,UserSchemaField> createByteArrayUserSchemaField(UserSchemaClass userSchemaClass,
                                                           AttributeMetaDataImpl amd) {
        UserSchemaField userSchemaField = createNewArrayField(userSchemaClass,
                amd.getName(), byte.class, null, DEFAULT_NULL_FLAGS);

        return Pair.of(userSchemaField, null);
    }
    public Pair<UserSchemaField,UserSchemaField> createCollectionOrArrayUserSchemaField(
            UserSchemaClass userSchemaClass,
            AttributeMetaDataImpl amd) {
        // Enum elements are stored under the marker type StringEnum or OrdinalEnum. The real enum
        // class is handed to the transcriber further down.
        boolean stringEnumValue = amd.getValueEnumType() == javax.persistence.EnumType.STRING;
        boolean ordinalEnumValue = amd.getValueEnumType() == javax.persistence.EnumType.ORDINAL;

        Class<?> valueType = stringEnumValue ? StringEnum.class :
                ordinalEnumValue ? OrdinalEnum.class : (Class<?>) amd.getValueOrKeyType();

        // The domain is looked up from the real element class, not the marker. A non-entity class
        // is looked up by its Java name, and a null element type is looked up as java.lang.Object.
        final UserSchemaClass valueTypeDomain = userSchemaModel
                .getSchemaClass(getEntityName((Class<?>) amd.getValueOrKeyType(), metaData));

        int nullFlags = DEFAULT_NULL_FLAGS;
        // Example: String elements give 3 with bit 2 cleared, which is 1. Integer elements keep 3.
        nullFlags = adjustNullFlagsForElementType(nullFlags, valueType);

        final UserSchemaField userSchemaField = createNewArrayField(userSchemaClass, amd.getName(),
                valueType, valueTypeDomain, nullFlags);

        // After the field is created, its transcriber is cast to the matching enum array
        // transcriber and initialized with the concrete enum class, so it can map between
        // constants and stored values.
        if (stringEnumValue) {
            ((StringEnumObjectArrayTranscriber) userSchemaField.getTranscriber())
                    .init((Class<?>) amd.getValueOrKeyType());
        } else if (ordinalEnumValue) {
            ((OrdinalEnumObjectArrayTranscriber) userSchemaField.getTranscriber())
                    .init((Class<?>) amd.getValueOrKeyType());
        }
        return Pair.of(userSchemaField, null);
    }
    /**
     * A map is stored as two parallel array fields, named after the attribute with "$keys" and
     * "$values" appended. The key side uses getValueOrKeyType and getKeyEnumType; the value side
     * uses getValueType and getValueEnumType.
     */
    public Pair<UserSchemaField,UserSchemaField> createMapUserSchemaField(UserSchemaClass userSchemaClass,
                                                 AttributeMetaDataImpl amd) {
        boolean stringEnumKey = amd.getKeyEnumType() == javax.persistence.EnumType.STRING;
        boolean ordinalEnumKey = amd.getKeyEnumType() == javax.persistence.EnumType.ORDINAL;

        Class<?> keyType = stringEnumKey ? StringEnum.class :
                ordinalEnumKey ? OrdinalEnum.class : (Class<?>) amd.getValueOrKeyType();
        // Example: String or StringEnum keys give 1, while OrdinalEnum or Long keys keep 3.
        int keyNullFlags = adjustNullFlagsForElementType(DEFAULT_NULL_FLAGS, keyType);

        final UserSchemaClass keyTypeDomain = userSchemaModel
                .getSchemaClass(getEntityName((Class<?>) amd.getValueOrKeyType(), metaData));

        final UserSchemaField userSchemaField = createNewArrayField(userSchemaClass,
                amd.getName() + "$keys", keyType, keyTypeDomain, keyNullFlags);

        if (stringEnumKey) {
            ((StringEnumObjectArrayTranscriber) userSchemaField.getTranscriber())
                    .init((Class<?>) amd.getValueOrKeyType());
        } else if (ordinalEnumKey) {
            ((OrdinalEnumObjectArrayTranscriber) userSchemaField.getTranscriber())
                    .init((Class<?>) amd.getValueOrKeyType());
        }

        boolean stringEnumValue = amd.getValueEnumType() == javax.persistence.EnumType.STRING;
        boolean ordinalEnumValue = amd.getValueEnumType() == javax.persistence.EnumType.ORDINAL;

        Class<?> valueType = stringEnumValue ? StringEnum.class :
                ordinalEnumValue ? OrdinalEnum.class : (Class<?>) amd.getValueType();

        int valueNullFlags = adjustNullFlagsForElementType(DEFAULT_NULL_FLAGS, valueType);

        final UserSchemaClass valueTypeDomain = userSchemaModel
                .getSchemaClass(getEntityName((Class<?>) amd.getValueType(), metaData));

        final UserSchemaField userSchemaField2 = createNewArrayField(userSchemaClass,
                amd.getName() + "$values", valueType, valueTypeDomain, valueNullFlags);

        if (stringEnumValue) {
            ((StringEnumObjectArrayTranscriber) userSchemaField2.getTranscriber())
                    .init((Class<?>) amd.getValueType());
        } else if (ordinalEnumValue) {
            ((OrdinalEnumObjectArrayTranscriber) userSchemaField2.getTranscriber())
                    .init((Class<?>) amd.getValueType());
        }

        // The first half holds the keys field and the second the values field. Index definitions
        // only ever see the first.
        return Pair.of(userSchemaField,  userSchemaField2);
    }

    public Pair<UserSchemaField,UserSchemaField> createRegularUserSchemaField(UserSchemaClass userSchemaClass,
                                                     AttributeMetaDataImpl amd) {
        // Example: a String, java.util.Date or java.sql date/time attribute gets 3 | 4 = 7. Any
        // other type keeps 3.
        int nullFlags = DEFAULT_NULL_FLAGS;
        if (amd.getType() == String.class || amd.getType() == java.util.Date.class ||
                amd.getType() == java.sql.Date.class ||
                amd.getType() == java.sql.Time.class || amd.getType() == java.sql.Timestamp.class) {
            nullFlags |= 4;
        }

        // A non-null domain means the attribute refers to a schema class and becomes a reference
        // field. Object or interface types with no schema class get the null domain, so they are
        // also stored as references.
        SchemaClass fieldDomain = userSchemaModel.getSchemaClass(getEntityName((Class<?>) amd.getType(), metaData));
        if (fieldDomain == null && (amd.getType() == Object.class || ((Class<?>) amd.getType()).isInterface())) {
            fieldDomain = SystemSchemaClass.NULL_DOMAIN;
        }

        UserSchemaField userSchemaField = null;
        // No domain means a plain value field. Enums are stored under the marker types, with the
        // transcriber initialized from the enum class so it can convert between constants and
        // stored values.
        if (fieldDomain == null) {
            if (amd.getValueEnumType() == javax.persistence.EnumType.ORDINAL) {
                userSchemaField = userSchemaClass.newField(amd.getName(), OrdinalEnum.class, nullFlags);
                ((OrdinalEnumTranscriber) userSchemaField.getTranscriber()).init((Class<?>) amd.getType());
            } else if (amd.getValueEnumType() == javax.persistence.EnumType.STRING) {
                userSchemaField = userSchemaClass.newField(amd.getName(), StringEnum.class, nullFlags);
                ((StringEnumTranscriber) userSchemaField.getTranscriber()).init((Class<?>) amd.getType());
            } else {
                userSchemaField = userSchemaClass.newField(amd.getName(), (Class<?>) amd.getType(), nullFlags);
            }
        } else {
            // Reference fields are created from the domain alone, so the null flags computed above
            // are not passed to them.
            userSchemaField = userSchemaClass.newField(amd.getName(), fieldDomain);
        }
        return Pair.of(userSchemaField, null);
    }


    /**
     * True only for the four map categories, whatever mix of primitive and reference keys and
     * values they hold.
     */
    public static boolean isMap(AttributeMetaDataImpl amd) {
        return amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE ||
                amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE ||
                amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE ||
                amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE;
    }

    /**
     * Collections and arrays share the single-array-field path, for both primitive and reference
     * elements.
     */
    public static boolean isCollectionOrArray(AttributeMetaDataImpl amd) {
        return amd.getCategory() == AttributeMetaData.Category.COLLECTION_REFERENCES ||
                amd.getCategory() == AttributeMetaData.Category.COLLECTION_PRIMITIVES ||
                amd.getCategory() == AttributeMetaData.Category.ARRAY_PRIMITIVES ||
                amd.getCategory() == AttributeMetaData.Category.ARRAY_REFERENCES;
    }

    /**
     * Only bit 2 is cleared, and only for types that allow null elements. Example: 3 becomes 1,
     * and 7 becomes 5.
     */
    public static int adjustNullFlagsForElementType(int nullFlags, Class<?> type) {
        if (isNullElementAllowedForType(type)) {
            nullFlags &= ~2;
        }
        return nullFlags;
    }

    /**
     * OrdinalEnum is not listed, so ordinal enum elements keep bit 2 while string enum elements
     * lose it.
     */
    public static boolean isNullElementAllowedForType(Class<?> type) {
        return type == String.class || type == StringEnum.class || type == java.util.Date.class ||
                        type == java.sql.Date.class ||
                        type == java.sql.Time.class || type == java.sql.Timestamp.class;
    }

    /**
     * Gives "java.lang.Object" for null, the entity name for a mapped class, and otherwise the
     * plain Java class name. The result is only used for getSchemaClass lookups.
     */
    private static String getEntityName(Class<?> clazz, MetaData metaData) {
        if (clazz == null) {
            return Object.class.getName();
        }
        final ClassMetaData cmd = metaData.getClassByQualifiedName(clazz.getName());
        if (cmd == null) {
            return clazz.getName();
        } else {
            return cmd.getEntityName();
        }
    }

    /**
     * Builds the array class of the element type, for example String gives String[].class. If the
     * transcriber factory supports that array type, a typed field is made. Otherwise a dynamic
     * field is made with the given domain, falling back to the null domain. A null element type
     * leaves the array type null, and that null is what is checked against the supported types.
     */
    private static UserSchemaField createNewArrayField(UserSchemaClass ownerClass, String fieldName, Class<?> elementType, SchemaClass elementTypeDomain, int nullity) {
        Class<?> arrayType = null;
        if (elementType != null) {
            arrayType = Array.newInstance(elementType, 0).getClass();
        }
        if (TranscriberAdapterFactory.getSupportedFieldTypes().contains(arrayType)) {
            return ownerClass.newField(fieldName, arrayType, nullity);
        } else {
            if (elementTypeDomain == null) {
                elementTypeDomain = SystemSchemaClass.NULL_DOMAIN;
            }
            return ownerClass.newDynamicField(fieldName, elementTypeDomain, nullity);
        }
    }

}
