/*
 * Keeps a persistent collection attribute as a LinkedList that loads referenced objects on first
 * use and reports changes to the owning state manager. A reference collection arrives as long[]
 * ids and stays NOT_RESOLVED until preRead reads them through the resolve helper and appends the
 * objects in the order returned. Other categories are filled from an Object[] at once. Reading
 * overrides call preRead, and writing overrides call preWrite, which loads the list and then marks
 * the attribute number dirty. Iterators and sub-lists are handed out wrapped together with this
 * list, and disconnect or serialization move it to states that limit later access.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.metadata.AttributeMetaData.Category;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.spi.StateManager;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

public class TrackedLinkedList extends LinkedList<Object>
    implements TrackedCollection, Serializable {

  private static final long serialVersionUID = -8812543524385155080L;

  /**
   * While it is RESOLVING, preWrite returns at once. This covers the fills done by the
   * constructors and by clone.
   */
  private TrackedCollection.ResolvedState state;
  /**
   * Ids of the unloaded elements. The field is null once they are loaded, after disconnect, or for
   * non-reference categories.
   */
  private long[] loids;
  private StateManager owner;
  private final int absAttrNo;
  private final ResolveHelper resolveHelper;

  public TrackedLinkedList(StateManager owner, int absAttrNo, Object values,
      Category category, ResolveHelper resolveHelper) {
    this.owner = owner;
    this.absAttrNo = absAttrNo;
    this.resolveHelper = resolveHelper;
    // Only COLLECTION_REFERENCES is loaded lazily. Every other category must pass an Object[] and
    // starts RESOLVED.
    if (category == Category.COLLECTION_REFERENCES) {
      loids = (long[]) values;
      state = ResolvedState.NOT_RESOLVED;
    } else {
      state = ResolvedState.RESOLVING;
      Object[] vals = (Object[]) values;
      for (int i = 0; i < vals.length; i++) {
        super.add(vals[i]);
      }
      state = ResolvedState.RESOLVED;
    }
  }

  public TrackedLinkedList(StateManager owner, int absAttrNo,
      Collection<?> value, ResolveHelper resolveHelper) {
    this.resolveHelper = resolveHelper;
    // LinkedList.addAll(Collection) goes through addAll(int, Collection), which this class
    // overrides. RESOLVING makes its preWrite return, and owner is not yet set at this point
    // either.
    state = ResolvedState.RESOLVING;
    super.addAll(value);
    this.owner = owner;
    this.absAttrNo = absAttrNo;
    state = ResolvedState.RESOLVED;
  }

  public boolean isResolved() {
    return state == ResolvedState.RESOLVED
        || state == ResolvedState.DISCONNECTED_READ_ONLY;
  }

  /**
   * Null once loaded, so a non-null result means the list is still waiting on these ids.
   */
  public long[] getUnresolvedLoids() {
    return loids;
  }

  /**
   * Unlike the map, the list has no synchronization. Disconnected lists reject writes, and writes
   * during RESOLVING pass untracked. Otherwise the stored elements are loaded before the dirty
   * mark, so a write never applies to a list whose stored elements are still missing. With no
   * owner, writes are neither loaded nor reported.
   */
  public void preWrite() {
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
   * Only NOT_RESOLVED does any work. The lock mode is passed to the resolve helper when ids are
   * present.
   */
  public void preRead(LockModeType lockMode) {
    if (state == ResolvedState.DISCONNECTED_NOT_RESOLVED) {
      throw new PersistenceException(
          "Accessing elements of unresolved disconnected map/collection not allowed.");
    }
    if (state != ResolvedState.NOT_RESOLVED) return;
    state = ResolvedState.RESOLVING;
    // Set only after success, so the finally block restores NOT_RESOLVED for any exception or
    // error, and the next access tries again. loids is still intact then, because it is cleared
    // only after the elements are added.
    boolean loaded = false;
    try {
      if (loids != null) {
        PersistenceCapable[] pcs = resolveHelper.read(loids,
            owner.getEntityManager(), false, lockMode);
        for (int i = 0; i < pcs.length; i++) {
          // super.add skips preWrite, so loaded elements are not reported as a change.
          super.add(pcs[i]);
        }
        loids = null;
      }
      state = ResolvedState.RESOLVED;
      loaded = true;
    } finally {
      if (!loaded) {
        state = ResolvedState.NOT_RESOLVED;
      }
    }
  }

  /**
   * A list that is not fully loaded is written as DISCONNECTED_NOT_RESOLVED, so the copy rejects
   * access. This instance keeps its own state.
   */
  private void writeObject(ObjectOutputStream s) throws IOException {
    ResolvedState saved = state;
    // NOT_RESOLVED and RESOLVING are both written as DISCONNECTED_NOT_RESOLVED, so the copy cannot
    // try to load ids without an owner.
    if (!isResolved()) {
      state = ResolvedState.DISCONNECTED_NOT_RESOLVED;
    }
    try {
      s.defaultWriteObject();
    } finally {
      // Restored in finally, so a failed write does not leave this live list disconnected.
      state = saved;
    }
  }

  public boolean add(Object o) {
    preWrite();
    return super.add(o);
  }

  public void add(int index, Object element) {
    preWrite();
    super.add(index, element);
  }

  public boolean addAll(Collection<?> c) {
    preWrite();
    return super.addAll(c);
  }

  public boolean addAll(int index, Collection<?> c) {
    preWrite();
    return super.addAll(index, c);
  }

  public void addFirst(Object o) {
    preWrite();
    super.addFirst(o);
  }

  public void addLast(Object o) {
    preWrite();
    super.addLast(o);
  }

  public void clear() {
    preWrite();
    super.clear();
  }

  public boolean contains(Object o) {
    preRead();
    return super.contains(o);
  }

  public Iterator<Object> descendingIterator() {
    preRead();
    return new TrackedIterator(this, super.descendingIterator());
  }

  public boolean containsAll(Collection<?> c) {
    preRead();
    return super.containsAll(c);
  }

  public Object element() {
    preRead();
    return super.element();
  }

  public Object get(int index) {
    preRead();
    return super.get(index);
  }

  public Object getFirst() {
    preRead();
    return super.getFirst();
  }

  public Object getLast() {
    preRead();
    return super.getLast();
  }

  public int indexOf(Object o) {
    preRead();
    return super.indexOf(o);
  }

  public boolean isEmpty() {
    preRead();
    return super.isEmpty();
  }

  public Iterator<Object> iterator() {
    preRead();
    // The iterator is wrapped together with this list instead of being returned raw.
    return new TrackedIterator(this, super.iterator());
  }

  public int lastIndexOf(Object o) {
    preRead();
    return super.lastIndexOf(o);
  }

  public ListIterator<Object> listIterator() {
    preRead();
    return new TrackedListIterator(this, super.listIterator());
  }

  public ListIterator<Object> listIterator(int index) {
    preRead();
    return new TrackedListIterator(this, super.listIterator(index));
  }

  public boolean offer(Object o) {
    preWrite();
    return super.offer(o);
  }

  public boolean offerFirst(Object o) {
    preWrite();
    return super.offerFirst(o);
  }

  public boolean offerLast(Object o) {
    preWrite();
    return super.offerLast(o);
  }

  public Object peek() {
    preRead();
    return super.peek();
  }

  public Object peekFirst() {
    preRead();
    return super.peekFirst();
  }

  public Object peekLast() {
    preRead();
    return super.peekLast();
  }

  /**
   * poll and the other removing queue methods count as writes even on an empty list where nothing
   * is removed.
   */
  public Object poll() {
    preWrite();
    return super.poll();
  }

  public Object pollFirst() {
    preWrite();
    return super.pollFirst();
  }

  public Object pollLast() {
    preWrite();
    return super.pollLast();
  }

  public Object pop() {
    preWrite();
    return super.pop();
  }

  public void push(Object o) {
    preWrite();
    super.push(o);
  }

  public Object remove() {
    preWrite();
    return super.remove();
  }

  public Object removeFirst() {
    preWrite();
    return super.removeFirst();
  }

  public boolean removeFirstOccurrence(Object o) {
    preWrite();
    return super.removeFirstOccurrence(o);
  }

  public Object removeLast() {
    preWrite();
    return super.removeLast();
  }

  public boolean removeLastOccurrence(Object o) {
    preWrite();
    return super.removeLastOccurrence(o);
  }

  public boolean remove(Object o) {
    preWrite();
    return super.remove(o);
  }

  public Object remove(int index) {
    preWrite();
    return super.remove(index);
  }

  public boolean removeAll(Collection<?> c) {
    preWrite();
    return super.removeAll(c);
  }

  public boolean retainAll(Collection<?> c) {
    preWrite();
    return super.retainAll(c);
  }

  public Object set(int index, Object element) {
    preWrite();
    return super.set(index, element);
  }

  public int size() {
    preRead();
    return super.size();
  }

  public List<Object> subList(int fromIndex, int toIndex) {
    preRead();
    return new TrackedSubList(this, super.subList(fromIndex, toIndex));
  }

  public Object[] toArray() {
    preRead();
    return super.toArray();
  }

  public Object[] toArray(Object[] a) {
    preRead();
    return super.toArray(a);
  }

  public String toString() {
    preRead();
    return super.toString();
  }

  public boolean equals(Object o) {
    preRead();
    return super.equals(o);
  }

  public Spliterator<Object> spliterator() {
    preRead();
    return super.spliterator();
  }

  public int hashCode() {
    preRead();
    return super.hashCode();
  }

  /**
   * Loads the list first, so the copy holds every element.
   */
  public Object clone() {
    preRead();
    TrackedCollection.ResolvedState savedState = state;
    // RESOLVING keeps preWrite from marking dirty while the copy is being filled.
    state = ResolvedState.RESOLVING;
    TrackedLinkedList result;
    try {
      // LinkedList.clone fills the copy through add, which this class overrides. The copy starts
      // with this list's fields, so without the RESOLVING state its preWrite would act on this
      // owner.
      result = (TrackedLinkedList) super.clone();
    } finally {
      // Restored in finally, so a failed clone does not leave this list stuck in RESOLVING.
      state = savedState;
    }
    // The copy took RESOLVING from the field copy, so it gets the real state back here.
    result.state = savedState;
    // Without an owner, the copy's writes are not reported against this entity.
    result.owner = null;
    return result;
  }

  /**
   * With resolve, the elements are loaded and stay writable but are untracked, and makeReadOnly is
   * ignored. Without resolve, unloaded ids are dropped. An unloaded list becomes
   * DISCONNECTED_NOT_RESOLVED, and a loaded one becomes DISCONNECTED_READ_ONLY only if asked.
   */
  public void disconnect(boolean resolve, boolean makeReadOnly) {
    if (resolve) {
      preRead();
    } else {
      loids = null;
      if (state == ResolvedState.NOT_RESOLVED) {
        state = ResolvedState.DISCONNECTED_NOT_RESOLVED;
      } else if (makeReadOnly) {
        state = ResolvedState.DISCONNECTED_READ_ONLY;
      }
    }
    owner = null;
  }
}
