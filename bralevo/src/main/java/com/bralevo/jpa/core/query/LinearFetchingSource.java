/*
 * Contract for loading up to maxItems results starting at fromIndex into results, adding to
 * invalidIndexCache the positions, within results, of entries that are not valid.
 */
package com.bralevo.jpa.core.query;

import java.util.Collection;
import java.util.List;

/**
 * 
 * Interface for linear fetching. 
 *
 */
public interface LinearFetchingSource<T> {
	
	void fetch(int fromIndex,int maxItems, List<T> results,Collection<Integer> invalidIndexCache);
	
}
