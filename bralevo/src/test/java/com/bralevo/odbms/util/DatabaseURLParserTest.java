/*
 * Checks DatabaseURLParser against full URLs with scheme, host, port and credentials, and against
 * URLs where host or port defaults apply or the port is invalid.
 */
package com.bralevo.odbms.util;

import static org.junit.Assert.assertEquals;

import com.bralevo.odbms.Database;
import com.bralevo.odbms.DatabaseImpl;
import org.junit.Test;

public class DatabaseURLParserTest {

    @Test
    public void parsesFullUrlIntoDatabase() {
        // The database name comes before '@', host and port follow, and the credentials follow '#'
        // as user:password. The normalized form drops both the scheme and the credentials.
        String url = "bralevo:db1@host1:8888#demo:secret";
        Database db = DatabaseURLParser.parseURL(url);
        assertEquals(new DatabaseImpl("db1", "host1", 8888), db);
        assertEquals("db1@host1:8888", db.getNormalizedURL());

        DatabaseURLParser.UsernamePasswordPair pair = DatabaseURLParser.parseUsernamePasswordPairFromURL(url);
        assertEquals("demo", pair.username);
        assertEquals("secret", pair.password);
    }

    @Test
    public void missingHostAndPortDefaultToLocalServer() {
        assertEquals(new DatabaseImpl("db2", "localhost", 5019), DatabaseURLParser.parseURL("db2"));
        // A bare name gets localhost and port 5019. After a scheme, a name followed by ":port"
        // keeps localhost but takes that port.
        assertEquals(new DatabaseImpl("db3", "localhost", 6000), DatabaseURLParser.parseURL("vds:db3:6000"));
    }

    @Test(expected = RuntimeException.class)
    public void invalidPortIsRejected() {
        // A port that is not a number throws a RuntimeException instead of falling back to the
        // default.
        DatabaseURLParser.parseURL("db@host:port");
    }
}
