/*
 * Creates objects of one generic entity class: each _vjpaCreate call returns a new
 * DatabaseObjectImpl bound to clazz.
 */
package com.bralevo.jpa.core.generic;

import com.bralevo.jpa.metadata.ObjectFactory;

public class GenericObjectFactory implements ObjectFactory {

    final DatabaseClassImpl clazz;

    GenericObjectFactory(DatabaseClassImpl clazz) {
        this.clazz = clazz;
    }

    public Object _vjpaCreate() {
        return new DatabaseObjectImpl(clazz);
    }
}
