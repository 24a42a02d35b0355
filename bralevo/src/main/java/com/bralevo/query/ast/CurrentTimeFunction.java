/*
 * A CURRENT_TIME call with no arguments, built through the varargs constructor with an empty list.
 */
package com.bralevo.query.ast;

import java.util.Date;

public class CurrentTimeFunction extends FunctionApplicationBase<Date> {
	public CurrentTimeFunction() {
		super(FunctionRegistry.<Date>get("CURRENT_TIME"));
	}

	public <R> R accept(FunctionApplicationVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
