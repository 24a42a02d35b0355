/*
 * Signals a failed user lookup for a persistence unit, carrying the user names and unit name both
 * in the message and through accessors.
 */
package com.bralevo.jpa.core.exceptions;

import java.util.Arrays;

import javax.persistence.PersistenceException;

/**
 * Persistence exception indicating the provided user was not found
 * for the specified persistence unit.
 */
public class UserNotFoundException extends PersistenceException {

    private final String[] userNames;

    private final String persistenceUnitName;


    public UserNotFoundException(String[] userNames, String persistenceUnitName, Throwable cause) {
        // Arrays.toString renders the names as e.g. "[u1, u2]", or "null" for a null array.
        super("User not found for persistence unit '" + persistenceUnitName + "' - provided user name(s): "
                + Arrays.toString(userNames), cause);

        this.userNames = userNames;
        this.persistenceUnitName = persistenceUnitName;
    }

    /**
     * Returns the same array the constructor received, so later changes to it show through.
     */
    public String[] userNames() {
        return userNames;
    }

    public String persistenceUnitName() {
        return persistenceUnitName;
    }

    private static final long serialVersionUID = 1L;

}
