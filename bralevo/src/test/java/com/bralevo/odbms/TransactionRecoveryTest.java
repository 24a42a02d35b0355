/*
 * Leaves transactions prepared by a client that vanishes and checks that the next client resolves
 * them. The first test runs JPA over two databases on one StandInServer and aborts a commit after
 * phase one through GoneAfterPhase1. A new factory's first transaction must then find no Owner
 * objects and only active transactions. The second test prepares XA branches through one factory
 * and resolves them with XARecoveryResource. A third factory then reads the committed objects.
 */
package com.bralevo.odbms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.jpa.BralevoEntityManagerFactory;
import com.bralevo.jpa.Database;
import com.bralevo.jpa.core.BralevoEntityManagerImpl;
import com.bralevo.jpa.core.entities.Owner;
import com.bralevo.odbms.info.DBActivityInfo;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.util.DatabaseURLParser;
import com.bralevo.stub.server.StandInServer;

import java.io.IOException;
import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Transactions left prepared by a client that went away, found again by the next client: an
 * in-doubt two-phase commit at the next begin, an XA branch through XARecoveryResource.
 */
public class TransactionRecoveryTest {

    /** State of a transaction in the activity info that is neither prepared nor ended. */
    private static final int ACTIVE = 1;

    /**
     * url joins both databases of the one server with "|", the form passed as
     * bralevo.connectionURL.
     */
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

    /**
     * Each call builds a new JPA factory for the "core-test" unit over both databases; the first
     * test opens two of them to act as two clients.
     */
    private EntityManagerFactory open() {
        return Persistence.createEntityManagerFactory("core-test", Collections.singletonMap("bralevo.connectionURL", url));
    }

    /** Closes every connection of the two-phase commit once its first phase is done. */
    private static final class GoneAfterPhase1 implements TransactionCallbacks {
        /**
         * Closing every socket and then throwing stops the commit after phase one, with no
         * connection left to finish it. The IOException is wrapped because the callback may not
         * throw checked exceptions.
         */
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

        /**
         * The remaining callbacks do nothing, so only the phase-one hook changes the commit.
         */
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
        // gone is never closed, as if its client had died mid-commit.
        EntityManagerFactory gone = open();
        Database[] dbs = ((BralevoEntityManagerFactory) gone).getAllDatabases();
        BralevoEntityManagerImpl em = (BralevoEntityManagerImpl) gone.createEntityManager();
        em.getTransaction().begin();
        // One Owner in each database makes the transaction span both, so its commit runs in two
        // phases.
        em.persist(dbs[0], new Owner("ann"));
        em.persist(dbs[1], new Owner("bob"));
        em.flush();
        try {
            ((DatastoreManagerImp) em.getDatastoreManager()).commitTransaction(new GoneAfterPhase1());
            fail();
        } catch (IllegalStateException expected) {
        }

        // A second factory plays the next client; its first transaction is where the in-doubt one
        // has to be dealt with.
        EntityManagerFactory next = open();
        try {
            BralevoEntityManagerImpl em2 = (BralevoEntityManagerImpl) next.createEntityManager();
            em2.getTransaction().begin();
            // Zero Owner objects: neither persist survived, so the in-doubt commit was undone
            // rather than completed.
            assertEquals(0, em2.createQuery("SELECT o FROM Owner o").getResultList().size());
            DatastoreManager dm = em2.getDatastoreManager();
            // Every transaction still listed on either database must be ACTIVE, so none is left
            // prepared.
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

    @Test
    public void preparedXaBranchIsCommittedThroughXARecoveryResource() throws Exception {
        ConnectionInfo cinfo = new ConnectionInfo(DatabaseURLParser.parseURL("db1@localhost:" + server.getPort()), "user", "pw");
        DatastoreManagerFactory gone = new DatastoreManagerFactory(cinfo, null);
        DatastoreManager dm = gone.getDatastoreManager();
        DatastoreInfo db = dm.getPrimaryDatastoreInfo();
        dm.beginTransaction();
        UserSchemaModel model = new UserSchemaModel();
        UserSchemaClass person = new UserSchemaClass("Person", new UserSchemaClass[0], model, 1);
        UserSchemaField nameField = person.newField("name", String.class, 7);
        dm.getSchemaEditor().define(model, true, 0);
        dm.commitTransaction();
        DatastoreSchemaField name = nameField.getDatastoreSchemaField(db);

        // A second manager from the same factory, requested with true, supplies the XAResource for
        // the branch.
        DatastoreManager xaDm = gone.getDatastoreManager(true);
        XAResource branch = xaDm.getXAResources()[0];
        Xid xid = new RecoveryXid(7, new byte[]{1, 2}, new byte[]{3});
        branch.start(xid, XAResource.TMNOFLAGS);
        DatastoreObject ann = person.newInstance(xaDm, db);
        ann.writeObject(name, "ann");
        ann.incrementTimestamp();
        assertNull(xaDm.groupWriteObjects(new DatastoreObject[]{ann}, (short) 4));
        branch.end(xid, XAResource.TMSUCCESS);
        // The branch is prepared but never committed by this resource, so it is left for recovery.
        assertEquals(XAResource.XA_OK, branch.prepare(xid));

        // the recovery resource closes its factory once every branch it found is resolved
        XARecoveryResource recovery = new XARecoveryResource(new DatastoreManagerFactory(cinfo, null), cinfo);
        // A scan must be started explicitly; TMNOFLAGS alone is refused.
        try {
            recovery.recover(XAResource.TMNOFLAGS);
            fail();
        } catch (XAException expected) {
            // no recovery scan is open
        }
        // Starting and ending the scan in one call returns the prepared branches at once; exactly
        // one is expected, matched by its global transaction id.
        Xid[] found = recovery.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
        assertEquals(1, found.length);
        assertArrayEquals(xid.getGlobalTransactionId(), found[0].getGlobalTransactionId());
        // Commits the found branch in two-phase form, onePhase being false.
        recovery.commit(found[0], false);

        // a branch left prepared after that is found and committed by the same resource
        Xid later = new RecoveryXid(7, new byte[]{4}, new byte[]{5});
        // The same branch resource and manager are reused after recovery has committed the first
        // branch.
        branch.start(later, XAResource.TMNOFLAGS);
        DatastoreObject bob = person.newInstance(xaDm, db);
        bob.writeObject(name, "bob");
        bob.incrementTimestamp();
        assertNull(xaDm.groupWriteObjects(new DatastoreObject[]{bob}, (short) 4));
        branch.end(later, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, branch.prepare(later));
        // A new scan on the same recovery resource finds only the later branch, since the first is
        // already committed.
        found = recovery.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
        assertEquals(1, found.length);
        recovery.commit(found[0], false);

        // A third factory reads both objects, showing that both recovered commits reached the
        // server.
        DatastoreManagerFactory next = new DatastoreManagerFactory(cinfo, null);
        try {
            DatastoreManager reader = next.getDatastoreManager();
            reader.beginTransaction();
            DatastoreObject read = new DatastoreObject(ann.getLOID(), reader.getPrimaryDatastoreInfo());
            assertTrue(reader.readObject(read, DataStoreLockMode.NOLOCK, (short) 0));
            assertEquals("ann", read.readObject(name));
            read = new DatastoreObject(bob.getLOID(), reader.getPrimaryDatastoreInfo());
            assertTrue(reader.readObject(read, DataStoreLockMode.NOLOCK, (short) 0));
            assertEquals("bob", read.readObject(name));
            // Rolled back because it only read.
            reader.rollbackTransaction();
        } finally {
            next.close();
        }
    }
}
