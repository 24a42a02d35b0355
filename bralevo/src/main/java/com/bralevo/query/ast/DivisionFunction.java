/*
 * A two-argument division node that uses the registry's DIV definition, with left as dividend and
 * right as divisor in argument order.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class DivisionFunction extends FunctionApplicationBase<Number> {
	public DivisionFunction(Primary left, Primary right) {
		super(FunctionRegistry.<Number>get("DIV"),
				Arrays.asList(left, right));
	}

	public <R> R accept(FunctionApplicationVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
