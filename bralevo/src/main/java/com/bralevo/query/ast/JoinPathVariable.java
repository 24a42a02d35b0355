/*
 * Represents a FROM-clause variable made by joining along a field path with a given join kind. It
 * dispatches to the join-path method of a from-variable visitor and prints as join text, path and
 * an optional alias.
 */
package com.bralevo.query.ast;

public class JoinPathVariable extends FromVariable {

    private final FieldPath path;
    private final JoinType joinType;

    public JoinPathVariable(String varName, FieldPath path, JoinType joinType) {
        super(varName);
        this.path = path;
        this.joinType = joinType;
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
        JoinPathVariable other = (JoinPathVariable) obj;
        return this.path.equals(other.path) &&
                this.joinType.equals(other.joinType);
    }

    @Override
    public String toString() {
        // An empty variable name drops the alias, so an INNER join on path p.a named x prints as
        // INNER JOIN p.a AS x.
        return joinType.text + " " + path + (varName.isEmpty() ? "" : (" AS " + varName));
    }
}
