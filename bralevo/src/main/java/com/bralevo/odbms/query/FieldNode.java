package com.bralevo.odbms.query;

/**
 * Leaf node for a field path, relative to the candidate object or, when a variable is set, to
 * the object the variable stands for.
 */
public final class FieldNode extends Node {

    private final Field _field;

    /**
     * Null means the path starts at the candidate object.
     */
    private final Variable _variable;

    public FieldNode(Field field) {
        this(field, null);
    }

    public FieldNode(Field field, Variable variable) {
        super(FIELD_NODE);
        _field = field;
        _variable = variable;
    }

    public Field getField() {
        return _field;
    }

    public Variable getVariable() {
        return _variable;
    }

    /**
     * @see com.bralevo.odbms.query.Node#print(java.lang.StringBuilder)
     */
    @Override
    StringBuilder print(StringBuilder buffer) {
        if (_variable != null) {
            buffer.append(_variable.getName());
            if (_field.getName().length() > 0) {
                buffer.append('.');
            }
        }
        buffer.append(_field.getName());
        return buffer;
    }

    /**
     * @see com.bralevo.odbms.query.Node#duplicate()
     */
    @Override
    public Node duplicate() {
        // The copy shares the Field and Variable instances.
        FieldNode copy = new FieldNode(_field, _variable);
        super.duplicate(copy);
        return copy;
    }

    /**
     * A field has no child nodes, so there is nothing to pass the hint to.
     */
    @Override
    protected void pushHint(String hint) {}
}
