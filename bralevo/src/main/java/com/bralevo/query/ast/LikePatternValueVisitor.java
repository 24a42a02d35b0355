/*
 * Double-dispatch target for the two pattern forms, passing a caller context through.
 */
package com.bralevo.query.ast;

public interface LikePatternValueVisitor<C, R> {
    R visit(StringLiteralPatternValue value, C context);

    R visit(InputParameterPatternValue value, C context);
}
