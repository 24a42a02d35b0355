/*
 * Adds the ORDER BY list to the shared root-query parts and lets callers look up a FROM variable
 * by name and find its entity name. Equality, hashing and text all extend the base versions with
 * the order-by list.
 */
package com.bralevo.query.ast;

import java.util.List;

/**
 * Query that can be run.
 *
 */
public class QueryRootNode extends QueryRootNodeBase implements TopLevelQueryNode {

    public final List<OrderByItem> orderBy;

    public QueryRootNode(List<Selectable> sel,
            boolean distinct,
            List<FromVariable> vars,
            QueryNode where,
            List<GroupByItem> groupBy,
            Condition having,
            List<OrderByItem> orderBy) {
        super(sel, distinct, vars, where, groupBy, having);
        this.orderBy = orderBy;
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }

    /**
     * Scans the from list in order and returns the first variable whose name matches, or null when
     * none does; varName must not be null, since equals is called on it.
     */
    public FromVariable var(String varName) {
        for (FromVariable fromVar : from) {
            if (varName.equals(fromVar.varName)) {
                return fromVar;
            }
        }
        return null;
    }

    public String entityName(String varName) {
        FromVariable var = var(varName);
        // A range variable yields its entity name and a collection variable yields null, while a
        // subquery or join-path variable throws NotImplementedException through the restricted
        // visitor.
        return var == null ? null : var.accept(EntityNameSelector.INSTANCE, null);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        QueryRootNode root = (QueryRootNode) obj;
        // The cast holds because the base equals has already rejected objects of a different
        // class.
        return orderBy.equals(root.orderBy);
    }

    @Override
    public int hashCode() {
        // Adding the order-by hash keeps the hash in line with equals, which also compares the
        // order-by list.
        return super.hashCode() + orderBy.hashCode();
    }


    @Override
    public String toString() {
        return super.toString() + " " + orderBy;
    }

    /**
     * Stateless, so the single shared instance serves every lookup, and the Void context is passed
     * as null.
     */
    private static class EntityNameSelector extends RestrictedFromVariableVisitor<Void, String> {

        public static EntityNameSelector INSTANCE = new EntityNameSelector();

        @Override
        public String visit(RangeVariable var, Void context) {
            return var.entityName;
        }

        @Override
        public String visit(CollectionVariable var, Void context) {
            return null;
        }
    }

}
