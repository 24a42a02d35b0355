package com.bralevo.odbms.query;

/**
 * <p>A named query variable.  The variable <code>this</code> stands for the
 * candidate object; any other variable ranges over the elements of a
 * collection field.</p>
 */
public class Variable {

    private final String _name;

    /**
     * May be null, in which case the class is taken from the query or from the collection the
     * variable ranges over.
     */
    private final String _className;

    /**
     * @param name - the variable name
     * @param className - the name of the class of the objects the variable stands for
     */
    public Variable(String name, String className) {
        _name = name;
        _className = className;
    }

    public String getName() {
        return _name;
    }

    public String getClassName() {
        return _className;
    }

    @Override
    public String toString() {
        return _name;
    }
}
