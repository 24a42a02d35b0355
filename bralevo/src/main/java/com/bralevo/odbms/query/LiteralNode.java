/*
 * Wraps a Literal as a leaf in the query parse tree and can point at one other node that receives
 * this node's hint. Printing delegates to the literal. Duplicating keeps the literal and the hint
 * but leaves that linked node unset.
 */
package com.bralevo.odbms.query;

final class LiteralNode extends Node {

    private final Literal _literal;

    private Node _null;

    public LiteralNode(Literal literal) {
        super(LITERAL_NODE);
        _literal = literal;
    }

    public Literal getLiteral() {
        return _literal;
    }

    /**
     * @param node the node that receives this node's hint
     * @return this node
     */
    public LiteralNode setNull(Node node) {
        _null = node;
        return this;
    }

    public Node getNull() {
        return _null;
    }

    /**
     * @see com.bralevo.odbms.query.Node#print(java.lang.StringBuilder)
     */
    @Override
    StringBuilder print(StringBuilder buffer) {
        _literal.print(buffer);
        return buffer;
    }

    /**
     * @see com.bralevo.odbms.query.Node#duplicate()
     */
    @Override
    public Node duplicate() {
        LiteralNode retVal = new LiteralNode(_literal);
        super.duplicate(retVal);
        return retVal;
    }

    @Override
    protected void pushHint(String hint) {
        // Runs only on the first setHint of this node; with no linked node, the hint stops here.
        if (_null != null) {
            _null.setHint(hint);
        }
    }
}
