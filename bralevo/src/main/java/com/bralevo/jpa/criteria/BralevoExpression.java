/*
 * Holds the Java type and alias shared by every criteria expression. Operations the query tree
 * cannot express (null tests, IN, casts) throw NotSupportedException as soon as they are called,
 * so a criteria query that uses them fails while it is being built. Each concrete subclass
 * supplies accept from BralevoCriteriaVisitable, since this class leaves it abstract.
 */
package com.bralevo.jpa.criteria;

import com.bralevo.jpa.core.exceptions.NotSupportedException;

import java.util.Collection;
import java.util.List;

import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Selection;

/**
 * Base of the criteria expressions. The operations that have no counterpart in the query tree
 * throw NotSupportedException.
 */
public abstract class BralevoExpression<T> implements Expression<T>, BralevoCriteriaVisitable {

    /**
     * Null when a BralevoPath is reached by attribute name or through a MapAttribute, so callers
     * of getJavaType must allow null.
     */
    private final Class<? extends T> javaType;
    /**
     * Null until alias is called.
     */
    private String alias;

    protected BralevoExpression(Class<? extends T> javaType) {
        this.javaType = javaType;
    }

    @Override
    public Class<? extends T> getJavaType() {
        return javaType;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public Selection<T> alias(String name) {
        // Returns this so the call can be chained; a second call replaces the earlier alias.
        this.alias = name;
        return this;
    }

    @Override
    public boolean isCompoundSelection() {
        return false;
    }

    @Override
    public List<Selection<?>> getCompoundSelectionItems() {
        // Matches isCompoundSelection returning false.
        throw new IllegalStateException("not a compound selection");
    }

    @Override
    public Predicate isNull() {
        throw new NotSupportedException("IS NULL is not supported in criteria queries");
    }

    @Override
    public Predicate isNotNull() {
        throw new NotSupportedException("IS NOT NULL is not supported in criteria queries");
    }

    @Override
    public Predicate in(Object... values) {
        throw notSupportedIn();
    }

    @Override
    public Predicate in(Expression<?>... values) {
        throw notSupportedIn();
    }

    @Override
    public Predicate in(Collection<?> values) {
        throw notSupportedIn();
    }

    @Override
    public Predicate in(Expression<Collection<?>> values) {
        throw notSupportedIn();
    }

    @Override
    public <X> Expression<X> as(Class<X> type) {
        throw new NotSupportedException("type casts are not supported in criteria queries");
    }

    /**
     * Returns the exception rather than throwing it, so each overload can write "throw
     * notSupportedIn()" and the compiler sees that the method ends there.
     */
    private static NotSupportedException notSupportedIn() {
        return new NotSupportedException("IN is not supported in criteria queries");
    }
}
