/*
 * Builds a linked chain of names that starts at a root, each get creating a child whose parent is
 * this path. toString walks that chain, so a root named "p" followed by get("address").get("city")
 * prints "p.address.city". A Java type is known only when an attribute object supplies it; the
 * metamodel and TYPE operations throw NotSupportedException.
 */
package com.bralevo.jpa.criteria;

import com.bralevo.jpa.core.exceptions.NotSupportedException;

import java.util.Collection;
import java.util.Map;

import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Path;
import javax.persistence.metamodel.Bindable;
import javax.persistence.metamodel.MapAttribute;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SingularAttribute;

/**
 * Navigation from a root through fields, e.g. root.get("address").get("city"). Only names are
 * kept: there is no metamodel.
 */
public class BralevoPath<X> extends BralevoExpression<X> implements Path<X> {

    /**
     * Null only for a root, which BralevoRoot builds with a null parent; never reassigned, so a
     * path can be shared by several children.
     */
    private final BralevoPath<?> parent;
    private final String fieldName;

    /**
     * Children are created only by the get methods and roots by BralevoRoot; javaType may be null.
     */
    protected BralevoPath(BralevoPath<?> parent, String fieldName, Class<? extends X> javaType) {
        super(javaType);
        this.parent = parent;
        this.fieldName = fieldName;
    }

    /**
     * The field name of this leg; for a root, the variable name.
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Null for a root.
     */
    @Override
    public Path<?> getParentPath() {
        return parent;
    }

    @Override
    public <Y> Path<Y> get(String attributeName) {
        // A bare name carries no type, so the child's Java type is null and Y is unchecked.
        return new BralevoPath<Y>(this, attributeName, null);
    }

    @Override
    public <Y> Path<Y> get(SingularAttribute<? super X, Y> attribute) {
        // Name and type both come from the attribute, so a null attribute fails here with a
        // NullPointerException.
        return new BralevoPath<Y>(this, attribute.getName(), attribute.getJavaType());
    }

    @Override
    public <E, C extends Collection<E>> Expression<C> get(PluralAttribute<X, C, E> collection) {
        return new BralevoPath<C>(this, collection.getName(), collection.getJavaType());
    }

    @Override
    public <K, V, M extends Map<K, V>> Expression<M> get(MapAttribute<X, K, V> map) {
        // Unlike the plural overload, the map's Java type is not recorded and stays null.
        return new BralevoPath<M>(this, map.getName(), null);
    }

    @Override
    public Bindable<X> getModel() {
        throw new NotSupportedException("the metamodel is not supported");
    }

    @Override
    public Expression<Class<? extends X>> type() {
        throw new NotSupportedException("TYPE is not supported in criteria queries");
    }

    @Override
    public <C, R> R accept(BralevoCriteriaVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public String toString() {
        // Recurses through the parent's toString, joining the names with dots from the root down
        // to this leg.
        return parent == null ? fieldName : parent + "." + fieldName;
    }
}
