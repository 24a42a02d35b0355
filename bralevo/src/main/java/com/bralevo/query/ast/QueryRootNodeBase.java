/*
 * Holds the parts shared by top-level queries and subqueries: the select list, distinct flag, from
 * variables, where node, group-by list and having condition. It renders them as query text and
 * compares them part by part for equality and hashing.
 */
package com.bralevo.query.ast;

import java.util.List;
import java.util.Objects;

import static com.bralevo.query.ast.AstUtil.join;

/**
 * Base class for root query nodes.
 *
 */
public abstract class QueryRootNodeBase implements QueryNode {

    public final List<Selectable> select;
    public final boolean distinct;
    public final List<FromVariable> from;
    public final QueryNode where;
    public final List<GroupByItem> groupBy;
    public final Condition having;

    protected QueryRootNodeBase(List<Selectable> sel, boolean distinct, List<FromVariable> vars, QueryNode where, List<GroupByItem> groupBy, Condition having) {
        this.select = sel;
        this.distinct = distinct;
        this.from = vars;
        this.where = where;
        this.groupBy = groupBy;
        this.having = having;
    }

    @Override
    public String toString() {
        String text = "SELECT " + join(select, ", ") + " FROM " + join(from, ", ");
        // A null where leaves out the WHERE clause entirely.
        if (where != null) {
            text += " WHERE " + where;
        }
        // groupBy must not be null: an empty list leaves out the clause, while null would throw
        // NullPointerException.
        if (!groupBy.isEmpty()) {
            text += " GROUP BY " + join(groupBy, ", ");
        }
        if (having != null) {
            text += " HAVING " + having;
        }
        return text;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        QueryRootNodeBase other = (QueryRootNodeBase) obj;
        // select, from and groupBy must not be null; the lists are compared element by element in
        // order.
        if (!select.equals(other.select) || !from.equals(other.from) || !groupBy.equals(other.groupBy)) {
            return false;
        }
        // Exactly one side being null means unequal, while both null falls through as a match.
        if (this.having == null && other.having != null || this.having != null && other.having == null) {
            return false;
        }
        if (this.having != null && !this.having.equals(other.having)) {
            return false;
        }
        // where may be null on either side, and two nulls compare equal.
        return Objects.equals(this.where, other.where);
    }

    @Override
    public int hashCode() {
        // The hash covers only select, from and where, which stays consistent with equals because
        // equal objects agree on all three.
        return select.hashCode() * 31 + from.hashCode() * 23 + Objects.hashCode(where);
    }

}
