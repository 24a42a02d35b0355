/*
 * Builds the name of a parameter derived from another by adding a fixed suffix: "name" becomes
 * "name_like_pattern". The private constructor allows only static use.
 */
package com.bralevo.query.ast;

public class InputParameterUtil {
	private static final String LIKE_PATTERN_SUFFIX = "_like_pattern";

	public static String nameForLikePattern(String paramName) {
		return paramName + LIKE_PATTERN_SUFFIX;
	}

	private InputParameterUtil() {
	}
}
