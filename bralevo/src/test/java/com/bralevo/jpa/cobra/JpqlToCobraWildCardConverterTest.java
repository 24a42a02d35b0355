/*
 * Checks convert, which rewrites a JPQL LIKE pattern into the target wildcard syntax, with an
 * optional escape character.
 */
package com.bralevo.jpa.cobra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JpqlToCobraWildCardConverterTest {

    @Test
    public void convertsJpqlWildcardsAndEscapesServerWildcards() {
        assertEquals("a*b?", JpqlToCobraWildCardConverter.convert("a%b_", null));
        // A literal * is escaped in the output, so 50*% becomes \* for the star and then * for %.
        assertEquals("50\\**", JpqlToCobraWildCardConverter.convert("50*%", null));
        assertEquals("\\?\\\\", JpqlToCobraWildCardConverter.convert("?\\", null));
    }

    @Test
    public void escapedJpqlWildcardsStayLiteral() {
        assertEquals("a*_", JpqlToCobraWildCardConverter.convert("a%\\_", '\\'));
        // With ! as escape, !% stays a literal %, and the trailing lone ! is dropped.
        assertEquals("100%x", JpqlToCobraWildCardConverter.convert("100!%x!", '!'));
        assertEquals("a!*", JpqlToCobraWildCardConverter.convert("a!!%", '!'));
    }
}
