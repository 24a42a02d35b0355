/*
 * String helpers for JavaBean accessor names: casing of the first char, spotting and stripping
 * get/set/is prefixes, a join that skips nulls, and a null-or-empty test.
 */
package com.bralevo.jpa.util;

public class StringUtils {

    private StringUtils() {

    }

    public static String toCamelCase(String str) {
        if (str.length() == 0) {
            return str;
        }

        return str.substring(0, 1).toLowerCase() + str.substring(1);
    }

    public static String toPascalCase(String str) {
        if (str.length() == 0) {
            return str;
        }

        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public static String removeBeanPrefix(String name) {
        // Assumes the caller already checked the prefix. "isActive" gives "active" and "getName"
        // gives "name". A name shorter than three chars that does not start with "is" throws.
        String nameStart = name.substring(name.startsWith("is") ? 2 : 3);

        return toCamelCase(nameStart);
    }

    public static boolean isBeanMethod(String name) {
        return isBeanGetterMethod(name) || isBeanSetterMethod(name);
    }

    public static boolean isBeanSetterMethod(String name) {
        // The length check excludes the bare word "set".
        return name.startsWith("set") && name.length() > 3;
    }

    public static boolean isBeanGetterMethod(String name) {
        return (name.startsWith("get") && name.length() > 3)
                || (name.startsWith("is") && name.length() > 2);
    }

    /**
     * Nulls are skipped and separators go only between non-null parts. For ('.', null, "a", null,
     * "b"), ret starts null, "a" resets it to "" then "a", and "b" gives "a.b". All nulls return
     * null, and no arguments at all throws.
     */
    public static String joinIgnoringNull(char c, String... strings) {
        String ret = strings[0];
        boolean first = (ret == null);
        for (int i = 1; i < strings.length; i++) {
            String string = strings[i];
            if (string != null) {
                if (!first) {
                    ret += c;
                } else {
                    ret = "";
                    first = false;
                }
                ret += string;
            }
        }
        return ret;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

}
