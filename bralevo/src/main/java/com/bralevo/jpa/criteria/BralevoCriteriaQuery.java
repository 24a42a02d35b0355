/*
 * Collects what a query built through BralevoCriteriaBuilder may hold: its roots in the order they
 * were added, a single path selection and one restriction predicate. These are mutable state: from
 * adds to the roots, while select and where overwrite their clause. from gives each root a
 * variable name unique within this query, and accept hands the whole query to a visitor. The
 * getters for clauses whose setters throw report empty collections, null or false.
 */
package com.bralevo.jpa.criteria;

import com.bralevo.jpa.core.exceptions.NotSupportedException;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.Subquery;
import javax.persistence.metamodel.EntityType;

/**
 * Criteria query of roots, one path selection and a restriction. Every clause that the query tree
 * conversion cannot carry (ordering, grouping, DISTINCT, multiselect, subqueries) throws
 * NotSupportedException rather than being dropped.
 */
public class BralevoCriteriaQuery<T> implements CriteriaQuery<T>, BralevoCriteriaVisitable {

    private final Class<T> resultClass;
    /**
     * Roots iterate in the order from was called, and a given root object is stored only once.
     */
    private final Set<Root<?>> roots = new LinkedHashSet<Root<?>>();
    /**
     * Null until select is called, so getSelection can return null.
     */
    private BralevoPath<? extends T> selection;
    /**
     * Null until where is called, and reset to null by where with no arguments.
     */
    private Predicate restriction;

    public BralevoCriteriaQuery(Class<T> resultClass) {
        this.resultClass = resultClass;
    }

    public Class<T> resultClass() {
        return resultClass;
    }

    @Override
    public Class<T> getResultType() {
        return resultClass;
    }

    /**
     * Each root gets the lower-cased simple class name as its variable, with a number appended
     * when that name is taken, e.g. person, person1.
     */
    @Override
    public <X> Root<X> from(Class<X> entityClass) {
        String varName = entityClass.getSimpleName().toLowerCase();
        String uniqueName = varName;
        // Trace for a third Person root: person is taken, person1 is taken, so person2 is used.
        // Names are compared across all roots, so two classes whose simple names lower-case alike
        // are also numbered.
        for (int idx = 1; isVarName(uniqueName); idx++) {
            uniqueName = varName + idx;
        }
        BralevoRoot<X> root = new BralevoRoot<X>(uniqueName, entityClass);
        roots.add(root);
        return root;
    }

    private boolean isVarName(String name) {
        for (Root<?> root : roots) {
            // The cast holds because from(Class) is the only method that adds to roots, and it
            // adds only BralevoRoot instances.
            if (((BralevoRoot<?>) root).getFieldName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <X> Root<X> from(EntityType<X> entity) {
        throw new NotSupportedException("the metamodel is not supported");
    }

    @Override
    public Set<Root<?>> getRoots() {
        // Read-only view; roots can be added only through from.
        return Collections.unmodifiableSet(roots);
    }

    /**
     * Only a root or a path can be selected.
     */
    @Override
    @SuppressWarnings("unchecked")
    public CriteriaQuery<T> select(Selection<? extends T> selection) {
        if (!(selection instanceof BralevoPath)) {
            throw new NotSupportedException("only a root or a path can be selected: " + selection);
        }
        // A later select replaces the earlier selection.
        this.selection = (BralevoPath<? extends T>) selection;
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Selection<T> getSelection() {
        return (Selection<T>) selection;
    }

    @Override
    public CriteriaQuery<T> multiselect(Selection<?>... selections) {
        throw notSupported("multiselect");
    }

    @Override
    public CriteriaQuery<T> multiselect(List<Selection<?>> selectionList) {
        throw notSupported("multiselect");
    }

    /**
     * A boolean expression that is not a predicate, such as a boolean path, is taken as being
     * true.
     */
    @Override
    public CriteriaQuery<T> where(Expression<Boolean> restriction) {
        this.restriction = BralevoCriteriaBuilder.predicate(restriction);
        return this;
    }

    /**
     * Several predicates are combined with AND; none removes the restriction.
     */
    @Override
    public CriteriaQuery<T> where(Predicate... restrictions) {
        if (restrictions.length == 0) {
            this.restriction = null;
        } else if (restrictions.length == 1) {
            // A single predicate is normalized as in where(Expression) and is not wrapped in a
            // combination.
            this.restriction = BralevoCriteriaBuilder.predicate(restrictions[0]);
        } else {
            // Two or more become one AND node whose members are the given predicates in argument
            // order, e.g. where(a, b) gives a AND b.
            this.restriction = new BralevoCombinedPredicate(Predicate.BooleanOperator.AND, Arrays.asList(restrictions));
        }
        return this;
    }

    @Override
    public Predicate getRestriction() {
        return restriction;
    }

    @Override
    public CriteriaQuery<T> groupBy(Expression<?>... grouping) {
        throw notSupported("GROUP BY");
    }

    @Override
    public CriteriaQuery<T> groupBy(List<Expression<?>> grouping) {
        throw notSupported("GROUP BY");
    }

    @Override
    public CriteriaQuery<T> having(Expression<Boolean> restriction) {
        throw notSupported("HAVING");
    }

    @Override
    public CriteriaQuery<T> having(Predicate... restrictions) {
        throw notSupported("HAVING");
    }

    @Override
    public List<Expression<?>> getGroupList() {
        // Empty because groupBy throws, so no grouping can be set; getGroupRestriction is null for
        // the same reason with having.
        return Collections.emptyList();
    }

    @Override
    public Predicate getGroupRestriction() {
        return null;
    }

    @Override
    public CriteriaQuery<T> orderBy(Order... o) {
        throw notSupported("ORDER BY");
    }

    @Override
    public CriteriaQuery<T> orderBy(List<Order> o) {
        throw notSupported("ORDER BY");
    }

    @Override
    public List<Order> getOrderList() {
        // Empty because both orderBy overloads throw.
        return Collections.emptyList();
    }

    @Override
    public CriteriaQuery<T> distinct(boolean distinct) {
        // distinct(false) is accepted as a no-op because it matches the fixed non-distinct state
        // that isDistinct reports; only true throws.
        if (distinct) {
            throw notSupported("DISTINCT");
        }
        return this;
    }

    @Override
    public boolean isDistinct() {
        return false;
    }

    @Override
    public <U> Subquery<U> subquery(Class<U> type) {
        throw notSupported("subqueries");
    }

    @Override
    public Set<ParameterExpression<?>> getParameters() {
        // Empty, because the builder throws on every parameter request.
        return Collections.emptySet();
    }

    @Override
    public <C, R> R accept(BralevoCriteriaVisitor<C, R> visitor, C context) {
        // Double dispatch: this picks the visitor's overload for a criteria query at compile time.
        return visitor.visit(this, context);
    }

    private static NotSupportedException notSupported(String construct) {
        return new NotSupportedException(construct + " is not supported in criteria queries");
    }
}
