package com.bralevo.odbms.query;

import com.bralevo.odbms.net.DynamicType;

import java.util.BitSet;

/**
 * <p>This is SubExpresions Literal wrapper class for <code>String</code>
 * instances.  This class wraps an instance of a <code>String</code>.</p>
 */
final class StringLiteral extends Literal {

    /**
     * One set is shared by every StringLiteral and returned directly, so callers must not modify
     * it.
     */
    private static final BitSet SUPPORTED_OPERATORS =
            newSupportedOperatorsBitSet();

    static {
        // Comparisons, matching and concatenation are allowed. Arithmetic operators are not in
        // this set.
        SUPPORTED_OPERATORS.set(Operator.EQUALS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.NOT_EQUALS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.GREATER_THAN.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.GREATER_THAN_OR_EQUALS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.LESS_THAN.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.LESS_THAN_EQUALS.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.MATCHES.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(Operator.NOT_MATCHES.getQueryTypeCode());
        SUPPORTED_OPERATORS.set(SubExpression.CONCATENATION.getQueryTypeCode());
    }

    private final String _literal;

    /**
     * <p>Constructor method for StringLiteral instances</p>
     * 
     * @param literal - the <code>String</code> wrapped by this instance
     */
    public StringLiteral(String literal) {
        super(4);
        _literal = literal;
    }

    /**
     * <p>This method returns the corresponding query type code for this
     * class.</p>
     * 
     * @return <code>int</code> type code for StringLiteral
     */
    public int getQueryTypeCode() {
        // Fixed type code, not taken from a transcriber.
        return 3;
    }

    /**
     * <p>This method returns the set of supported operators for
     * a StringLiteral.</p>
     * 
     * @return - BitSet containing supported operators
     */
    public BitSet getSupportedOperators() {
        return SUPPORTED_OPERATORS;
    }

    /**
     * <p>This method is responsible for returning the ordered byte array
     * that represents this StringLiteral.  This method will return a
     * byte format representation of the <code>String</code> held by 
     * this instance</p>
     */
    public byte[] toBytes(boolean unicode) {
        // Both the unicode flag and a possibly null string are passed straight to DynamicType.
        return DynamicType.toBytes(_literal, unicode);
    }

    /**
     * <p>This method will return <code>true</code>
     * if the String is null.</p>
     * 
     * @see com.bralevo.odbms.query.Literal#isNull()
     */
    public boolean isNull() {
        return _literal == null;
    }

    /**
     * <p>This method simply identifies the StringLiteral as a non-array
     * literal</p>
     * 
     * @see com.bralevo.odbms.query.Literal#isArray()
     */
    public boolean isArray() {
        return false;
    }

    /**
     * Returns the string literal wrapped by this class.
     * 
     * @return the string literal
     */
    public String getStringLiteral() {
        return _literal;
    }

    /**
     * @see com.bralevo.odbms.query.Node#print(java.lang.StringBuilder)
     */
    @Override
    StringBuilder print(StringBuilder buffer) {
        // Quotes are added but embedded quotes are not escaped, so a"b prints as "a"b".
        if (_literal == null) {
            buffer.append("null");
        } else {
            buffer.append('"');
            buffer.append(_literal);
            buffer.append('"');
        }
        return buffer;
    }
}
