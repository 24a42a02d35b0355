package com.bralevo.odbms.query;

/**
 * <p>This class is responsible for maintaining projection information for a query.  
 * This class operates as a wrapper for the expression node 
 * used for projection criteria and the class name and type 
 * of the projection.</p>
 *
 * @see com.bralevo.odbms.query.SubExpression
 */
public class Projection {

    private Node _exprNode;

    private String _className;

    /**
     * Stays null until setProjectionType is called.
     */
    private Class<?> _type;

    /**
     * <p>Constructor method for Projection instances.  This method is utilized 
     * to initialize a new Projection instance based upon the provided 
     * <code>SubExpression</code>.</p>
     * 
     * @param expr - target SubExpression instance for projection
     * 
     * @see com.bralevo.odbms.query.SubExpression
     */
    public Projection(SubExpression expr) {
        // A null expr leaves _exprNode null, and duplicate and toString then throw
        // NullPointerException.
        if (expr != null) {
            _exprNode = expr.getNode();
        }
    }

    /**
     * <p>Constructor method for Projection instances.  This method is utilized 
     * to initialize a new Projection instance based upon the provided 
     * <code>Node</code>.</p>
     * 
     * @param exprNode - target Node instance for projection
     */
    Projection(Node exprNode) {
        _exprNode = exprNode;
        _className = null;
    }

    public Node getExpressionNode() {
        return _exprNode;
    }

    /**
     * <p>Method to update the current projection <code>SubExpression</code> 
     * with the given instance</p>
     * 
     * @param expr - target SubExpression instance for projection
     * 
     * @see com.bralevo.odbms.query.SubExpression
     * @see #getExpressionNode()
     */
    public void setExpression(SubExpression expr) {
        _exprNode = expr.getNode();
    }

    /**
     * <p>Method to return the current fully-qualified class name for
     * a class being projected upon.</p>
     * 
     * @return the projection class name
     */
    public String getClassName() {
        return _className;
    }

    /**
     * <p>Method to set the current fully-qualified class name for
     * a class being projected upon.</p>
     * 
     * @param className - the projection class name
     */
    public void setClassName(String className) {
        _className = className;
    }

    /**
     * <p>Method to duplicate (deep-copy) a Projection instance.</p>
     * 
     * @return the duplicated Projection instance
     */
    public Projection duplicate() {
        // The node is deep-copied, while the class name and type are shared references.
        Projection copy = new Projection(_exprNode.duplicate());
        copy.setClassName(_className);
        copy.setProjectionType(getProjectionType());
        return copy;
    }

    @Override
    public String toString() {
        // For example, a node printing as a gives "a PROJECTION ", with a trailing space.
        StringBuffer buffer = new StringBuffer(_exprNode.toString());
        buffer.append(" PROJECTION ");
        return buffer.toString();
    }

    /**
     * @return the projection type
     */
    public Class<?> getProjectionType() {
        return _type;
    }

    /**
     * @param t - the projection type
     */
    public void setProjectionType(Class<?> t) {
        _type = t;
    }
}
