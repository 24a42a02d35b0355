/*
 * Turns a method name into a LifecycleCallback by reflection, either on a listener object's class
 * or on an entity class. Found methods are made accessible, so non-public callbacks can run, and
 * lookup failures come back as a PersistenceException naming the method and class. The two
 * callback classes differ only in the object they invoke on and in what isExternal returns.
 */
package com.bralevo.jpa.metadata;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.persistence.PersistenceException;

/**
 * Factory for callback instances.
 */
public class LifecycleCallbackFactoryImpl implements LifecycleCallbackFactory {

    @Override
    public LifecycleCallback createEntityListenerCallback(Object listenerInstance, String methodName) {
        try {
            // The method takes the entity as its single argument and is found by name through
            // MetaDataUtils.
            Method mtd = MetaDataUtils.getOneArgumentCallbackMethod(listenerInstance.getClass(), methodName);
            mtd.setAccessible(true);
            return new EntityListenerCallback(listenerInstance, mtd);
        } catch (Exception exc) {
            throw createException(exc, listenerInstance.getClass(), methodName);
        }
    }

    @Override
    public LifecycleCallback createEntityCallback(Class<?> entityClass, String methodName) {
        try {
            // getDeclaredMethod with no parameter types finds only a no-argument method declared
            // on this exact class, so a callback inherited from a superclass is not found here.
            Method mtd = entityClass.getDeclaredMethod(methodName);
            mtd.setAccessible(true);
            return new EntityCallback(mtd);
        } catch (Exception exc) {
            throw createException(exc, entityClass, methodName);
        }
    }

    private static class EntityListenerCallback implements LifecycleCallback {
        private final Method method;
        private final Object listenerInstance;

        EntityListenerCallback(Object listenerInstance, Method mtd) {
            this.method = mtd;
            this.listenerInstance = listenerInstance;
        }

        @Override
        public void invoke(Object entity) {
            try {
                method.invoke(listenerInstance, entity);
            } catch (InvocationTargetException exc) {
                throw new PersistenceException(exc.getCause());
            } catch (Exception exc) {
                throw new PersistenceException(exc);
            }
        }

        @Override
        public Method getTargetMethod() {
            return method;
        }

        @Override
        public boolean isExternal() {
            return true;
        }
    }

    private static class EntityCallback implements LifecycleCallback {
        private final Method method;

        EntityCallback(Method mtd) {
            this.method = mtd;
        }

        @Override
        public void invoke(Object entity) {
            try {
                method.invoke(entity);
            } catch (InvocationTargetException exc) {
                throw new PersistenceException(exc.getCause());
            } catch (Exception exc) {
                throw new PersistenceException(exc);
            }
        }

        @Override
        public Method getTargetMethod() {
            return method;
        }

        @Override
        public boolean isExternal() {
            return false;
        }
    }

    private PersistenceException createException(Exception exc, Class<?> sourceClass, String methodName) {
        return new PersistenceException("Problems accessing method '" + methodName + "'"
                + " of class '" + sourceClass.getName() + "'", exc);
    }
}
