package com.bralevo.jpa.criteria;

/**
 * Operators of a comparison predicate. IN tests membership of the left operand in the collection
 * on the right.
 */
public enum BralevoComparisonOperator {
    EQUALS,
    GREATER,
    GREATER_EQUALS,
    SMALLER,
    SMALLER_EQUALS,
    NOT_EQUALS,
    LIKE,
    IN
}
