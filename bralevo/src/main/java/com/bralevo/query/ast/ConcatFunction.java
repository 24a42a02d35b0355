/*
 * A CONCAT call that takes an argument list of any length, which the registry marks as varargs
 * over String.
 */
package com.bralevo.query.ast;

import java.util.List;

public class ConcatFunction extends FunctionApplicationBase<String> {
	public ConcatFunction(List<Primary> arguments) {
		super(FunctionRegistry.<String>get("CONCAT"), arguments);
	}

	public <R> R accept(FunctionApplicationVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
