package com.bralevo.query.ast;

/**
 * An item of a select list. Field paths and primaries are told apart through the visitor.
 */
public interface Selectable extends QueryNode {
    <P, R> R accept(SelectableVisitor<P, R> visitor, P param);
}
