/*
 * A CURRENT_TIMESTAMP call with no arguments, built through the varargs constructor with an empty
 * list.
 */
package com.bralevo.query.ast;

import java.util.Date;

public class CurrentTimestampFunction extends FunctionApplicationBase<Date> {
	public CurrentTimestampFunction() {
		super(FunctionRegistry.<Date>get("CURRENT_TIMESTAMP"));
	}

	public <R> R accept(FunctionApplicationVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
