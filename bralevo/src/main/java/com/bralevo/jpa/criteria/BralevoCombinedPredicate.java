/*
 * Holds an AND or OR over a fixed list of boolean expressions, with the negation flag kept in the
 * superclass. not() builds a new instance instead of changing this one, and visitors dispatch
 * through accept.
 */
package com.bralevo.jpa.criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;

/**
 * Conjunction or disjunction of predicates. With no predicates an AND is true and an OR is false.
 */
public class BralevoCombinedPredicate extends BralevoPredicate {

    private final BooleanOperator operator;
    private final List<Expression<Boolean>> expressions;

    public BralevoCombinedPredicate(BooleanOperator operator, List<? extends Expression<Boolean>> expressions) {
        this(operator, expressions, false);
    }

    private BralevoCombinedPredicate(BooleanOperator operator, List<? extends Expression<Boolean>> expressions, boolean negated) {
        super(negated);
        this.operator = operator;
        // The list is copied, so later changes to the caller's list do not change the predicate,
        // and getExpressions returns a read-only view.
        this.expressions = Collections.unmodifiableList(new ArrayList<Expression<Boolean>>(expressions));
    }

    @Override
    public BooleanOperator getOperator() {
        return operator;
    }

    @Override
    public List<Expression<Boolean>> getExpressions() {
        return expressions;
    }

    @Override
    public Predicate not() {
        // Keeps the operator and list and flips the flag: negating AND(a, b) gives a negated AND
        // node, not an OR of negated parts.
        return new BralevoCombinedPredicate(operator, expressions, !isNegated());
    }

    @Override
    public <C, R> R accept(BralevoCriteriaVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public String toString() {
        // A negated AND over expressions a and b prints as "NOT AND[a, b]", using the list's
        // toString.
        return (isNegated() ? "NOT " : "") + operator + expressions;
    }
}
