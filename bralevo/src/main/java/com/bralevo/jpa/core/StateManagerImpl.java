package com.bralevo.jpa.core;

import com.bralevo.jpa.core.collection.CollectionConverter;
import com.bralevo.jpa.core.collection.MapConverter;
import com.bralevo.jpa.core.exceptions.Exceptions;
import com.bralevo.jpa.core.tracked.TrackedCollection;
import com.bralevo.jpa.core.tracked.TrackedDate;
import com.bralevo.jpa.core.tracked.TrackedDateFactory;
import com.bralevo.jpa.foundation.Pair;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.metadata.CascadeBitmap;
import com.bralevo.jpa.metadata.ClassMetaData;
import com.bralevo.jpa.metadata.LifecycleCallback;
import com.bralevo.jpa.spi.DataCollector;
import com.bralevo.jpa.spi.DataProvider;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.spi.StateManager;
import com.bralevo.jpa.util.LockModeUtil;
import com.bralevo.jpa.util.SerializationUtil;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.GroupOperationResult;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityNotFoundException;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;
import javax.persistence.spi.LoadState;

/**
 * StateManager of a managed entity. Tracks the life cycle state of the
 * PersistenceCapable instance and moves data between the instance and its
 * datastore object. On serialization it is replaced by a detached state manager.
 */
public class StateManagerImpl implements StateManager, Serializable {
    private static final long serialVersionUID = -8783537614244586910L;

    /**
     * Identifier of the cascade operation that last processed this state manager
     */
    private int cascadeId = CascadeOperationIdentifier.EMPTY_ID;

    public enum ReferenceResolveMode {
        DO_NOT_RESOLVE,
        RESOLVE_FROM_CACHE_ONLY,
        RESOLVE_ALL
    }


    int state;

    final long loid;

    private DatastoreObject dso;

    final ClassMetaData cmd;

    private PersistenceCapable pc;

    boolean[] resolved;

    boolean verifyTypeAfterLoad = false;


    LockModeType lockMode = LockModeType.NONE;

    /**
     * optional output parameter - collects state managers marked dirty
     */
    Set<StateManagerImpl> dirtyObjectCollector;

    DatastoreInfo dInfo;

    final DataCollector dataCollector = new DataCollectorImpl();

    final DataProvider dataProvider = new DataProviderImpl();


    private final BralevoEntityManagerImpl owner;

    private UserSchemaClass cachedUserSchemaClass;

    StateManagerImpl(BralevoEntityManagerImpl owner, ClassMetaData cmd, long loid,
                     DatastoreInfo dInfo, PersistenceCapable pc) {
        this.owner = owner;
        this.cmd = cmd;
        this.loid = loid;
        state = 0;
        this.dInfo = dInfo;
        resolved = new boolean[cmd.getAllAttributesArray().length];
        this.pc = pc;
        cachedUserSchemaClass = cmd.getUserSchemaClass();
    }

    public DatastoreInfo getDatastoreInfo() {
        return dInfo;
    }

    public int getCascadeId() {
        return cascadeId;
    }

    public void setCascadeId(int id) {
        cascadeId = id;
    }

    public BralevoEntityManagerImpl getEntityManager() {
        return owner;
    }

    /**
     * Returns a list of all Reference attributes
     *
     * @param cascadeType the cascade-type of the returned references
     * @param mode        how to resolve references
     * @return a list of all reference attributes
     */
    public List<PersistenceCapable> getReferenceAttributeData(int cascadeType, ReferenceResolveMode mode) {
        List<PersistenceCapable> refs = new ArrayList<PersistenceCapable>();
        if (state == 2) {
            if (mode != ReferenceResolveMode.DO_NOT_RESOLVE)
                load(true);
            else
                return refs;
        }

        AttributeMetaData[] attributes = cmd.getCascadeAttributes(cascadeType);
        for (AttributeMetaData amd : attributes) {
            int absAttrdNo = amd.getAbsAttributeNo();
            Object[] valueRefs = null;
            Object[] keyRefs = null;
            Object attributeData = null;
            if (amd.isLob() || !amd.isReference()) continue;
            if (amd.isCollection()) {
                if (amd.getCategory() == AttributeMetaData.Category.ARRAY_REFERENCES) {
                    if (mode == ReferenceResolveMode.DO_NOT_RESOLVE) {
                        if (this.resolved[absAttrdNo]) {
                            attributeData = getAttribute(absAttrdNo);
                            valueRefs = (Object[]) attributeData;
                        }
                    } else if (mode == ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY) {
                        if (this.resolved[absAttrdNo]) {
                            attributeData = getAttribute(absAttrdNo);
                            valueRefs = (Object[]) attributeData;
                        } else {
                            long loids[] = this.getLoidsForAttribute(absAttrdNo);
                            if (loids != null) {
                                valueRefs = new Object[loids.length];
                                for (int i = 0; i < loids.length; i++) {
                                    valueRefs[i] = owner.cache.get(loids[i]);
                                }
                            }
                        }
                    } else {
                        if (this.resolved[absAttrdNo]) {
                            attributeData = getAttribute(absAttrdNo);
                            valueRefs = (Object[]) attributeData;
                        } else {
                            attributeData = this.resolve(absAttrdNo, false, LockModeType.NONE);
                            valueRefs = (Object[]) attributeData;
                        }
                    }

                } else {
                    if (amd.getCategory() == AttributeMetaData.Category.COLLECTION_REFERENCES) {
                        attributeData = this.getAttribute(absAttrdNo);
                        if (attributeData != null) {
                            if (mode == ReferenceResolveMode.DO_NOT_RESOLVE) {
                                if (isResolvedCollection(attributeData)) {
                                    Collection<?> c = (Collection<?>) attributeData;
                                    valueRefs = c.toArray();
                                }
                            } else if (mode == ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY) {
                                if (isResolvedCollection(attributeData)) {
                                    Collection<?> c = (Collection<?>) attributeData;
                                    valueRefs = c.toArray();
                                } else {
                                    long[] loids = ((TrackedCollection) attributeData).getUnresolvedLoids();
                                    if (loids != null) {
                                        valueRefs = new Object[loids.length];
                                        for (int i = 0; i < loids.length; i++) {
                                            valueRefs[i] = owner.cache.get(loids[i]);
                                        }
                                    }
                                }
                            } else {
                                Collection<?> c = (Collection<?>) attributeData;
                                valueRefs = c.toArray();
                            }
                        }
                    } else {
                        attributeData = this.getAttribute(absAttrdNo);
                        if (attributeData != null) {
                            Map<?, ?> c = (Map<?, ?>) attributeData;
                            if (amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE
                                    || amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
                                if (mode == ReferenceResolveMode.DO_NOT_RESOLVE) {
                                    if (isResolvedCollection(attributeData)) {
                                        valueRefs = c.values().toArray();
                                    }
                                } else if (mode == ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY) {
                                    if (isResolvedCollection(attributeData)) {
                                        valueRefs = c.values().toArray();
                                    } else {
                                        long[] loids = ((TrackedCollection) attributeData).getUnresolvedLoids();
                                        if (loids != null) {
                                            valueRefs = new Object[loids.length];
                                            for (int i = 0; i < loids.length; i++) {
                                                valueRefs[i] = owner.cache.get(loids[i]);
                                            }
                                        }
                                    }
                                } else {
                                    valueRefs = c.values().toArray();
                                }
                            }

                            if (amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE
                                    || amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
                                if (mode == ReferenceResolveMode.DO_NOT_RESOLVE) {
                                    if (isResolvedCollection(attributeData)) {
                                        keyRefs = c.keySet().toArray();
                                    }
                                } else if (mode == ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY) {
                                    if (isResolvedCollection(attributeData)) {
                                        keyRefs = c.keySet().toArray();
                                    } else if (amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE) {
                                        long[] loids = ((TrackedCollection) attributeData).getUnresolvedLoids();
                                        if (loids != null) {
                                            keyRefs = new Object[loids.length];
                                            for (int i = 0; i < loids.length; i++) {
                                                keyRefs[i] = owner.cache.get(loids[i]);
                                            }
                                        }
                                    }
                                } else {
                                    keyRefs = c.keySet().toArray();
                                }
                            }
                        }
                    }
                }

                copyToRefs(valueRefs, refs);
                copyToRefs(keyRefs, refs);

            } else {
                attributeData = getAttribute(absAttrdNo);
                if (mode == ReferenceResolveMode.DO_NOT_RESOLVE) {
                    if (this.resolved[absAttrdNo]) {
                        if (attributeData != null)
                            refs.add((PersistenceCapable) attributeData);
                    }
                } else if (mode == ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY) {
                    if (this.resolved[absAttrdNo]) {
                        if (attributeData != null)
                            refs.add((PersistenceCapable) attributeData);
                    } else {
                        long loid = this.getLoidForAttribute(absAttrdNo);
                        attributeData = owner.cache.get(loid);
                        if (attributeData != null)
                            refs.add((PersistenceCapable) attributeData);
                    }
                } else {
                    if (this.resolved[absAttrdNo]) {
                        if (attributeData != null)
                            refs.add((PersistenceCapable) attributeData);
                    } else {
                        attributeData = this.resolve(absAttrdNo, false, LockModeType.NONE);
                        if (attributeData != null) {
                            refs.add((PersistenceCapable) attributeData);
                        }
                    }
                }
            }
        }
        return refs;
    }

    private void copyToRefs(Object[] array, List<PersistenceCapable> refs) {
        if (array == null) return;
        for (Object o : array) {
            if (o == null) continue;
            if (!(o instanceof PersistenceCapable)) {
                throw new IllegalArgumentException("class '" + o.getClass().getName() + "' is not registered in this persistence unit.");
            }
            refs.add((PersistenceCapable) o);
        }
    }

    private boolean isResolvedCollection(Object c) {
        return (!(c instanceof TrackedCollection) || ((TrackedCollection) c).isResolved());
    }

    void afterFlush() {
        // Replace collection and map fields with tracked versions
        replaceCollectionAndMapAttributes();

        switch (state) {
            case 8:
            case 136:
                pc._vjpaSetIntercept((byte)-1);
                lockMode = LockModeType.PESSIMISTIC_WRITE;
                state = 80;
                break;
            case 16:
                pc._vjpaSetIntercept((byte)-1);
                lockMode = LockModeType.PESSIMISTIC_WRITE;
                state = 80;
                break;
            case 32:
                lockMode = LockModeType.PESSIMISTIC_WRITE;
                state = 96;
                break;
            default:
                break;
        }
    }

    void afterCommit() {
        switch (state) {
            case 4:
            case 16:
            case 80:
                resolved = new boolean[resolved.length];
                pc._vjpaSetIntercept((byte)1);
                state = 2;
                break;
            case 8:
            case 136:
                resolved = new boolean[resolved.length];
                pc._vjpaSetIntercept((byte)1);
                state = 2;
                break;
            case 32:
            case 96:
                pc._vjpaSetStateManager(null);
                owner.cache.evict(pc);
                pc._vjpaSetId(0L);
                break;
            case 40:
            case 168:
                pc._vjpaSetStateManager(null);
                owner.cache.evict(pc);
                pc._vjpaSetId(0L);
                break;
            default:
                break;
        }

        // Disconnect tracked collections, maps and dates and make them read-only
        disconnectCollectionsMapsAndDates(true);

        // lockmode
        lockMode = LockModeType.NONE;
    }

    void afterRollback() {
        pc._vjpaSetIntercept((byte)0);
        pc._vjpaSetStateManager(getDetachedStateManager(pc));

        disconnectCollectionsMapsAndDates(true);

        owner.cache.evict(pc);

        state = 1;

        // lockmode
        lockMode = LockModeType.NONE;
    }

    public void load() {
        load(true);
    }

    /**
     * Ensure that this PC is no longer HOLLOW. I.e. it contains all data
     * off the datastore.
     */
    public void load(boolean eagerFetching) {
        preLoad();

        loadDataStoreObject(getEntityManager().getDatastoreManager(), dso, lockMode);

        postLoad(lockMode);

        // trigger postload
        triggerPostLoadCallbacks();

        if (eagerFetching) {
            // trigger eager fetching
            GroupReadHelper.eagerFetching(new Object[]{pc}, owner, LockModeType.NONE);
        }
    }

    public static void loadDataStoreObject(DatastoreManager dm, DatastoreObject dso, LockModeType lockMode) {
        boolean found = dm.readObject(dso, LockModeUtil.mapLockMode(lockMode), (short) 0);
        if (!found) {
            throw new EntityNotFoundException("could not find object " + DatastoreLoid.asString(dso.getLOID()));
        }
    }


    /**
     * Group-read the specified dsos.
     */
    public static void loadDatastoreObjects(DatastoreManager dm, DatastoreObject[] dsos, LockModeType lockMode, boolean byPassCache) {
        DataStoreLockMode dsLockMode = LockModeUtil.mapLockMode(lockMode);

        GroupOperationResult result = dm.groupReadObjects(dsos, dsLockMode, (short) 0, byPassCache);
        if (result == null) {
            return;
        }
        final StringBuilder sb = new StringBuilder("An error occurred during the group-read operation:\n");
        if (result.objectsNotFound != null && result.objectsNotFound.length > 0) {
            sb.append("The following object(s) could not be found: ");
            for (int i = 0; i < result.objectsNotFound.length; i++) {
                sb.append(DatastoreLoid.asString(result.objectsNotFound[i])).append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
            throw new EntityNotFoundException(sb.toString());
        } else {
            sb.append("<unknown cause>");
            throw new PersistenceException(sb.toString());
        }
    }

    private void preLoad() {
        validateDSO();
    }

    private void postLoad(LockModeType lockMode) {
        if (lockMode == LockModeType.PESSIMISTIC_READ || lockMode == LockModeType.PESSIMISTIC_WRITE
                || lockMode == LockModeType.PESSIMISTIC_FORCE_INCREMENT) {
            this.lockMode = lockMode;
        }

        fillEntityNoCallbacks();
    }

    public void validateDSO() {
        if (cachedUserSchemaClass != cmd.getUserSchemaClass() && owner.getDatastoreManager().isTransactionActive()) {
            reallocateDSO();
            cachedUserSchemaClass = cmd.getUserSchemaClass();
        }
    }

    //
    // SM interface
    //

    /**
     * Return unresolved attribute data
     */
    public Object load(int absAttrNo, Object oldValue) {
        return load(absAttrNo, oldValue, true, LockModeType.NONE);
    }

    /**
     * Return unresolved attribute data
     */
    public Object load(int absAttrNo, Object oldValue, boolean eagerFetching, LockModeType lockMode) {
        if (state == 2) {
            load(eagerFetching);
        }

        // the attribute may already be resolved, e.g. by the load above
        if (resolved[absAttrNo]) {
            return oldValue;
        }

        // set attribute
        Object retval = null;
        AttributeMetaData amd = cmd.getAllAttributesArray()[absAttrNo];
        if (amd.getCategory() == AttributeMetaData.Category.SINGLE_REFERENCE) {
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            long loid = ((sf == null && isRuntimeLooseSchemaMapping()) ? 0 : dso.readLOID(sf));
            if (loid != 0) {
                retval = owner.cache.get(loid);
                if (retval == null) {
                    retval = owner.find(null, Long.valueOf(loid), lockMode);
                    if (retval == null) {
                        throw new EntityNotFoundException(
                                "dangling reference to: " + DatastoreLoid.asString(loid));
                    }
                }
            }
        } else {
            if (amd.getCategory() == AttributeMetaData.Category.ARRAY_REFERENCES) {
                DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
                if (sf != null || !isRuntimeLooseSchemaMapping()) {
                    long[] loids = (long[]) dso.readObject(sf);
                    retval = GroupReadHelper.read(loids,
                            owner,
                            amd.getValueOrKeyType(),
                            false,
                            lockMode);
                }   // else keep retval = null;
            } else {
                throw new PersistenceException("internal error: unexpected attribute type for non interception optimized attribute: " + amd.getCategory());
            }
        }
        resolved[absAttrNo] = true;
        return retval;
    }

    /**
     * Prepares a refresh; returns false for new objects which can't be refreshed.
     */
    public boolean preRefresh() {
        if (state == 8 || state == 136) {
            return false;
        } else {

            if (isDirty()) {
                owner.cache.removeFromDirtyObjects(pc);
            }

            preLoad();

            return true;
        }
    }

    public void postRefresh(LockModeType lockMode) {
        postLoad(lockMode);
        changeLockMode(lockMode, true);
    }


    /**
     * Trigger callback on the PC
     */
    public void triggerPostLoadCallbacks() {
        LifecycleCallback postLoadCallbacks[] = cmd.getPostLoadCallbacks();
        if (postLoadCallbacks != null) {
            for (int i = 0; i < postLoadCallbacks.length; i++) {
                try {
                    postLoadCallbacks[i].invoke(pc);
                } catch (RuntimeException exc) {
                    owner.setRollbackOnlyIfTransactionActive();
                    throw exc;
                }
            }
        }
    }

    /**
     * Detach as defined by the spec.
     */
    public void detach() {
        switch (state) {
            case 2:
            case 4:
                owner.cache.evict(pc);
                pc._vjpaSetIntercept((byte)0);
                pc._vjpaSetStateManager(
                        getDetachedStateManager(pc));
                disconnectCollectionsMapsAndDates(false);
                state = 1;
                break;
            case 8:
            case 136:
                owner.cache.removeFromInsertedObjects(pc);
                owner.cache.evict(pc);
                pc._vjpaSetIntercept((byte)0);
                pc._vjpaSetStateManager(
                        getDetachedStateManager(pc));
                disconnectCollectionsMapsAndDates(false);
                state = 1;
                break;
            case 16:
            case 80:
                owner.cache.removeFromDirtyObjects(pc);
                owner.cache.evict(pc);
                pc._vjpaSetIntercept((byte)0);
                pc._vjpaSetStateManager(
                        getDetachedStateManager(pc));
                disconnectCollectionsMapsAndDates(false);
                state = 1;
                break;
            case 32:
                owner.cache.removeFromRemovedObjects(pc);
            case 96:
                owner.cache.evict(pc);
                pc._vjpaSetIntercept((byte)0);
                pc._vjpaSetStateManager(
                        getDetachedStateManager(pc));
                disconnectCollectionsMapsAndDates(false);
                state = 1;
                break;
            case 40:
            case 168:
                owner.cache.evict(pc);
                pc._vjpaSetIntercept((byte)0);
                pc._vjpaSetStateManager(
                        getDetachedStateManager(pc));
                disconnectCollectionsMapsAndDates(false);
                state = 1;
                break;
            default:
                break;
        }
        lockMode = LockModeType.NONE;
    }

    /**
     * Generate a state manager for detached objects. In difference to
     * the hollow state manager, this has information of resolved attributes.
     */
    private StateManager getDetachedStateManager(PersistenceCapable persCapable) {
        DetachedStateManager detachedSM = new DetachedStateManager(
                persCapable,
                resolved,
                getTimestamp(),
                state == 2,
                cmd.getAllCategories(),
                cmd.getAllAttributeNames());
        return detachedSM;
    }

    /**
     * Called when the user has explicitly dirtied a field.
     */
    public final void markDirty(int absAttrNo) {
        markDirty();

        resolved[absAttrNo] = true;

        // if we have a collector defined, we add the mutated object to the collector
        if (dirtyObjectCollector != null) {
            dirtyObjectCollector.add(this);
        }
    }

    /**
     * Called when a collection/map/date field is mutated.
     */
    public final void markDirty() {
        // flush threshold check
        owner.flushIfThresholdReached();

        switch (state) {
            case 2:
                load(false);
            case 4:
            case 80:
                owner.cache.addToDirtyObjects(pc);
                pc._vjpaSetIntercept((byte)0);
                state = 16;
                break;
            default:
                break;
        }
    }


    public void merge(PersistenceCapable source, HashMap<PersistenceCapable, PersistenceCapable> mergeMapping) {
        // a hollow target is loaded first, so that its collection and map attributes are available for merging
        switch (state) {
            case 2:
                load();
            case 4:
                mergeEntity(source, mergeMapping);
                owner.cache.addToDirtyObjects(pc);
                pc._vjpaSetIntercept((byte) 0);
                state = 16;
                break;
            case 8:
            case 16:
            case 80:
            case 136:
                mergeEntity(source, mergeMapping);
                break;
            default:
                break;
        }
    }

    /**
     * Make this PC persistent: add it to the cache, or undo a pending removal.
     */
    public void persist() {
        switch (state) {
            case 0:
                pc._vjpaSetId(loid);
                pc._vjpaSetStateManager(this);
                Arrays.fill(resolved, true);
                owner.cache.add(loid, pc);
                pc._vjpaSetIntercept((byte)0);
                state = 8;
                break;

            case 32:
                owner.cache.removeFromRemovedObjects(pc);
                owner.cache.addToDirtyObjects(pc);
                pc._vjpaSetIntercept((byte)0);
                state = 16;
                break;

            case 40:
                owner.cache.addToInsertedObjects(pc);
                state = 8;
                break;

            case 96:
                owner.cache.addToInsertedObjects(pc);
                pc._vjpaSetIntercept((byte)0);
                state = 136;
                break;

            case 168:
                owner.cache.addToInsertedObjects(pc);
                state = 136;
                break;

            default:
                break;
        }
    }

    /**
     * Mark this object as removed. Already removed objects are left unchanged.
     */
    public void remove() {
        switch (state) {
            case 2:
                fillEntity();
                owner.cache.addToRemovedObjects(pc);
                pc._vjpaSetIntercept((byte)0);
                state = 32;
                break;
            case 4:
                owner.cache.addToRemovedObjects(pc);
                pc._vjpaSetIntercept((byte)0);
                state = 32;
                break;
            case 8:
                owner.cache.removeFromInsertedObjects(pc);
                state = 40;
                break;
            case 16:
                owner.cache.removeFromDirtyObjects(pc);
                owner.cache.addToRemovedObjects(pc);
                pc._vjpaSetIntercept((byte)0);
                state = 32;
                break;
            case 80:
                owner.cache.addToRemovedObjects(pc);
                pc._vjpaSetIntercept((byte)0);
                state = 32;
                break;
            case 136:
                owner.cache.removeFromInsertedObjects(pc);
                state = 168;
                break;
            default:
                break;
        }
    }


    /**
     * Add this object to the cache so that a later access can
     * return the same pc instance for this loid.
     */
    public void add(boolean createAsHollow, LockModeType lockMode) {
        switch (state) {
            case 0:
                pc._vjpaSetId(loid);
                pc._vjpaSetStateManager(this);
                if (createAsHollow) {
                    state = 2;
                    verifyTypeAfterLoad = true;
                    pc._vjpaSetIntercept((byte)1);
                } else {
                    fillEntity();
                }
                owner.cache.put(loid, pc);
                break;
            default:
                break;
        }
        changeLockMode(lockMode, false);
    }

    private Object writeReplace() throws ObjectStreamException {
        return getDetachedStateManager(pc);
    }

    /**
     * Prepare this pc for serialization.
     */

    public void preSerialize() {
        AttributeMetaData flds[] = cmd.getAllAttributesArray();
        for (int i = 0; i < flds.length; i++) {
            if (!flds[i].isOptimizedInterception() && !this.resolved[i]) {
                this.resolve(i, true, LockModeType.NONE);
            }
        }
    }

    /**
     * Make a clone of this pc.
     */
    public StateManager preClone(PersistenceCapable persCapable) {
        return getDetachedStateManager(persCapable);
    }

    public void setDatastoreObject(DatastoreObject dso) {
        this.dso = dso;
        pc._vjpaSetVersion(dso.getTimestamp());
    }

    public int getTimestamp() {
        if (dso != null) {
            return dso.getTimestamp();
        }
        return 0;
    }

    private void setTimestamp(int timestamp) {
        if (dso != null) {
            dso.setTimestamp(timestamp);
        }
        pc._vjpaSetVersion(timestamp);
    }

    public DatastoreObject getDatastoreObject() {
        return dso;
    }

    public long getLoid() {
        return loid;
    }

    public ClassMetaData getClassMetaData() {
        return cmd;
    }

    /**
     * Fill object data into this pc and trigger the post-load callbacks.
     * This is called when a hollow instance becomes persistent clean.
     */
    public void fillEntity() {
        fillEntityNoCallbacks();

        triggerPostLoadCallbacks();
    }

    public void fillEntityNoCallbacks() {
        // verify class after load
        if (verifyTypeAfterLoad) {
            if (!this.dso.getSchemaClass().getName().equals(cmd.getUserSchemaClass().getName())) {
                throw new EntityNotFoundException("Reference for " + DatastoreLoid.asString(loid) +
                        " was wrongly typed: expected type: '" + cmd.getUserSchemaClass().getName() + "'" +
                        " found type: '" + this.dso.getSchemaClass().getName() + "'");
            }
            verifyTypeAfterLoad = false;
        }

        // fill object data
        try {
            pc._vjpaUnmarshal(dataProvider);
        } catch (RuntimeException exc) {
            owner.setRollbackOnlyIfTransactionActive();
            throw new PersistenceException(exc);
        }
        pc._vjpaSetIntercept((byte)-1);
        pc._vjpaSetVersion(dso.getTimestamp());

        // now we have everything in the object - lets transition to "Persistent-Clean"

        state = 4;
    }

    /**
     * Merge the attribute values of the source instance into this instance.
     * Attributes that are not resolved in the source are skipped.
     */
    public void mergeEntity(PersistenceCapable source, HashMap<PersistenceCapable, PersistenceCapable> mergeMapping) {
        AttributeMetaData[] amds = cmd.getAllAttributesArray();

        StateManager source_sm = source._vjpaGetStateManager();

        // merge dso version
        int timestamp = 0;
        if (source_sm != null)
            timestamp = source_sm.getTimestamp();
        setTimestamp(timestamp);

        for (int i = 0; i < amds.length; i++) {
            Object value;
            try {
                value = source._vjpaGetAttribute(i);
            } catch (RuntimeException exc) {
                owner.setRollbackOnlyIfTransactionActive();
                throw new PersistenceException(exc);
            }

            // check state manager for stale attribute
            boolean staleValue = (source_sm != null && !amds[i].isOptimizedInterception() && !source_sm.isResolved(i));


            if (staleValue) {
                continue;
            }

            switch (amds[i].getCategory()) {
                // collections
                case COLLECTION_PRIMITIVES:
                case COLLECTION_REFERENCES:
                    if (!(value instanceof TrackedCollection) || ((TrackedCollection) value).isResolved()) {
                        setAttribute(i, TrackedCollectionFactory.mergeCollection(this, i, amds[i], value,
                                amds[i].isCascade(CascadeBitmap.MERGE) ? mergeMapping : null));
                    }
                    this.resolved[i] = true;
                    break;
                // maps
                case MAP_PRIMITIVE_PRIMITIVE:
                case MAP_PRIMITIVE_REFERENCE:
                case MAP_REFERENCE_PRIMITIVE:
                case MAP_REFERENCE_REFERENCE:
                    if (!(value instanceof TrackedCollection) || ((TrackedCollection) value).isResolved()) {
                        setAttribute(i, TrackedCollectionFactory.mergeMap(this, i, amds[i], value, amds[i].isCascade(CascadeBitmap.MERGE) ? mergeMapping : null));
                    }
                    this.resolved[i] = true;
                    break;
                case ARRAY_REFERENCES:
                case ARRAY_PRIMITIVES:
                    setAttribute(i, TrackedCollectionFactory.mergeArray(amds[i], value, amds[i].isCascade(CascadeBitmap.MERGE) ? mergeMapping : null));
                    this.resolved[i] = true;
                    break;
                case SINGLE_REFERENCE:
                    Object realValue = value;
                    if (mergeMapping != null && mergeMapping.containsKey(value)) {
                        realValue = mergeMapping.get(value);
                    }
                    setAttribute(i, realValue);
                    this.resolved[i] = true;
                    break;
                default:
                    setAttribute(i, value);
                    this.resolved[i] = true;
                    break;
            }
        }
    }

    /**
     * Fill instance data into the dso.
     */
    public void fillDatastoreObject() { // i.e. flush
        // keep the stored data of unresolved attributes
        ((DataCollectorImpl) dataCollector).initialize();

        // marshal pc
        dso.allocate();
        try {
            if (isRuntimeLooseSchemaMapping())
                fillSyntheticNullInfoOfKnownFields();

            pc._vjpaMarshal(dataCollector);
        } catch (IllegalStateException e) {
            owner.setRollbackOnlyIfTransactionActive();
            throw e;
        } catch (RuntimeException e) {
            owner.setRollbackOnlyIfTransactionActive();
            throw new PersistenceException(e);
        }
    }

    public void fillSyntheticNullInfoOfKnownFields() {
        dso.zeroBuffer();

        final DatastoreSchemaField[][] nullFields = dso.getSchemaClass().getUserSchemaClass().surrogateSyntheticNullFields(dInfo, dso.getSchemaClass());
        for (DatastoreSchemaField dsf : nullFields[0]) {
            dso.writeBoolean(dsf, true);
        }
        for (DatastoreSchemaField dsf : nullFields[1]) {
            dso.writeTimestamp(dsf, Long.MIN_VALUE);
        }
    }

    /**
     * Return loid value for the specified relationship field. If the
     * field is unresolved, the loid is read from the raw datastore object.
     */
    public long getLoidForAttribute(int absAttrNo) {
        if (this.resolved[absAttrNo]) {
            PersistenceCapable ref = (PersistenceCapable) getAttribute(absAttrNo);
            if (ref == null) return 0;
            return ref._vjpaGetId();
        } else {
            DatastoreSchemaField dsf = cmd.getAllAttributesArray()[absAttrNo].getUserSchemaField().getDatastoreSchemaField(dInfo);
            if (dsf == null && isRuntimeLooseSchemaMapping()) return 0; // a zero means the same as if we would haven read - so return 0
            return dso.readLOID(dsf);
        }
    }

    /**
     * Return loid values for the specified relationship array field. If the
     * field is unresolved, the loids are read from the raw datastore object.
     */
    public long[] getLoidsForAttribute(int absAttrNo) {
        if (this.resolved[absAttrNo]) {
            Object[] refs = (Object[]) getAttribute(absAttrNo);
            if (refs == null) {
                return new long[0];
            } else {
                long[] loids = new long[refs.length];
                for (int i = 0; i < loids.length; i++) {
                    if (refs[i] != null) {
                        loids[i] = ((PersistenceCapable) refs[i])._vjpaGetId();
                    }
                }
                return loids;
            }
        } else {
            DatastoreSchemaField dsf = cmd.getAllAttributesArray()[absAttrNo].getUserSchemaField().getDatastoreSchemaField(dInfo);
            return (long[]) dso.readObject(dsf);
        }
    }

    public boolean isDetached() {
        return false;
    }

    public boolean isRemoved() {
        return (state & 0x20) != 0;
    }

    public boolean isHollow() {
        return state == 2;
    }

    public boolean isInserted() {
        return (state & 8) != 0;
    }

    public boolean isDirty() {
        return (state & 0x10) != 0;
    }

    public boolean isReinserted() {
        return (state == 136);
    }

    public boolean isRuntimeLooseSchemaMapping() {
        return owner.isRuntimeLooseSchemaMappingEnabled();
    }

    /**
     * Load an unresolved attribute and set it on the pc.
     */
    public Object resolve(int absAttrNo, boolean eagerFetching, LockModeType lockMode) {
        Object attributeData = load(absAttrNo, null, eagerFetching, lockMode);
        setAttribute(absAttrNo, attributeData);
        return attributeData;
    }

    public boolean isResolved(int absAttrNo) {
        return resolved[absAttrNo];
    }


    /**
     * Replaces collection and map attributes that are not yet tracked by TrackedCollection instances
     */
    private void replaceCollectionAndMapAttributes() {
        AttributeMetaData[] collectionAttributes = cmd.getCollectionAttributes();
        AttributeMetaData[] mapAttributes = cmd.getMapAttributes();

        for (AttributeMetaData amd : collectionAttributes) {
            int absAttrNo = amd.getAbsAttributeNo();
            Object value = getAttribute(absAttrNo);
            if (!(value instanceof TrackedCollection)) {
                value = TrackedCollectionFactory.getTrackedCollectionForCollection(this, absAttrNo, amd, (Collection) value);
                setAttribute(absAttrNo, value);
            }
        }

        for (AttributeMetaData amd : mapAttributes) {
            int absAttrNo = amd.getAbsAttributeNo();
            Object value = getAttribute(amd.getAbsAttributeNo());
            if (!(value instanceof TrackedCollection)) {
                value = TrackedCollectionFactory.getTrackedMapForMap(this, absAttrNo, amd, (Map) value);
                setAttribute(absAttrNo, value);
            }
        }
    }


    private void disconnectCollectionsMapsAndDates(boolean makeThemReadOnly) {
        AttributeMetaData[] collectionAttributes = cmd.getCollectionAttributes();
        AttributeMetaData[] mapAttributes = cmd.getMapAttributes();
        AttributeMetaData[] dateAttributes = cmd.getDateAttributes();

        // dates
        for (AttributeMetaData amd : dateAttributes) {
            int absAttrNo = amd.getAbsAttributeNo();
            Object value = getAttribute(absAttrNo);
            if (amd.getCategory() == AttributeMetaData.Category.PRIMITIVE) {
                // single valued date
                if (value instanceof TrackedDate) {
                    ((TrackedDate) value).disconnect();
                }
            } else if (value != null) {
                // array of date adapters
                Object[] arr = (Object[]) value;
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i] instanceof TrackedDate) {
                        ((TrackedDate) arr[i]).disconnect();
                    }
                }
            }
        }

        // collections
        for (AttributeMetaData amd : collectionAttributes) {
            int absAttrNo = amd.getAbsAttributeNo();
            Object value = getAttribute(absAttrNo);
            if (value instanceof TrackedCollection) {
                ((TrackedCollection) value).disconnect(false, makeThemReadOnly);
                if (amd.isDate() && ((TrackedCollection) value).isResolved()) {
                    Iterator iter = ((TrackedCollection) value).iterator();
                    while (iter.hasNext()) {
                        Object date = iter.next();
                        if (date instanceof TrackedDate) {
                            ((TrackedDate) date).disconnect();
                        }
                    }
                }
            }
        }

        // maps
        for (AttributeMetaData amd : mapAttributes) {
            int absAttrNo = amd.getAbsAttributeNo();
            Object value = getAttribute(absAttrNo);
            if (value instanceof TrackedCollection) {
                ((TrackedCollection) value).disconnect(false, makeThemReadOnly);
                if (amd.isDate() || amd.isDate2()) {
                    if (((TrackedCollection) value).isResolved()) {
                        Iterator iter = ((TrackedCollection) value).iterator();
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            if (entry.getKey() instanceof TrackedDate) {
                                ((TrackedDate) entry.getKey()).disconnect();
                            }
                            if (entry.getValue() instanceof TrackedDate) {
                                ((TrackedDate) entry.getValue()).disconnect();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reallocate the dso after a schema exchange has occurred.
     */
    public void reallocateDSO() {
        dso = cmd.getUserSchemaClass().getInstance(owner.getDatastoreManager(), dso.getDatastoreInfo(), dso.getLOID(), false);
    }

    //--------------------------------------------------------------------------------------------------
    private class DataProviderImpl implements DataProvider {
        public boolean getBoolean(int absAttrNo) {
            DatastoreSchemaField field = schemaField(absAttrNo);
            if (field == null && isRuntimeLooseSchemaMapping()) return false; // weakly mapped schema field...
            return dso.readBoolean(schemaField(absAttrNo));
        }

        public byte getByte(int absAttrNo) {
            DatastoreSchemaField field = schemaField(absAttrNo);
            if (field == null && isRuntimeLooseSchemaMapping()) return 0; // weakly mapped schema field...
            return dso.readByte(schemaField(absAttrNo));
        }

        public char getChar(int absAttrNo) {
            DatastoreSchemaField field = schemaField(absAttrNo);
            if (field == null && isRuntimeLooseSchemaMapping()) return '\u0000'; // weakly mapped schema field...
            return dso.readChar(schemaField(absAttrNo));
        }

        public double getDouble(int absAttrNo) {
            DatastoreSchemaField field = schemaField(absAttrNo);
            if (field == null && isRuntimeLooseSchemaMapping()) return 0.; // weakly mapped schema field...
            return dso.readDouble(schemaField(absAttrNo));
        }

        public float getFloat(int absAttrNo) {
            DatastoreSchemaField field = schemaField(absAttrNo);
            if (field == null && isRuntimeLooseSchemaMapping()) return 0f; // weakly mapped schema field...
            return dso.readFloat(schemaField(absAttrNo));
        }

        public int getInt(int absAttrNo) {
            DatastoreSchemaField field = schemaField(absAttrNo);
            if (field == null && isRuntimeLooseSchemaMapping()) return 0; // weakly mapped schema field...
            return dso.readInt(field);
        }

        public long getLong(int absAttrNo) {
            DatastoreSchemaField field = schemaField(absAttrNo);
            if (field == null && isRuntimeLooseSchemaMapping()) return 0; // weakly mapped schema field...
            return dso.readLong(schemaField(absAttrNo));
        }

        public Object getObject(int absAttrNo) {
            AttributeMetaData amd = cmd.getAllAttributesArray()[absAttrNo];

            // lob attributes are stored serialized
            if (amd.isLob()) {
                return readSerializedObject(amd);
            }

            if (!amd.isOptimizedInterception() && !resolved[absAttrNo]) return null;

            AttributeMetaData.Category category = amd.getCategory();
            final DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            if (sf == null && isRuntimeLooseSchemaMapping())
                return null; // safeguard for a weakly mapped schema field

            if (amd.getCategory() == AttributeMetaData.Category.SINGLE_REFERENCE) {
                long loid = dso.readLOID(sf);
                PersistenceCapable pc = null;
                if (loid != 0) {
                    pc = owner.cache.get(loid);
                    if (pc == null) {
                        pc = (PersistenceCapable) owner.find(null, Long.valueOf(loid), LockModeType.NONE);
                        if (pc == null) {
                            throw new PersistenceException("internal error, obj not found: " + DatastoreLoid.asString(loid));
                        }
                    }
                }
                return pc;
            } else if (category == AttributeMetaData.Category.PRIMITIVE || category == AttributeMetaData.Category.ARRAY_PRIMITIVES) {
                // primitive date case
                if (amd.isDate()) {
                    return TrackedDateFactory.getTrackedDate(StateManagerImpl.this, absAttrNo, dso.readObject(sf));
                }
                return dso.readObject(sf);
            } else if (category == AttributeMetaData.Category.COLLECTION_REFERENCES
                    || category == AttributeMetaData.Category.COLLECTION_PRIMITIVES) {
                // collection case
                return TrackedCollectionFactory.getTrackedCollection(StateManagerImpl.this, absAttrNo, amd, dso.readObject(sf));
            } else if (category == AttributeMetaData.Category.ARRAY_REFERENCES) {
                long[] loids = (long[]) dso.readObject(sf);
                return GroupReadHelper.read(loids,
                        owner,
                        amd.getValueOrKeyType(), // value type of the array values...
                        false,
                        LockModeType.NONE);
            } else { // map case
                final DatastoreSchemaField sf2 = amd.getUserSchemaField2().getDatastoreSchemaField(dInfo);
                Object keys = dso.readObject(sf);
                Object values = dso.readObject(sf2);
                return TrackedCollectionFactory.getTrackedMap(StateManagerImpl.this, absAttrNo, amd, keys, values);
            }
        }

        /**
         * @param amd       the (lob-) attribute meta data of the attribute
         * @return the read (deserialized) object
         */
        private Object readSerializedObject(AttributeMetaData amd) {
            DatastoreSchemaField sf = amd.getUserSchemaField().getDatastoreSchemaField(dInfo);
            if (sf == null && isRuntimeLooseSchemaMapping())
                return null; // a byte-array can be nulled as an array, thus we return null imediately

            // verify and deserialize the object

            byte[] arr = (byte[]) dso.readObject(sf);
            if (arr == null || byte[].class.equals(amd.getType())) {
                return arr;
            } else {
                try {
                    return SerializationUtil.deserialize(arr);
                } catch (Exception e) {
                    throw new PersistenceException("Deserialization of " + amd.getFullyQualifiedName() + " failed", e);
                }
            }
        }

        public short getShort(int absAttrNo) {
            DatastoreSchemaField field = schemaField(absAttrNo);
            if (field == null && isRuntimeLooseSchemaMapping()) return 0; // weakly mapped schema field...
            return dso.readShort(schemaField(absAttrNo));
        }

        public String getString(int absAttrNo) {
            DatastoreSchemaField field = schemaField(absAttrNo);
            if (field == null && isRuntimeLooseSchemaMapping())
                return null; // weakly mapped schema field is fully null qualified...

            final AttributeMetaData amd = cmd.getAllAttributesArray()[absAttrNo];
            if (amd.isLob()) {
                return (String) readSerializedObject(amd);
            } else {
                return dso.readString(schemaField(absAttrNo));
            }
        }

        protected DatastoreSchemaField schemaField(int absAttrNo) {
            final AttributeMetaData ad = cmd.getAllAttributesArray()[absAttrNo];
            return ad.getUserSchemaField().getDatastoreSchemaField(dInfo);
        }
    }

    private class DataCollectorImpl implements DataCollector {
        /**
         * A temporary array holding the stored data of attributes that
         * have not been resolved yet. It is filled at the beginning of a
         * flush and its values are written back to the datastore object
         * by the setter methods of the DataCollector interface.
         */
        Object[] tempData;

        void initialize() {
            AttributeMetaData[] amds = cmd.getAllAttributesArray();
            tempData = new Object[amds.length];
            for (int i = 0; i < tempData.length; i++) {
                if (!resolved[i] && !amds[i].isOptimizedInterception()) {
                    // only read not resolved non optimized fields
                    tempData[i] = dso.readObject(amds[i].getUserSchemaField().getDatastoreSchemaField(dInfo));
                }
            }
        }

        private DatastoreSchemaField schemaField(int absAttrNo) {
            AttributeMetaData amd = cmd.getAllAttributesArray()[absAttrNo];
            final UserSchemaField userSchemaField = amd.getUserSchemaField();
            if (userSchemaField.isPersistable(dInfo)) {
                return userSchemaField.getDatastoreSchemaField(dInfo);
            }
            return null;
        }

        public void setBoolean(int absAttrNo, boolean value) {
            DatastoreSchemaField sf = schemaField(absAttrNo);
            if (sf != null) {
                dso.writeBoolean(sf, value);
            }
        }

        public void setByte(int absAttrNo, byte value) {
            DatastoreSchemaField sf = schemaField(absAttrNo);
            if (sf != null) {
                dso.writeByte(sf, value);
            }
        }

        public void setChar(int absAttrNo, char value) {
            DatastoreSchemaField sf = schemaField(absAttrNo);
            if (sf != null) {
                dso.writeChar(sf, value);
            }
        }

        public void setDouble(int absAttrNo, double value) {
            DatastoreSchemaField sf = schemaField(absAttrNo);
            if (sf != null) {
                dso.writeDouble(sf, value);
            }
        }

        public void setFloat(int absAttrNo, float value) {
            DatastoreSchemaField sf = schemaField(absAttrNo);
            if (sf != null) {
                dso.writeFloat(sf, value);
            }
        }

        public void setInt(int absAttrNo, int value) {
            DatastoreSchemaField sf = schemaField(absAttrNo);
            if (sf != null) {
                dso.writeInt(sf, value);
            }
        }

        public void setLong(int absAttrNo, long value) {
            DatastoreSchemaField sf = schemaField(absAttrNo);
            if (sf != null) {
                dso.writeLong(sf, value);
            }
        }

        public void setShort(int absAttrNo, short value) {
            DatastoreSchemaField sf = schemaField(absAttrNo);
            if (sf != null) {
                dso.writeShort(sf, value);
            }
        }

        public void setString(int absAttrNo, String value) {
            DatastoreSchemaField sf = schemaField(absAttrNo);
            if (sf != null) {
                final AttributeMetaData attributeMetaData = cmd.getAllAttributesArray()[absAttrNo];
                if (attributeMetaData.isLob()) {
                    dso.writeObject(sf, serializeObject(attributeMetaData, value));
                } else {
                    dso.writeString(sf, value);
                }
            }
        }

        public void setObject(int absAttrNo, Object value) {
            DatastoreSchemaField sf = schemaField(absAttrNo);
            if (sf == null) {
                return; // the attribute is not persistable in this datastore
            }

            AttributeMetaData amd = cmd.getAllAttributesArray()[absAttrNo];
            final DatastoreSchemaField sf2 = amd.getUserSchemaField2() != null ? amd.getUserSchemaField2().getDatastoreSchemaField(dInfo) : null;

            if (amd.isLob()) {
                dso.writeObject(sf, serializeObject(amd, value));
            } else {
                // an unresolved non interception optimized field keeps its original stored value
                if (!amd.isOptimizedInterception()
                        && !resolved[absAttrNo]) {
                    dso.writeObject(sf, tempData[absAttrNo]);
                    tempData[absAttrNo] = null;
                    return;
                }

                AttributeMetaData.Category category = amd.getCategory();
                if (category == AttributeMetaData.Category.SINGLE_REFERENCE) {
                    long loid = 0;
                    if (value != null) {
                        PersistenceCapable pc = (PersistenceCapable) value;
                        loid = pc._vjpaGetId();
                        if (loid == 0) {
                            throw new IllegalStateException("object reference set to a non-persisted object. Referencing object LOID: " + DatastoreLoid.asString(StateManagerImpl.this.loid));
                        }
                        final StateManager sm = pc._vjpaGetStateManager();
                        if (sm != null) {
                            if (sm.isRemoved()) {
                                throw new IllegalStateException("object reference set to a removed object. Referencing object LOID: " + DatastoreLoid.asString(StateManagerImpl.this.loid));
                            }
                        }
                    }
                    dso.writeLOID(sf, loid);
                } else if (category == AttributeMetaData.Category.PRIMITIVE || category == AttributeMetaData.Category.ARRAY_PRIMITIVES) {

                    dso.writeObject(sf, value);

                } else if (category == AttributeMetaData.Category.COLLECTION_PRIMITIVES) {
                    dso.writeObject(sf, CollectionConverter.convert((Collection) value, amd.getValueOrKeyType()));
                } else if (category == AttributeMetaData.Category.COLLECTION_REFERENCES) {
                    dso.writeObject(sf, CollectionConverter.convert((Collection) value));
                } else if (category == AttributeMetaData.Category.ARRAY_REFERENCES) {
                    dso.writeObject(sf, CollectionConverter.convert((Object[]) value));
                } else if (category == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE
                        || category == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE
                        || category == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE
                        || category == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {

                    if (value == null) {
                        // a map may be set to null by the user...
                        dso.writeObject(sf, null);
                        dso.writeObject(sf2, null);
                    } else {

                        final Map map = (Map) value;
                        final Pair<Object, Object> converted = MapConverter.convert(map);
                        final Object keys = converted.x;
                        final Object values = converted.y;

                        if (category == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE || category == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE) {
                            dso.writeObject(sf, CollectionConverter.convert(Arrays.asList((Object[]) keys), amd.getValueOrKeyType()));
                        } else {
                            if (keys instanceof long[]) {
                                dso.writeObject(sf, (long[]) keys);
                            } else {
                                dso.writeObject(sf, CollectionConverter.convert((Object[]) keys));
                            }
                        }

                        if (category == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE || category == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE) {
                            dso.writeObject(sf2, CollectionConverter.convert(Arrays.asList((Object[]) values), amd.getValueType()));
                        } else {
                            if (values instanceof long[]) {
                                dso.writeObject(sf2, (long[]) values);
                            } else {
                                dso.writeObject(sf2, CollectionConverter.convert((Object[]) values));
                            }
                        }
                    }

                } else {
                    throw new PersistenceException("internal error: unknown attribute category: " + category);
                }
            }
        }

        /**
         * Serializes the value unless it is null or already a byte array.
         *
         * @param amd   the attribute meta data
         * @param value the to serialize value which will only be serialized if the value is not null and actually a complex object
         * @return the serialized value, or the value itself
         */
        private final Object serializeObject(AttributeMetaData amd, Object value) {
            if (value != null && !isByteArray(value)) {
                try {
                    return SerializationUtil.serialize(value);
                } catch (IOException e) {
                    throw new PersistenceException("Serialization of " + amd.getFullyQualifiedName() + " failed", e);
                }
            }

            return value;
        }

        private boolean isByteArray(Object value) {
            return byte[].class.equals(value.getClass());
        }
    }

    public int getState() {
        return state;
    }

    public PersistenceCapable getPersistenceCapable() {
        return pc;
    }

    public LockModeType getLockMode() {
        return lockMode;
    }

    public void setLockMode(LockModeType lockMode) {
        this.lockMode = lockMode;
    }

    public void changeLockMode(LockModeType lockMode, boolean notNewInContext) {
        switch (lockMode) {
            case READ:
                lockMode = LockModeType.OPTIMISTIC;
            case OPTIMISTIC:
                if (!isDirty()) {
                    owner.cache.addToToBeVerifiedObjects(pc);
                }
                break;
            case WRITE:
                lockMode = LockModeType.OPTIMISTIC_FORCE_INCREMENT;
            case OPTIMISTIC_FORCE_INCREMENT:
                this.markDirty();
                break;
            case PESSIMISTIC_READ:
                try {
                    if (!isEqualCurrentLockMode(lockMode) && this.lockMode != LockModeType.PESSIMISTIC_READ
                            && this.lockMode != LockModeType.PESSIMISTIC_WRITE
                            && this.lockMode != LockModeType.PESSIMISTIC_FORCE_INCREMENT) {
                        owner.getDatastoreManager().lockObject(dso, DataStoreLockMode.RLOCK, (short) 0);
                    }
                } catch (DatastoreException exc) {
                    throw handleLockingException(exc, dso.getLOID());
                }

                if (notNewInContext && !isDirty())
                    owner.cache.addToToBeVerifiedObjects(pc);

                break;
            case PESSIMISTIC_WRITE:
                try {
                    if (!isEqualCurrentLockMode(lockMode)
                            && this.lockMode != LockModeType.PESSIMISTIC_WRITE
                            && this.lockMode != LockModeType.PESSIMISTIC_FORCE_INCREMENT) {
                        owner.getDatastoreManager().lockObject(dso, DataStoreLockMode.WLOCK, (short) 0);
                    }
                } catch (DatastoreException exc) {
                    throw handleLockingException(exc, dso.getLOID());
                }

                if (notNewInContext && !isDirty())
                    owner.cache.addToToBeVerifiedObjects(pc);
                break;
            case PESSIMISTIC_FORCE_INCREMENT:
                try {
                    if (!isEqualCurrentLockMode(lockMode) && this.lockMode != LockModeType.PESSIMISTIC_WRITE
                            && this.lockMode != LockModeType.PESSIMISTIC_FORCE_INCREMENT) {
                        owner.getDatastoreManager().lockObject(dso, DataStoreLockMode.WLOCK, (short) 0);
                    }
                } catch (DatastoreException exc) {
                    throw handleLockingException(exc, dso.getLOID());
                }
                this.markDirty();
                break;
            default:
                break;
        }

        // lock mode
        this.lockMode = lockMode;
    }

    public boolean isEqualCurrentLockMode(LockModeType lockMode) {
        return LockModeUtil.mapLockMode(lockMode) == dso.getLockMode();
    }


    public static RuntimeException handleLockingException(DatastoreException exc, long loid) {
        return Exceptions.wrap(exc, "Could not acquire lock on: ", DatastoreLoid.asString(loid));
    }

    public Set<StateManagerImpl> getDirtyObjectCollector() {
        return dirtyObjectCollector;
    }

    /**
     * Set the dirtyObjectCollector that markDirty(int) adds this state manager to.
     */
    public void setDirtyObjectCollector(Set<StateManagerImpl> dirtyObjectCollector) {
        this.dirtyObjectCollector = dirtyObjectCollector;
    }


    @Override
    public LoadState isLoaded(String attrName) {
        if (state == 2)
            return LoadState.NOT_LOADED;
        AttributeMetaData amd = cmd.getAttribute(attrName);
        if (amd == null)
            throw new IllegalArgumentException("The attributed '" + attrName + "' does not exist");

        switch (amd.getCategory()) {
            case COLLECTION_REFERENCES:
            case MAP_PRIMITIVE_REFERENCE:
            case MAP_REFERENCE_PRIMITIVE:
            case MAP_REFERENCE_REFERENCE:
                Object o = getAttribute(amd.getAbsAttributeNo());
                if (o instanceof TrackedCollection)
                    return ((TrackedCollection) o).isResolved() ? LoadState.LOADED : LoadState.NOT_LOADED;
                return LoadState.LOADED;

            case ARRAY_REFERENCES:
            case SINGLE_REFERENCE:
                return resolved[amd.getAbsAttributeNo()] ? LoadState.LOADED : LoadState.NOT_LOADED;

            default:
                return LoadState.LOADED;
        }
    }

    private Object getAttribute(int absAttrNo) {
        try {
            return pc._vjpaGetAttribute(absAttrNo);
        } catch (RuntimeException exc) {
            owner.setRollbackOnlyIfTransactionActive();
            throw new PersistenceException(exc);
        }
    }

    private void setAttribute(int absAttrNo, Object value) {
        try {
            pc._vjpaSetAttribute(absAttrNo, value);
        } catch (RuntimeException exc) {
            owner.setRollbackOnlyIfTransactionActive();
            throw new PersistenceException(exc);
        }
    }
}
