/*
 * A two-argument addition node that uses the registry's ADD definition, with left and right as its
 * argument list in that order.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class AdditionFunction extends FunctionApplicationBase<Number> {
	public AdditionFunction(Primary left, Primary right) {
		super(FunctionRegistry.<Number>get("ADD"),
				Arrays.asList(left, right));
	}

	public <R> R accept(FunctionApplicationVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
