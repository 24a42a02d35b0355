package com.bralevo.odbms.query;

/**
 * Binds a variable to the elements of a collection: <code>var in collection</code>. It stands
 * on the left of a quantification operator.
 */
final class CollectionIteratorNode extends Node {

    private final Variable _variable;

    private final Node _collection;

    public CollectionIteratorNode(Variable variable, Node collection) {
        super(COLLECTION_ITERATOR_NODE);
        _variable = variable;
        _collection = collection;
    }

    public Variable getVariable() {
        return _variable;
    }

    public Node getCollection() {
        return _collection;
    }

    /**
     * @see com.bralevo.odbms.query.Node#print(java.lang.StringBuilder)
     */
    @Override
    StringBuilder print(StringBuilder buffer) {
        buffer.append(_variable.getName());
        buffer.append(" in ");
        return _collection.print(buffer);
    }

    /**
     * @see com.bralevo.odbms.query.Node#duplicate()
     */
    @Override
    public Node duplicate() {
        CollectionIteratorNode copy =
                new CollectionIteratorNode(_variable, _collection.duplicate());
        super.duplicate(copy);
        return copy;
    }

    @Override
    protected void pushHint(String hint) {
        _collection.setHint(hint);
    }
}
