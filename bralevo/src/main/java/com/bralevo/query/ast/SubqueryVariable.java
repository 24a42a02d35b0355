/*
 * A from-clause variable that binds varName to a field path. Equality adds a comparison of the
 * path to the base class check, and visitors are routed to their SubqueryVariable overload.
 */
package com.bralevo.query.ast;

public class SubqueryVariable extends FromVariable {

    private final FieldPath path;

    public SubqueryVariable(final String varName, final FieldPath path) {
        super(varName);
        this.path = path;
    }

    public <C, R> R accept(FromVariableVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        return path.equals(((SubqueryVariable) obj).path);
    }

    public String toString() {
        return path + " AS " + varName;
    }
}
