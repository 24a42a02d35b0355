package com.bralevo.jpa.generic;

/**
 * An instance of a class that is known from the database schema only.
 */
public interface DatabaseObject {

    DatabaseClass getType();

    long getLoid();
}
