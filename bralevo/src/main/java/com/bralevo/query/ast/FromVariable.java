package com.bralevo.query.ast;

/**
 * Base of the entries of a FROM clause, each naming one variable.
 */
public abstract class FromVariable {

    public final String varName;

    protected FromVariable(String varName) {
        this.varName = varName;
    }

    public abstract <C, R> R accept(FromVariableVisitor<C, R> visitor, C context);

    /**
     * Requires the exact same class, so subclasses may cast right after this returns true.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return varName.equals(((FromVariable) obj).varName);
    }

    @Override
    public int hashCode() {
        return varName.hashCode();
    }
}
