package com.bralevo.jpa.core;

import com.bralevo.jpa.MergeMode;
import com.bralevo.jpa.core.tracked.TrackedCollection;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.metadata.CascadeBitmap;
import com.bralevo.jpa.metadata.ClassMetaData;
import com.bralevo.jpa.metadata.LifecycleCallback;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.spi.StateManager;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.model.DatastoreObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

/**
 * Collection of semantic methods for entity manager tasks. These methods are
 * relevant for all operations that go through the referenced entities
 * (for example for cascading).
 * Cascade attribute flags: 1 persist, 2 remove, 4 refresh, 8 detach, 16 merge.
 */
public class CascadeOperation {

    /**
     * This can be used in entity manager to persist a datastore object and all reachable objects.
     * @param em
     * @param root the object to persist
     * @param datastoreInfo store information
     */
    public static void persist(BralevoEntityManagerImpl em, PersistenceCapable root, DatastoreInfo datastoreInfo) {
        em.checkContext(root);//embedded only allowed if parent is persistent
        int casc = CascadeOperationIdentifier.next();
        persistEntityTree(em, root, casc, datastoreInfo);
    }

    /**
     * Persist items that were inserted and items that were updated in on flush action
     * @param em
     * @param inserted inserted items
     * @param dirty modified items
     * @param datastoreInfo store information
     */
    public static void persistOnFlush(
            BralevoEntityManagerImpl em, List<PersistenceCapable> inserted, List<PersistenceCapable> dirty, DatastoreInfo datastoreInfo) {
        int casc = CascadeOperationIdentifier.next();
        Stack<PersistenceCapable> pcs = new Stack<PersistenceCapable>();
        // Stack pops in LIFO order, so the dirty instances are visited before the inserted ones.
        pcs.addAll(inserted);
        pcs.addAll(dirty);
        persistStack(em, pcs, casc, datastoreInfo);
    }

    /**
     * Helper method for persist
     * @param em
     * @param root
     * @param casc
     * @param datastoreInfo store information
     */
    private static void persistEntityTree(BralevoEntityManagerImpl em, PersistenceCapable root, int casc, DatastoreInfo datastoreInfo) {
        // persist the instance
        em.persistOneEntity(root, casc, datastoreInfo);

        ClassMetaData cmd = ((StateManagerImpl) root._vjpaGetStateManager()).getClassMetaData();

        // The root is persisted even when its class has no persist cascade; only the reference
        // walk depends on the flag.
        if (cmd.hasCascadeAttribute(CascadeBitmap.PERSIST)) {
            Stack<PersistenceCapable> pcs = new Stack<PersistenceCapable>();
            pcs.push(root);
            persistStack(em, pcs, casc, datastoreInfo);
        }
    }

    /**
     * Iterates access stack to persist all persistable references
     * @param em
     * @param pcs stack to access all references
     * @param casc
     * @param datastoreInfo store information
     */
    private static void persistStack(BralevoEntityManagerImpl em, Stack<PersistenceCapable> pcs, int casc, DatastoreInfo datastoreInfo) {
        while (!pcs.empty()) {
            PersistenceCapable pc = pcs.pop();
            StateManagerImpl sm = (StateManagerImpl) pc._vjpaGetStateManager();
            if (sm != null && sm.getClassMetaData().hasCascadeAttribute(CascadeBitmap.PERSIST)) {
                List<PersistenceCapable> refAttributes = sm.getReferenceAttributeData(CascadeBitmap.PERSIST, StateManagerImpl.ReferenceResolveMode.DO_NOT_RESOLVE);
                for (PersistenceCapable ref_pc : refAttributes) {
                    em.checkContext(ref_pc);//only allow embeddables if parent instance is persistent
                    StateManager ref_sm = ref_pc._vjpaGetStateManager();
                    // Only references without a state manager are persisted and pushed. A
                    // reference met again is skipped only if persisting it left a state manager
                    // attached, and that is what ends traversal on cycles.
                    if (ref_sm == null) {
                        em.persistOneEntity(ref_pc, casc, datastoreInfo);
                        pcs.push(ref_pc);
                    }        
                }
            }
        }
    }

    /**
     * Removes the instance and all instances reachable via cascading remove references.
     * @param em
     * @param root
     */
    public static void remove(BralevoEntityManagerImpl em, PersistenceCapable root) {
        em.checkContext(root);
        // Removing an already removed root is a no-op.
        if(root._vjpaGetStateManager() != null && root._vjpaGetStateManager().isRemoved()) {
            return;
        }
        Stack<PersistenceCapable> pcs = new Stack<PersistenceCapable>();
        Map<PersistenceCapable, Boolean> transients = new IdentityHashMap<PersistenceCapable, Boolean>();
        int casc = CascadeOperationIdentifier.next();
        em.removeOneEntity(root, casc);
        pcs.push(root);

        while (!pcs.empty()) {
            PersistenceCapable pc = pcs.pop();
            boolean resetSM = false;
            try {
                StateManagerImpl sm = (StateManagerImpl) pc._vjpaGetStateManager();
                // A transient instance has no state manager. A temporary one is attached just to
                // read its references, and the finally block detaches it and clears the intercept
                // byte even if traversal throws.
                if(sm == null) {
                    //use a temporary state manager to traverse the references, reset afterwards
                    sm = new TemporaryStateManagerImpl(em, em.metaData.getClassFromInstance(pc), pc);
                    resetSM = true;
                }
                if (sm.getClassMetaData().hasCascadeAttribute(CascadeBitmap.REMOVE)) {
                    // Remove resolves all references so that unloaded ones are cascaded too.
                    // Detach and refresh only use references that are already in the cache.
                    List<PersistenceCapable> refAttributes = sm.getReferenceAttributeData(CascadeBitmap.REMOVE, StateManagerImpl.ReferenceResolveMode.RESOLVE_ALL);
                    for (PersistenceCapable ref_pc : refAttributes) {
                        //only allow embeddables if parent instance is persistent
                        em.checkContext(ref_pc);
                        //recurse only if the reference was not already handled or removed
                        StateManagerImpl ref_sm = (StateManagerImpl)ref_pc._vjpaGetStateManager();
                        // A reference is skipped if it already carries this cascade id or is
                        // already removed, or, having no state manager, was met before; this
                        // keeps cycles from being removed twice.
                        if(ref_sm == null ? transients.put(ref_pc, Boolean.TRUE) == null : (ref_sm.getCascadeId() != casc && !ref_sm.isRemoved())) {
                            em.removeOneEntity(ref_pc, casc);
                            pcs.push(ref_pc);
                        }
                    }
                }
            } finally {
                if(resetSM) {
                    pc._vjpaSetStateManager(null);
                    pc._vjpaSetIntercept((byte)0);
                }
            }
        }
    }

    /**
     * Detaches the instances.
     * @param em
     * @param root
     */
    public static void detach(BralevoEntityManagerImpl em, PersistenceCapable root) {
        em.checkContext(root);
        //we should not detach embeddables
        StateManager sm = root._vjpaGetStateManager();
        if(sm == null || sm.isDetached()) {
            return;
        }
        StateManagerImpl smi = (StateManagerImpl)sm;
        Stack<PersistenceCapable> pcs = new Stack<PersistenceCapable>();
        LinkedList<PersistenceCapable> toBeDetached = new LinkedList<PersistenceCapable>();
        int casc = CascadeOperationIdentifier.next();
        // The root is marked before the walk so a cycle leading back to it is not pushed again.
        smi.setCascadeId(casc);
        pcs.push(root);

        while (!pcs.empty()) {
            PersistenceCapable pc = pcs.pop();
            toBeDetached.add(pc);
            smi = (StateManagerImpl) pc._vjpaGetStateManager();
            if (smi != null && smi.getClassMetaData().hasCascadeAttribute(CascadeBitmap.DETACH)) {
                List<PersistenceCapable> refAttributes = smi.getReferenceAttributeData(CascadeBitmap.DETACH, StateManagerImpl.ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY);
                for (PersistenceCapable ref_pc : refAttributes) {
                    //we should detach loaded references only, so we have to expect transient objects
                    em.checkContext(ref_pc);
                    sm = ref_pc._vjpaGetStateManager();
                    if(sm != null && !sm.isDetached()) {
                        smi = (StateManagerImpl)sm; //for transient, loaded and embeddables this is a StateManagerImpl
                        if(smi.getCascadeId() != casc) {
                            smi.setCascadeId(casc);
                            pcs.push(ref_pc);
                        }
                    }
                }
            }
        }
        // Instances are detached only after the walk ends, so every state manager is still
        // attached while its references are read.
        for(PersistenceCapable pc : toBeDetached) {
            pc._vjpaGetStateManager().detach();
        }
    }

    /**
     * Refreshes the instances and its cascading instances (if specified).
     * @param em
     * @param root
     * @param lockMode
     */
    public static void refresh(BralevoEntityManagerImpl em, PersistenceCapable root, LockModeType lockMode) {
        refreshAll(em, Arrays.asList(root), lockMode);
    }

    /**
     * See {@link #refresh(BralevoEntityManagerImpl, PersistenceCapable, LockModeType)}
     */
    public static<T> void refreshAll(BralevoEntityManagerImpl em, Collection<T> roots, LockModeType lockMode) {
        int casc = CascadeOperationIdentifier.next();

        List<PersistenceCapable> postLoadQueue = new ArrayList<PersistenceCapable>();
        List<StateManagerImpl> cascadeRefreshQueue = new ArrayList<StateManagerImpl>();
        List<DatastoreObject> dsos = new ArrayList<DatastoreObject>();

        Collection<T> nextBatch = new ArrayList<T>(roots);
        // Refresh runs breadth first, one level per pass, and each level's objects are read in a
        // single loadDatastoreObjects call.
        while(!nextBatch.isEmpty()) {
            postLoadQueue.clear();
            cascadeRefreshQueue.clear();
            dsos.clear();

            for(Object obj : nextBatch) {
                PersistenceCapable pc = (PersistenceCapable)obj;
                StateManagerImpl sm = (StateManagerImpl) pc._vjpaGetStateManager();
                if(em.preRefreshOneEntity(pc, casc)) {
                    dsos.add(sm.getDatastoreObject());
                    postLoadQueue.add(pc);
                }
                // An instance is queued for cascading even when preRefreshOneEntity returned
                // false.
                if(sm != null && sm.getClassMetaData().hasCascadeAttribute(CascadeBitmap.REFRESH)) {
                    cascadeRefreshQueue.add(sm);
                }
            }
            //Read the data
            StateManagerImpl.loadDatastoreObjects(em.getDatastoreManager(), dsos.toArray(new DatastoreObject[dsos.size()]), lockMode, true);

            for(PersistenceCapable pc : postLoadQueue) {
                em.postRefreshOneEntity(pc, casc, lockMode);
            }
            // Post-load callbacks run only after every instance in the batch has been
            // post-refreshed, so a callback sees the whole level refreshed.
            for(PersistenceCapable pc : postLoadQueue) {
                ((StateManagerImpl)pc._vjpaGetStateManager()).triggerPostLoadCallbacks();
            }

            //collect elements to cascade refresh
            nextBatch.clear();
            for(StateManagerImpl sm : cascadeRefreshQueue) {
                collectCascadeRefresh(nextBatch, sm, casc);
            }
        }
    }

    private static <T> void collectCascadeRefresh(Collection<T> refreshQueue, StateManagerImpl sm, int casc) {
        List<PersistenceCapable> refAttributes = sm.getReferenceAttributeData(CascadeBitmap.REFRESH, StateManagerImpl.ReferenceResolveMode.RESOLVE_FROM_CACHE_ONLY);
        for (PersistenceCapable ref_pc : refAttributes) {                    
            StateManagerImpl ref_sm = (StateManagerImpl)ref_pc._vjpaGetStateManager();
            // Only references not yet carrying this cascade id are queued. The cast to T is
            // unchecked, and the batch loop only reads elements back as PersistenceCapable.
            if(ref_sm == null || ref_sm.getCascadeId() != casc) { //we should expect unknown objects as well
                refreshQueue.add((T)ref_pc);
            }
        }
    }

    public static <T extends PersistenceCapable> T getMergeTarget(BralevoEntityManagerImpl em, T source, MergeMode mode, DatastoreInfo datastoreInfo, List<PersistenceCapable> created) {
        //we have to check the database if we have NO entity with the consumed id
        long loid = source._vjpaGetId();
        // The cache is keyed by the source's id. Returning the cached instance keeps the identity
        // that phase two relies on, so one id maps to one target across the graph.
        T cachedPC = (T)em.cache.get(loid);
        if(cachedPC != null) {
            if(cachedPC == source) {
                //provided instance has been used for a merge before
                return source;
            }
            //use cached one - this can happen if we merge a graph with loops in it - merging the referenced before the referencing
            StateManagerImpl cached_sm = (StateManagerImpl)cachedPC._vjpaGetStateManager();
            if(cached_sm.isRemoved()) {
                // objects previously marked as removed become persistent again via the persist method
                cached_sm.persist();
            }    
            return cachedPC;
        }
        T targetPC = null;
        // An id of 0 means the source has no id, so the datastore lookup is skipped and a new
        // target is always created.
        if(loid != 0) {
            targetPC = (T)em.find(null, loid, LockModeType.NONE);
        }
        if(targetPC == null) {
            //create new object from the source object
            targetPC = (T)source._vjpaNewInstance();
            created.add(targetPC);
            // persist the instance
            if(loid == 0 || mode == MergeMode.ON_CREATE_ASSIGN_NEW_LOID) {
                //assign new loid if the source has no id or assigning a new id is requested
                loid = em.dm.getNewLoid(datastoreInfo);
            }
            //create the statemanager
            StateManagerImpl targetSM = new StateManagerImpl(em, em.metaData.getClassFromInstance(targetPC), loid, datastoreInfo, targetPC);
            // The target is persisted empty; its fields are filled in by the second phase of
            // merge.
            DatastoreObject dso = targetSM.getClassMetaData().getUserSchemaClass().getInstance(em.dm, datastoreInfo, loid, true);
            targetSM.setDatastoreObject(dso);

            // the fields are copied with merge afterwards
            targetSM.persist();
        }
        return targetPC;
    }

    public static <T extends PersistenceCapable> T merge(BralevoEntityManagerImpl em, T root, MergeMode mode, DatastoreInfo datastoreInfo) {
        em.checkContext(root);//embedded only allowed if parent is persistent
        //create map to use a mapping method to copy the entities
        HashMap<PersistenceCapable, PersistenceCapable> mergeMapping = new HashMap<PersistenceCapable, PersistenceCapable>();
        Stack<PersistenceCapable> pcsToMerge = new Stack<PersistenceCapable>();
        Stack<PersistenceCapable> pcsTemp = new Stack<PersistenceCapable>();
        int casc = CascadeOperationIdentifier.next();
        if(root._vjpaGetStateManager() != null) {
            root._vjpaGetStateManager().setCascadeId(casc);
        }

        List<PersistenceCapable> created = new ArrayList<PersistenceCapable>();
        pcsTemp.push(root);
        pcsToMerge.push(root);
        T result = getMergeTarget(em, root, mode, datastoreInfo, created);
        mergeMapping.put(root, result);
        // Phase one walks the whole cascade-merge graph and maps every source to its target before
        // any field is copied. Phase two can then rewrite each reference to the mapped target,
        // including references that point back up a cycle.
        while (!pcsTemp.empty()) {
            PersistenceCapable pc = pcsTemp.pop();
            StateManager sm = pc._vjpaGetStateManager();
            // A removed source is rejected here, but only after getMergeTarget has already been
            // called for it.
            if (sm != null && sm.isRemoved()) {
                throw new IllegalArgumentException("merging removed entites not allowed");
            }
            //take the state manager from the target entity as this might load the references
            StateManagerImpl targetSMI = (StateManagerImpl) mergeMapping.get(pc)._vjpaGetStateManager();
            // The target's state manager is used here because the source may have none; a new or
            // detached source is mapped to a target that always has one.
            if (targetSMI.getClassMetaData().hasCascadeAttribute(CascadeBitmap.MERGE)) {
                List<PersistenceCapable> refAttributes = getReferencesToMerge(targetSMI.cmd, em, pc);
                for (PersistenceCapable refPC : refAttributes) {
                    //only allow embeddables if parent instance is persistent
                    em.checkContext(refPC);
                    StateManager refSM = refPC._vjpaGetStateManager();
                    // Only sources with a state manager get the cascade id. A reference with no
                    // state manager is never marked, so it is skipped once it is in the mapping.
                    if (refSM == null ? !mergeMapping.containsKey(refPC) : refSM.getCascadeId() != casc) {
                        //recurse only, if the reference was not already handled
                        if (refSM != null) {
                            refSM.setCascadeId(casc);
                        }

                        pcsTemp.push(refPC);
                        pcsToMerge.push(refPC);
                        mergeMapping.put(refPC, getMergeTarget(em, refPC, mode, datastoreInfo, created));
                    }
                }
            }
        }
        //iterate in 2nd part to make sure all references are mapped
        while(!pcsToMerge.empty()) {
            PersistenceCapable pc = pcsToMerge.pop();
            StateManagerImpl targetSMI = (StateManagerImpl)mergeMapping.get(pc)._vjpaGetStateManager();
            if (targetSMI.getClassMetaData().hasCascadeAttribute(CascadeBitmap.MERGE)) {
                targetSMI.merge(pc, mergeMapping);
            } else {
                //merges all fields except references
                targetSMI.merge(pc, null);
            }
        }
        // Pre-persist callbacks run on each new target once it holds the merged state. A failing
        // callback marks the transaction rollback-only and is rethrown unchanged.
        for (PersistenceCapable targetPC : created) {
            LifecycleCallback[] prePersistCallbacks = em.metaData.getClassFromInstance(targetPC).getPrePersistCallbacks();
            if(prePersistCallbacks != null) {
                for (int i = 0; i < prePersistCallbacks.length; i++) {
                    try {
                        prePersistCallbacks[i].invoke(targetPC);
                    } catch (RuntimeException exc) {
                        em.setRollbackOnlyIfTransactionActive();
                        throw exc;
                    }
                }
            }
        }
        return result;
    }
    
    private static List<PersistenceCapable> getReferencesToMerge(ClassMetaData cmd, BralevoEntityManagerImpl em, PersistenceCapable pc) {
        List<PersistenceCapable> refs = new ArrayList<PersistenceCapable>();
        StateManager sm = pc._vjpaGetStateManager();
        AttributeMetaData[] attributes = cmd.getCascadeAttributes(CascadeBitmap.MERGE);
        for (AttributeMetaData amd : attributes) {
            int absAttrdNo = amd.getAbsAttributeNo();
            Object[] valueRefs = null;
            Object[] keyRefs = null;
            Object attributeData = null;
            if(amd.isReference()) {
                if(amd.isCollection()) {
                    // Only references that are already loaded are collected. Arrays are checked
                    // through the state manager, and a source with none counts as loaded.
                    // Collections and maps are checked with isResolvedCollection.
                    if(amd.getCategory() == AttributeMetaData.Category.ARRAY_REFERENCES) {
                        if(sm == null || sm.isResolved(absAttrdNo)) {
                            attributeData = getAttribute(em, pc, absAttrdNo);
                            valueRefs = (Object[])attributeData;
                        }
                    } else if(amd.getCategory() == AttributeMetaData.Category.COLLECTION_REFERENCES) {
                        attributeData = getAttribute(em, pc, absAttrdNo);
                        if(attributeData != null && isResolvedCollection(attributeData)) {
                            valueRefs = ((Collection)attributeData).toArray();
                        }
                    } else {
                        attributeData = getAttribute(em, pc, absAttrdNo);
                        if(attributeData != null) {
                            final Map<?, ?> c = (Map<?, ?>)attributeData;
                            // Map values are taken when they are references, and keys when they
                            // are references. A MAP_REFERENCE_REFERENCE map with 2 entries yields
                            // up to 4 references.
                            if((amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE ||
                                    amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) &&
                                    isResolvedCollection(attributeData)) {
                                valueRefs = c.values().toArray();
                            }
                            if((amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE ||
                                    amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) &&
                                    isResolvedCollection(attributeData)) {
                                keyRefs = c.keySet().toArray();
                            }
                        }
                    }
                    if(valueRefs != null) {
                        for(Object o : valueRefs) {
                            if(o != null) {
                                refs.add((PersistenceCapable)o);
                            }
                        }
                    }
                    if(keyRefs != null) {
                        for(Object o : keyRefs) {
                            if(o != null) {
                                refs.add((PersistenceCapable)o);
                            }
                        }
                    }
                } else {
                    // The attribute is read before the resolved check, so the accessor runs even
                    // for an unresolved reference.
                    attributeData = getAttribute(em, pc, absAttrdNo);
                    if((sm == null || sm.isResolved(absAttrdNo)) && attributeData != null) {
                        refs.add((PersistenceCapable)attributeData);
                    }
                }
            }
        }
        return refs;
    }

    private static Object getAttribute(BralevoEntityManagerImpl em, PersistenceCapable pc, int absAttrNo) {
        try {
            // A runtime exception from the generated accessor marks the transaction rollback-only
            // and is rethrown as a PersistenceException.
            return pc._vjpaGetAttribute(absAttrNo);
        } catch (RuntimeException exc) {
            em.setRollbackOnlyIfTransactionActive();
            throw new PersistenceException(exc);
        }
    }

    /**
     * A collection that is not a TrackedCollection counts as resolved.
     */
    private static boolean isResolvedCollection(Object attributeData) {
        return !(attributeData instanceof TrackedCollection) || ((TrackedCollection) attributeData).isResolved();
    }
}
