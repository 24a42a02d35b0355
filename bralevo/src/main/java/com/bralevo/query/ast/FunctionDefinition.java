/*
 * Describes one function by name, return type, parameter types and a varargs flag, as used by
 * FunctionRegistry.
 */
package com.bralevo.query.ast;

import java.util.Arrays;
import java.util.List;

/**
 * Definition of a function with fixed or variable arity
 */
public class FunctionDefinition<T> implements FunctionSpec<T> {
	private Class<T> returnType;
	private List<Class<?>> paramTypes;
	private final String name;

	private boolean isVarArgs;

	public FunctionDefinition(String name, Class<T> returnType, boolean isVarArgs, Class<?>... paramTypes) {
		this.name = name;
		this.returnType = returnType;
		// Arrays.asList gives a fixed-size list backed by the given array, and paramTypes()
		// returns it as is.
		this.paramTypes = Arrays.asList(paramTypes);
		this.isVarArgs = isVarArgs;
	}

	public boolean isVarArgs() {
		return isVarArgs;
	}

	public Class<T> returnType() {
		return returnType;
	}

	public List<Class<?>> paramTypes() {
		return paramTypes;
	}

	public String name() {
		return name;
	}

	/**
	 * For ABS this prints "ABS([class java.lang.Integer])".
	 */
	public String toString() {
		return name + "(" + paramTypes + ")";
	}

	/**
	 * Compares name, parameter types and return type but not isVarArgs. instanceof lets subclasses
	 * compare equal.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (!(obj instanceof FunctionDefinition)) {
			return false;
		}

		// obj is known to be a FunctionDefinition here, so the cast cannot fail.
		@SuppressWarnings("unchecked")
		FunctionDefinition<T> other = (FunctionDefinition<T>) obj;
		return name.equals(other.name)
				&& paramTypes.equals(other.paramTypes)
				&& returnType.equals(other.returnType);
	}

	/**
	 * Uses only the name and parameter types. Equal objects share both, so the hash stays
	 * consistent with equals.
	 */
	public int hashCode() {
		return name.hashCode() + 31 * paramTypes.hashCode();
	}
}
