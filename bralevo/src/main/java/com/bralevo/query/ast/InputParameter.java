/*
 * A literal primary that stands for a query parameter, known by its id and marked as positional or
 * named.
 */
package com.bralevo.query.ast;

public interface InputParameter extends LiteralPrimary {
	String id();

	InputParameterType type();
}
