package com.bralevo.query.ast;

/**
 * The pattern of a LIKE: a string literal or an input parameter.
 */
public interface LikePatternValue {
    <C, R> R accept(LikePatternValueVisitor<C, R> visitor, C context);

    LiteralPrimary primary();
}
