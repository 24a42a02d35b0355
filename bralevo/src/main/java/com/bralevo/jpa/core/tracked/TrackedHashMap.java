/*
 * Keeps a HashMap attribute of a managed entity under state control. Each overridden read first
 * passes through preRead, and each overridden write through preWrite, which loads the contents and
 * reports the change to the owning StateManager by attribute number. The ResolvedState field
 * shared with subclasses decides what is allowed: disconnected states reject writes, RESOLVING
 * lets internal fills bypass tracking, and only resolved or read-only disconnected maps count as
 * resolved. Subclasses supply disconnect and the unresolved ids, and the entry, key and value
 * views are wrapped in tracked types bound to this map.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.spi.StateManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

public abstract class TrackedHashMap extends HashMap<Object, Object>
        implements TrackedCollection, Serializable {

    private static final long serialVersionUID = 4761709188947530579L;

    /**
     * StateManager that owns us or null after {@link #disconnect(boolean, boolean) disconnect}.
     */
    protected StateManager owner;
    /**
     * Starts as NOT_RESOLVED when built empty by the first constructor and as RESOLVED after the
     * copying constructor; writeObject changes it only for the duration of serialization.
     */
    protected TrackedCollection.ResolvedState state;
    protected final int absAttrNo;
    protected final AttributeMetaData.Category category;
    protected final ResolveHelper resolveHelper;

    public abstract void disconnect(boolean resolve, boolean makeReadOnly);

    public TrackedHashMap(StateManager owner, int absAttrNo, AttributeMetaData.Category category,
                          ResolveHelper resolveHelper) {
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        this.category = category;
        this.resolveHelper = resolveHelper;
        this.state = ResolvedState.NOT_RESOLVED;
    }

    public TrackedHashMap(StateManager owner, int absAttrNo, Map<?, ?> m, AttributeMetaData.Category category,
                          ResolveHelper resolveHelper) {
        this.resolveHelper = resolveHelper;
        // RESOLVING is set before the copy and the owner is assigned only after it, so nothing
        // reached during putAll is tracked or marks an owner dirty.
        state = ResolvedState.RESOLVING;
        super.putAll(m);
        this.owner = owner;
        this.absAttrNo = absAttrNo;
        this.category = category;
        state = ResolvedState.RESOLVED;
    }

    public void clear() {
        preWrite();
        super.clear();
    }

    public boolean containsKey(Object key) {
        preRead();
        return super.containsKey(key);
    }

    public boolean containsValue(Object value) {
        preRead();
        return super.containsValue(value);
    }

    public Set entrySet() {
        preRead();
        // The live HashMap view is not returned raw but wrapped in a tracked type that holds a
        // reference to this map.
        return new TrackedEntrySetOrKeySet(this, super.entrySet());
    }

    public Object put(Object key, Object value) {
        preWrite();
        return super.put(key, value);
    }

    public void putAll(Map<? extends Object, ? extends Object> t) {
        preWrite();
        super.putAll(t);
    }

    public Object get(Object key) {
        preRead();
        return super.get(key);
    }

    public boolean isEmpty() {
        preRead();
        return super.isEmpty();
    }

    public Set<Object> keySet() {
        preRead();
        return new TrackedEntrySetOrKeySet(this, super.keySet());
    }

    public void preWrite() {
        // Disconnected maps reject every write: an unresolved one can no longer be loaded, and a
        // read-only one must be changed through the entity's field instead.
        if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED) {
            throw new PersistenceException("Changing map/collection elements of disconnected" +
                    " entities not allowed.");
        } else if (state == ResolvedState.DISCONNECTED_READ_ONLY) {
            throw new PersistenceException("This map/collection is disconnected from it's" +
                    " entity, access it through the field/property of the entity directly");
        }
        // RESOLVING means the map is filling itself, so the change is neither checked further nor
        // tracked.
        if (state == ResolvedState.RESOLVING) {
            return;
        }
        // Without an owner the write proceeds untracked; otherwise the contents are loaded first,
        // so the change applies to the full map before the attribute is flagged dirty.
        if (owner != null) {
            preRead();
            owner.markDirty(absAttrNo);
        }
    }

    void preRead() {
        // Plain reads request no lock.
        preRead(LockModeType.NONE);
    }
    
    private void writeObject(ObjectOutputStream s) throws IOException {
        // An unresolved map cannot be loaded once serialized, so the copy is flagged to reject
        // later reads and writes. This instance keeps its own state.
        ResolvedState saved = state;
        if (!isResolved()) {
            state = ResolvedState.DISCONNECTED_NOT_RESOLVED;
        }
        try {
            s.defaultWriteObject();
        } finally {
            // Restored in finally so a failed write does not leave this live instance flagged as
            // disconnected.
            state = saved;
        }
    }

    public Object remove(Object key) {
        preWrite();
        return super.remove(key);
    }

    public int size() {
        preRead();
        return super.size();
    }

    public Collection<Object> values() {
        preRead();
        return new TrackedValuesCollection(this, super.values());
    }

    public boolean equals(Object o) {
        // equals and hashCode load the map first, so they reflect every entry rather than only
        // those already present.
        preRead();
        return super.equals(o);
    }

    public Object getOrDefault(Object key, Object defaultValue) {
        preRead();
        return super.getOrDefault(key, defaultValue);
    }

    public void forEach(BiConsumer<? super Object, ? super Object> action) {
        preRead();
        super.forEach(action);
    }

    public void replaceAll(BiFunction<? super Object, ? super Object, ?> function) {
        preWrite();
        super.replaceAll(function);
    }

    public Object putIfAbsent(Object key, Object value) {
        preWrite();
        return super.putIfAbsent(key, value);
    }

    public boolean remove(Object key, Object value) {
        preWrite();
        return super.remove(key, value);
    }

    public boolean replace(Object key, Object oldValue, Object newValue) {
        preWrite();
        return super.replace(key, oldValue, newValue);
    }

    public Object replace(Object key, Object value) {
        preWrite();
        return super.replace(key, value);
    }

    public Object computeIfAbsent(Object key, Function<? super Object, ?> mappingFunction) {
        // Every compute, merge and replace variant counts as a write even if it ends up changing
        // nothing, so the attribute can be marked dirty without a real change.
        preWrite();
        return super.computeIfAbsent(key, mappingFunction);
    }

    public Object computeIfPresent(Object key, BiFunction<? super Object, ? super Object, ?> remappingFunction) {
        preWrite();
        return super.computeIfPresent(key, remappingFunction);
    }

    public Object compute(Object key, BiFunction<? super Object, ? super Object, ?> remappingFunction) {
        preWrite();
        return super.compute(key, remappingFunction);
    }

    public Object merge(Object key, Object value, BiFunction<? super Object, ? super Object, ?> remappingFunction) {
        preWrite();
        return super.merge(key, value, remappingFunction);
    }

    public int hashCode() {
        preRead();
        return super.hashCode();
    }

    /**
     * Is this collection resolved yet? If this is false it is not safe to read
     * the collection directly through the HashMap api. While unresolved collections
     * reside in either loid[] OR Map<Object, Object> because of the spliting
     * of retrieval of relationships.
     */
    public boolean isResolved() {
        // DISCONNECTED_READ_ONLY still counts as resolved, so a read-only map can be read as a
        // normal HashMap, while RESOLVING and DISCONNECTED_NOT_RESOLVED do not.
        return state == ResolvedState.RESOLVED || state == ResolvedState.DISCONNECTED_READ_ONLY;
    }

    /**
     * Gets the unresolved loids for this collection. Returns the array of entity
     * ids for this collection. This method should only be used by the statemanager
     * methods responsible for the loading of the values of this collection.
     */
    public abstract long[] getUnresolvedLoids();

    protected EntityManager entityManager() {
        // Only valid while an owner is set, since the entity manager is taken from it.
        return (EntityManager) owner.getEntityManager();
    }
}
