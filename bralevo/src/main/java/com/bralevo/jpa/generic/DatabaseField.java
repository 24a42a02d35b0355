package com.bralevo.jpa.generic;

import java.lang.reflect.Type;

/**
 * A field of a class that is known from the database schema only.
 */
public interface DatabaseField {

    String getName();

    Type getType();

    DatabaseClass getDeclaringClass();

    String getTypeName();

    Object get(DatabaseObject obj);

    void set(DatabaseObject obj, Object value);
}
