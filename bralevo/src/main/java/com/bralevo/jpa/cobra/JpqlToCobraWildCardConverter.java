/*
 * Rewrites a JPQL like pattern character by character. Unescaped % and _ become * and ?, and the
 * escape character is dropped while keeping the next character literal. Literal *, ? and backslash
 * are prefixed with a backslash.
 */
package com.bralevo.jpa.cobra;

/** Parses and converts JPQL wild-cards with JPQL escapes
 * into Cobra wildcards. */
public class JpqlToCobraWildCardConverter {
	public static String convert(String jpql, Character escapeChar) {
		StringBuilder str = new StringBuilder();
		boolean escaped = false;
		for (int idx = 0; idx < jpql.length(); idx++) {
			char ch = jpql.charAt(idx);
			if (!escaped && isEscapeChar(ch, escapeChar)) {
				escaped = true;
			} else {
				// Example with escape '!': 5!%_* becomes 5%?\*; a trailing escape character is
				// dropped.
				switch (ch) {
					case '*':
					case '?':
					case '\\':
						str.append('\\');
						break;
					default:
						break;
				}
				if (!escaped) {
					switch (ch) {
						case '%':
							ch = '*';
							break;
						case '_':
							ch = '?';
							break;
						default:
							break;
					}
				}
				str.append(ch);
				escaped = false;
			}
		}
		return str.toString();
	}

	private static boolean isEscapeChar(char ch, Character escapeChar) {
		return escapeChar != null && escapeChar.equals(ch);
	}

	private JpqlToCobraWildCardConverter() {
	}
}
