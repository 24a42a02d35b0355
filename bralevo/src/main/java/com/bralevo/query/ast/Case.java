/*
 * A Primary with no state, whose two accept methods only route it to the matching visitor
 * overload.
 */
package com.bralevo.query.ast;

public class Case implements Primary {
	public Object accept(QueryNodeVisitor visitor) {
		return visitor.visit(this);
	}

	public <P, R> R accept(SelectableVisitor<P, R> visitor, P param) {
		return visitor.visit(this, param);
	}
}
