/*
 * Keeps a persistent map whose keys are entities in an id-keyed store until its contents are
 * needed, so that puts, removals, key lookups and size checks can run on ids without loading any
 * entity. While the state is NOT_RESOLVED the overridden write and lookup methods work on entries.
 * preRead loads the keys, and for reference values also the values, through the ResolveHelper. It
 * copies them into the inherited map, drops entries and sets RESOLVED, after which each method
 * falls back to the superclass. Values are stored as they are for MAP_REFERENCE_PRIMITIVE, and as
 * Long ids, with 0 for null, for MAP_REFERENCE_REFERENCE.
 */
package com.bralevo.jpa.core.tracked;

import static com.bralevo.jpa.core.tracked.TrackedCollection.ResolvedState.*;

import com.bralevo.jpa.core.collection.LoidAwareMap;
import com.bralevo.jpa.core.collection.MapConverter;
import com.bralevo.jpa.foundation.LongToObjectMap;
import com.bralevo.jpa.foundation.Pair;
import com.bralevo.jpa.metadata.AttributeMetaData.Category;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.spi.StateManager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

/**
 * TrackedHashMap variant for persistent maps with reference keys, compared
 * by id, which allows working on the unresolved entries without reading them.
 */
public class OptimizedTrackedHashMap extends TrackedHashMap implements OptimizableTrackedCollection, LoidAwareMap {

    private static final long serialVersionUID = -8864660223008378455L;

    /**
     * Storage used where no copy into the internal map is needed.
     */
    LongToObjectMap<Object> entries = new LongToObjectMap<Object>();

    /**
     * Takes the stored form of the map: keys as a long[] of ids, and values as an Object[] for
     * MAP_REFERENCE_PRIMITIVE or a long[] of ids for MAP_REFERENCE_REFERENCE, paired by index; any
     * other category is rejected.
     */
    public OptimizedTrackedHashMap(StateManager owner, int absAttrNo, Object keys, Object values, Category category,
                                   ResolveHelper resolveHelper) {

        super(owner, absAttrNo, category, resolveHelper);
        if (category != Category.MAP_REFERENCE_PRIMITIVE && category != Category.MAP_REFERENCE_REFERENCE) {
            throw new IllegalStateException();
        }
        final long[] loids = (long[]) keys;

        if (category == Category.MAP_REFERENCE_PRIMITIVE) {
            final Object[] valObj = (Object[]) values;
            for (int i = 0; i < loids.length; i++) {
                entries.put(loids[i], valObj[i]);
            }
        } else {
            // Each long id is boxed to Long on put, which is the form that valueLoids and
            // putEqualsById later cast back.
            final long[] valLoids = (long[]) values;
            for (int i = 0; i < loids.length; i++) {
                entries.put(loids[i], valLoids[i]);
            }
        }
        // Set last so that every lookup goes to entries until preRead runs.
        state = NOT_RESOLVED;
    }

    /**
     * Wraps an already loaded map through the superclass constructor; entries is not filled here.
     */
    public OptimizedTrackedHashMap(StateManager owner, int absAttrNo, Map<?, ?> map, Category category, ResolveHelper resolveHelper) {
        super(owner, absAttrNo, map, category, resolveHelper);
    }

    /**
     * For MAP_REFERENCE_PRIMITIVE this returns the key ids, or null once resolved. Otherwise it
     * returns key ids followed by value ids, or null once resolved: 3 entries give length 6, with keys at 0..2 and values
     * at 3..5.
     */
    public long[] getUnresolvedLoids() {
        if (category == Category.MAP_REFERENCE_PRIMITIVE) {
            return (state == RESOLVED) ? null : entries.keysToArray();
        } else {
            if (state == RESOLVED || entries == null) {
                return null;
            }
            int entryCount = entries.size();
            // Arrays.copyOf extends the n key ids to 2n with zeros, and fillValueLoids then writes
            // the value ids at n..2n-1, pairing key i with value n+i; this assumes keysToArray and
            // valuesToArray list the entries in the same order.
            long[] result = Arrays.copyOf(entries.keysToArray(), 2 * entryCount);
            fillValueLoids(result, entryCount);
            return result;
        }
    }

    public void preRead(LockModeType lockMode) {
        if (state == DISCONNECTED_NOT_RESOLVED) {
            throw new PersistenceException("Accessing elements of unresolved disconnected map/collection not allowed.");
        }
        if (state == NOT_RESOLVED) {
            state = RESOLVING;
            // If reading or copying fails, the state goes back to NOT_RESOLVED with entries kept,
            // so a later call retries.
            try {
                if (entries != null) {
                    Object[] keys;
                    Object[] vals;
                    // Index i of keys pairs with index i of vals; values are resolved from ids
                    // only for reference values.
                    keys = resolveHelper.read(entries.keysToArray(), owner.getEntityManager(), false, lockMode);
                    if (category == Category.MAP_REFERENCE_PRIMITIVE) {
                        vals = entries.valuesToArray(new Object[entries.size()]);
                    } else {
                        vals = resolveHelper.read(valueLoids(), owner.getEntityManager(), false, lockMode);
                    }
                    for (int i = 0; i < keys.length; i++) {
                        // Calls the inherited put directly, skipping this class's put and its
                        // preWrite step.
                        super.put(keys[i], vals[i]);
                    }
                    // Released once copied; from here all reads go to the inherited map.
                    entries = null;
                }
            } catch (RuntimeException e) {
                state = NOT_RESOLVED;
                throw e;
            }
            state = RESOLVED;
        }
    }

    public Object put(Object key, Object value) {
        // While unresolved the write goes to entries by id without loading the map; otherwise
        // preWrite runs before the inherited put.
        if (canApplyEqualsById())
        {
            return putEqualsById(key, value);
        }
        preWrite();
        return super.put(key, value);
    }

    /**
     * Marks the owner dirty up front, then looks the key up by id, where a non-null stored value
     * means the key is present. For MAP_REFERENCE_REFERENCE with 5→9 stored, putting a value whose
     * id is 12 stores 5→12 and returns the entity found for id 9; had the stored id been 0, which
     * stands for a null value, it would return null.
     */
    private Object putEqualsById(Object key, Object value) {
        owner.markDirty(absAttrNo);
        final long loid = loid(key);
        final Object oldValue = entries.get(loid);
        if (oldValue != null) {
            if (category == Category.MAP_REFERENCE_REFERENCE) {
                long oldValueLoid = (Long) oldValue;
                EntityManager em = entityManager();
                long newValueLoid = loid(value);
                entries.put(loid, newValueLoid);
                return oldValueLoid == 0 ? null : em.find(null, oldValueLoid);
            } else {
                entries.put(loid, value);
                return oldValue;
            }
        } else {
            if (category == Category.MAP_REFERENCE_REFERENCE) {
                // A null value is kept as id 0, so the key still has a non-null entry and
                // containsKey reports it.
                entries.put(loid, value == null ? 0 : loid(value));
            } else {
                entries.put(loid, value);
            }
            return null;
        }
    }

    public void putAll(Map map) {
        // While unresolved each entry goes through put one at a time, so every key and value is
        // turned into its id without loading the map.
        if (canApplyEqualsById()) {
            Set<Map.Entry> entrySet = map.entrySet();
            for (Map.Entry<?, ?> entry : entrySet)
            {
                put(entry.getKey(), entry.getValue());
            }
        } else {
            super.putAll(map);
        }
    }

    public int size() {
        // size, isEmpty and clear answer from entries while unresolved, so none of them triggers a
        // load.
        if (canApplyUnresolved()) {
            return entries.size();
        } else {
            return super.size();
        }
    }

    public boolean containsKey(Object key) {
        if (canApplyEqualsById()) {
            // Presence is decided by id alone; through loid this lookup can persist a key entity
            // that has no id yet.
            return (entries.get(loid(key))) != null;
        } else {
            return super.containsKey(key);
        }
    }

    public boolean isEmpty() {
        if (canApplyUnresolved()) {
            return entries.isEmpty();
        } else {
            return super.isEmpty();
        }
    }

    public void clear() {
        if (canApplyUnresolved()) {
            // Empties the id store and marks the owner dirty, while the map stays unresolved.
            entries.clear();
            owner.markDirty(absAttrNo);
        } else {
            super.clear();
        }
    }

    public Object remove(Object key) {
        if (canApplyEqualsById()) {
            final long loid = loid(key);
            // Returns the value as stored: the raw value for MAP_REFERENCE_PRIMITIVE, the Long id
            // for MAP_REFERENCE_REFERENCE, or null if the key was absent.
            final Object res = entries.get(loid);
            entries.remove(loid);
            owner.markDirty(absAttrNo);
            return res;
        }
        return super.remove(key);
    }

    /**
     * Loads first so the copy carries real entries in the inherited map, then clears the copy's
     * owner so it is no longer tied to the entity.
     */
    public Object clone() {
        preRead();
        OptimizedTrackedHashMap result = (OptimizedTrackedHashMap) super.clone();
        result.owner = null;
        return result;
    }

    /**
     * With resolve, elements are loaded while the owner is still set, since preRead needs its
     * entity manager. Without it the id store is dropped, and an unresolved map becomes
     * DISCONNECTED_NOT_RESOLVED, which makes preRead throw, while a loaded one may be made
     * DISCONNECTED_READ_ONLY.
     */
    public void disconnect(boolean resolve, boolean makeReadOnly) {
        if (resolve) {
            preRead();
        } else {
            entries = null;
            if (state == NOT_RESOLVED) {
                state = DISCONNECTED_NOT_RESOLVED;
            } else if (makeReadOnly) {
                state = DISCONNECTED_READ_ONLY;
            }
        }
        owner = null;
    }

    // Iterates over the map entries.
    public Iterator iterator() {
        return entrySet().iterator();
    }

    @Override
    public boolean equalsById() {
        return true;
    }

    @Override
    public Pair<Object, Object> extractKeyValueArrays() {
        // While unresolved the stored form comes straight from entries: key ids plus raw values or
        // value ids, the same shape the first constructor takes; otherwise MapConverter builds it
        // from the loaded map.
        if (state == NOT_RESOLVED && entries != null) {
            Object values;
            if (category == Category.MAP_REFERENCE_PRIMITIVE) {
                values = valueObjects();
            } else {
                values = valueLoids();
            }

            return new Pair<Object, Object>(entries.keysToArray(), values);
        }
        return MapConverter.extractKeyValueArrays(this);
    }

    private Object[] valueObjects() {
        return entries.valuesToArray(new Object[entries.size()]);
    }

    /**
     * Unboxes each Long id, relying on MAP_REFERENCE_REFERENCE storing every value as a Long, with
     * null stored as 0.
     */
    private long[] valueLoids() {
        Object[] values = entries.valuesToArray(new Object[entries.size()]);
        long[] valLoids = new long[entries.size()];
        for (int i = 0; i < values.length; i++) {
            valLoids[i] = (Long) values[i];
        }
        return valLoids;
    }

    private void fillValueLoids(long[] loids, int offset) {
        Object[] values = entries.valuesToArray(new Object[entries.size()]);
        for (int i = 0; i < values.length; i++) {
            loids[offset + i] = (Long) values[i];
        }
    }

    /**
     * Anything that is not PersistenceCapable maps to id 0. An entity whose id is still 0 is
     * passed to persist and its id is read again afterwards, so putting or looking up a new entity
     * registers it with the entity manager.
     */
    private long loid(Object obj) {
        if (!(obj instanceof  PersistenceCapable)) {
            return 0;
        }
        final PersistenceCapable pc = (PersistenceCapable) obj;
        if (pc._vjpaGetId() == 0) {
            entityManager().persist(obj);
        }
        return pc._vjpaGetId();
    }

    // Check if we can apply extra optimizations.
    private boolean canApplyEqualsById() {
        return canApplyUnresolved();
    }

    /**
     * True while the elements are still held unresolved in the entries storage.
     */
    private boolean canApplyUnresolved() {
        return state == NOT_RESOLVED;
    }
}
