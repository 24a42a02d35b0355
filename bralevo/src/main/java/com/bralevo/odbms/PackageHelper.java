/*
 * Package helpers that turn a nonzero datastore error on an RPC or request into a
 * DatastoreException, log it through the shared logger when logging is on, and throw it. The
 * logging flag and logger are captured once when the class is initialized.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.common.LogManager;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.RPC;

import java.util.List;

final class PackageHelper {

    /**
     * Read once, so later changes to LogManager's logging state do not affect this class.
     */
    private static final boolean LOGGING = LogManager.isLogging();
    private static final Logger  LOGGER = LogManager.getLogger("com.bralevo.odbms");

    static boolean isLogging() {
        return LOGGING;
    }

    static Logger getLogger() {
        return LOGGER;
    }

    /**
     * Zero means success and returns quietly. Otherwise the exception carries the error code, the
     * RPC class name, the connection name, the datastore info and the server error stack.
     */
    static void throwIfDatastoreError(String source, String method, RPC rpc,
                                      ConnectionInfo info, DatastoreInfo dInfo) {
        if (rpc.getError() != 0) {
            DatastoreException e = new DatastoreException(rpc.getError()
                    , rpc.getClass().getName(), info.getName(),
                    dInfo, rpc.getErrorStack());
            if (LOGGING) {
                LOGGER.throwing(source, method, e);
            }
            throw e;
        }
    }

    /**
     * Same as the RPC variant, but takes the RPC name from the request's getRpcClassName.
     */
    static void throwIfDatastoreError(String source, String method, IRequest request,
                                      ConnectionInfo info, DatastoreInfo dInfo) {
        if (request.getError() != 0) {
            DatastoreException e = new DatastoreException(request.getError()
                    , request.getRpcClassName(), info.getName(),
                    dInfo, request.getErrorStack());
            if (LOGGING) {
                LOGGER.throwing(source, method, e);
            }
            throw e;
        }
    }

    /**
     * An empty list returns normally and a single exception is thrown unchanged. Two or more are
     * wrapped into one DatastoreException, so none of them is lost.
     */
    static void throwIfNestedExceptions(String source, String method, List<DatastoreException>
            exceptions) {
        if (!exceptions.isEmpty()) {
            if (exceptions.size() > 1) {
                DatastoreException e = new DatastoreException(exceptions.toArray(new
                        DatastoreException[exceptions.size()]));
                if (LOGGING) {
                    LOGGER.throwing(source, method, e);
                }
                throw e;
            } else {
                if (LOGGING) {
                    LOGGER.throwing(source, method, exceptions.get(0));
                }
                throw exceptions.get(0);
            }
        }
    }

    /**
     * Returns the exception so callers can write throw logException(...), which keeps the compiler
     * aware that control ends there.
     */
    static RuntimeException logException(String source, String method, RuntimeException e) {
        if (LOGGING) {
            LOGGER.throwing(source, method, e);
        }
        return e;
    }
}
