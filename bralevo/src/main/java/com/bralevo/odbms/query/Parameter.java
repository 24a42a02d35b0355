package com.bralevo.odbms.query;

/**
 * <p>A named query parameter.  Its value is bound by name through
 * <code>DatastoreQuery.setParameters(Map)</code> before the query is
 * compiled.</p>
 */
public class Parameter {

    private final String _name;

    /**
     * @param name - the parameter name
     */
    public Parameter(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    StringBuilder print(StringBuilder buffer) {
        buffer.append(':');
        buffer.append(_name);
        return buffer;
    }

    @Override
    public String toString() {
        return print(new StringBuilder()).toString();
    }
}
