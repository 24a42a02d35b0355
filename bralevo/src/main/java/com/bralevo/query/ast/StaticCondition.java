package com.bralevo.query.ast;

/**
 * Constant condition. TRUE stands for an absent WHERE clause.
 */
public enum StaticCondition implements Condition {
    TRUE(true),
    FALSE(false);

    public final boolean value;

    StaticCondition(boolean value) {
        this.value = value;
    }

    @Override
    public Object accept(QueryNodeVisitor visitor) {
        return visitor.visit(this);
    }
}
