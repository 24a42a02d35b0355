package com.bralevo.query.ast;

import java.util.Arrays;

public final class AstUtil {

    /**
     * Joins the string forms of the items, e.g. [a, b, c] with "." gives "a.b.c". No items give an
     * empty string.
     */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder str = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                str.append(separator);
            }
            str.append(item);
            first = false;
        }
        return str.toString();
    }

    public static String join(Object[] items, String separator) {
        return join(Arrays.asList(items), separator);
    }

    private AstUtil() {
    }
}
