/*
 * Each test starts its own StandInServer with a database "mon". open() creates the unit
 * "core-test" with its connection URL pointed at a given database on that server's port. One test
 * reads connection statistics and activity info during a transaction and after its commit. The
 * other creates a database, stores and reads an owner in it, removes it, and then checks that
 * opening it and creating a malformed URL both fail.
 */
package com.bralevo.jpa.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.admin.ServerAdministration;
import com.bralevo.admin.ServerAdministrationException;
import com.bralevo.jpa.core.entities.Owner;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.info.DBActivityInfo;
import com.bralevo.stub.server.StandInServer;

import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Statistics and activity info of a unit at work, and databases created and removed through
 * com.bralevo.admin.ServerAdministration, all against the stand-in server.
 */
public class MonitoringAndAdministrationTest {

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = new StandInServer(0, "mon");
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private EntityManagerFactory open(String database) {
        return Persistence.createEntityManagerFactory("core-test",
                Collections.singletonMap("bralevo.connectionURL", database + "@localhost:" + server.getPort()));
    }

    @Test
    public void statisticsAndActivityInfoAfterSomeWork() {
        EntityManagerFactory emf = open("mon");
        try {
            BralevoEntityManagerImpl em = (BralevoEntityManagerImpl) emf.createEntityManager();
            em.getTransaction().begin();
            em.persist(new Owner("ann"));
            em.persist(new Owner("bob"));
            // The flush sends the two owners while the transaction is still open, so the counts
            // below are taken with work pending.
            em.flush();
            DatastoreManager dm = em.getDatastoreManager();
            DatastoreManagerFactory dmf = ((BralevoEntityManagerFactoryImpl) emf).getDatastoreManagerFactory();
            // During the transaction the unit's single connection is both opened and in use.
            assertTrue(dmf.getConnectionStatistics()[0].toString().contains("mon@localhost: opened=1, inUse=1,"));
            DBActivityInfo activity = dm.getActivityInfo(null, null, null, dm.getPrimaryDatastoreInfo());
            assertEquals(1, activity.getNumTransactions());
            // With two owners flushed, the server reports one transaction holding two locks over
            // one connection.
            assertEquals(2, activity.getNumLocks());
            assertEquals(1, activity.getNumConnections());
            // The only connection and the only transaction share the same session name.
            assertEquals(activity.getConnectInfo()[0].getSessionName(), activity.getTransactionInfo()[0].getSessionName());
            em.getTransaction().commit();
            // After commit the connection stays opened but is no longer in use.
            assertTrue(dmf.getConnectionStatistics()[0].toString().contains("opened=1, inUse=0,"));
            try {
                dm.setDbParameter("lock_wait_timeout", "5", false, dm.getPrimaryDatastoreInfo());
                fail();
            } catch (DatastoreException expected) {
                // only inside a transaction
            }
            em.close();
        } finally {
            emf.close();
        }
    }

    @Test
    public void createdDatabaseTakesEntitiesUntilItIsRemoved() throws Exception {
        String url = "fresh@localhost:" + server.getPort();
        // The database exists only after createDatabase has run.
        assertFalse(ServerAdministration.verifyDatabaseExists(url));
        ServerAdministration.createDatabase(url);
        assertTrue(ServerAdministration.verifyDatabaseExists(url));

        EntityManagerFactory emf = open("fresh");
        Owner ann = new Owner("ann");
        try {
            EntityManager em = emf.createEntityManager();
            em.getTransaction().begin();
            em.persist(ann);
            em.getTransaction().commit();
            em.close();
            // A second entity manager, so the owner is read back from the new database rather than
            // from the first manager's context.
            em = emf.createEntityManager();
            assertEquals("ann", em.find(Owner.class, ann.getId()).getName());
            em.close();
        } finally {
            emf.close();
        }

        ServerAdministration.removeDatabase(url);
        assertFalse(ServerAdministration.verifyDatabaseExists(url));
        try {
            // After removal, even creating the factory for "fresh" fails.
            open("fresh");
            fail();
        } catch (PersistenceException expected) {
        }
        try {
            // A port that is not a number makes the whole URL invalid, and the message quotes the
            // URL in full.
            ServerAdministration.createDatabase("fresh@localhost:port");
            fail();
        } catch (ServerAdministrationException expected) {
            assertEquals("Invalid database name: 'fresh@localhost:port'", expected.getMessage());
        }
    }
}
