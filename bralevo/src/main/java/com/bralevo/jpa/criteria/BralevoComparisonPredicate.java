/*
 * Holds one comparison as a leaf of the predicate tree that the criteria builder produces: a left
 * expression, an operator and a right expression, plus the negation flag kept by the superclass.
 * Negating builds a new instance, and visitors dispatch on this type through accept.
 */
package com.bralevo.jpa.criteria;

import java.util.Collections;
import java.util.List;

import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;

/**
 * Comparison of two operands, e.g. equal, greaterThan, like or isMember.
 */
public class BralevoComparisonPredicate extends BralevoPredicate {

    private final BralevoExpression<?> left;
    private final BralevoComparisonOperator operator;
    private final BralevoExpression<?> right;

    public BralevoComparisonPredicate(BralevoExpression<?> left, BralevoComparisonOperator operator, BralevoExpression<?> right) {
        this(left, operator, right, false);
    }

    private BralevoComparisonPredicate(BralevoExpression<?> left, BralevoComparisonOperator operator, BralevoExpression<?> right, boolean negated) {
        super(negated);
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public BralevoExpression<?> getLeft() {
        return left;
    }

    public BralevoExpression<?> getRight() {
        return right;
    }

    public BralevoComparisonOperator getBralevoOperator() {
        return operator;
    }

    /**
     * A comparison is a simple predicate: a conjunction without sub-expressions.
     */
    @Override
    public BooleanOperator getOperator() {
        // The JPA Predicate contract needs a boolean operator, but the actual comparison is read
        // from getBralevoOperator, not from this value or from getExpressions.
        return BooleanOperator.AND;
    }

    @Override
    public List<Expression<Boolean>> getExpressions() {
        return Collections.emptyList();
    }

    @Override
    public Predicate not() {
        // This instance is not changed; the copy shares the same operand objects.
        return new BralevoComparisonPredicate(left, operator, right, !isNegated());
    }

    @Override
    public <C, R> R accept(BralevoCriteriaVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public String toString() {
        return (isNegated() ? "NOT " : "") + left + " " + operator + " " + right;
    }
}
