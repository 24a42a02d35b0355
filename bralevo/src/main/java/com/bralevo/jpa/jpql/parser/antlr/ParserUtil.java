package com.bralevo.jpa.jpql.parser.antlr;

class ParserUtil {

    /**
     * Negate the un-parenthesized expression.
     *
     * @param expr    Expression to negate.
     * @param negated True if negated, else 'pass' expr.
     *
     * @return Expression as negation if negated, otherwise just the expression back.
     */
    static String neg(String expr, boolean negated) {
        // The minus is prefixed textually with no parentheses, so "1+2" becomes "-1+2".
        return (negated ? "-" + expr : expr);
    }

}
