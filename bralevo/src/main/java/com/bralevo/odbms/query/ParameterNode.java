/*
 * Holds a query Parameter and, once bind is called, the Literal bound to it. Printing shows the
 * parameter and, only when bound, its value, so binding null can be told apart from never binding.
 * Hints stop here, since pushHint does nothing.
 */
package com.bralevo.odbms.query;

final class ParameterNode extends Node {

    private final Parameter _parameter;

    private Literal _value;

    /**
     * Kept apart from _value because null is a valid bound value.
     */
    private boolean _bound = false;

    public ParameterNode(Parameter param) {
        super(PARAMETER_NODE);
        _parameter = param;
    }

    public Parameter getParameter() {
        return _parameter;
    }

    public Literal getValue() {
        return _value;
    }

    /**
     * Sets the parameter's value and marks it as bound.  A null value
     * is allowed.
     * 
     * @param value the bound value
     */
    public void bind(Literal value) {
        _value = value;
        _bound = true;
    }

    /**
     * @see com.bralevo.odbms.query.Node#print(java.lang.StringBuilder)
     */
    @Override
    StringBuilder print(StringBuilder buffer) {
        _parameter.print(buffer);
        // An unbound node prints the parameter alone; one bound to null appends [=null].
        if (_bound) {
            if (_value != null) {
                buffer.append("[=");
                _value.print(buffer);
                buffer.append(']');
            } else {
                buffer.append("[=null]");
            }
        }
        return buffer;
    }

    /**
     * @see com.bralevo.odbms.query.Node#duplicate()
     */
    @Override
    public Node duplicate() {
        ParameterNode copy = new ParameterNode(_parameter);
        // The copy shares the same Literal instance and keeps the bound state.
        copy._value = _value;
        copy._bound = _bound;
        super.duplicate(copy);
        return copy;
    }

    @Override
    protected void pushHint(String hint) {}
}
