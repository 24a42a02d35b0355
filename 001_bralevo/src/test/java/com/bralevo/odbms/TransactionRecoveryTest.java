package com.bralevo.odbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bralevo.jpa.BralevoEntityManagerFactory;
import com.bralevo.jpa.Database;
import com.bralevo.jpa.core.BralevoEntityManagerImpl;
import com.bralevo.jpa.core.entities.Owner;
import com.bralevo.odbms.info.DBActivityInfo;
import com.bralevo.stub.server.StandInServer;

import java.io.IOException;
import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Transactions left prepared by a client that went away, found again by the next client.
 */
public class TransactionRecoveryTest {

    /** State of a transaction in the activity info that is neither prepared nor ended. */
    private static final int ACTIVE = 1;

    private StandInServer server;
    private String url;

    @Before
    public void start() throws Exception {
        server = new StandInServer(0, "db1", "db2");
        url = "db1@localhost:" + server.getPort() + "|db2@localhost:" + server.getPort();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private EntityManagerFactory open() {
        return Persistence.createEntityManagerFactory("core-test", Collections.singletonMap("bralevo.connectionURL", url));
    }

    /** Closes every connection of the two-phase commit once its first phase is done. */
    private static final class GoneAfterPhase1 implements TransactionCallbacks {
        public void afterPhase1Commit(Connection coordinator, Connection[] participants) {
            try {
                coordinator.getSocketChannel(0).close();
                for (Connection participant : participants) {
                    participant.getSocketChannel(0).close();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("gone");
        }

        public void beforeCommit(Connection coordinator, Connection[] participants) {
        }

        public void afterCommitLog(Connection coordinator, Connection[] participants) {
        }

        public void afterPhase2Commit(Connection coordinator, Connection[] participants) {
        }

        public void afterCommitDoneLog(Connection coordinator, Connection[] participants) {
        }

        public void afterCommit(Connection coordinator, Connection[] participants) {
        }

        public void beforeRollback(Connection coordinator, Connection[] participants) {
        }

        public void afterRollback(Connection coordinator, Connection[] participants) {
        }
    }

    @Test
    public void inDoubtTwoPhaseCommitIsRolledBackOnceAtTheNextBegin() throws Exception {
        EntityManagerFactory gone = open();
        Database[] dbs = ((BralevoEntityManagerFactory) gone).getAllDatabases();
        BralevoEntityManagerImpl em = (BralevoEntityManagerImpl) gone.createEntityManager();
        em.getTransaction().begin();
        em.persist(dbs[0], new Owner("ann"));
        em.persist(dbs[1], new Owner("bob"));
        em.flush();
        try {
            ((DatastoreManagerImp) em.getDatastoreManager()).commitTransaction(new GoneAfterPhase1());
            fail();
        } catch (IllegalStateException expected) {
        }

        EntityManagerFactory next = open();
        try {
            BralevoEntityManagerImpl em2 = (BralevoEntityManagerImpl) next.createEntityManager();
            em2.getTransaction().begin();
            assertEquals(0, em2.createQuery("SELECT o FROM Owner o").getResultList().size());
            DatastoreManager dm = em2.getDatastoreManager();
            for (DatastoreInfo db : dm.getAllDatastoreInfo()) {
                DBActivityInfo activity = dm.getActivityInfo(null, null, null, db);
                for (int i = 0; i < activity.getNumTransactions(); i++) {
                    assertEquals(ACTIVE, activity.getTransactionInfo()[i].getState());
                }
            }
            em2.getTransaction().rollback();
        } finally {
            next.close();
        }
    }
}
