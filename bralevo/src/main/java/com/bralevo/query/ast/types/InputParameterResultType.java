package com.bralevo.query.ast.types;

import com.bralevo.query.ast.InputParameter;

/**
 * Type of an input parameter; it is known only once a value is bound.
 */
public class InputParameterResultType implements ResultType {

    public final InputParameter param;

    public InputParameterResultType(InputParameter param) {
        this.param = param;
    }

    @Override
    public <C, R> R accept(ResultTypeVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    /**
     * Equal for the same parameter, so repeated uses collapse in constraint sets.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return param.equals(((InputParameterResultType) obj).param);
    }

    @Override
    public int hashCode() {
        return param.hashCode();
    }

    @Override
    public String toString() {
        return "param " + param;
    }
}
