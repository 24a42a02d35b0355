/*
 * Gives the model package one shared logger and a logging flag, read once when this class is
 * initialized.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;

/**
 * A helper class for wrapping common/general concerns for this package.
 */
final class PackageHelper {
    
    private static boolean LOGGING = LogManager.isLogging();
    private final static Logger LOGGER =
            LogManager.getLogger("com.bralevo.odbms.model");

    public static boolean isLogging() {
        return LOGGING;
    }
    
    public static Logger getLogger() {
        return LOGGER;
    }
    
    /**
     * Records e as thrown only when logging is on, and returns it unchanged so callers can write
     * throw logException(...).
     */
    static RuntimeException logException(String logname,
            String method, RuntimeException e) {
        if (LOGGING) LOGGER.throwing(logname, method, e);
        return e;
    }
    
}
