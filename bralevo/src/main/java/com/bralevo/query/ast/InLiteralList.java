/*
 * Holds the values on the right side of an IN comparison. Iteration, equality, hashing and
 * toString all go straight to the list. toArray resolves each element: a Literal gives its own
 * value, and an input parameter gives the value bound to its id.
 */
package com.bralevo.query.ast;

import com.bralevo.jpa.foundation.Function;
import com.bralevo.jpa.util.CollectionUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InLiteralList implements ComparisonOperand, Iterable<LiteralPrimary> {
	public final List<LiteralPrimary> literals;

	public InLiteralList(List<LiteralPrimary> literals) {
		this.literals = literals;
	}

	public Object accept(QueryNodeVisitor visitor) {
		return visitor.visit(this);
	}

	public Iterator<LiteralPrimary> iterator() {
		return literals.iterator();
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		InLiteralList other = (InLiteralList) obj;
		return literals.equals(other.literals);
	}

	public int hashCode() {
		return literals.hashCode();
	}

	/**
	 * The function handed to CollectionUtil.toArray maps one item to its value. With bindings
	 * {p=5}, a literal 1 maps to 1 and a parameter with id "p" maps to 5.
	 */
	public Object toArray(final Map<String, Object> bindings) {
		return CollectionUtil.toArray(literals, new Function<Object, Object>() {
			public Object apply(Object item) {
				return value((Primary) item, bindings);
			}
		});
	}


	public String toString() {
		return literals.toString();
	}

	/**
	 * Any element that is not a Literal must be an InputParameter, or the cast throws
	 * ClassCastException.
	 */
	private Object value(Primary primary, Map<String, Object> bindings) {
		if (primary instanceof Literal) {
			return ((Literal) primary).value;
		} else {
			String paramName = ((InputParameter) primary).id();
			// A parameter with no binding resolves to null, because Map.get returns null.
			return bindings.get(paramName);
		}
	}

}
