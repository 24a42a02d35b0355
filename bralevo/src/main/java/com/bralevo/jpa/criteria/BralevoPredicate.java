package com.bralevo.jpa.criteria;

import javax.persistence.criteria.Predicate;

/**
 * Base of the criteria predicates. A negated predicate becomes NOT of its condition.
 */
public abstract class BralevoPredicate extends BralevoExpression<Boolean> implements Predicate {

    private final boolean negated;

    protected BralevoPredicate(boolean negated) {
        super(Boolean.class);
        this.negated = negated;
    }

    @Override
    public boolean isNegated() {
        return negated;
    }
}
