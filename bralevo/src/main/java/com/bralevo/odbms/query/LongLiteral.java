package com.bralevo.odbms.query;

import com.bralevo.odbms.net.NetObject;

import java.util.BitSet;

/**
 * INTERNAL: <p>
 * This is SubExpresions Literal wrapper class for <code>long</code>
 * values.  This class wraps a primitive field type and extends Literal.
 * </p>
 */
class LongLiteral extends Literal {

    /**
     * One set is shared by every LongLiteral and returned directly, so callers must not modify it.
     */
    private static final BitSet SUPPORTED_OPERATORS =
            newSupportedOperatorsBitSet();

    static {
        // Comparisons plus arithmetic and unary operators are allowed. Matching and concatenation
        // are not in this set.
        SUPPORTED_OPERATORS.set(Operator.EQUALS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.NOT_EQUALS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.GREATER_THAN.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.GREATER_THAN_OR_EQUALS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.LESS_THAN.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.LESS_THAN_EQUALS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.ADDITION.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.SUBTRACTION.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.MULTIPLICATION.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.DIVISION.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.MODULO.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.ABS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.PLUS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.MINUS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.COMPLEMENT.getQueryTypeCode());
    }

    /**
     * A primitive, so this literal can never be null.
     */
    private final long _literal;

    /**
     * <p>Constructor method for LongLiteral instances</p>
     * 
     * @param literal - the primitive long wrapped by this instance
     */
    public LongLiteral(long literal) {
        super(3);
        _literal = literal;
    }

    /**
     * <p>This method returns the corresponding query type code for this
     * class.</p>
     * 
     * @return <code>int</code> type code for LongLiteral
     */
    public int getQueryTypeCode() {
        // Fixed type code, not taken from a transcriber as the LOID and object literals do.
        return 1;
    }

    /**
     * <p>This method returns the set of supported operators for
     * a LongLiteral.</p>
     * 
     * @return - BitSet containing supported operators
     */
    public BitSet getSupportedOperators() {
        return SUPPORTED_OPERATORS;
    }

    /**
     * <p>This method is responsible for returning the ordered byte array
     * that represents the value of the literal that is 
     * held by this instance.</p>
     */
    public byte[] toBytes(boolean unicode) {
        // The unicode flag has no effect on a long value.
        return NetObject.toBytes(_literal);
    }

    /**
     * <p>A LongLiteral is never null; this method will always return 
     * <code>false</code></p>
     * 
     * @see com.bralevo.odbms.query.Literal#isNull()
     */
    public boolean isNull() {
        return false;
    }

    /**
     * <p>This method simply identifies the LongLiteral as a non-array
     * literal</p>
     * 
     * @see com.bralevo.odbms.query.Literal#isArray()
     */
    public boolean isArray() {
        return false;
    }

    /**
     * @see com.bralevo.odbms.query.Node#print(java.lang.StringBuilder)
     */
    @Override
    StringBuilder print(StringBuilder buffer) {
        // Printed in decimal with no type suffix, for example -42.
        buffer.append(_literal);
        return buffer;
    }

    long getLiteral() {
        return _literal;
    }
}
