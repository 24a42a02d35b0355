/*
 * A subquery node that carries the same select, distinct, from, where, group-by and having parts
 * as its base class and can also stand as a primary operand; each visitor kind is routed to its
 * SubqueryRootNode overload.
 */
package com.bralevo.query.ast;

import java.util.List;

public class SubqueryRootNode extends QueryRootNodeBase implements Primary {

    protected SubqueryRootNode(final List<Selectable> select, final boolean distinct, final List<FromVariable> from, final QueryNode where, final List<GroupByItem> groupBy, final Condition having) {
        super(select, distinct, from, where, groupBy, having);
    }

    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }

    public <P, R> R accept(SelectableVisitor<P, R> visitor, P param) {
        return visitor.visit(this, param);
    }
}
