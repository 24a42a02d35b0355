/*
 * A FROM variable that ranges over the collection reached by a FieldPath. equals and hashCode
 * combine the superclass result with the path.
 */
package com.bralevo.query.ast;

public class CollectionVariable extends FromVariable {
	public final FieldPath path;

	public CollectionVariable(String varName, FieldPath path) {
		super(varName);
		this.path = path;
	}

	public <C, R> R accept(FromVariableVisitor<C, R> visitor, C context) {
		return visitor.visit(this, context);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}

		CollectionVariable other = (CollectionVariable) obj;
		return path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + path.hashCode();
	}

	/**
	 * For path "o.items" and variable "i" this prints "IN(o.items) AS i".
	 */
	public String toString() {
		return "IN(" + path + ") AS " + varName;
	}
}
