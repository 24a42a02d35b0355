/*
 * Applies the function registered as LOWER to one argument, with a String result, and dispatches
 * to the function-application visitor.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class LowerFunction extends FunctionApplicationBase<String> {

    public LowerFunction(Primary argument) {
        super(FunctionRegistry.<String>get("LOWER"), Arrays.asList(argument));
    }

    @Override
    public <R> R accept(FunctionApplicationVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
