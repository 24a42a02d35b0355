package com.bralevo.odbms.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the message resource bundles of the coded exceptions. A class is registered
 * against a bundle name; a name without a package is taken relative to the package of that
 * class, e.g. "exceptions" for com.bralevo.odbms.DatastoreException is
 * com.bralevo.odbms.exceptions.
 */
public final class ExceptionCommon {

    private static final Map<Class<?>, String> BUNDLES = new ConcurrentHashMap<Class<?>, String>();

    private ExceptionCommon() {
    }

    /**
     * Registers the resource bundle name for the given namespace class.
     */
    public static void addExceptionResource(Class<?> nameSpace, String messageResourceBundleName) {
        String name = messageResourceBundleName;
        if (name.indexOf('.') < 0 && nameSpace.getPackage() != null) {
            name = nameSpace.getPackage().getName() + "." + name;
        }
        BUNDLES.put(nameSpace, name);
    }

    /**
     * Returns the message for the code from the bundle registered for the namespace, or null
     * when no bundle is registered or found, or it has no such key.
     */
    public static String getMessage(Class<?> nameSpace, String code) {
        return lookup(nameSpace, code);
    }

    /**
     * As getMessage(Class, String), formatted with the arguments by MessageFormat.
     */
    public static String getMessage(Class<?> nameSpace, String code, Object[] arguments) {
        String pattern = lookup(nameSpace, code);
        if (pattern == null || arguments == null) {
            return pattern;
        }
        return MessageFormat.format(pattern, arguments);
    }

    private static String lookup(Class<?> nameSpace, String code) {
        if (nameSpace == null || code == null) {
            return null;
        }
        ClassLoader loader = nameSpace.getClassLoader();
        String bundleName = BUNDLES.get(nameSpace);
        if (bundleName == null) {
            // A class literal does not run the static block that registers the bundle.
            try {
                Class.forName(nameSpace.getName(), true, loader);
            } catch (ClassNotFoundException e) {
                return null;
            }
            bundleName = BUNDLES.get(nameSpace);
            if (bundleName == null) {
                return null;
            }
        }
        try {
            ResourceBundle bundle = loader == null
                    ? ResourceBundle.getBundle(bundleName)
                    : ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
            return bundle.getString(code);
        } catch (MissingResourceException e) {
            return null;
        }
    }

}
