/*
 * Wraps one operand in an application of the function registered as MINUS, typed as a Number
 * result, and dispatches to visitors.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class MinusFunction extends FunctionApplicationBase<Number> {

    public MinusFunction(Primary operand) {
        super(FunctionRegistry.<Number>get("MINUS"), Arrays.asList(operand));
    }

    @Override
    public <R> R accept(FunctionApplicationVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
