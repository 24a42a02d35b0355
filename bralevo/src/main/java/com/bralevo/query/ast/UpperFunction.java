/*
 * Applies the registered UPPER function to a single primary argument, with the result typed as a
 * String.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class UpperFunction extends FunctionApplicationBase<String> {

    public UpperFunction(Primary argument) {
        super(FunctionRegistry.get("UPPER"),
                Arrays.asList(argument));
    }

    public <R> R accept(FunctionApplicationVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
