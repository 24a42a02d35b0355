/*
 * Holds the definition and argument list that the concrete function nodes share. equals requires
 * the exact same class plus equal arguments and definition, and hashCode sums the two parts'
 * hashes to stay consistent with that.
 */
package com.bralevo.query.ast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class FunctionApplicationBase<T> implements FunctionApplication<T> {
	private final List<Primary> arguments;
	private FunctionSpec<T> definition;

	public FunctionApplicationBase(FunctionSpec<T> definition, Primary... arguments) {
		// Arrays.asList wraps the varargs array, so a call with no arguments, like the CURRENT_*
		// nodes, gets an empty list.
		this(definition, Arrays.asList(arguments));
	}

	public FunctionApplicationBase(FunctionSpec<T> definition, List<Primary> arguments) {
		this.definition = definition;
		this.arguments = arguments;
	}

	public List<Primary> arguments() {
		// Callers get a read-only view, but the list is stored as passed in, so changes made
		// through the caller's own reference still show through.
		return Collections.unmodifiableList(arguments);
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		FunctionApplicationBase other = (FunctionApplicationBase) obj;
		return arguments.equals(other.arguments) && definition.equals(other.definition);
	}

	public int hashCode() {
		return arguments.hashCode() + definition.hashCode();
	}

	public String toString() {
		return definition + "(" + arguments + ")";
	}

	public Object accept(QueryNodeVisitor visitor) {
		return visitor.visit(this);
	}

	public <P, R> R accept(SelectableVisitor<P, R> visitor, P param) {
		return visitor.visit(this, param);
	}

	public FunctionSpec<T> definition() {
		return definition;
	}

}
