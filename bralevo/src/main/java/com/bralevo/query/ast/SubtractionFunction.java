/*
 * Applies the registered SUB function to two primary operands, left then right, with the result
 * typed as a Number.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class SubtractionFunction extends FunctionApplicationBase<Number> {

    public SubtractionFunction(Primary left, Primary right) {
        super(FunctionRegistry.get("SUB"),
                Arrays.asList(left, right));
    }

    public <R> R accept(FunctionApplicationVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
