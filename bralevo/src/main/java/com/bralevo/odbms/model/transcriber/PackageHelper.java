/*
 * Holds the shared logger for the transcriber package and a logging flag read once at class load.
 * logException logs an exception as thrown only when that flag is set, then returns the same
 * exception so callers can throw it in one statement.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;

final class PackageHelper {

    private static final boolean LOGGING = LogManager.isLogging();

    private static final Logger LOGGER = LogManager.getLogger("com.bralevo.odbms.model.transcriber");

    static boolean isLogging() {
        return LOGGING;
    }

    static Logger getLogger() {
        return LOGGER;
    }

    static RuntimeException logException(String source, String method, RuntimeException e) {
        if (LOGGING) {
            LOGGER.throwing(source, method, e);
        }
        return e;
    }

}
