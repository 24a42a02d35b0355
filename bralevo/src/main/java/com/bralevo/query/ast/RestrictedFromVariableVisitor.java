/*
 * Leaves range and collection variables for subclasses to handle but throws
 * NotImplementedException for subquery and join-path variables, so visitors built on it fail at
 * once on those kinds.
 */
package com.bralevo.query.ast;

import com.bralevo.jpa.core.exceptions.NotImplementedException;

/**
 * From-variable visitor that rejects subquery and join path variables.
 */
public abstract class RestrictedFromVariableVisitor<C, R> implements FromVariableVisitor<C, R> {

    @Override
    public R visit(SubqueryVariable path, C context) {
        throw new NotImplementedException();
    }

    @Override
    public R visit(JoinPathVariable path, C context) {
        throw new NotImplementedException();
    }

}
