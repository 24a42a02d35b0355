/*
 * A CURRENT_DATE call that takes no arguments, so the varargs constructor wraps an empty list.
 */
package com.bralevo.query.ast;

import java.util.Date;

public class CurrentDateFunction extends FunctionApplicationBase<Date> {
	public CurrentDateFunction() {
		super(FunctionRegistry.<Date>get("CURRENT_DATE"));
	}

	public <R> R accept(FunctionApplicationVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
