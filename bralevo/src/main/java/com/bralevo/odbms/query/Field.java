package com.bralevo.odbms.query;

/**
 * <p>A field path in a query, relative to the candidate object or to a
 * <code>Variable</code>.  The path is the dotted list of field names, for
 * example <code>boss.name</code>; each name but the last must be a reference
 * field.  A name may itself contain a dot when it denotes a member of an
 * embedded object.</p>
 */
public class Field {

    private final String _name;

    /**
     * @param name - the dotted field path; an empty path denotes the object itself
     */
    public Field(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
