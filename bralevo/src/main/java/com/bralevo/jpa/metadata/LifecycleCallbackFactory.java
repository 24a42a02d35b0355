/*
 * Builds LifecycleCallback objects either for a method on a separate listener instance or for a
 * method declared on the entity class.
 */
package com.bralevo.jpa.metadata;

/**
 * Factory container for lifecycle callbacks.
 */
public interface LifecycleCallbackFactory {

    LifecycleCallback createEntityListenerCallback(Object listenerInstance, String methodName);

    LifecycleCallback createEntityCallback(Class<?> entityClass, String methodName);

}
