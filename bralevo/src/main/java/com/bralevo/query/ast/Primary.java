package com.bralevo.query.ast;

/**
 * An expression leaf or function application; it can be compared and selected.
 */
public interface Primary extends ComparisonOperand, Selectable {
}
