package com.bralevo.query.ast.types;

/**
 * Type of a node of the query tree, as found by the type resolver.
 */
public interface ResultType {
    <C, R> R accept(ResultTypeVisitor<C, R> visitor, C context);
}
