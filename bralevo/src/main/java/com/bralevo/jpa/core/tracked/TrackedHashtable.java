/*
 * Keeps a persistent map attribute as a Hashtable that loads its contents on first use and reports
 * changes to the owning state manager. Until it is loaded, keys and values are held as arrays,
 * with long[] object ids on whichever side holds references. preRead turns those ids into objects
 * through the resolve helper and fills the table. Every reading override calls preRead first, and
 * every writing override calls preWrite, which loads the map and then marks the attribute number
 * dirty on the owner. The state field moves from NOT_RESOLVED through RESOLVING to RESOLVED, and
 * disconnect or serialization move it to a disconnected state that limits later access.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.metadata.AttributeMetaData.Category;
import com.bralevo.jpa.spi.StateManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

public class TrackedHashtable extends Hashtable<Object, Object>
    implements TrackedCollection, Serializable {

  private static final long serialVersionUID = -8173332394749822040L;

  /**
   * Loading stage. While it is RESOLVING, preWrite returns at once, so fills done by this class
   * are not reported as changes.
   */
  private TrackedCollection.ResolvedState state;
  /**
   * Unloaded keys are an Object[] of plain values, or a long[] of ids for a reference side. The
   * field is null once loaded or after disconnect drops it.
   */
  private Object keys;
  private Object values;
  /**
   * Receives the markDirty calls. It is null after clone or disconnect, and writes then go through
   * without being loaded or reported.
   */
  private StateManager owner;
  private final int absAttrNo;
  private final Category category;
  private final ResolveHelper resolveHelper;

  public TrackedHashtable(StateManager owner, int absAttrNo,
      Object keys, Object values, Category category,
      ResolveHelper resolveHelper) {
    this.owner = owner;
    this.absAttrNo = absAttrNo;
    this.category = category;
    this.resolveHelper = resolveHelper;
    // Maps with plain values on both sides need no lookup, so they are filled now and start
    // RESOLVED. Every other category waits for preRead.
    if (category != Category.MAP_PRIMITIVE_PRIMITIVE) {
      this.keys = keys;
      this.values = values;
      state = ResolvedState.NOT_RESOLVED;
    } else {
      state = ResolvedState.RESOLVING;
      Object[] vals = (Object[]) values;
      Object[] ks = (Object[]) keys;
      // The loop runs over vals.length, so ks must be at least as long as vals.
      for (int i = 0; i < vals.length; i++) {
        super.put(ks[i], vals[i]);
      }
      state = ResolvedState.RESOLVED;
    }
  }

  public TrackedHashtable(StateManager owner, int absAttrNo,
      Map<?, ?> map, Category category, ResolveHelper resolveHelper) {
    this.resolveHelper = resolveHelper;
    // Set before putAll so that any overridden put reached from super.putAll returns from preWrite
    // at once. owner is also still null at this point.
    state = ResolvedState.RESOLVING;
    super.putAll(map);
    this.owner = owner;
    this.absAttrNo = absAttrNo;
    this.category = category;
    state = ResolvedState.RESOLVED;
  }

  public boolean isResolved() {
    // DISCONNECTED_READ_ONLY counts as resolved because its entries are all in the table and reads
    // are still allowed.
    return state == ResolvedState.RESOLVED
        || state == ResolvedState.DISCONNECTED_READ_ONLY;
  }

  /**
   * Returns the ids still waiting to be loaded, or null for a map of plain values. With references
   * on both sides it joins key ids, then value ids: keys {1, 2} and values {7, 8} give {1, 2, 7,
   * 8}. After loading, both arrays are null, so null comes back.
   */
  public long[] getUnresolvedLoids() {
    if (category == Category.MAP_PRIMITIVE_REFERENCE) {
      return (long[]) values;
    } else if (category == Category.MAP_REFERENCE_PRIMITIVE) {
      return (long[]) keys;
    } else if (category == Category.MAP_REFERENCE_REFERENCE) {
      long[] k = (long[]) keys;
      long[] v = (long[]) values;
      // A missing side contributes nothing, so the other array is returned as it is.
      if (k == null) return v;
      if (v == null) return k;
      long[] arr = new long[k.length + v.length];
      System.arraycopy(k, 0, arr, 0, k.length);
      System.arraycopy(v, 0, arr, k.length, v.length);
      return arr;
    } else {
      return null;
    }
  }

  /**
   * Rejects writes on a disconnected map and lets fills during RESOLVING pass untracked. Otherwise
   * it loads the stored entries before marking the attribute dirty, so a write never lands in a
   * map whose stored entries are still missing.
   */
  public synchronized void preWrite() {
    if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED) {
      throw new PersistenceException(
          "Changing map/collection elements of disconnected entities not allowed.");
    }
    if (state == ResolvedState.DISCONNECTED_READ_ONLY) {
      throw new PersistenceException(
          "This map/collection is disconnected from it's entity, access it through the field/property of the entity directly");
    }
    if (state == ResolvedState.RESOLVING) return;
    if (owner != null) {
      preRead();
      owner.markDirty(absAttrNo);
    }
  }

  private void preRead() {
    preRead(LockModeType.NONE);
  }

  /**
   * Loads the entries once. Only NOT_RESOLVED does any work, and every other state except
   * DISCONNECTED_NOT_RESOLVED returns at once. The lock mode is passed to the resolve helper for
   * each side that holds ids.
   */
  public void preRead(LockModeType lockMode) {
    if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED) {
      throw new PersistenceException(
          "Accessing elements of unresolved disconnected map/collection not allowed.");
    }
    if (state != ResolvedState.NOT_RESOLVED) return;
    state = ResolvedState.RESOLVING;
    try {
      // keys is null when nothing was handed in, and the map is then just marked RESOLVED.
      if (this.keys != null) {
        Object[] resolvedKeys;
        Object[] resolvedVals;
        if (category == Category.MAP_PRIMITIVE_REFERENCE) {
          resolvedKeys = (Object[]) keys;
          resolvedVals = resolveHelper.read((long[]) values,
              owner.getEntityManager(), false, lockMode);
        } else if (category == Category.MAP_REFERENCE_PRIMITIVE) {
          resolvedKeys = resolveHelper.read((long[]) keys,
              owner.getEntityManager(), false, lockMode);
          resolvedVals = (Object[]) values;
        } else {
          // The only case left here is references on both sides, so both id arrays are read.
          resolvedKeys = resolveHelper.read((long[]) keys,
              owner.getEntityManager(), false, lockMode);
          resolvedVals = resolveHelper.read((long[]) values,
              owner.getEntityManager(), false, lockMode);
        }
        // Entry i pairs key i with value i, so the two resolved arrays must line up index by
        // index.
        for (int i = 0; i < resolvedKeys.length; i++) {
          super.put(resolvedKeys[i], resolvedVals[i]);
        }
        // Cleared only after the table is filled, so a failure above leaves the ids in place for
        // another attempt.
        keys = null;
        values = null;
      }
    } catch (RuntimeException e) {
      // Going back to NOT_RESOLVED lets the next access try the load again. Staying in RESOLVING
      // would make preWrite skip dirty marking from then on.
      state = ResolvedState.NOT_RESOLVED;
      throw e;
    }
    state = ResolvedState.RESOLVED;
  }

  /**
   * A map that is not fully loaded is written as DISCONNECTED_NOT_RESOLVED, so the copy rejects
   * access. This instance keeps its own state.
   */
  private void writeObject(ObjectOutputStream s) throws IOException {
    ResolvedState saved = state;
    // NOT_RESOLVED and RESOLVING are both written as DISCONNECTED_NOT_RESOLVED, while RESOLVED and
    // DISCONNECTED_READ_ONLY keep their value.
    if (!isResolved()) {
      state = ResolvedState.DISCONNECTED_NOT_RESOLVED;
    }
    try {
      s.defaultWriteObject();
    } finally {
      // Restored in finally, so a failed write does not leave this live map disconnected.
      state = saved;
    }
  }

  public synchronized void clear() {
    preWrite();
    super.clear();
  }

  public synchronized boolean contains(Object value) {
    preRead();
    return super.contains(value);
  }

  public synchronized boolean containsKey(Object key) {
    preRead();
    return super.containsKey(key);
  }

  public synchronized boolean containsValue(Object value) {
    preRead();
    return super.containsValue(value);
  }

  public synchronized Enumeration<Object> elements() {
    preRead();
    return super.elements();
  }

  public synchronized Set entrySet() {
    preRead();
    return new TrackedEntrySetOrKeySet(this, super.entrySet());
  }

  public synchronized Object get(Object key) {
    preRead();
    return super.get(key);
  }

  public synchronized boolean isEmpty() {
    preRead();
    return super.isEmpty();
  }

  public synchronized Enumeration<Object> keys() {
    preRead();
    return super.keys();
  }

  public synchronized Set<Object> keySet() {
    preRead();
    return new TrackedEntrySetOrKeySet(this, super.keySet());
  }

  public synchronized Object put(Object key, Object value) {
    preWrite();
    return super.put(key, value);
  }

  public synchronized void putAll(Map<? extends Object, ? extends Object> t) {
    preWrite();
    super.putAll(t);
  }

  public synchronized Object remove(Object key) {
    preWrite();
    return super.remove(key);
  }

  public synchronized int size() {
    preRead();
    return super.size();
  }

  public synchronized Collection<Object> values() {
    preRead();
    return new TrackedValuesCollection(this, super.values());
  }

  public synchronized String toString() {
    preRead();
    return super.toString();
  }

  public synchronized boolean equals(Object o) {
    preRead();
    return super.equals(o);
  }

  public synchronized Object getOrDefault(Object key, Object defaultValue) {
    preRead();
    return super.getOrDefault(key, defaultValue);
  }

  public synchronized void forEach(BiConsumer<? super Object, ? super Object> action) {
    preRead();
    super.forEach(action);
  }

  public synchronized void replaceAll(BiFunction<? super Object, ? super Object, ?> function) {
    preWrite();
    super.replaceAll(function);
  }

  public synchronized Object putIfAbsent(Object key, Object value) {
    preWrite();
    return super.putIfAbsent(key, value);
  }

  public synchronized boolean remove(Object key, Object value) {
    preWrite();
    return super.remove(key, value);
  }

  public synchronized boolean replace(Object key, Object oldValue, Object newValue) {
    preWrite();
    return super.replace(key, oldValue, newValue);
  }

  public synchronized Object replace(Object key, Object value) {
    preWrite();
    return super.replace(key, value);
  }

  public synchronized Object computeIfAbsent(Object key, Function<? super Object, ?> mappingFunction) {
    preWrite();
    return super.computeIfAbsent(key, mappingFunction);
  }

  public synchronized Object computeIfPresent(Object key, BiFunction<? super Object, ? super Object, ?> remappingFunction) {
    preWrite();
    return super.computeIfPresent(key, remappingFunction);
  }

  public synchronized Object compute(Object key, BiFunction<? super Object, ? super Object, ?> remappingFunction) {
    preWrite();
    return super.compute(key, remappingFunction);
  }

  public synchronized Object merge(Object key, Object value, BiFunction<? super Object, ? super Object, ?> remappingFunction) {
    preWrite();
    return super.merge(key, value, remappingFunction);
  }

  public synchronized int hashCode() {
    preRead();
    return super.hashCode();
  }

  public synchronized Object clone() {
    preRead();
    // Hashtable.clone copies this object's fields too, so the copy starts with this map's state
    // and owner.
    TrackedHashtable result = (TrackedHashtable) super.clone();
    // Dropping the owner keeps writes to the copy from marking this entity's attribute dirty.
    result.owner = null;
    return result;
  }

  /**
   * With resolve, the entries are loaded and stay writable but are no longer tracked, and
   * makeReadOnly is ignored. Without resolve, unloaded ids are dropped. An unloaded map becomes
   * DISCONNECTED_NOT_RESOLVED and rejects all access. A loaded map becomes DISCONNECTED_READ_ONLY
   * if asked, and otherwise keeps its state.
   */
  public void disconnect(boolean resolve, boolean makeReadOnly) {
    if (resolve) {
      preRead();
    } else {
      keys = null;
      values = null;
      if (state == ResolvedState.NOT_RESOLVED) {
        state = ResolvedState.DISCONNECTED_NOT_RESOLVED;
      } else if (makeReadOnly) {
        state = ResolvedState.DISCONNECTED_READ_ONLY;
      }
    }
    owner = null;
  }

  @Override
  public Iterator<Map.Entry<Object, Object>> iterator() {
    // Goes through entrySet, so iterating loads the map first.
    return entrySet().iterator();
  }
}
