package com.bralevo.odbms.query;

/**
 * <p>A condition of a query: a comparison of two operands, a quantification,
 * or conditions joined by AND and OR.  The combining methods leave this
 * instance unchanged and return a new one.</p>
 *
 * @see com.bralevo.odbms.query.SubExpression
 */
public class Expression implements ExpressionPart {

    private final Node _node;

    /**
     * <p>Creates the comparison <code>lhs operator rhs</code>.  With a
     * quantification operator the left operand is a collection iteration and the
     * right one the wrapped condition.</p>
     */
    public Expression(SubExpression lhs, Operator operator, SubExpression rhs) {
        this(new OperatorNode(lhs.getNode(), operator, rhs.getNode()));
    }

    private Expression(Node node) {
        _node = node;
    }

    public Node getNode() {
        return _node;
    }

    public Expression and(Expression expression) {
        return new Expression(new OperatorNode(_node, Operator.AND, expression._node));
    }

    public Expression or(Expression expression) {
        return new Expression(new OperatorNode(_node, Operator.OR, expression._node));
    }

    /**
     * Returns the negated condition: every comparison and quantification is replaced by its
     * inverse, and AND and OR are swapped (De Morgan).
     */
    public Expression negate() {
        Node copy = _node.duplicate();
        invert(copy);
        return new Expression(copy);
    }

    private static void invert(Node node) {
        OperatorNode operatorNode = (OperatorNode) node;
        Operator operator = operatorNode.operator();
        if (operator == Operator.AND || operator == Operator.OR) {
            invert(operatorNode.lhs());
            invert(operatorNode.rhs());
        }
        operatorNode.invert();
    }

    /**
     * @see com.bralevo.odbms.query.Hintable#setHint(java.lang.String)
     */
    public void setHint(String hint) {
        _node.setHint(hint);
    }

    /**
     * @see com.bralevo.odbms.query.Hintable#getHint()
     */
    public String getHint() {
        return _node.getHint();
    }

    @Override
    public String toString() {
        return _node.toString();
    }
}
