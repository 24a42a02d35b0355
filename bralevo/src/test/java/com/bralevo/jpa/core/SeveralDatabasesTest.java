package com.bralevo.jpa.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.jpa.BralevoEntityManager;
import com.bralevo.jpa.BralevoEntityManagerFactory;
import com.bralevo.jpa.Database;
import com.bralevo.jpa.core.config.DatabaseImpl;
import com.bralevo.jpa.core.entities.Owner;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.stub.server.StandInServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.Persistence;

import org.junit.Test;

/**
 * Unit "core-test" over two databases of one stand-in server (db1@host:port|db2@host:port):
 * persist into each, one query merged and ordered over both, one commit across both.
 */
public class SeveralDatabasesTest {

    @Test
    public void persistIntoEachQueryBothAndCommitAcrossBoth() throws Exception {
        // One server holds both databases, and port 0 leaves the choice of port to it.
        StandInServer server = new StandInServer(0, "db1", "db2");
        int port = server.getPort();
        BralevoEntityManagerFactory emf = (BralevoEntityManagerFactory) Persistence.createEntityManagerFactory(
                "core-test", Collections.singletonMap("bralevo.connectionURL",
                        "db1@localhost:" + port + "|db2@localhost:" + port));
        try {
            Database[] dbs = emf.getAllDatabases();
            assertEquals(2, dbs.length);
            BralevoEntityManager em = (BralevoEntityManager) emf.createEntityManager();
            em.getTransaction().begin();
            // The target database is chosen per object; "al" is stored in both.
            em.persist(dbs[0], new Owner("cy"));
            em.persist(dbs[1], new Owner("al"));
            em.persist(dbs[0], new Owner("al"));
            em.persist(dbs[1], new Owner("bo"));
            try {
                // db3 is not on the server: the call throws a DatastoreException naming it, and
                // the open transaction still commits after.
                em.persist(new DatabaseImpl("db3", "localhost", port), new Owner("dee"));
                fail();
            } catch (DatastoreException expected) {
                assertTrue(expected.getMessage().contains("db3@localhost"));
            }
            em.getTransaction().commit();
            em.close();

            BralevoEntityManager reader = (BralevoEntityManager) emf.createEntityManager();
            // The result merges both databases in name order, descending: cy, bo, al, al.
            List<?> owners = reader.createQuery("SELECT o FROM Owner o ORDER BY o.name DESC").getResultList();
            StringBuilder found = new StringBuilder();
            for (Object owner : owners) {
                // Each owner is appended as name@index, where index is the position in dbs of the
                // database getDatabase reports for it.
                found.append(((Owner) owner).getName()).append('@')
                        .append(Arrays.asList(dbs).indexOf(reader.getDatabase(owner))).append(' ');
            }
            // The 13 characters are "cy@0 " (5), "bo@1 " (5) and "al@" (3). The two "al" owners
            // may come in either order, so their indexes are left unchecked.
            assertEquals("cy@0 bo@1 al@", found.substring(0, 13));
            // Four owners: the refused "dee" was not stored.
            assertEquals(4, owners.size());
            reader.close();
        } finally {
            emf.close();
            server.close();
        }
    }
}
