package com.bralevo.odbms.query;

/**
 * Leaf node for the object a variable stands for; the variable "this" is the candidate object.
 */
final class VariableNode extends Node {

    private final Variable _variable;

    /**
     * True when the node stands for the object itself, as in a projection or an identity
     * comparison.
     */
    private final boolean _targetObject;

    public VariableNode(Variable variable, boolean targetObject) {
        super(VARIABLE_NODE);
        _variable = variable;
        _targetObject = targetObject;
    }

    public Variable getVariable() {
        return _variable;
    }

    public boolean isTargetObject() {
        return _targetObject;
    }

    /**
     * @see com.bralevo.odbms.query.Node#print(java.lang.StringBuilder)
     */
    @Override
    StringBuilder print(StringBuilder buffer) {
        buffer.append(_variable.getName());
        return buffer;
    }

    /**
     * @see com.bralevo.odbms.query.Node#duplicate()
     */
    @Override
    public Node duplicate() {
        VariableNode copy = new VariableNode(_variable, _targetObject);
        super.duplicate(copy);
        return copy;
    }

    @Override
    protected void pushHint(String hint) {}
}
