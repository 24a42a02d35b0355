package com.bralevo.odbms.query;

/**
 * <p>This class is responsible for maintaining sort order information for a query.  
 * This class operates as a wrapper for the expression node 
 * used for sort order criteria and the selection of the 
 * ASC or DESC sort order.</p>
 *
 * @see com.bralevo.odbms.query.SubExpression
 */
public class OrderByExpression implements ExpressionPart {

    /**
     * False means ascending order.
     */
    private boolean _desc;

    private Node _exprNode;

    /**
     * <p>Constructor method for OrderByExpression instances.  This method is utilized 
     * to initialize a new OrderByExpression instance based upon
     * the provided <code>SubExpression</code> and a boolean indicating
     * the whether to apply DESCending sort order.</p>
     * 
     * @param expr - target SubExpression instance for ordering
     * @param desc - boolean for applying DESCending sort order
     * 
     * @see com.bralevo.odbms.query.SubExpression
     */
    public OrderByExpression(SubExpression expr, boolean desc) {
        // expr must be non-null; only the node it holds at this moment is kept.
        _exprNode = expr.getNode();
        _desc = desc;
    }

    /**
     * <p>Constructor method for OrderByExpression instances.  This method is utilized 
     * to initialize a new OrderByExpression instance based upon
     * the provided <code>Node</code> and a boolean indicating
     * the whether to apply DESCending sort order.</p>
     * 
     * @param exprNode - target Node instance for ordering
     * @param desc - boolean for applying DESCending sort order
     * 
     * @see com.bralevo.odbms.query.Node
     */
    OrderByExpression(Node exprNode, boolean desc) {
        _exprNode = exprNode;
        _desc = desc;
    }

    /**
     * Hints are ignored by this class.
     * 
     * @see com.bralevo.odbms.query.Hintable#setHint(java.lang.String)
     */
    public void setHint(String s) {}

    /**
     * @see com.bralevo.odbms.query.Hintable#getHint()
     */
    public String getHint() {
        return null;
    }

    /**
     * <p>This method indicates whether DESCending sort order is 
     * maintained by this instance.</p>
     * 
     * @return <code>boolean</code> DESCending sort order
     */
    public boolean isDesc() {
        return _desc;
    }

    /**
     * <p>Method to update the boolean value for DESCending sort
     * order.</p>
     * 
     * @param desc - <code>boolean</code> for DESCending sort order
     */
    public void setDesc(boolean desc) {
        _desc = desc;
    }

    public Node getExpressionNode() {
        return _exprNode;
    }

    /**
     * <p>Method to update the <code>SubExpression</code> applied to 
     * sort order</p>
     * 
     * @param expr - sort order SubExpression
     */
    public void setExpression(SubExpression expr) {
        _exprNode = expr.getNode();
    }

    /**
     * <p>Method to duplicate (deep-copy) an OrderByExpression instance.</p>
     * 
     * @return the duplicated OrderByExpression instance
     */
    public OrderByExpression duplicate() {
        // Deep copy through Node.duplicate, so _exprNode must be non-null.
        OrderByExpression copy = new OrderByExpression(_exprNode.duplicate(), isDesc());
        return copy;
    }

    @Override
    public String toString() {
        // For example, a node printing as a gives "a DESC ", with a trailing space.
        StringBuffer buffer = new StringBuffer(_exprNode.toString());
        if (_desc) {
            buffer.append(" DESC ");
        } else {
            buffer.append(" ASC ");
        }
        return buffer.toString();
    }
}
