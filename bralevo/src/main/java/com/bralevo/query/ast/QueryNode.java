package com.bralevo.query.ast;

/**
 * Common type of every node of the query tree. Each node hands itself to the matching visit
 * overload of the visitor.
 */
public interface QueryNode {
    Object accept(QueryNodeVisitor visitor);
}
