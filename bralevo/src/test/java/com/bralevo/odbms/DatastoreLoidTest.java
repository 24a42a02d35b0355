/*
 * Checks the loid codec and the bound loid. asString prints a 64-bit loid as three dotted unsigned
 * parts: the top 16 bits, the next 16 bits and the low 32 bits. asValue parses that form, or a
 * plain decimal, back to the same long.
 */
package com.bralevo.odbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DatastoreLoidTest {

    @Test
    public void textFormRoundTripsAllBitsUnsigned() {
        long loid = (3L << 48) | (1L << 32) | 1025L;
        assertEquals("3.1.1025", DatastoreLoid.asString(loid));
        assertEquals(loid, DatastoreLoid.asValue("3.1.1025"));

        // With all 64 bits set, each part prints at its unsigned maximum, so no part comes out
        // negative.
        long top = 0xFFFFFFFFFFFFFFFFL;
        assertEquals("65535.65535.4294967295", DatastoreLoid.asString(top));
        assertEquals(top, DatastoreLoid.asValue(DatastoreLoid.asString(top)));
    }

    @Test
    public void plainDecimalIsAcceptedAndBadFormsAreRejected() {
        assertEquals(1025L, DatastoreLoid.asValue("1025"));
        // Rejected forms: two parts, a middle part over 65535, a low part over 4294967295, a
        // negative part and non-digits.
        for (String bad : new String[]{"1.2", "1.65536.0", "0.0.4294967296", "1.-1.5", "a.b.c"}) {
            try {
                DatastoreLoid.asValue(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void databaseIdIsTheTopSixteenBitsAndIdentityIsTheValue() {
        // 0xFF7F sets the top bit of the loid, so the id check passes only if the id is read
        // unsigned: 65407, not -129.
        long loid = (0xFF7FL << 48) | 2048L;
        DatastoreInfo info = new DatastoreInfo(new DatabaseImpl("db", "localhost", 5019), (short) 7, 801);
        DatastoreLoid bound = new DatastoreLoid(loid, info);
        assertEquals(0xFF7F, bound.getDatabaseId());
        assertEquals(new DatastoreLoid(loid), bound);
        assertEquals(new DatastoreLoid(loid).hashCode(), bound.hashCode());
    }
}
