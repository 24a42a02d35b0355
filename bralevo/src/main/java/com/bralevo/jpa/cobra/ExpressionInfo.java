package com.bralevo.jpa.cobra;

import com.bralevo.odbms.query.SubExpression;
import com.bralevo.query.ast.CollectionVariable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An operand translated to a sub-expression, together with the collection variables it uses. The
 * enclosing comparison wraps itself in one EXISTS per variable.
 */
class ExpressionInfo {

    final SubExpression exp;
    /**
     * Never null; empty when the operand uses no collection variable.
     */
    final Set<CollectionVariable> vars;

    ExpressionInfo(SubExpression exp) {
        this(exp, Collections.<CollectionVariable>emptySet());
    }

    ExpressionInfo(SubExpression exp, CollectionVariable var) {
        this(exp, Collections.singleton(var));
    }

    ExpressionInfo(SubExpression exp, Set<CollectionVariable> vars) {
        this.exp = exp;
        this.vars = new HashSet<CollectionVariable>(vars);
    }
}
