package com.bralevo.jpa.core.exceptions;

import com.bralevo.odbms.DatastoreException;

import javax.persistence.LockTimeoutException;
import javax.persistence.PersistenceException;

/**
 * Utility class with methods that simplifies throwing of typical
 * exceptions.
 * This way we can centralized usual exceptions related
 * e.g. to entity mapped attribute info or other static info.
 */
public class Exceptions {

    /**
     * No instances.
     **/
    private Exceptions() {
    }

    /**
     * Throws {@code PersistenceException} saying that the class trying to
     * be registered is not persitence capable.
     *
     * @param jpaClass the class that is not enhanced, but then resp. used.
     */
    public static void throwTryingToRegisterNotEnhancedClass(Class<?> jpaClass) {
        throw new PersistenceException("Trying to load an non-enhanced class: " + jpaClass
                .getName());
    }

    /**
     * Throws {@code RuntimeException} saying that the given defining class resp. persistent
     * attribute is not defined.
     *
     * @param definingClassName the name of the class defining the mapped
     *                          attribute in question.
     * @param attributeName     the name of the mapped attribute in question
     */
    public static void throwMappedAttributeNotFound(String definingClassName,
                                                    String attributeName) {
        // Plain RuntimeException, not a PersistenceException, so a handler catching only
        // PersistenceException will not catch it.
        throw new RuntimeException(getMappedAttributeNotFoundMessage(definingClassName,
                attributeName));
    }

    /**
     * Creates an {@link IllegalArgumentException} denoting that the argument
     * passed is not an entity.
     *
     * @param obj the object passed which should represent an entity but is not.
     * @return IllegalArgumentException with some message.
     */
    public static IllegalArgumentException notAnEntity(Object obj) {
        // The null check keeps getClass from throwing, so a null argument still yields the
        // intended exception.
        if (obj == null)
            return new IllegalArgumentException("Expected an entity, but got null.");
        else
            return new IllegalArgumentException("Passed object is not an entity - " +
                    obj
                            .getClass());
    }

    private static String getMappedAttributeNotFoundMessage(String definingClassName,
                                                            String attributeName) {
        return new StringBuilder()
                .append("Attribute '").append(attributeName).append("'").append(" ")
                .append("found in a mapping file for class").append(" ")
                .append("'").append(definingClassName).append("'").append(" ")
                .append("is not defined in that class.")
                .toString();
    }

    ///////////// wrap

    public static PersistenceException wrap(Throwable dex) {
        return wrap(dex, null, null);
    }

    public static PersistenceException wrap(Throwable dex, String message) {
        return wrap(dex, message, null);
    }

    /**
     * An existing PersistenceException is returned unchanged, so wrapping twice never nests. Only
     * three datastore codes are translated; other codes and other throwables become a plain
     * PersistenceException whose message may be null.
     */
    public static PersistenceException wrap(Throwable ex, String message, Object para) {
        if (ex instanceof PersistenceException) {
            return (PersistenceException) ex;
        } else if (ex instanceof DatastoreException) {
            DatastoreException dex = (DatastoreException) ex;

            switch (dex.getDatastoreErrorCode()) {
                case SM_LOCK_TIMEDOUT:
                    
                    // Only this branch appends para to the message, e.g. message "Lock timed out
                    // for " and para 42 give "Lock timed out for 42".
                    return new LockTimeoutException(checkMessage(message, para), dex);
                case CSR_NOEXIST:
                    // The caller's message and para are ignored here.
                    return new PersistenceException("Cursor has already been closed", dex);
                case SM_E_INVALID_PASSWORD:
                    // para is read as the persistence unit name and the caller's message is
                    // ignored.
                    return new PersistenceException("Invalid password for persistence unit: " + para, dex);
            }
        }

        return new PersistenceException(message, ex);
    }

    /**
     * A null message stays null even when o is given; a null o appends nothing.
     */
    private static String checkMessage(String msg, Object o) {
        if (msg == null) {
            return null;
        }
        return msg + (o == null ? "" : o.toString());

    }

}
