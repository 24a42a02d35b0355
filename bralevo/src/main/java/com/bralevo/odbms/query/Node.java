package com.bralevo.odbms.query;

/**
 *
 * The top-level type of all nodes in a SubExpression object's parse tree.
 * 
 */
public abstract class Node implements Hintable {

    /**
     * Kind codes passed to the constructor and returned by getType; each subclass uses one of
     * them.
     */
    public static final int OPERATOR_NODE = 1;

    public static final int FIELD_NODE = 2;

    public static final int PARAMETER_NODE = 3;

    public static final int LITERAL_NODE = 4;

    public static final int SUBEXPRESSION_NODE = 5;

    public static final int VARIABLE_NODE = 6;

    public static final int EXPRESSION_NODE = 7;

    public static final int COLLECTION_ITERATOR_NODE = 8;

    private final int _type;

    /**
     * Stays null until setHint is first called with a non-null value.
     */
    private String hint;

    public Node(int type) {
        _type = type;
    }

    public final int getType() {
        return _type;
    }

    public abstract Node duplicate();

    /**
     * Subclasses call this after building a copy. setHint on the unhinted copy also pushes the
     * hint into the copy's children.
     */
    protected void duplicate(Node copiedNode) {
        copiedNode.setHint(hint);
    }

    @Override
    public String toString() {
        return print(new StringBuilder()).toString();
    }

    abstract StringBuilder print(StringBuilder buffer);

    // Sub-classes override this to propagate the hint to their sub-nodes.
    protected abstract void pushHint(String hint);

    public String getHint() {
        return hint;
    }

    // Only the first hint set is kept.
    public void setHint(String hint) {
        // A null argument leaves the node unhinted, so a later hint still takes effect. Children
        // that already have a hint keep it.
        if (this.hint == null) {
            this.hint = hint;
            pushHint(hint);
        }
    }
}
