package com.bralevo.odbms.query;

/**
 * Common type of the parts a datastore query is built from: conditions, operands and sort
 * criteria.
 */
public interface ExpressionPart extends Hintable {
}
