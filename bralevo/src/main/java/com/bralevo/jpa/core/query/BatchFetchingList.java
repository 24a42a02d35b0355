/*
 * Lazy list over a LinearFetchingSource that loads items one batch at a time into a single reused
 * cache. A VirtualIndexTable maps the visible indexes to absolute source indexes, hiding entries
 * the source marks invalid. get and size pull batches forward until the requested index or the end
 * is known. Only the last fetched batch is held, so going back to an older index fetches its batch
 * again. The iterator shares this state and delegates to get.
 */
package com.bralevo.jpa.core.query;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * List implementation which initializes in smaller chunks.
 *
 */
public class BatchFetchingList<T> extends AbstractList<T> {

	private final LinearFetchingSource<T> source;
	private final int batchSize;
	/**
	 * Records the highest absolute index loaded and which absolute indexes were invalid;
	 * actualIndex gives -1 for a visible index not yet covered.
	 */
	VirtualIndexTable mapper = new VirtualIndexTable();

	private List<T> cache;
	private Set<Integer> invalidIndexCache;
	private int cacheStartIndex = 0;

	public BatchFetchingList(int batchSize, LinearFetchingSource<T> source) {
		this.source = source;
		this.batchSize = batchSize;
	}

	@Override
	public T get(int index) {
		if (index < 0)
			throw new IndexOutOfBoundsException("Index can't be smaller than 0");
		// fetch batches until we find the index
		while (mapper.actualIndex(index) == -1) {
			// Each round loads the batch after the highest known absolute index; false means the
			// source has nothing more, and the index stays unknown.
			if (!fetch(mapper.maxAbsIndex() + 1)) {
				break;
			}
		}
		
		// An index that was never reached leaves absIndex at -1, which cannot be cached or fetched
		// and ends in IndexOutOfBoundsException.
		int absIndex = mapper.actualIndex(index);
		T cachedItem = getCachedItem(absIndex);

		if (cachedItem != null)
			return cachedItem;

		// The index is mapped but its batch was evicted, so it is reloaded. With batchSize 10 and
		// absIndex 23 the batch starts at 20 and the item sits at cache slot 3, which equals
		// absIndex % batchSize.
		if (fetch(absIndex)) {
			int cacheIndex = absIndex%batchSize;
			// An entry that was valid when first mapped but is now reported invalid indicates a
			// concurrent delete.
			if(invalidIndexCache.contains(cacheIndex)){
				throw new ConcurrentModificationException("item at index "+index+" has been deleted concurrently");
			}
			return cache.get(cacheIndex);
		}
		throw new IndexOutOfBoundsException("idx: "+index);
	}


	@Override
	public int size() {
		// Loads every remaining batch, so the cost grows with the whole result.
		fetchUntil(Integer.MAX_VALUE);	    
		return mapper.maxVirtualIndex() + 1;
	}
	



	private void fetchUntil(int virtIndex){
		 // fetch batches until the virtual index is known
		while (mapper.actualIndex(virtIndex) == -1) {
			// stop when no further records can be fetched
			if (!fetch(mapper.maxAbsIndex() + 1)) {
				break;
			}			
		}
	}
	
	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {

			private int currentIndex = 0;

			@Override
			public boolean hasNext() {
				fetchUntil(currentIndex);
				int absIndex = mapper.actualIndex(currentIndex);
				if (absIndex == -1)
					return false;
				if (getCachedItem(absIndex) != null) {
					return true;
				}
				// The mapped item lies in an evicted batch; reloading it also confirms it is still
				// in range.
				return fetch(absIndex);
			}

			@Override
			public T next() {
				return get(currentIndex++);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}

		};
	}
	/**
	 * Puts items into cache starting from cacheStartIndex(index).
	 * 
	 * @param index
	 * @return true if item can be fetched from index
	 */
	private boolean fetch(int index) {

		ensureCacheInitialized();

		// Batches are aligned to multiples of batchSize, so any index inside a batch reloads the
		// same window.
		cacheStartIndex = cacheStartIndex(index);

		// cache receives every fetched slot, invalid ones included, and invalidIndexCache receives
		// their slot positions; ensureCacheInitialized has already cleared both.
		source.fetch(cacheStartIndex, batchSize, cache, invalidIndexCache);
		// batch lies beyond the known range: record its invalid indexes
		// and extend the known range
		if (mapper.maxAbsIndex() < cacheStartIndex) {
			// Only a batch past the known range is recorded, so refetching an already mapped batch
			// leaves the table unchanged.
			for (int cacheIdx = 0; cacheIdx < cache.size(); cacheIdx++) {
				if (invalidIndexCache.contains(cacheIdx)) {
					mapper.missingIndex(cacheStartIndex + cacheIdx);
				}
			}
			// A batch at 20 with 7 items sets the highest absolute index to 26. A later fetch at
			// 27 realigns to 20, finds nothing at 27 and returns false, which ends the fetch
			// loops.
			mapper.maxAbsIndex(cacheStartIndex + cache.size() - 1);
		}

		// True only if the requested absolute index falls inside the batch just loaded.
		return cacheStartIndex <= index && cacheStartIndex + cache.size() > index;
	}

	private void ensureCacheInitialized() {
		if (cache == null) {
			cache = new ArrayList<T>();
			invalidIndexCache = new HashSet<>();
		} else {
			cache.clear();
			invalidIndexCache.clear();
		}
	}

	private T getCachedItem(int index) {
		// Positions are relative to cacheStartIndex; a null cache means nothing has been fetched
		// yet.
		if (cache != null && index >= cacheStartIndex && index < cacheStartIndex + cache.size()) {
			return cache.get(index - cacheStartIndex);
		}
		return null;
	}

	private int cacheStartIndex(int absIndex) {
		// Integer division rounds down, so 23 with batchSize 10 gives 20.
		return (absIndex / batchSize) * batchSize;
	}


}
