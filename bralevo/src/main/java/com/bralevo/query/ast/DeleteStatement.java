package com.bralevo.query.ast;

/**
 * DELETE FROM entity [AS var] [WHERE condition]. Parsed so that it can be rejected by name.
 */
public class DeleteStatement implements TopLevelQueryNode {

    public final RangeVariable from;
    public final QueryNode where;

    public DeleteStatement(RangeVariable from, QueryNode where) {
        this.from = from;
        this.where = where;
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DELETE FROM " + from + " WHERE " + where;
    }
}
