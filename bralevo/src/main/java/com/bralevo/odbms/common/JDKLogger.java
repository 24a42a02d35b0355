/*
 * Bridges the package Logger interface onto java.util.logging. Each instance is built through the
 * protected JDK constructor, outside the JDK log manager, and takes the JDK logger of the same
 * name as its parent. The Level-typed overloads unwrap the package Level and pass it to the
 * inherited JDK methods. Before publishing, the record-level log rewrites each record's source
 * class and method to the first caller outside the logging classes.
 */
package com.bralevo.odbms.common;

import java.lang.reflect.Field;
import java.util.logging.LogRecord;

final class JDKLogger extends java.util.logging.Logger implements Logger {

    /**
     * LogManager.getLevel looks fields up by name on the configured logger class, and these public
     * static fields are what it finds for JDKLogger.
     */
    public static final java.util.logging.Level INFO = java.util.logging.Level.INFO;
    public static final java.util.logging.Level SEVERE = java.util.logging.Level.SEVERE;
    public static final java.util.logging.Level WARNING = java.util.logging.Level.WARNING;
    public static final java.util.logging.Level FINE = java.util.logging.Level.FINE;
    public static final java.util.logging.Level FINER = java.util.logging.Level.FINER;
    public static final java.util.logging.Level FINEST = java.util.logging.Level.FINEST;

    /**
     * These class names are compared against stack frames in log(LogRecord) to skip the logging
     * layers.
     */
    private static final String  JAVA_UTIL_LOGGING_LOGGER_CLASS = java.util.logging.Logger.class.getName();
    private static final String  JDK_LOGGER_CLASS = JDKLogger.class.getName();

    public JDKLogger(String name) {
        super(name,null);
        // The level starts out null, so the effective level is inherited from this parent.
        setParent(java.util.logging.Logger.getLogger(name));
    }

    /**
     * Reads a static field of java.util.logging.Level by name, so "FINE" gives Level.FINE. Unknown
     * names and any reflection failure give null.
     */
    public static Object getLevel(String name) {
        try {
            Class<?> level = Class.forName("java.util.logging.Level");
            Field field = level.getDeclaredField(name);
            return field.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void log(LogRecord record) {
        // The loops skip the leading frames of JDKLogger and java.util.logging.Logger. For a stack
        // such as JDKLogger.log, Logger.doLog, Logger.log, JDKLogger.log, App.run, the source
        // becomes App.run. If no other frame exists, nothing is published.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        int i;
        // Find first to log statement
        for (i=0;i<stack.length;i++ ) {
            StackTraceElement element = stack[i];
            String name = element.getClassName();
            if (name.equals(JAVA_UTIL_LOGGING_LOGGER_CLASS) || name.equals(JDK_LOGGER_CLASS)) break;
        }
        // Get next class and method for the record
        for (;i<stack.length;i++) {
            StackTraceElement element = stack[i];
            String name = element.getClassName();
            if (!(name.equals(JAVA_UTIL_LOGGING_LOGGER_CLASS)  || name.equals(JDK_LOGGER_CLASS))) {
                // Both fields are set before super.log so that the record names the caller rather
                // than the logging classes.
                record.setSourceClassName(name);
                record.setSourceMethodName(stack[i].getMethodName());
                super.log(record);
                break;
            }
        }
    }

    @Override
    public void log(Level level, String msg, Object param) {
        // Casts level.getLevel() to a JDK Level, and a result of any other type throws
        // ClassCastException. The call then goes to the inherited JDK overload, which reaches
        // log(LogRecord) above when the level is enabled.
        log((java.util.logging.Level)level.getLevel(),msg,param);
    }

    @Override
    public void log(Level level, String msg, Object[] params) {
        log((java.util.logging.Level)level.getLevel(),msg,params);
    }

    @Override
    public void log(Level level, String msg, Throwable thrown) {
        log((java.util.logging.Level)level.getLevel(),msg,thrown);
    }

    @Override
    public void log(Level level, String msg) {
        log((java.util.logging.Level)level.getLevel(),msg);
    }

}
