/*
 * Has one visit method for each kind of FROM variable. Each call passes a caller-chosen context of
 * type C and returns R.
 */
package com.bralevo.query.ast;

public interface FromVariableVisitor<C, R> {
	R visit(RangeVariable variable, C context);

	R visit(CollectionVariable variable, C context);

	R visit(SubqueryVariable variable, C context);

	R visit(JoinPathVariable variable, C context);
}
