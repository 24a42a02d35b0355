package com.bralevo.query.ast;

/**
 * A node that may stand on either side of a comparison.
 */
public interface ComparisonOperand extends QueryNode {
}
