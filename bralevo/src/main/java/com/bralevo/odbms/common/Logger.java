/*
 * Declares the logging calls of the odbms packages: tracing of method entry, exit and thrown
 * exceptions, messages at fixed levels, and log calls taking a Level, whose backend object
 * Level.getLevel fetches once from LogManager and caches.
 */
package com.bralevo.odbms.common;

/**
 * Logging facade used by the odbms packages. LogManager.getLogger builds the configured
 * implementation (JDKLogger by default) or a NullLogger.
 */
public interface Logger {

    void entering(String sourceClass, String sourceMethod);

    void entering(String sourceClass, String sourceMethod, Object param);

    void entering(String sourceClass, String sourceMethod, Object[] params);

    void exiting(String sourceClass, String sourceMethod);

    void exiting(String sourceClass, String sourceMethod, Object result);

    void fine(String msg);

    void finer(String msg);

    void finest(String msg);

    void info(String msg);

    void severe(String msg);

    void warning(String msg);

    /**
     * Level.getLevel() returns null when logging is off or the logger class has no field of that
     * name, so the backend level can be missing.
     */
    void log(Level level, String msg);

    void log(Level level, String msg, Object param);

    void log(Level level, String msg, Object[] params);

    void log(Level level, String msg, Throwable thrown);

    void throwing(String sourceClass, String sourceMethod, Throwable thrown);

}
