/*
 * Tells whether an input parameter is referred to by position or by name.
 */
package com.bralevo.query.ast;

public enum InputParameterType {
	POSITIONAL,

	NAMED,
}
