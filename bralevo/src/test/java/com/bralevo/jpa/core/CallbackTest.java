/*
 * Records each lifecycle callback as a string in the static list CustomerListener.EVENTS, then
 * compares that list with the expected sequence. The list is static and the database rule spans
 * the class, so forget clears it before every test. The third test checks the failure path, where
 * a throwing callback surfaces as a PersistenceException.
 */
package com.bralevo.jpa.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.jpa.core.shop.Customer;
import com.bralevo.jpa.core.shop.CustomerListener;

import java.util.Arrays;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Entity callbacks, an entity listener and the default listener of orm.xml, in the order the
 * specification gives them, against the stand-in server.
 */
public class CallbackTest {

    @ClassRule
    public static final StandInDatabase db = new StandInDatabase();

    @Before
    public void forget() {
        CustomerListener.EVENTS.clear();
    }

    @Test
    public void callbacksRunInOrderThroughTheLifecycle() {
        Customer ann = new Customer("ann");
        db.persist(ann);
        // Persisting fills in the code from the name, here C-ann for ann.
        assertEquals("C-ann", ann.getCode());
        // Default listener first, then the entity listener, then the entity's own method. In this
        // sequence only the listener logs postPersist.
        assertEquals(Arrays.asList("default:prePersist", "listener:prePersist", "entity:prePersist", "listener:postPersist"),
                CustomerListener.EVENTS);

        // Cleared again so the next assertion sees only the events of the update and the remove.
        CustomerListener.EVENTS.clear();
        EntityManager em = db.createEntityManager();
        try {
            em.getTransaction().begin();
            Customer found = em.find(Customer.class, ann.getId());
            found.setName("anna");
            em.getTransaction().commit();
            em.getTransaction().begin();
            em.remove(em.find(Customer.class, ann.getId()));
            em.getTransaction().commit();
        } finally {
            em.close();
        }
        // Expects postLoad for each of the two finds, preUpdate from the name change at the first
        // commit, and postRemove from the default listener for the remove.
        assertEquals(Arrays.asList("listener:postLoad", "entity:preUpdate", "listener:postLoad", "default:postRemove"),
                CustomerListener.EVENTS);
    }

    @Test
    public void mergeOfANewObjectRunsPrePersistOnTheCopiedState() {
        EntityManager em = db.createEntityManager();
        long id;
        try {
            em.getTransaction().begin();
            // merge of a new object persists a managed copy, so the callbacks set the code on the
            // returned object.
            Customer managed = em.merge(new Customer("bea"));
            assertEquals("C-bea", managed.getCode());
            em.getTransaction().commit();
            id = managed.getId();
        } finally {
            em.close();
        }
        // Exactly the same four events as a plain persist.
        assertEquals(Arrays.asList("default:prePersist", "listener:prePersist", "entity:prePersist", "listener:postPersist"),
                CustomerListener.EVENTS);
        em = db.createEntityManager();
        try {
            // Read back in a fresh EntityManager to confirm the code was stored, not just set in
            // memory.
            assertEquals("C-bea", em.find(Customer.class, id).getCode());
        } finally {
            em.close();
        }
    }

    @Test
    public void failingCallbackMarksTheTransactionForRollback() {
        EntityManager em = db.createEntityManager();
        try {
            em.getTransaction().begin();
            try {
                // A null name makes a callback throw IllegalStateException, which reaches the
                // caller wrapped in a PersistenceException.
                em.persist(new Customer(null));
                fail();
            } catch (PersistenceException expected) {
                assertTrue(expected.getCause() instanceof IllegalStateException);
            }
            // After the failure the transaction is marked rollback-only, so it is rolled back
            // before close.
            assertTrue(em.getTransaction().getRollbackOnly());
            em.getTransaction().rollback();
        } finally {
            em.close();
        }
    }
}
