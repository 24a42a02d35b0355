/*
 * Names a value reached from a root variable through zero or more fields: root "o" with path
 * ["address", "city"] prints "o.address.city". parent and append never change this object; they
 * build a new FieldPath from a copied array.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class FieldPath implements ComparisonOperand, Primary, Selectable {
	public final String root;
	public final String[] path;

	public FieldPath(String root, String... path) {
		this.root = root;
		this.path = path;
	}

	public boolean isRoot() {
		return path.length == 0;
	}

	/**
	 * The root is its own parent, so repeated parent() calls stop at the root instead of failing.
	 */
	public FieldPath parent() {
		if (isRoot()) {
			return this;
		}
		return new FieldPath(root, Arrays.copyOf(path, path.length - 1));
	}

	/**
	 * Arrays.copyOf pads the copy with one null slot, which the next line fills with the new name.
	 */
	public FieldPath append(String fieldName) {
		String[] extendedPath = Arrays.copyOf(path, path.length + 1);

		extendedPath[extendedPath.length - 1] = fieldName;
		return new FieldPath(root, extendedPath);
	}

	public String toString() {
		StringBuilder str = new StringBuilder(root);
		for (String field : path) {
			str.append('.').append(field);
		}
		return str.toString();
	}

	/**
	 * Only the exact same class counts as equal. The arrays are compared element by element,
	 * because arrays themselves compare by identity.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}

		FieldPath other = (FieldPath) obj;
		return root.equals(other.root) && Arrays.equals(path, other.path);
	}

	public int hashCode() {
		return 31 * root.hashCode() + Arrays.hashCode(path);
	}

	public Object accept(QueryNodeVisitor visitor) {
		return visitor.visit(this);
	}

	public <P, R> R accept(SelectableVisitor<P, R> visitor, P param) {
		return visitor.visit(this, param);
	}
}
