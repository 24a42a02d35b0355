package com.bralevo.jpa.core.query;

import javax.persistence.Parameter;

/**
 * A positional input parameter (<code>?pos</code>) of a query. Equal by position; it has no name.
 */
public class BralevoPositionalParameter<T> implements Parameter<T> {

    private final int position;

    public BralevoPositionalParameter(int position) {
        this.position = position;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Integer getPosition() {
        return position;
    }

    /**
     * The type is not known for queries built from a query string.
     */
    @Override
    public Class<T> getParameterType() {
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BralevoPositionalParameter && position == ((BralevoPositionalParameter<?>) obj).position;
    }

    @Override
    public int hashCode() {
        return position;
    }

    @Override
    public String toString() {
        return "?" + position;
    }
}
