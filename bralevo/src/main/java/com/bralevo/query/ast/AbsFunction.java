/*
 * An ABS call on one argument, tied to the registry's ABS definition and sent to the visitor's
 * AbsFunction overload.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class AbsFunction extends FunctionApplicationBase<Integer> {
	public AbsFunction(Primary exp) {
		super(FunctionRegistry.<Integer>get("ABS"), Arrays.asList(exp));
	}

	public <R> R accept(FunctionApplicationVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
