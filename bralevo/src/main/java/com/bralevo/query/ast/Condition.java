package com.bralevo.query.ast;

/**
 * A node that yields a truth value: AND, OR, NOT, comparisons and constant conditions.
 */
public interface Condition extends QueryNode {
}
