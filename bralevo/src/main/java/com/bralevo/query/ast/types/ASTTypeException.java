package com.bralevo.query.ast.types;

import com.bralevo.query.ast.QueryNode;

/**
 * Exception indicating that the semantics of a query string do not match the expectations of the type checker.
 *
 */
public class ASTTypeException extends RuntimeException {

    private static final long serialVersionUID = 8904523732788054623L;

    private final QueryNode node;

    /**
     * The node must not be null, because its toString() is appended to the message.
     */
    public ASTTypeException(QueryNode node, String message) {
        super(message+" Node: "+node.toString());
        this.node = node;
    }

    public QueryNode node() {
        return node;
    }
}
