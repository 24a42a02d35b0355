/*
 * Rejects reserved attribute names. checkValidNames walks every attribute key of a ClassMetaData
 * and throws ReservedAttributeNameException on the first name that matches one combined regex.
 * That regex accepts names that start with a PREFIXES entry or end with a POSTFIXES entry.
 */
package com.bralevo.jpa.metadata;

import com.bralevo.jpa.core.exceptions.ReservedAttributeNameException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AttributeNameChecker {

    public static final String[] PREFIXES = {
            "_vjpa",
            "o_ts_timestamp"

    };

    /**
     * Entries are regex fragments inserted unescaped, which is why the dollar sign carries a
     * backslash; new entries need the same escaping.
     */
    public static final String[] POSTFIXES = {
            "#null",
            "#nulls",
            "\\$keys",
            "\\$values"
    };
    /**
     * Declared after both arrays so they are already filled when this initializer runs. Later
     * changes to the public arrays do not affect the compiled pattern.
     */
    private static final Pattern PATTERN = compilePattern();

    private AttributeNameChecker() {
    }

    public static void checkValidNames(ClassMetaData cmd) {
        String className = cmd.getQualifiedName();
        for (String attributeName : cmd.getAttributes().keySet()) {
            checkValidName(className, attributeName);
        }
    }

    private static void checkValidName(String className, String attributeName) {
        Matcher prefixMatcher = PATTERN.matcher(attributeName);
        // matches() needs the whole name to fit one alternative: 'tags$keys' matches, but
        // 'a$keysb' does not.
        if (prefixMatcher.matches()) {
            throw new ReservedAttributeNameException(className, attributeName);
        }
    }

    private static Pattern compilePattern() {
        return Pattern.compile(buildPrefixPattern() + "|" + buildPostfixPattern());
    }

    private static String buildPrefixPattern() {
        return "(^" + concat(PREFIXES) + ".*)";
    }

    private static String buildPostfixPattern() {
        return "(.*" + concat(POSTFIXES) + "$)";
    }

    private static String concat(String[] pattern) {
        boolean first = true;
        StringBuilder sb = new StringBuilder("(");
        for (String p : pattern) {
            if (first) {
                first = false;
            } else {
                sb.append("|");
            }
            sb.append(p);
        }
        sb.append(")");
        return sb.toString();
    }

}
