package com.bralevo.query.ast;

import java.util.List;

/**
 * Application of a function e.g. FN(arg1, arg2, arg3)
 */
public interface FunctionApplication<T> extends Primary {
	FunctionSpec<T> definition();

	/**
	 * The arguments are kept in call order, the same order as the definition's paramTypes.
	 */
	List<Primary> arguments();

	<R> R accept(FunctionApplicationVisitor<R> visitor);
}
