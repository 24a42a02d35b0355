/*
 * Acts as the root of a path chain: a path with no parent, whose field name is the query variable
 * and whose Java type is the entity class. Every join and fetch overload, whether it takes a
 * metamodel attribute or a name, throws NotSupportedException, as does getModel. getJoins and
 * getFetches therefore report empty sets, and the root always reports itself as uncorrelated, so
 * getCorrelationParent throws IllegalStateException.
 */
package com.bralevo.jpa.criteria;

import com.bralevo.jpa.core.exceptions.NotSupportedException;

import java.util.Collections;
import java.util.Set;

import javax.persistence.criteria.CollectionJoin;
import javax.persistence.criteria.Fetch;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.ListJoin;
import javax.persistence.criteria.MapJoin;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.SetJoin;
import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;

/**
 * Range variable over the objects of an entity class. Joins and fetches are not supported.
 */
public class BralevoRoot<X> extends BralevoPath<X> implements Root<X> {

    /**
     * The same class is passed to super as the Java type; it is kept here as well because
     * getJavaType only returns Class<? extends X>.
     */
    private final Class<X> extentClass;

    /**
     * A null parent makes this a root: getParentPath returns null and toString prints just
     * varName. Neither argument is checked for null here.
     */
    public BralevoRoot(String varName, Class<X> extentClass) {
        super(null, varName, extentClass);
        this.extentClass = extentClass;
    }

    /**
     * A plain accessor outside the Root interface, returning the exact entity class.
     */
    public Class<X> extentClass() {
        return extentClass;
    }

    @Override
    public EntityType<X> getModel() {
        // Overrides BralevoPath.getModel with the narrower EntityType return type that Root
        // requires; both throw the same exception.
        throw new NotSupportedException("the metamodel is not supported");
    }

    @Override
    public Set<Join<X, ?>> getJoins() {
        // Stays empty because every join method throws; the set from Collections.emptySet is
        // immutable, so adding to it throws UnsupportedOperationException.
        return Collections.emptySet();
    }

    @Override
    public boolean isCorrelated() {
        return false;
    }

    @Override
    public From<X, X> getCorrelationParent() {
        // Always thrown, consistent with isCorrelated returning false.
        throw new IllegalStateException("not a correlated root");
    }

    @Override
    public Set<Fetch<X, ?>> getFetches() {
        return Collections.emptySet();
    }

    /**
     * All join overloads that take metamodel attributes, with or without a JoinType, throw the
     * same exception; each call builds a fresh one.
     */
    @Override
    public <Y> Join<X, Y> join(SingularAttribute<? super X, Y> attribute) {
        throw notSupportedJoin();
    }

    @Override
    public <Y> Join<X, Y> join(SingularAttribute<? super X, Y> attribute, JoinType jt) {
        throw notSupportedJoin();
    }

    @Override
    public <Y> CollectionJoin<X, Y> join(CollectionAttribute<? super X, Y> collection) {
        throw notSupportedJoin();
    }

    @Override
    public <Y> SetJoin<X, Y> join(SetAttribute<? super X, Y> set) {
        throw notSupportedJoin();
    }

    @Override
    public <Y> ListJoin<X, Y> join(ListAttribute<? super X, Y> list) {
        throw notSupportedJoin();
    }

    @Override
    public <K, V> MapJoin<X, K, V> join(MapAttribute<? super X, K, V> map) {
        throw notSupportedJoin();
    }

    @Override
    public <Y> CollectionJoin<X, Y> join(CollectionAttribute<? super X, Y> collection, JoinType jt) {
        throw notSupportedJoin();
    }

    @Override
    public <Y> SetJoin<X, Y> join(SetAttribute<? super X, Y> set, JoinType jt) {
        throw notSupportedJoin();
    }

    @Override
    public <Y> ListJoin<X, Y> join(ListAttribute<? super X, Y> list, JoinType jt) {
        throw notSupportedJoin();
    }

    @Override
    public <K, V> MapJoin<X, K, V> join(MapAttribute<? super X, K, V> map, JoinType jt) {
        throw notSupportedJoin();
    }

    /**
     * Joins by attribute name are refused in the same way, so a caller gets the same error however
     * the join is requested.
     */
    @Override
    public <T, Y> Join<T, Y> join(String attributeName) {
        throw notSupportedJoin();
    }

    @Override
    public <T, Y> CollectionJoin<T, Y> joinCollection(String attributeName) {
        throw notSupportedJoin();
    }

    @Override
    public <T, Y> SetJoin<T, Y> joinSet(String attributeName) {
        throw notSupportedJoin();
    }

    @Override
    public <T, Y> ListJoin<T, Y> joinList(String attributeName) {
        throw notSupportedJoin();
    }

    @Override
    public <T, K, V> MapJoin<T, K, V> joinMap(String attributeName) {
        throw notSupportedJoin();
    }

    @Override
    public <T, Y> Join<T, Y> join(String attributeName, JoinType jt) {
        throw notSupportedJoin();
    }

    @Override
    public <T, Y> CollectionJoin<T, Y> joinCollection(String attributeName, JoinType jt) {
        throw notSupportedJoin();
    }

    @Override
    public <T, Y> SetJoin<T, Y> joinSet(String attributeName, JoinType jt) {
        throw notSupportedJoin();
    }

    @Override
    public <T, Y> ListJoin<T, Y> joinList(String attributeName, JoinType jt) {
        throw notSupportedJoin();
    }

    @Override
    public <T, K, V> MapJoin<T, K, V> joinMap(String attributeName, JoinType jt) {
        throw notSupportedJoin();
    }

    /**
     * Fetch overloads, by attribute or by name, use a separate message so a failing fetch can be
     * told apart from a failing join.
     */
    @Override
    public <Y> Fetch<X, Y> fetch(SingularAttribute<? super X, Y> attribute) {
        throw notSupportedFetch();
    }

    @Override
    public <Y> Fetch<X, Y> fetch(SingularAttribute<? super X, Y> attribute, JoinType jt) {
        throw notSupportedFetch();
    }

    @Override
    public <Y> Fetch<X, Y> fetch(PluralAttribute<? super X, ?, Y> attribute) {
        throw notSupportedFetch();
    }

    @Override
    public <Y> Fetch<X, Y> fetch(PluralAttribute<? super X, ?, Y> attribute, JoinType jt) {
        throw notSupportedFetch();
    }

    @Override
    public <T, Y> Fetch<T, Y> fetch(String attributeName) {
        throw notSupportedFetch();
    }

    @Override
    public <T, Y> Fetch<T, Y> fetch(String attributeName, JoinType jt) {
        throw notSupportedFetch();
    }

    /**
     * Returns the exception rather than throwing it, so each overload can end with "throw
     * notSupportedJoin()" and still satisfy its declared return type.
     */
    private static NotSupportedException notSupportedJoin() {
        return new NotSupportedException("joins are not supported in criteria queries");
    }

    private static NotSupportedException notSupportedFetch() {
        return new NotSupportedException("fetch joins are not supported in criteria queries");
    }
}
