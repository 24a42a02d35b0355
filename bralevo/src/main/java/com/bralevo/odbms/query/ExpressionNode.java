package com.bralevo.odbms.query;

/**
 * Wraps the condition of an Expression where an operand is expected, as the condition of a
 * quantification.
 */
final class ExpressionNode extends Node {

    private final Node _expression;

    public ExpressionNode(Node expression) {
        super(EXPRESSION_NODE);
        _expression = expression;
    }

    public Node getExpression() {
        return _expression;
    }

    /**
     * @see com.bralevo.odbms.query.Node#print(java.lang.StringBuilder)
     */
    @Override
    StringBuilder print(StringBuilder buffer) {
        return _expression.print(buffer);
    }

    /**
     * @see com.bralevo.odbms.query.Node#duplicate()
     */
    @Override
    public Node duplicate() {
        ExpressionNode copy = new ExpressionNode(_expression.duplicate());
        super.duplicate(copy);
        return copy;
    }

    @Override
    protected void pushHint(String hint) {
        _expression.setHint(hint);
    }
}
