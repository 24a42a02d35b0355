package com.bralevo.jpa.metadata;

import java.lang.reflect.Method;

/**
 * Listener callbacks and entity callbacks differ in isExternal and in which object receives the
 * call.
 */
public interface LifecycleCallback {
    /**
     * Invoke this instance on the supplied entity object.
     */
    void invoke(Object entity);

    /**
     * Method metadata that represents target method object of callback.
     */
    Method getTargetMethod();

    /**
     * Returns <code>true</code> if target method is declared in separate
     * entity listener.
     */
    boolean isExternal();
}
