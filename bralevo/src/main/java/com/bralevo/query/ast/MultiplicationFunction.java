/*
 * Applies the function registered as MUL to two operands kept in left-then-right order, with a
 * Number result, and dispatches to visitors.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class MultiplicationFunction extends FunctionApplicationBase<Number> {

    public MultiplicationFunction(Primary left, Primary right) {
        super(FunctionRegistry.<Number>get("MUL"), Arrays.asList(left, right));
    }

    @Override
    public <R> R accept(FunctionApplicationVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
