/*
 * Creates persistent instances for one class. The first call builds a prototype through the no-arg
 * constructor, even a non-public one; every call then asks that prototype for a fresh instance via
 * _vjpaNewInstance. Double-checked locking on a volatile field creates the prototype once. If
 * construction fails, the error is wrapped in a RuntimeException and the prototype stays null, so
 * the next call tries again.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.metadata.ObjectFactory;
import com.bralevo.jpa.spi.PersistenceCapable;

import java.lang.reflect.Constructor;

public class ObjectFactoryImpl implements ObjectFactory {
    Class<?> clazz;
    volatile PersistenceCapable protoType;

    public ObjectFactoryImpl(Class<?> clazz) {
        this.clazz = clazz;
    }

    @Override
    public Object _vjpaCreate() {
        if (protoType == null) {
            synchronized (this) {
                if (protoType == null) {
                    try {
                        Constructor<?> cons = clazz.getDeclaredConstructor();
                        cons.setAccessible(true);
                        protoType = (PersistenceCapable) cons.newInstance();
                    } catch (Exception exc) {
                        throw new RuntimeException(exc);
                    }

                }
            }
        }
        return protoType._vjpaNewInstance();
    }

}
