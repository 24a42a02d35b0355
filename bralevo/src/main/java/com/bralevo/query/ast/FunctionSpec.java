/*
 * A read-only view of a function's name, return type, parameter types and varargs flag, which
 * FunctionDefinition implements.
 */
package com.bralevo.query.ast;

import java.util.List;

/**
 * Function DTO
 */
public interface FunctionSpec<T> {
	Class<T> returnType();

	List<Class<?>> paramTypes();

	boolean isVarArgs();

	String name();
}
