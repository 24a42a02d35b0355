/*
 * Creates package Logger instances by reflection from the class named in bralevo.logging.class,
 * which defaults to JDKLogger. It does so only if bralevo.logging was set when the class loaded,
 * and otherwise returns null.
 */
package com.bralevo.odbms.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class LogManager {

    /**
     * Read once when the class loads, so setting bralevo.logging later has no effect here. Any
     * value, even empty, turns logging on.
     */
    private static final boolean LOGGING = isLogging();

    /**
     * Also read once. The class must have a public constructor taking a single String.
     */
    private static final String CLASS = System.getProperty("bralevo.logging.class", "com.bralevo.odbms.common.JDKLogger");

    /**
     * Reads the property fresh on every call, so the result can differ from the cached LOGGING.
     */
    public static boolean isLogging() {
        return System.getProperty("bralevo.logging") != null;
    }

    public static Logger getLogger(String name) {
        if (LOGGING) {
            try {
                Class<Logger> cls = (Class<Logger>) Class.forName(CLASS);
                Constructor<Logger> cons = cls.getConstructor(new Class[]{String.class});
                return cons.newInstance(new Object[]{name});
            } catch (Exception e) {
                return new NullLogger();
            }
        } else {
            return null;
        }
    }

    /**
     * Reads a static field of the configured class by name, such as "INFO" on JDKLogger. It gives
     * null when logging is off or the field is missing.
     */
    public static Object getLevel(String name) {
        if (LOGGING) {
            try {
                Class<Logger> cls = (Class<Logger>) Class.forName(CLASS);
                Field field = cls.getDeclaredField(name);
                return field.get(null);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

}
