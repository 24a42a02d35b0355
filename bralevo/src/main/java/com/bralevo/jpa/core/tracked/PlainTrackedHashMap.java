/*
 * Keeps a persistent map in its stored form, a keys array and a values array paired by index,
 * until its contents are needed. Each side is an Object[] when it holds plain values and a long[]
 * of entity ids when it holds references, as hasPrimitiveKeys and hasPrimitiveValues decide from
 * the category. preRead resolves the id sides through the ResolveHelper, fills the inherited map
 * and drops both arrays. Until then size, isEmpty and clear answer from the arrays, while preWrite
 * loads first and marks the owner dirty before a change.
 */
package com.bralevo.jpa.core.tracked;

import static com.bralevo.jpa.core.tracked.TrackedCollection.ResolvedState.*;

import com.bralevo.jpa.metadata.AttributeMetaData.Category;
import com.bralevo.jpa.spi.StateManager;

import java.util.Iterator;
import java.util.Map;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

/**
 * TrackedHashMap variant that keeps unresolved keys and values
 * as arrays until they are read.
 */
public class PlainTrackedHashMap extends TrackedHashMap {

    private static final long serialVersionUID = -8864660223008378455L;

    /**
     * Storage used where no copy into the internal map is needed.
     */
    private Object keys;
    /**
     * Shares the layout of keys: an Object[] for plain values, a long[] of ids for references;
     * both are null once the map is loaded or disconnected.
     */
    private Object values;

    public PlainTrackedHashMap(StateManager owner, int absAttrNo, Object keys, Object values, Category category,
                               ResolveHelper resolveHelper) {
        super(owner, absAttrNo, category, resolveHelper);
        // MAP_PRIMITIVE_PRIMITIVE has nothing to load, so it is copied into the inherited map at
        // once; while the state is RESOLVING, preWrite neither loads nor marks the owner dirty.
        if (category != Category.MAP_PRIMITIVE_PRIMITIVE) {
            this.keys = keys;
            this.values = values;
            state = NOT_RESOLVED;
        } else {
            state = RESOLVING;
            final Object[] vals = (Object[]) values;
            final Object[] ks = (Object[]) keys;
            for (int i = 0; i < vals.length; i++) {
                super.put(ks[i], vals[i]);
            }
            state = RESOLVED;
        }
    }

    public PlainTrackedHashMap(StateManager owner, int absAttrNo, Map<?, ?> map, Category category, ResolveHelper resolveHelper) {
        super(owner, absAttrNo, map, category, resolveHelper);
    }

    /**
     * Returns the id sides, which are null after loading or disconnection. For
     * MAP_REFERENCE_REFERENCE the two sides are joined, so keys {1,2} and values {7,8} give
     * {1,2,7,8}, and if one side is null the other is returned as is. MAP_PRIMITIVE_PRIMITIVE has
     * no ids and gives null.
     */
    public long[] getUnresolvedLoids() {
        if (category == Category.MAP_PRIMITIVE_REFERENCE) {
            return (long[]) values;
        } else if (category == Category.MAP_REFERENCE_PRIMITIVE) {
            return (long[]) keys;
        } else if (category == Category.MAP_REFERENCE_REFERENCE) {
            final long[] k = (long[]) keys;
            final long[] v = (long[]) values;
            if (k == null) return v;
            if (v == null) return k;
            final long[] arr = new long[k.length+v.length];
            System.arraycopy(k, 0, arr, 0, k.length);
            System.arraycopy(v, 0, arr, k.length, v.length);
            return arr;
        } else {
            return null;
        }
    }

    /**
     * Rejects changes on a disconnected map in either disconnected state; otherwise, while
     * connected and not loading, it loads the elements and marks the owner's attribute dirty
     * before the change.
     */
    public void preWrite() {
        if (state == DISCONNECTED_NOT_RESOLVED) {
            throw new PersistenceException(
                    "Changing map/collection elements of disconnected entities not allowed.");
        }
        if (state == DISCONNECTED_READ_ONLY) {
            throw new PersistenceException("This map/collection is disconnected from it's entity, access it through the field/property of the entity directly");
        }
        if (state != RESOLVING && owner != null) {
            preRead();
            owner.markDirty(absAttrNo);
        }
    }

    public void preRead(LockModeType lockMode) {
        if (state == DISCONNECTED_NOT_RESOLVED) {
            throw new PersistenceException(
                    "Accessing elements of unresolved disconnected map/collection not allowed.");
        }
        if (state == NOT_RESOLVED) {
            state = RESOLVING;
            // If reading or copying fails, the state goes back to NOT_RESOLVED with the arrays
            // kept, so a later call tries again.
            try {
                // Null arrays while NOT_RESOLVED leave nothing to copy, and the state still moves
                // to RESOLVED.
                if (keys != null) {
                    Object[] _keys;
                    Object[] _vals;
                    if (category == Category.MAP_PRIMITIVE_REFERENCE) {
                        _keys = (Object[]) keys;
                        _vals = resolveHelper.read((long[]) values, owner.getEntityManager(), false, lockMode);
                    } else if (category == Category.MAP_REFERENCE_PRIMITIVE) {
                        _keys = resolveHelper.read((long[]) keys, owner.getEntityManager(), false, lockMode);
                        _vals = (Object[]) values;
                    } else {
                        // case: MAP_REFERENCE_REFERENCE
                        _keys = resolveHelper.read((long[]) keys, owner.getEntityManager(), false, lockMode);
                        _vals = resolveHelper.read((long[]) values, owner.getEntityManager(), false, lockMode);
                    }
                    for (int i = 0; i < _keys.length; i++) {
                        // Calls the inherited put directly; key i pairs with value i.
                        super.put(_keys[i], _vals[i]);
                    }
                    keys = null;
                    values = null;
                }
            } catch (RuntimeException e) {
                state = NOT_RESOLVED;
                throw e;
            }
            state = RESOLVED;
        }
    }

    public int size() {
        // Counted from the keys array, so checking size or emptiness does not load the map.
        if (canApplyUnresolved()) {
            return keysLength();
        } else {
            return super.size();
        }
    }

    public boolean isEmpty() {
        if (canApplyUnresolved()) {
            return keysLength() == 0;
        } else {
            return super.isEmpty();
        }
    }

    public void clear() {
        if (canApplyUnresolved()) {
            // Replaces each array with an empty one of the same kind, so that keysLength and a
            // later preRead still find the type they cast to.
            keys = hasPrimitiveKeys() ? new Object[0] : new long[0];
            values = hasPrimitiveValues() ? new Object[0] : new long[0];
            owner.markDirty(absAttrNo);
        } else {
            super.clear();
        }
    }

    public Object clone() {
        // Loads before copying so the clone holds entries rather than the arrays; with its owner
        // cleared, preWrite on the clone no longer loads or marks dirty.
        preRead();
        PlainTrackedHashMap result = (PlainTrackedHashMap) super.clone();
        result.owner = null;
        return result;
    }

    /**
     * Loads while the owner is still set when resolve is true; otherwise it drops the arrays and
     * marks an unresolved map DISCONNECTED_NOT_RESOLVED, so later reads and writes throw.
     */
    public void disconnect(boolean resolve, boolean makeReadOnly) {
        if (resolve) {
            preRead();
        } else {
            keys = null;
            values = null;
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

    public String toString() {
        preRead();
        return super.toString();
    }

    /**
     * True while the keys and values are still held unresolved in the arrays.
     */
    private boolean canApplyUnresolved() {
        return state == NOT_RESOLVED && keys != null;
    }

    private boolean hasPrimitiveKeys() {
        return category == Category.MAP_PRIMITIVE_PRIMITIVE || category == Category.MAP_PRIMITIVE_REFERENCE;
    }

    private boolean hasPrimitiveValues() {
        return category == Category.MAP_PRIMITIVE_PRIMITIVE || category == Category.MAP_REFERENCE_PRIMITIVE;
    }

    /**
     * Casts by category: plain keys are an Object[], reference keys a long[] of ids.
     */
    private int keysLength() {
        if (hasPrimitiveKeys()) {
            return ((Object[])keys).length;
        } else {
            return ((long[])keys).length;
        }
    }
}
