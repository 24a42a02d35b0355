/*
 * Applies the function registered as MOD to a left and a right operand, kept in that order, with
 * an Integer result type.
 */
package com.bralevo.query.ast;

import java.util.Arrays;

public class ModFunction extends FunctionApplicationBase<Integer> {

    public ModFunction(Primary left, Primary right) {
        super(FunctionRegistry.<Integer>get("MOD"), Arrays.asList(left, right));
    }

    @Override
    public <R> R accept(FunctionApplicationVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
