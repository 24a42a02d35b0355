package com.bralevo.odbms.net;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;

import java.util.StringTokenizer;

/**
 * Provides access to static methods used to control logging on the networking
 * layer.
 */
final class PackageHelper {
    /** Indicates when logging is on. */
    private static final boolean LOGGING = LogManager.isLogging();
    /** Network logger. */
    private static final Logger LOGGER = LogManager.getLogger("com.bralevo.odbms.net");

    static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Indicates if the specified RPC is loggable, that is it is listed
     * in the <code>bralevo.logging.net</code> system property and logging
     * is required.
     * <p/>
     * If logging is on for this package, and there is no list of RPCs then
     * all are loggable. When a list of RPCs is specified, logging is only
     * available on those RPCs, matched against the simple class name.
     * The list of RPCs is case insensitive.
     *
     * @param rpc Class of RPC.
     * @return If the RPC is loggable.
     */
    static boolean isLoggable(final Class<?> rpc) {
        // The global switch is checked first, so when logging is off the property is never read.
        if (!LOGGING) {
            return false;
        }

        // Read on every call, so changes take effect at once. If the property is absent, every RPC
        // is loggable.
        final String classes = System.getProperty("bralevo.logging.net");
        if (classes != null) {
            final StringTokenizer tokenizer = new StringTokenizer(classes, ",");

            // For example, "com.bralevo.odbms.net.RPC_UID_NEW" becomes "rpc_uid_new". Tokens are
            // not trimmed.
            final String nameLowerCase = rpc.getName().
                substring(rpc.getName().lastIndexOf('.') + 1).toLowerCase();

            boolean found = false;
            // Stops at the first match. An empty property yields false.
            while (tokenizer.hasMoreTokens() && !found) {
                final String token = tokenizer.nextToken();
                if (token.toLowerCase().equals(nameLowerCase)) {
                    found = true;
                }
            }
            return found;
        }

        return true;
    }

}
