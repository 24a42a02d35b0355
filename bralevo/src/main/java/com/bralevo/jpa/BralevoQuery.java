/*
 * Extends TypedQuery with queries run against a chosen Database array, and with iterator cursors
 * that take a size hint.
 */
package com.bralevo.jpa;

import java.util.Iterator;
import java.util.List;

import javax.persistence.TypedQuery;

public interface BralevoQuery<T> extends TypedQuery<T> {
	
	List<T> getResultList(Database[] hint);
	
	T getSingleResult(Database[] hint);
	
	Iterator<T> getResultCursor(int sizeHint);
	
	Iterator<T> getResultCursor(Database[] hint, int sizeHint);
}
