package com.bralevo.jpa.core.query;

import javax.persistence.Parameter;

/**
 * A named input parameter (<code>:name</code>) of a query. Equal by name.
 */
public class BralevoNamedParameter<T> implements Parameter<T> {

    private final String name;

    public BralevoNamedParameter(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Integer getPosition() {
        return null;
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
        return obj instanceof BralevoNamedParameter && name.equals(((BralevoNamedParameter<?>) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return ":" + name;
    }
}
