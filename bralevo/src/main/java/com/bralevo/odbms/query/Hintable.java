package com.bralevo.odbms.query;

/**
 * A part of a query that can carry a hint for the datastore.
 */
public interface Hintable {

    void setHint(String hint);

    String getHint();
}
