package com.bralevo.odbms.query;

/**
 * <p>The operators of a query.  Each operator has a query type code, which
 * is its code in the compiled query and the bit that literals and
 * transcribers set for the operators they support:</p>
 * <ul>
 * <li>0-5 comparisons, 6/7 pattern matching, 8/9 intersection,</li>
 * <li>10/11 the boolean operators, 20/21 quantification,</li>
 * <li>1001-1006 the binary operators of <code>SubExpression</code>,</li>
 * <li>2001-2007 its unary operators.</li>
 * </ul>
 */
public class Operator {

    public static final Operator EQUALS = new Operator("==", 0, 2);

    public static final Operator NOT_EQUALS = new Operator("!=", 1, 2);

    public static final Operator GREATER_THAN = new Operator(">", 2, 2);

    public static final Operator GREATER_THAN_OR_EQUALS = new Operator(">=", 3, 2);

    public static final Operator LESS_THAN = new Operator("<", 4, 2);

    public static final Operator LESS_THAN_EQUALS = new Operator("<=", 5, 2);

    /**
     * String pattern match; the pattern uses '*' for any run of characters, '?' for one
     * character and '\' as escape.
     */
    public static final Operator MATCHES = new Operator("like", 6, 2);

    public static final Operator NOT_MATCHES = new Operator("not like", 7, 2);

    /**
     * True when the left value, or any element of the left collection, is an element of the
     * right array.
     */
    public static final Operator INTERSECTS = new Operator("in", 8, 2);

    public static final Operator NOT_INTERSECTS = new Operator("not in", 9, 2);

    public static final Operator AND = new Operator("&&", 10, 2);

    public static final Operator OR = new Operator("||", 11, 2);

    /**
     * True when some element of the collection satisfies the condition.
     */
    public static final QuantificationOperator EXISTS = new QuantificationOperator("exists", 20);

    public static final QuantificationOperator NOT_EXISTS =
            new QuantificationOperator("not exists", 21);

    static {
        inverse(EQUALS, NOT_EQUALS);
        inverse(GREATER_THAN, LESS_THAN_EQUALS);
        inverse(GREATER_THAN_OR_EQUALS, LESS_THAN);
        inverse(MATCHES, NOT_MATCHES);
        inverse(INTERSECTS, NOT_INTERSECTS);
        inverse(AND, OR);
        inverse(EXISTS, NOT_EXISTS);
    }

    private final String _symbol;

    private final int _queryTypeCode;

    /**
     * 2 for binary, 1 for unary operators.
     */
    private final int _cardinality;

    /**
     * Null for operators without an inverse, that is the arithmetic and string operators.
     */
    private Operator _inverse;

    Operator(String symbol, int queryTypeCode, int cardinality) {
        _symbol = symbol;
        _queryTypeCode = queryTypeCode;
        _cardinality = cardinality;
    }

    private static void inverse(Operator op1, Operator op2) {
        op1._inverse = op2;
        op2._inverse = op1;
    }

    public int getQueryTypeCode() {
        return _queryTypeCode;
    }

    public int getCardinality() {
        return _cardinality;
    }

    /**
     * The operator that yields the negated result, for example <code>&lt;=</code> for
     * <code>&gt;</code>; AND and OR are each other's inverse (De Morgan).
     */
    public Operator getInverse() {
        return _inverse;
    }

    boolean isComparison() {
        return _queryTypeCode >= 0 && _queryTypeCode <= 9;
    }

    @Override
    public String toString() {
        return _symbol;
    }

    /**
     * Operators that bind a variable to the elements of a collection and test a condition on
     * them.
     */
    public static class QuantificationOperator extends Operator {

        private QuantificationOperator(String symbol, int queryTypeCode) {
            super(symbol, queryTypeCode, 2);
        }
    }
}
