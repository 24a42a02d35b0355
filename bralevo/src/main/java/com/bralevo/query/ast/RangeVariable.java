/*
 * Binds a variable name to an entity name in the FROM clause, printing as entity AS variable and
 * dispatching to the range method of a from-variable visitor.
 */
package com.bralevo.query.ast;

/**
 * Entity name for loading a range.
 *
 */
public class RangeVariable extends FromVariable {

    public final String entityName;

    public RangeVariable(String entityName, String varName) {
        super(varName);
        this.entityName = entityName;
    }

    @Override
    public <C, R> R accept(FromVariableVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        RangeVariable other = (RangeVariable) obj;
        return this.entityName.equals(other.entityName);
    }

    @Override
    public int hashCode() {
        // The superclass hash is scaled by 31 and the entity name hash added, matching equals,
        // which checks the entity name after the superclass check.
        return super.hashCode() * 31 + entityName.hashCode();
    }


    @Override
    public String toString() {
        return entityName + " AS " + varName;
    }
}
