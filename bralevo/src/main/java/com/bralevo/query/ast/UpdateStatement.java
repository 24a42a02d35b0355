package com.bralevo.query.ast;

import java.util.List;

import static com.bralevo.query.ast.AstUtil.join;

/**
 * UPDATE entity [AS var] SET path = value, ... [WHERE condition]. Parsed so that it can be rejected
 * by name.
 */
public class UpdateStatement implements TopLevelQueryNode {

    public final RangeVariable from;
    public final List<UpdateItem> set;
    public final QueryNode where;

    public UpdateStatement(RangeVariable from, List<UpdateItem> set, QueryNode where) {
        this.from = from;
        this.set = set;
        this.where = where;
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return "UPDATE " + from + " SET " + join(set, ", ") + " WHERE " + where;
    }

    /**
     * One assignment of the SET clause; the value is NULL, a literal, a parameter or an expression.
     */
    public static class UpdateItem {
        public final FieldPath path;
        public final Primary value;

        public UpdateItem(FieldPath path, Primary value) {
            this.path = path;
            this.value = value;
        }

        @Override
        public String toString() {
            return path + " = " + value;
        }
    }
}
