package com.bralevo.odbms.query;

/**
 * INTERNAL: 
 * <code>OperatorNode</code> instances represent the operators in parsed
 * query expressions, with an optional left-hand and a right-hand child.
 */
public final class OperatorNode extends Node {

    private Node _lhs;

    private Node _rhs;

    private Operator _operator;

    /**
     * When set, invert leaves this node unchanged.
     */
    private boolean _isSynthetic;

    /**
     * Toggled on every effective inversion, so two inversions clear it again.
     */
    private boolean _isInverted;

    /**
     * <p>Constructor method for <code>OperatorNode</code> instances
     * without a left-hand child</p>
     * 
     * @param operator - the operator stored by this <code>OperatorNode</code>
     * @param rhs - right-hand child
     */
    public OperatorNode(Operator operator, Node rhs) {
        super(OPERATOR_NODE);
        _lhs = null;
        _operator = operator;
        _rhs = rhs;
    }

    /**
     * <p>Constructor method for <code>OperatorNode</code> instances</p>
     * 
     * @param lhs - left-hand child
     * @param operator - the operator stored by this <code>OperatorNode</code>
     * @param rhs - right-hand child
     */
    public OperatorNode(Node lhs, Operator operator, Node rhs) {
        super(OPERATOR_NODE);
        _lhs = lhs;
        _operator = operator;
        _rhs = rhs;
    }

    /**
     * Taken from the operator, not from which children are present.
     */
    public int cardinality() {
        return _operator.getCardinality();
    }

    /**
     * Attaches the given node as the rhs value of this node; the previous
     * rhs value becomes the lhs value of the given node.
     * 
     * @param node The node to link.
     * 
     * @return   This node.
     */
    public OperatorNode link(OperatorNode node) {
        // Example: on (a OP1 b), link(n) gives a OP1 (b OP2 ...). Any previous lhs of n is
        // overwritten.
        Node temp = _rhs;
        _rhs = node;
        node._lhs = temp;
        return this;
    }

    /**
     * Inverts the operator of this node, unless the node is synthetic.
     */
    public void invert() {
        // A synthetic node changes neither its operator nor its inverted flag.
        if (_isSynthetic) {
            return;
        }
        _operator = _operator.getInverse();
        _isInverted = !_isInverted;
    }

    public Operator operator() {
        return _operator;
    }

    public void operator(Operator operator) {
        _operator = operator;
    }

    public final Node lhs() {
        return _lhs;
    }

    public void lhs(Node node) {
        _lhs = node;
    }

    public Node rhs() {
        return _rhs;
    }

    public void rhs(Node node) {
        _rhs = node;
    }

    public boolean isSynthetic() {
        return _isSynthetic;
    }

    public void setSynthetic(boolean flag) {
        _isSynthetic = flag;
    }

    public boolean isInverted() {
        return _isInverted;
    }

    /**
     * @see com.bralevo.odbms.query.Node#duplicate()
     */
    @Override
    public Node duplicate() {
        // The copy gets deep copies of both children. _isSynthetic is copied, so the copy
        // keeps the synthetic flag.
        OperatorNode retVal =
                (_lhs == null) ? new OperatorNode(_operator,
                        _rhs == null ? null : _rhs.duplicate()) : new OperatorNode(
                        _lhs.duplicate(), _operator, _rhs == null ? null : _rhs.duplicate());
        retVal._isInverted = _isInverted;
        retVal._isSynthetic = _isSynthetic;
        super.duplicate(retVal);
        return retVal;
    }

    /**
     * @see com.bralevo.odbms.query.Node#print(java.lang.StringBuilder)
     */
    @Override
    StringBuilder print(StringBuilder buffer) {
        // Binary nodes print as (lhs op rhs). Nodes without lhs print as op rhs, with no
        // parentheses.
        if (lhs() != null) {
            buffer.append('(');
            lhs().print(buffer);
            buffer.append(' ');
        }
        buffer.append(_operator);

        if (rhs() != null) {
            buffer.append(' ');
            rhs().print(buffer);
        }
        if (lhs() != null) {
            buffer.append(')');
        }
        return buffer;
    }

    /**
     * @see com.bralevo.odbms.query.Node#pushHint(java.lang.String)
     */
    @Override
    protected void pushHint(String hint) {
        // The right child gets the hint before the left. Each child keeps any hint it already had.
        if (_rhs != null) {
            _rhs.setHint(hint);
        }
        if (_lhs != null) {
            _lhs.setHint(hint);
        }
    }
}
