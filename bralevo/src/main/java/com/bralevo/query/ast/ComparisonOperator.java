/*
 * Each operator carries its query text and two flags. equality is true only for = and <>. ordering
 * is true for the six relational operators and false for LIKE and IN. toString returns the text.
 */
package com.bralevo.query.ast;

public enum ComparisonOperator {
	EQUALS("=", true, true),
	GREATER(">", false, true),
	GREATER_EQUALS(">=", false, true),
	SMALLER("<", false, true),
	SMALLER_EQUALS("<=", false, true),
	NOT_EQUALS("<>", true, true),
	LIKE("LIKE", false, false),
	IN("IN", false, false),
	;

	public final String op;
	public final boolean equality;
	public final boolean ordering;

	ComparisonOperator(String op, boolean equality, boolean ordering) {
		this.op = op;
		this.equality = equality;
		this.ordering = ordering;
	}

	public String toString() {
		return op;
	}
}
