package com.bralevo.odbms.query;

import java.util.BitSet;

/**
 * INTERNAL: <p>
 * The base of the literal values of a query.  A literal knows its query
 * type code, the operators that may be applied to it and its byte form.
 * </p>
 */
abstract class Literal {

    /**
     * Kind codes passed by the subclasses: 3 long, 4 string, 5 object, 6 LOID, 7 LOID array.
     */
    private final int _kind;

    Literal(int kind) {
        _kind = kind;
    }

    int getKind() {
        return _kind;
    }

    /**
     * Creates an empty set large enough for every operator code.
     */
    static BitSet newSupportedOperatorsBitSet() {
        return new BitSet(2008);
    }

    public abstract int getQueryTypeCode();

    /**
     * Only array literals have a component type.
     */
    public int getQueryComponentTypeCode() {
        throw new UnsupportedOperationException();
    }

    public abstract BitSet getSupportedOperators();

    public abstract byte[] toBytes(boolean unicode);

    public abstract boolean isNull();

    public abstract boolean isArray();

    abstract StringBuilder print(StringBuilder buffer);

    @Override
    public String toString() {
        return print(new StringBuilder()).toString();
    }
}
