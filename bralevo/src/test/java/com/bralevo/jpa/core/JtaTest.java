/*
 * Runs the unit "jta-test" with transactions begun and ended directly on the JTA
 * TransactionManager, creating entity managers inside them. start() binds the manager in
 * LocalNamingContextFactory.BINDINGS before it creates the factory. endTransaction() rolls back
 * whatever a test leaves on the thread, and find() reads in a transaction of its own to show what
 * was actually committed.
 */
package com.bralevo.jpa.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.jpa.core.entities.Item;
import com.bralevo.jpa.core.entities.Owner;
import com.bralevo.stub.server.StandInServer;

import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Unit "jta-test" joined to Narayana's transaction manager, which the test binds in JNDI under
 * java:/TransactionManager, against the stand-in server.
 */
public class JtaTest {

    private static StandInServer server;
    private static BralevoEntityManagerFactoryImpl emf;
    private static TransactionManager tm;

    @BeforeClass
    public static void start() throws Exception {
        // Both property names point the Narayana object store at target/narayana.
        System.setProperty("com.arjuna.ats.arjuna.objectstore.objectStoreDir", "target/narayana");
        System.setProperty("ObjectStoreEnvironmentBean.objectStoreDir", "target/narayana");
        tm = com.arjuna.ats.jta.TransactionManager.transactionManager();
        // The manager is bound before the factory is created, so it is already present under this
        // name when the unit looks it up.
        LocalNamingContextFactory.BINDINGS.put("java:/TransactionManager", tm);
        server = new StandInServer(0, "jtatest");
        // The connection URL reads the port back from the server. The cast to
        // BralevoEntityManagerFactoryImpl gives tests access to openedEntityManagers.
        emf = (BralevoEntityManagerFactoryImpl) Persistence.createEntityManagerFactory("jta-test",
                Collections.singletonMap("bralevo.connectionURL", "jtatest@localhost:" + server.getPort()));
    }

    @AfterClass
    public static void stop() throws Exception {
        emf.close();
        server.close();
    }

    /** A failed test leaves no transaction behind on the thread. */
    @After
    public void endTransaction() throws Exception {
        if (tm.getTransaction() != null) {
            tm.rollback();
        }
    }

    /** Looks the owner up in a transaction of its own. */
    private static Owner find(long id) throws Exception {
        tm.begin();
        EntityManager em = emf.createEntityManager();
        try {
            // Returns null when nothing with this id was committed, which the tests use to check
            // that a rollback discarded work.
            return em.find(Owner.class, id);
        } finally {
            em.close();
            tm.rollback();
        }
    }

    @Test
    public void commitStoresTheWorkAndRollbackDiscardsIt() throws Exception {
        tm.begin();
        EntityManager em = emf.createEntityManager();
        Owner ann = new Owner("ann");
        // hammer references ann, and both are persisted before the commit.
        Item hammer = new Item("hammer", 1, 2L, 3.0, true, null, null, null, ann);
        em.persist(ann);
        em.persist(hammer);
        tm.commit();
        em.close();

        tm.begin();
        em = emf.createEntityManager();
        Owner bob = new Owner("bob");
        em.persist(bob);
        // flush sends bob to the server before the rollback, so the rollback has to discard work
        // already written, not just pending changes.
        em.flush();
        tm.rollback();
        em.close();

        tm.begin();
        em = emf.createEntityManager();
        assertEquals("ann", em.find(Item.class, hammer.getId()).getOwner().getName());
        em.close();
        tm.rollback();
        // bob received an id at persist even though his transaction was rolled back.
        assertNull(find(bob.getId()));
    }

    @Test
    public void callbackExceptionMarksTheJtaTransactionRollbackOnly() throws Exception {
        tm.begin();
        EntityManager em = emf.createEntityManager();
        Owner kept = new Owner("kept");
        em.persist(kept);
        try {
            // An owner without a name fails on persist, and the message sits on the exception's
            // cause.
            em.persist(new Owner(null));
            fail();
        } catch (PersistenceException expected) {
            assertEquals("an owner needs a name", expected.getCause().getMessage());
        }
        // The failure marks the JTA transaction rollback-only, so commit throws and kept,
        // persisted earlier in the same transaction, is not stored either.
        assertEquals(Status.STATUS_MARKED_ROLLBACK, tm.getStatus());
        try {
            tm.commit();
            fail();
        } catch (RollbackException expected) {
        }
        em.close();
        assertNull(find(kept.getId()));
    }

    @Test
    public void entityManagerClosedInsideTheTransactionEndsWithIt() throws Exception {
        tm.begin();
        EntityManager em = emf.createEntityManager();
        Owner cy = new Owner("cy");
        em.persist(cy);
        // Closing inside the transaction ends the entity manager for its caller, but the factory
        // keeps it in openedEntityManagers until the commit. The commit still stores cy.
        em.close();
        assertFalse(em.isOpen());
        assertTrue(emf.openedEntityManagers.contains(em));
        tm.commit();
        assertFalse(emf.openedEntityManagers.contains(em));
        assertEquals("cy", find(cy.getId()).getName());
    }

    @Test(expected = IllegalStateException.class)
    public void getTransactionIsRefused() {
        // No transaction is begun here; a JTA entity manager refuses getTransaction in any case.
        emf.createEntityManager().getTransaction();
    }
}
