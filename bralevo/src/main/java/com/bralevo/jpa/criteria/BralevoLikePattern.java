package com.bralevo.jpa.criteria;

/**
 * Right operand of LIKE: a pattern with the JPQL wildcards % and _ and no escape character.
 */
public class BralevoLikePattern extends BralevoExpression<String> {

    private final String pattern;

    public BralevoLikePattern(String pattern) {
        super(String.class);
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    @Override
    public <C, R> R accept(BralevoCriteriaVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }

    @Override
    public String toString() {
        return "'" + pattern + "'";
    }
}
