/*
 * Holds the persistence metadata of one class: its declared, id, version and transient attributes,
 * persistence kind, access type, indexes, named queries, and links to its direct superclass and to
 * its nearest entity or mapped-superclass ancestor (the super entity). Lookups for id, version,
 * access type and attributes fall back up the super-entity chain, which resolveSuperEntity finds
 * lazily through the MetadataManager and caches in a ByRef. assertConsistency checks the finished
 * hierarchy, and merge folds in a second description of the same class. getMarshalledMetaData
 * resolves the chain and then writes the persistent fields, in a fixed order, through the static
 * serializer into deflated, Base64-encoded bytes, which deserialize reads back. Fields marked
 * transient hold runtime data (callbacks, cascade and category arrays, factory) that other code
 * sets through setters and that the serializer never writes.
 */
package com.bralevo.jpa.metadata;

import com.bralevo.jpa.core.exceptions.DuplicatedNamedQueryException;
import com.bralevo.jpa.core.exceptions.UndefinedAccessTypeException;
import com.bralevo.jpa.enhancer.asm.util.AsmUtils;
import com.bralevo.jpa.enhancer.exceptions.DefaultConstructorNotFoundException;
import com.bralevo.jpa.enhancer.exceptions.DuplicateIdException;
import com.bralevo.jpa.enhancer.exceptions.DuplicateVersionException;
import com.bralevo.jpa.enhancer.exceptions.MissingIdException;
import com.bralevo.jpa.enhancer.exceptions.NotResolvedException;
import com.bralevo.jpa.foundation.ByRef;
import com.bralevo.jpa.util.Base64;
import com.bralevo.odbms.model.UserSchemaClass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.persistence.AccessType;

/**
 * Methods ending in _Enhancer return the concrete AttributeMetaDataImpl collections; their
 * interface counterparts return the same data cast to AttributeMetaData.
 */
public class ClassMetaDataImpl implements ClassMetaData {

    /**
     * Superclass name that setSuperClass treats like java.lang.Object: no metadata is looked up,
     * so superClass stays unset and hierarchy walks stop at this class.
     */
    public static final String ORPHAN = "ORPHAN";
    private final String className;
    /**
     * A TreeMap, so iteration and the serialized order follow attribute names. Once an attribute
     * becomes the id or version it is removed from here and kept only in its own field.
     */
    private Map<String, AttributeMetaDataImpl> declaredAttributesMap =
            new TreeMap<String, AttributeMetaDataImpl>();
    /**
     * Filled by markAsTransient. getDeclaredAttribute and getOrCreateAttribute consult it, but
     * getAllAttributesMap leaves it out.
     */
    private Map<String, AttributeMetaDataImpl> transientAttributesMap =
            new TreeMap<String, AttributeMetaDataImpl>();
    /**
     * Only the id declared by this class; getIdAttribute adds the inherited fallback.
     */
    private AttributeMetaDataImpl idAttribute;
    private AttributeMetaDataImpl versionAttribute;

    /**
     * Persistence type for a class.
     */
    public enum ClassPersistenceKind {
        NOT_PERSISTENT,
        ENTITY,
        MAPPED_SUPERCLASS,
        EMBEDDABLE,
    }

    /**
     * Kind of an attribute.
     */
    enum AttributeKind {
        ID,
        VERSION,
        NORMAL,
    }

    /**
     * Stays NOT_PERSISTENT until setPersistenceKind or merge assigns a kind. The serializer stores
     * it by ordinal, so reordering the enum constants changes the meaning of stored metadata.
     */
    private ClassPersistenceKind persistenceKind = ClassPersistenceKind.NOT_PERSISTENT;
    private AccessType accessType;
    private AccessTypeSource accessTypeSource;
    private boolean defaultCtorFound;
    /**
     * Created on the first addIndex, so null means no index was ever added and getIndexes then
     * returns null rather than an empty collection.
     */
    private Map<String, IndexMetaData> indexes = null;
    /**
     * isResolved depends only on this being non-null; setSuperClass sets it.
     */
    private String superClassName;
    private ClassMetaDataImpl superClass;
    private String entityName;
    /**
     * Cache for resolveSuperEntity. A null reference means the lookup has not run yet; a ByRef
     * holding null means it ran and found no entity or mapped-superclass ancestor.
     */
    private ByRef<ClassMetaDataImpl> superEntity;
    /**
     * Created on the first addNamedQuery, so null means no named query was added.
     */
    private Map<String, QueryDefinition> namedQueries;
    private boolean metadataComplete = false;

    /**
     * Runtime-only state. The serializer writes none of the transient fields, and deserialize
     * takes the manager from the input stream instead.
     */
    private transient MetadataManager manager;
    private transient org.objectweb.asm.Type asmType;
    private transient java.lang.reflect.Type runtimeClass;
    private transient UserSchemaClass userSchemaClass;
    private transient AttributeMetaDataImpl[] declaredAttributes;
    private transient ObjectFactory factory;

    /**
     * Must be set through setAllAttributesArray before getAllCategories or getAllAttributeNames is
     * called, because both index into it.
     */
    private transient AttributeMetaDataImpl[] allAttributesArray;

    private transient AttributeMetaData.Category[] allCategories;
    private transient String[] allAttributeNames;

    private transient LifecycleCallback[] prePersistCallbacks;
    private transient LifecycleCallback[] postPersistCallbacks;
    private transient LifecycleCallback[] preRemoveCallbacks;
    private transient LifecycleCallback[] postRemoveCallbacks;
    private transient LifecycleCallback[] preUpdateCallbacks;
    private transient LifecycleCallback[] postUpdateCallbacks;
    private transient LifecycleCallback[] postLoadCallbacks;

    public transient boolean excludeDefaultListeners;

    /**
     * Bitmap of the cascade bits (the single-bit values used by getCascadeAttributes) that occur
     * among this class's attributes.
     */
    private transient int existingCascadeTypes = 0;

    private transient AttributeMetaDataImpl[] cascadePersistAttributes;
    private transient AttributeMetaDataImpl[] cascadeRemoveAttributes;
    private transient AttributeMetaDataImpl[] cascadeDetachAttributes;
    private transient AttributeMetaDataImpl[] cascadeRefreshAttributes;
    private transient AttributeMetaDataImpl[] cascadeMergeAttributes;

    private transient AttributeMetaDataImpl[] collectionAttributes;

    private transient AttributeMetaDataImpl[] mapAttributes;

    private transient AttributeMetaDataImpl[] dateAttributes;

    private transient AttributeMetaDataImpl[] eagerFetchAttributes;

    /**
     * Binds the instance to MetadataManager.INVALID_METADATA_MANAGER, so any later call that
     * reaches the manager, such as ensureResolved or setSuperClass, goes to that instance.
     */
    public ClassMetaDataImpl(String className) {
        this(MetadataManager.INVALID_METADATA_MANAGER, className);
    }

    public ClassMetaDataImpl(MetadataManager manager, String className) {
        this.manager = manager;
        this.className = className;
    }

    public ClassMetaDataImpl getParent() {
        return superClass;
    }

    public void setParent(ClassMetaDataImpl parent) {
        this.superClass = parent;
    }

    /**
     * Resolution is judged by superClassName alone, so a setSuperClass call with any name, ORPHAN
     * included, counts as resolved.
     */
    public boolean isResolved() {
        return superClassName != null;
    }

    /**
     * Asks the manager to resolve this class only while no superclass name has been recorded, so
     * repeated calls are cheap once resolved.
     */
    private void ensureResolved() {
        if (isResolved()) {
            return;
        }
        manager.resolve(this);
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ClassMetadata [className=");
        builder.append(className);
        builder.append("]");
        return builder.toString();
    }

    public boolean hasVersionAttribute() {
        return getVersionAttribute() != null;
    }

    /**
     * Returns this class's own version attribute if it has one, otherwise asks the nearest super
     * entity, which recurses in the same way. The isTopLevel check runs super-entity resolution as
     * a side effect.
     */
    public AttributeMetaDataImpl getVersionAttribute() {
        if ((versionAttribute == null) && !isTopLevel()) {
            return resolveSuperEntity().getVersionAttribute();
        }
        return versionAttribute;
    }

    /**
     * Looks in this class first (declared, then id, version, transient), then recurses up the
     * super-entity chain. An UnsupportedOperationException during resolution is reported as "not
     * found" (null) rather than passed on.
     */
    public AttributeMetaDataImpl getAttribute(String name) {
        AttributeMetaDataImpl attr = getDeclaredAttribute(name);
        if (attr != null) {
            return attr;
        }
        ClassMetaDataImpl s;
        try {
            s = resolveSuperEntity();
        } catch (UnsupportedOperationException exc) {
            // the super entity cannot be resolved for this class
            return null;
        }
        return (s == null) ? null : s.getAttribute(name);
    }

    public boolean hasIdAttribute() {
        return getIdAttribute() != null;
    }

    public String getClassName() {
        return className;
    }

    public String getQualifiedName() {
        return className;
    }

    /**
     * Same fallback as getVersionAttribute: the own id first, then the nearest super entity's, and
     * null at the top of the chain.
     */
    public AttributeMetaDataImpl getIdAttribute() {
        return idAttribute != null ? idAttribute
                : !isTopLevel() ? resolveSuperEntity().getIdAttribute()
                        : null;
    }

    public boolean isDefaultPersistenceKind() {
        return persistenceKind == ClassPersistenceKind.NOT_PERSISTENT;
    }

    public boolean isEntity() {
        return persistenceKind == ClassPersistenceKind.ENTITY;
    }

    public boolean isMappedSuperclass() {
        return persistenceKind == ClassPersistenceKind.MAPPED_SUPERCLASS;
    }

    public boolean isEmbeddable() {
        return persistenceKind == ClassPersistenceKind.EMBEDDABLE;
    }

    /**
     * Inherits through getPersistentSuperClass, which reads only the cached superEntity and does
     * not start resolution. A class without its own access type therefore sees the inherited one
     * only after resolveSuperEntity or setPersistentSuperClass has run.
     */
    public AccessType getAccessType() {
        return accessType != null ? accessType
                : (superEntity() != null) ? superEntity().getAccessType()
                        : null;
    }

    public AccessTypeSource getAccessTypeSource() {
        return accessTypeSource;
    }
    private ClassMetaDataImpl superEntity() {
        return getPersistentSuperClass();
    }

    public boolean isDefaultCtorFound() {
        return defaultCtorFound;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Returns a live view of the index map, not a copy; null when no index was ever added.
     */
    public Collection<IndexMetaData> getIndexes() {
        return indexes != null ? indexes.values() : null;
    }

    public boolean hasIndexes() {
        return indexes != null && indexes.size() > 0;
    }

    /**
     * Returns the live map, so changes made through it alter this metadata. It excludes the id,
     * version and transient attributes.
     */
    public Map<String, AttributeMetaDataImpl> getAttributes() {
        return declaredAttributesMap;
    }
    
    /**
     * Builds a fresh sorted copy on each call and adds the id and version back in, because their
     * setters removed them from the declared map. Example: declared {b, c}, id a, version v gives
     * a, b, c, v. Transient attributes are not included.
     */
    public Map<String, AttributeMetaDataImpl> getAllAttributesMap() {
        Map<String, AttributeMetaDataImpl> ret = new TreeMap<String, AttributeMetaDataImpl>(
                declaredAttributesMap);
        if (idAttribute != null) {
            ret.put(idAttribute.getName(), idAttribute);
        }
        if (versionAttribute != null){
            ret.put(versionAttribute.getName(), versionAttribute);
        }
        return ret;
    }

    public Collection<AttributeMetaData> getAllAttributes() {
        return (Collection)getAllAttributesMap().values();
    }
    
    public Collection<AttributeMetaDataImpl> getAttributes_Enhancer() {
        return getAllAttributesMap().values();
    }

    /**
     * Check order: the class must be resolved; then access-type conflicts; each attribute's own
     * checks; duplicate id and version in the chain; for entities, an id and a default
     * constructor; and finally the indexes.
     */
    public void assertConsistency() {
        if (!isResolved()) {
            throw new NotResolvedException(getClassName());
        }
        // Embeddable and non-persistent classes pass once they are resolved; the remaining checks
        // apply only to entities and mapped superclasses.
        if (!(isEntity() || isMappedSuperclass())) {
            return;
        }
        checkConflictingAccessTypes();
        
        for (AttributeMetaDataImpl attr : getAllAttributesMap().values()) {
            attr.assertConsistency();
        }

        checkForDuplicatedId();
        checkForDuplicatedVersion();
        // Only entities must have an id (possibly inherited) and a no-argument constructor; mapped
        // superclasses are exempt from both checks.
        if (isEntity()) {
            if (!hasIdAttribute()) {
                throw new MissingIdException(className);
            }
            if (!defaultCtorFound) {
                throw new DefaultConstructorNotFoundException(className);
            }
        }
        MetaDataUtils.checkIndexes(this);
    }

    /**
     * Walks from this class through each super entity. Each class's declared id is compared with
     * that of the class just below it, and two adjacent declarations raise DuplicateIdException.
     */
    private void checkForDuplicatedId() {
        boolean found = false;
        for (ClassMetaDataImpl candidate = this; candidate != null; candidate = candidate
                .resolveSuperEntity()) {
            boolean hasId = candidate.idAttribute != null;
            if (found && hasId) {
                throw new DuplicateIdException(getClassName());
            }
            found = hasId;
        }
    }

    /**
     * Same walk as checkForDuplicatedId, applied to declared version attributes.
     */
    private void checkForDuplicatedVersion() {
        boolean found = false;
        for (ClassMetaDataImpl candidate = this; candidate != null; candidate = candidate
                .resolveSuperEntity()) {
            boolean hasVersion = candidate.versionAttribute != null;
            if (found && hasVersion) {
                throw new DuplicateVersionException(getClassName());
            }
            found = hasVersion;
        }
    }

    /**
     * Setting the same name again does nothing, and a different name throws. The attribute is
     * flagged as the id and removed from the declared map, so it is held in one place only;
     * getAllAttributesMap adds it back.
     */
    public void setIdAttribute(AttributeMetaDataImpl idAttribute) {
        AttributeMetaDataImpl current = this.idAttribute;
        if (current != null) {
            if (current.getName().equals(idAttribute.getName())) {
                return;
            }
            throw new DuplicateIdException(getClassName());
        }
        this.idAttribute = idAttribute;
        idAttribute.setId(true);
        declaredAttributesMap.remove(idAttribute.getName());
    }

    /**
     * Same rules as setIdAttribute, except that no id flag is set on the attribute.
     */
    public void setVersionAttribute(AttributeMetaDataImpl versionAttribute) {
        AttributeMetaDataImpl current = this.versionAttribute;
        if (current != null) {
            if (current.getName().equals(versionAttribute.getName())) {
                return;
            }
            throw new DuplicateVersionException(getClassName());
        }
        this.versionAttribute = versionAttribute;
        declaredAttributesMap.remove(versionAttribute.getName());
    }

    /**
     * A null source makes this class count as qualified and not inferred in isAccessTypeQualified
     * and isAccessTypeInferred.
     */
    public void setAccessType(AccessType accessType,
            AccessTypeSource accessTypeSource) {
        this.accessType = accessType;
        this.accessTypeSource = accessTypeSource;
    }

    public void setPersistenceKind(ClassPersistenceKind persistenceKind) {
        this.persistenceKind = persistenceKind;
    }

    public void setDefaultCtorFound(boolean defaultCtorFound) {
        this.defaultCtorFound = defaultCtorFound;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Indexes are keyed by name, so adding a second index with the same name replaces the first.
     */
    public void addIndex(IndexMetaData index) {
        if (indexes == null) {
            indexes = new HashMap<String, IndexMetaData>();
        }
        indexes.put(index.getName(), index);
    }

    public Map<String, IndexMetaData> getIndexesMap() {
        return indexes;
    }

    /**
     * Carries the most recently seen field-access and property-access attributes through the whole
     * recursive walk, so a subclass member can conflict with a super-entity member.
     */
    private static class AccessTypeInfo {
        public AttributeMetaDataImpl lastField;
        public AttributeMetaDataImpl lastProperty;
    }

    public void checkConflictingAccessTypes() {
        checkConflictingAccessTypes(new AccessTypeInfo());
    }

    public ByRef<ClassMetaDataImpl> getSuperEntity() {
        return superEntity;
    }

    /**
     * Reads only the cached reference: returns null if resolveSuperEntity has not run yet, and
     * never starts resolution itself.
     */
    public final ClassMetaDataImpl getPersistentSuperClass() {
        if (getSuperEntity() == null) {
            return null;
        }
        return getSuperEntity().value;
    }

    protected void initSuperEntity() {
        superEntity = ByRef.newRef();
    }

    /**
     * Ensures this class is resolved first, so superClass has been looked up when a superclass
     * exists.
     */
    public ClassMetaDataImpl resolveSuper() {
        ensureResolved();
        return superClass;
    }

    public ClassMetaDataImpl getSuperClass() {
        return superClass;
    }

    /**
     * Returns the cached answer when there is one. Otherwise it creates the cache and climbs
     * superclasses until it reaches one that is an entity or mapped superclass. Example: C extends
     * B extends A, with B a plain class and A an entity, yields A for C. A chain with no such
     * class caches null, so later calls return null without walking again.
     */
    public ClassMetaDataImpl resolveSuperEntity() {
        if (getSuperEntity() != null) {
            return getSuperEntity().value;
        }
        initSuperEntity();
        for (ClassMetaDataImpl s, c = this; (s = c.resolveSuper()) != null; c = s) {
            s.ensureResolved();
            if (s.isEntity() || s.isMappedSuperclass()) {
                getSuperEntity().value = s;
                return s;
            }
        }
        getSuperEntity().value = null;
        return null;
    }

    /**
     * True only if this class's source is INFERRED and every super entity above it also reports
     * inferred. A super entity with ENTITY or a null source makes the whole result false.
     */
    public boolean isAccessTypeInferred() {
        ClassMetaDataImpl se = resolveSuperEntity();
        if (se != null && !se.isAccessTypeInferred()) {
            return false;
        }
        return accessTypeSource == null ? false : accessTypeSource == AccessTypeSource.INFERRED;
    }

    /**
     * True if any super entity is qualified, or if this class's source is ENTITY or null. Only a
     * non-null source other than ENTITY, with no qualified ancestor, gives false.
     */
    public boolean isAccessTypeQualified() {
        ClassMetaDataImpl se = resolveSuperEntity();
        if (se != null && se.isAccessTypeQualified()) {
            return true;
        }
        return accessTypeSource == null ? true : accessTypeSource == AccessTypeSource.ENTITY;
    }

    /**
     * Skips the hierarchy when access is qualified. Otherwise it feeds the declared attributes,
     * then the id and version (which may be inherited), into the shared info, and continues into
     * the super entity with the same info.
     */
    public void checkConflictingAccessTypes(AccessTypeInfo accessTypeInfo) {
        if (isAccessTypeQualified()) {
            return;
        }
        for (AttributeMetaDataImpl attr : getAttributes().values()) {
            checkConflictingAccessType(accessTypeInfo, attr);
        }
        if (getIdAttribute() != null) {
            checkConflictingAccessType(accessTypeInfo, getIdAttribute());
        }

        if (getVersionAttribute() != null) {
            checkConflictingAccessType(accessTypeInfo, getVersionAttribute());
        }

        ClassMetaDataImpl superClass = resolveSuperEntity();
        if (superClass != null) {
            superClass.checkConflictingAccessTypes(accessTypeInfo);
        }
    }

    /**
     * A field-access member conflicts with an earlier property-access member when its own access
     * is inferred as FIELD or the class's access is inferred, and the property case mirrors this.
     * Example: property getB is seen, then field a with inferred access, which throws an error
     * naming a and getB. Whenever no exception is thrown, the attribute is recorded as the latest
     * of its kind.
     */
    private void checkConflictingAccessType(AccessTypeInfo info,
            AttributeMetaDataImpl attr) {
        if (attr.isField()) {
            if (info.lastProperty != null
                    && (attr.isInferredAccessType(AccessType.FIELD) || isAccessTypeInferred())) {
                throw new UndefinedAccessTypeException(
                        "Access type cannot be determined for class '"
                                + getQualifiedName()
                                + "'. Conflicting members: "
                                + attr.friendlyName()
                                + " /  "
                                + info.lastProperty.friendlyName());
            }
            info.lastField = attr;
        } else {
            if (info.lastField != null
                    && (attr.isInferredAccessType(AccessType.PROPERTY) || isAccessTypeInferred())) {
                throw new UndefinedAccessTypeException(
                        "Access type cannot be determined for class '"
                                + getQualifiedName()
                                + "'. Conflicting members: "
                                + attr.friendlyName()
                                + " /  "
                                + info.lastField.friendlyName());
            }
            info.lastProperty = attr;
        }
    }

    /**
     * The first call creates the map and skips the duplicate check because the map is still empty.
     * Later calls throw on a name that is already present.
     */
    public void addNamedQuery(String name, QueryDefinition queryDefinition) {
        if (namedQueries == null) {
            namedQueries = new HashMap<String, QueryDefinition>();
        } else if (namedQueries.containsKey(name)) {
            throw new DuplicatedNamedQueryException(name);
        }
        namedQueries.put(name, queryDefinition);
    }

    public Map<String, QueryDefinition> getNamedQueries() {
        return namedQueries;
    }

    /**
     * Replaces any declared attribute of the same name. Id, version and transient attributes are
     * not consulted, unlike getOrCreateAttribute.
     */
    public AttributeMetaDataImpl createAttribute(String name) {
        AttributeMetaDataImpl attr = new AttributeMetaDataImpl(this, name);
        declaredAttributesMap.put(name, attr);
        return attr;
    }

    /**
     * Reuses an attribute found in the declared map, the id, the version, or the transient map,
     * and creates a declared one only if none matches. A transient match is returned without being
     * moved back into the declared map.
     */
    public AttributeMetaDataImpl getOrCreateAttribute(String name) {
        AttributeMetaDataImpl attr = getDeclaredAttribute(name);
        if (attr == null) {
            attr = transientAttributesMap.get(name);
        }
        if (attr == null) {
            attr = new AttributeMetaDataImpl(this, name);
            declaredAttributesMap.put(name, attr);
        }
        return attr;
    }

    public MetadataManager getResolver() {
        return manager;
    }

    public String getInternalName() {
        return AsmUtils.getInternalName(getClassName());
    }

    /**
     * Computed once from the internal name and cached; it is not serialized.
     */
    public org.objectweb.asm.Type getAsmType() {
        if (asmType == null) {
            asmType = org.objectweb.asm.Type.getObjectType(getInternalName());
        }
        return asmType;
    }

    /**
     * Triggers super-entity resolution. True when no ancestor is an entity or mapped superclass.
     */
    public boolean isTopLevel() {
        return resolveSuperEntity() == null;
    }

    public org.objectweb.asm.Type getClassType() {
        return getAsmType();
    }

    public AttributeMetaDataImpl getDeclaredVersionAttribute() {
        return versionAttribute;
    }

    /**
     * Resolves the super entity of this class and of each of its attributes first, so the chain is
     * stored instead of left unresolved. Then it Base64-encodes the deflated bytes. Runtime
     * exceptions pass through unchanged, and checked ones are wrapped.
     */
    @Override
    public String getMarshalledMetaData() {
        preSerialize();
        for (AttributeMetaDataImpl am : getAttributes_Enhancer()) {
            am.preSerialize();
        }
        try {
            return Base64.encodeBytes(serialize());
        } catch (RuntimeException t) {
            throw t;
        } catch (Exception t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * serialize and deserialize must read and write fields in exactly the same order. Enums are
     * stored by ordinal, and each optional value is preceded by a presence boolean.
     */
    public static final Serializer<ClassMetaDataImpl> serializer = new Serializer<ClassMetaDataImpl>() {

        public void serialize(MetadataOutput out, ClassMetaDataImpl cm)
                throws IOException {
            out.writeUTF(cm.className);
            out.writeInt(cm.persistenceKind.ordinal());
            out.writeNullableUTF(cm.entityName);
            out.writeInt(cm.declaredAttributesMap.size());
            for (AttributeMetaDataImpl am : cm.declaredAttributesMap.values()) {
                out.writeAttributeMetadata(am);
            }
            // Id and version are written even when null; readAttributeMetadata on the other side
            // restores them into their own fields.
            out.writeAttributeMetadata(cm.idAttribute);
            out.writeAttributeMetadata(cm.versionAttribute);
            out.writeInt(cm.transientAttributesMap.size());
            for (AttributeMetaDataImpl am : cm.transientAttributesMap.values()) {
                out.writeAttributeMetadata(am);
            }
            out.writeBoolean(cm.accessType != null);
            if (cm.accessType != null) {
                out.writeByte(cm.accessType.ordinal());
            }
            out.writeBoolean(cm.accessTypeSource != null);
            if (cm.accessTypeSource != null) {
                out.writeByte(cm.accessTypeSource.ordinal());
            }
            out.writeBoolean(cm.defaultCtorFound);
            // A null index map is written as count 0 and is read back as still null, because
            // addIndex is never called for a count of 0.
            out.writeInt(cm.indexes == null ? 0 : cm.indexes.size());
            if (cm.indexes != null) {
                for (IndexMetaData index : cm.indexes.values()) {
                    out.writeIndexMetadata(index);
                }
            }
            out.writeUTF(cm.superClassName);
            out.writeEntityClassMetadataRef(cm.superClass);
            // The super entity is written only when it has been resolved to a non-null class,
            // which getMarshalledMetaData arranges through preSerialize.
            out
                    .writeBoolean(cm.superEntity != null
                            && cm.superEntity.value != null);
            if (cm.superEntity != null && cm.superEntity.value != null) {
                out.writeEntityClassMetadataRef(cm.superEntity.value);
            }
            out.writeBoolean(cm.metadataComplete);
            out.writeBoolean(cm.namedQueries != null);
            if (cm.namedQueries != null) {
                out.writeInt(cm.namedQueries.size());
                for (Map.Entry<String, QueryDefinition> entry : cm.namedQueries
                        .entrySet()) {
                    out.writeUTF(entry.getKey());
                    out.writeQueryDefinition(entry.getValue());
                }
            }
        }

        // Rebuilds an instance bound to the input's manager, reading values in the order written
        // above.
        public ClassMetaDataImpl deserialize(MetadataInput in) throws
                IOException {
            ClassMetaDataImpl cm = new ClassMetaDataImpl(in.manager(),
                    in.readUTF());
            // The new object is registered before its remaining fields are read, so it is already
            // known to the input while attribute and class references are being read.
            in.registerClassMetadata(cm);
            cm.persistenceKind = ClassPersistenceKind.values()[in.readInt()];
            cm.entityName = in.readNullableUTF();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                AttributeMetaDataImpl am = in.readAttributeMetadata();
                cm.declaredAttributesMap.put(am.getName(), am);
            }
            cm.idAttribute = in.readAttributeMetadata();
            cm.versionAttribute = in.readAttributeMetadata();
            size = in.readInt();
            for (int i = 0; i < size; i++) {
                AttributeMetaDataImpl am = in.readAttributeMetadata();
                cm.transientAttributesMap.put(am.getName(), am);
            }
            if (in.readBoolean()) {
                cm.accessType = AccessType.values()[in.readByte()];
            }
            if (in.readBoolean()) {
                cm.accessTypeSource = AccessTypeSource.values()[in
                        .readByte()];
            }
            cm.defaultCtorFound = in.readBoolean();
            size = in.readInt();
            for (int i = 0; i < size; i++) {
                // Goes through addIndex and addNamedQuery, so the maps are created only when
                // entries exist. The written maps have unique keys, so addNamedQuery's duplicate
                // check does not fire.
                cm.addIndex(in.readIndexMetadata());
            }
            cm.superClassName = in.readUTF();
            cm.superClass = in.readClassMetadataRef();
            ClassMetaDataImpl se = null;
            if (in.readBoolean()) {
                se = in.readClassMetadataRef();
            }
            // superEntity is always a non-null ByRef after deserialization, even when it holds
            // null, so resolveSuperEntity returns the stored value without walking the hierarchy.
            cm.superEntity = ByRef.newRef(se);
            cm.metadataComplete = in.readBoolean();
            if (in.readBoolean()) {
                size = in.readInt();
                for (int i = 0; i < size; i++) {
                    cm.addNamedQuery(in.readUTF(), in.readQueryDefinition());
                }
            }
            return cm;
        }
    };

    /**
     * Writes through a deflater into memory. close finishes the compressed stream, which has to
     * happen before the bytes are taken.
     */
    public byte[] serialize() {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        MetadataOutputStream out;
        try {
            out = new MetadataOutputStream(new DeflaterOutputStream(ba));
            serializer.serialize(out, this);
            // After the field data, a reference to this class itself is appended.
            out.writeEntityClassMetadataRef(this);
            out.flush();
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return ba.toByteArray();
    }

    /**
     * Inflates the bytes and reads a single class with the static serializer. IO failures become
     * RuntimeException, and the inflater stream is closed on every path.
     */
    public static ClassMetaDataImpl deserialize(MetadataManager manager,
            byte[] serialized) {

        ByteArrayInputStream ba = new ByteArrayInputStream(serialized);
        MetadataInput in;
        InflaterInputStream zin = new InflaterInputStream(ba);

        try {
            in = new MetadataInputStream(manager, zin);
            return serializer.deserialize(in);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                zin.close();
            } catch (IOException e) {
                // nothing further to release
            }
        }
    }

    /**
     * Runs super-entity resolution for its side effect of filling the superEntity cache before
     * writing.
     */
    public void preSerialize() {
        resolveSuperEntity();
    }

    /**
     * Search order is the declared map, then the id and version by name, then the transient map;
     * null if none matches.
     */
    public AttributeMetaDataImpl getDeclaredAttribute(String name) {
        AttributeMetaDataImpl attr = declaredAttributesMap.get(name);
        if (attr != null) {
            return attr;
        }
        if ((idAttribute != null) && name.equals(idAttribute.getName())) {
            return idAttribute;
        }
        if ((versionAttribute != null)
                && name.equals(versionAttribute.getName())) {
            return versionAttribute;
        }
        return transientAttributesMap.get(name);
    }

    public Collection<String> getAllAttributesNames() {
        return getAllAttributesMap().keySet();
    }

    /**
     * Removes the attribute from the declared map by name, and clears the id or version only if it
     * is that same object. Transient entries are left untouched.
     */
    public void remove(AttributeMetaDataImpl attribute) {
        declaredAttributesMap.remove(attribute.getName());
        if (attribute == idAttribute) {
            idAttribute = null;
        }
        if (attribute == versionAttribute) {
            versionAttribute = null;
        }
    }

    /**
     * Precondition: setRuntimeInfo must have been called; otherwise this throws.
     */
    public java.lang.reflect.Type getRuntimeClass() {
        if (runtimeClass == null) {
            throw new RuntimeException("we shouldnt be here");
        }
        return runtimeClass;
    }
    
    public void setRuntimeInfo(java.lang.reflect.Type runtimeClass){
        this.runtimeClass = runtimeClass;
    }

    public UserSchemaClass getUserSchemaClass() {
        return userSchemaClass;
    }

    public void setUserSchemaClass(UserSchemaClass userSchemaClass) {
        this.userSchemaClass = userSchemaClass;
    }

    /**
     * Cached on first call, so declared attributes added or removed afterwards are not reflected
     * in the returned array.
     */
    public AttributeMetaDataImpl[] getDeclaredAttributes() {
        if (declaredAttributes == null) {
            declaredAttributes = getAttributes().values().toArray(
                    new AttributeMetaDataImpl[getAttributes().size()]);
        }
        return declaredAttributes;
    }

    public final void setFactory(ObjectFactory factory) {
        this.factory = factory;
    }

    public final ObjectFactory getFactory() {
        return factory;
    }

    public AttributeMetaDataImpl[] getAllAttributesArray() {
        return allAttributesArray;
    }

    public void setAllAttributesArray(AttributeMetaDataImpl[] allAttributes) {
        this.allAttributesArray = allAttributes;
    }

    public final String getSuperClassName() {
        return superClassName;
    }

    /**
     * Records the name, which marks the class as resolved. For ORPHAN or java.lang.Object the
     * superClass link is left unset; for any other name it is fetched from the manager.
     */
    public final void setSuperClass(String superClassName) {
        this.superClassName = superClassName;
        if (!ORPHAN.equals(superClassName)
                && !Object.class.getName().equals(superClassName)) {
            superClass = manager.metadata(superClassName);
        }
    }

    /**
     * Creates the cache if needed and stores the given class, which fixes what resolveSuperEntity
     * and getPersistentSuperClass return from then on.
     */
    public void setPersistentSuperClass(ClassMetaDataImpl superCls) {
        if (getSuperEntity() == null) {
            initSuperEntity();
        }
        getSuperEntity().value = superCls;        
    }

    /**
     * Identity is the class name only, consistent with equals.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((className == null) ? 0 : className.hashCode());
        return result;
    }

    /**
     * Equal when the runtime classes match exactly and the class names are equal (both null also
     * counts), whatever the rest of the metadata or the manager.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ClassMetaDataImpl other = (ClassMetaDataImpl)obj;
        if (className == null) {
            if (other.className != null)
                return false;
        } else if (!className.equals(other.className))
            return false;
        return true;
    }

    public void prependPrePersistCallbacks(List<LifecycleCallback> list) {
        prePersistCallbacks = prependToArray(prePersistCallbacks, list);
    }

    public void prependPostPersistCallbacks(List<LifecycleCallback> list) {
        postPersistCallbacks = prependToArray(postPersistCallbacks, list);
    }

    public void prependPreRemoveCallbacks(List<LifecycleCallback> list) {
        preRemoveCallbacks = prependToArray(preRemoveCallbacks, list);
    }

    public void prependPostRemoveCallbacks(List<LifecycleCallback> list) {
        postRemoveCallbacks = prependToArray(postRemoveCallbacks, list);
    }

    public void prependPreUpdateCallbacks(List<LifecycleCallback> list) {
        preUpdateCallbacks = prependToArray(preUpdateCallbacks, list);
    }

    public void prependPostUpdateCallbacks(List<LifecycleCallback> list) {
        postUpdateCallbacks = prependToArray(postUpdateCallbacks, list);
    }

    public void prependPostLoadCallbacks(List<LifecycleCallback> list) {
        postLoadCallbacks = prependToArray(postLoadCallbacks, list);
    }

    /**
     * Places the new callbacks before the existing ones. Example: old [a, b] plus list [c] gives
     * [c, a, b]. An empty list returns the old array unchanged, even if it is null.
     */
    private static LifecycleCallback[] prependToArray(LifecycleCallback[] oldArr, List<LifecycleCallback> list) {
        if (list.size() == 0) {
            return oldArr;
        }
        if (oldArr == null) {
            return list.toArray(new LifecycleCallback[list.size()]);
        }
        Object[] arr = list.toArray();
        LifecycleCallback[] newArr = new LifecycleCallback[oldArr.length + list.size()];
        System.arraycopy(arr, 0, newArr, 0, arr.length);
        System.arraycopy(oldArr, 0, newArr, arr.length, oldArr.length);

        return newArr;
    }

    /**
     * Accepts exactly one bit: 1 persist, 2 remove, 4 refresh, 8 detach, 16 merge. Any combination
     * such as 3, or 0, throws. The array returned is whatever the matching setter stored, possibly
     * null.
     */
    public AttributeMetaDataImpl[] getCascadeAttributes(int cascadeType) {
        // cascadeType is a single cascade bit flag
        switch (cascadeType) {
            case 1:
                return cascadePersistAttributes;
                
            case 2:
                return cascadeRemoveAttributes;
                
            case 4:
                return cascadeRefreshAttributes;

            case 8:
                return cascadeDetachAttributes;
                
            case 16:
                return cascadeMergeAttributes;
                
            default:
                throw new RuntimeException("internal error");                
        }
    }

    public void setCascadePersistAttributes(
            AttributeMetaDataImpl[] cascadePersistAttributes) {
        this.cascadePersistAttributes = cascadePersistAttributes;
    }

    public void setCascadeRemoveAttributes(
            AttributeMetaDataImpl[] cascadeRemoveAttributes) {
        this.cascadeRemoveAttributes = cascadeRemoveAttributes;
    }

    public void setCascadeDetachAttributes(
            AttributeMetaDataImpl[] cascadeDetachAttributes) {
        this.cascadeDetachAttributes = cascadeDetachAttributes;
    }
    public void setCascadeRefreshAttributes(
            AttributeMetaDataImpl[] cascadeRefreshAttributes) {
        this.cascadeRefreshAttributes = cascadeRefreshAttributes;
    }
    public void setCascadeMergeAttributes(
            AttributeMetaDataImpl[] cascadeMergeAttributes) {
        this.cascadeMergeAttributes = cascadeMergeAttributes;
    }

    public AttributeMetaDataImpl[] getEagerFetchAttributes() {
        return eagerFetchAttributes;
    }

    public void setEagerFetchAttributes(AttributeMetaDataImpl[] eagerAttributes) {
        this.eagerFetchAttributes = eagerAttributes;
    }

    public void setCollectionAttributes(AttributeMetaDataImpl[] collectionAttributes) {
        this.collectionAttributes = collectionAttributes;
    }

    public AttributeMetaDataImpl[] getCollectionAttributes() {
        return collectionAttributes;
    }

    public void setMapAttributes(AttributeMetaDataImpl[] mapAttribute) {
        this.mapAttributes = mapAttribute;
    }

    public AttributeMetaDataImpl[] getMapAttributes() {
        return mapAttributes;
    }

    public void setDateAttributes(AttributeMetaDataImpl[] dateAttributes) {
        this.dateAttributes = dateAttributes;
    }

    public AttributeMetaDataImpl[] getDateAttributes() {
        return dateAttributes;
    }

    /**
     * Tests a mask against the stored bitmap. Example: bitmap 5 has persist (1) and refresh (4),
     * so a query for 2 gives false.
     */
    public boolean hasCascadeAttribute(int cascadeType) {
        return (existingCascadeTypes & cascadeType) != 0;
    }

    public void setExistingCascadeTypes(int bitmap) {
        this.existingCascadeTypes = bitmap;
    }

    /**
     * Requires setFactory to have been called; the factory creates the instance.
     */
    public Object newInstance() {
        return factory._vjpaCreate();
    }

    public Collection<AttributeMetaData> getAttributeValues() {
        return (Collection)declaredAttributesMap.values();
    }

    public Collection<AttributeMetaDataImpl> getAttributeValues_Enhancer() {
        return declaredAttributesMap.values();        
    }

    /**
     * Built once from allAttributesArray, one category per element in the same order. Later
     * replacement of that array does not refresh the cache.
     */
    public AttributeMetaData.Category[] getAllCategories() {
        if (allCategories == null) {
            allCategories = new AttributeMetaData.Category[allAttributesArray.length];
            for (int i = 0; i < allCategories.length; i++) {
                allCategories[i] = allAttributesArray[i].getCategory();
            }
        }
        return allCategories;
    }

    /**
     * Cached like getAllCategories, holding the names in the order of allAttributesArray.
     */
    public String[] getAllAttributeNames() {
        if (allAttributeNames == null) {
            allAttributeNames = new String[allAttributesArray.length];
            for (int i = 0; i < allAttributeNames.length; i++) {
                allAttributeNames[i] = allAttributesArray[i].getName();
            }
        }
        return allAttributeNames;
    }

    public void setMetadataComplete() {
        metadataComplete = true;
    }

    public boolean isMetadataComplete() {
        return metadataComplete;
    }

    /**
     * Removes the attribute from the declared map and from the id or version slot, then files it
     * under its name as transient.
     */
    public void markAsTransient(AttributeMetaDataImpl amd) {
        remove(amd);
        transientAttributesMap.put(amd.getName(), amd);
    }

    /**
     * Presence test only; a name that is also declared still gives true if it sits in the
     * transient map.
     */
    public boolean isTransient(String name) {
        return transientAttributesMap.get(name) != null;
    }

    /**
     * Access type, attribute counts and the name set of the other class must match, otherwise
     * ConflictingMetadataException is thrown. entityName and metadataComplete are taken from other
     * before the checks below, and so is the persistence kind (entity, mapped superclass,
     * embeddable) where this class has none, as in a unit that reads a shared orm.xml without
     * listing the class. Declared attributes are merged before id and version are compared,
     * so a mismatch there is reported after those merges have already happened.
     */
    public void merge(ClassMetaDataImpl other) {
        // The access types are compared as resolved through getAccessType, so inherited values
        // count on both sides.
        if (!safeEqual(getAccessType(), other.getAccessType())) {
            throw new ConflictingMetadataException("Cannot merge different access types for entity class " + getClassName());
        }
        if (declaredAttributesMap.size() != other.declaredAttributesMap.size()) {
            throw new ConflictingMetadataException("Cannot merge different attribute count for entity " + getClassName() + ".");
        }
        if (transientAttributesMap.size() != other.transientAttributesMap.size()) {
            throw new ConflictingMetadataException("Cannot merge different transient attribute count for entity " + getClassName() + ".");
        }
        // The other side's values win unconditionally, including a null entity name.
        entityName = other.entityName;
        metadataComplete = other.metadataComplete;
        // An existing persistence kind is kept; only NOT_PERSISTENT is replaced.
        if (isDefaultPersistenceKind()) {
            persistenceKind = other.persistenceKind;
        }

        // The counts are already equal, so finding each of the other's names here proves the two
        // name sets are the same. Each matching pair is merged in place.
        for (Map.Entry<String, AttributeMetaDataImpl> otherAttr : other.declaredAttributesMap.entrySet()) {
            AttributeMetaDataImpl mine = declaredAttributesMap.get(otherAttr.getKey());
            if (mine == null) {
                throw new ConflictingMetadataException("Cannot merge different attribute sets. Attribute " + otherAttr.getKey() + " of entity " + getClassName() + " not found.");
            } 
            mine.merge(otherAttr.getValue());
        }
        // Compared with equals through safeEqual, so a null id on only one side counts as a
        // mismatch.
        if (!safeEqual(idAttribute, other.idAttribute)) {
            throw new ConflictingMetadataException("Cannot merge entity " + getClassName() + " with different ids");
        }
        if (!safeEqual(versionAttribute, other.versionAttribute)) {
            throw new ConflictingMetadataException("Cannot merge entity " + getClassName() + " with different version attributes");
        }
        // The same name-by-name check and merge as for declared attributes, applied to the
        // transient map.
        for (Map.Entry<String, AttributeMetaDataImpl> otherAttr : other.transientAttributesMap.entrySet()) {
            AttributeMetaDataImpl mine = transientAttributesMap.get(otherAttr.getKey());
            if (mine == null) {
                throw new ConflictingMetadataException("Cannot merge different transient attribute sets. Attribute " + otherAttr.getKey() + " of entity " + getClassName() + " not found.");
            } 
            mine.merge(otherAttr.getValue());
        }

    }

    /**
     * Null-safe equality: (null, null) gives true, (null, x) gives false, and otherwise
     * a.equals(b) decides.
     */
    public static boolean safeEqual(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a .equals(b);
    }

    public LifecycleCallback[] getPrePersistCallbacks() {
        return prePersistCallbacks;
    }

    public LifecycleCallback[] getPostPersistCallbacks() {
        return postPersistCallbacks;
    }

    public LifecycleCallback[] getPreRemoveCallbacks() {
        return preRemoveCallbacks;
    }

    public LifecycleCallback[] getPostRemoveCallbacks() {
        return postRemoveCallbacks;
    }

    public LifecycleCallback[] getPreUpdateCallbacks() {
        return preUpdateCallbacks;
    }

    public LifecycleCallback[] getPostUpdateCallbacks() {
        return postUpdateCallbacks;
    }

    public LifecycleCallback[] getPostLoadCallbacks() {
        return postLoadCallbacks;
    }

    /**
     * Returns the live transient map, not a copy.
     */
    public Map<String, AttributeMetaDataImpl> getTransientAttributes() {
        return transientAttributesMap;
    }

}
