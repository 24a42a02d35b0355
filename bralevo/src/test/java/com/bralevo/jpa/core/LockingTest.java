/*
 * Each test gets two fresh accounts with balances 100 and 200, plus two entity managers whose
 * resource-local transactions are already begun. The tests can therefore interleave reads, locks
 * and commits between them. balance() reads the committed value afterwards through a third entity
 * manager.
 */
package com.bralevo.jpa.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.jpa.core.entities.Account;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.LockTimeoutException;
import javax.persistence.OptimisticLockException;
import javax.persistence.RollbackException;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Two entity managers on the same accounts against the stand-in server: version conflicts,
 * pessimistic locks, and the rollback after a failed flush.
 */
public class LockingTest {

    @ClassRule
    public static final StandInDatabase db = new StandInDatabase();

    private Account a, b;
    private EntityManager first, second;

    @Before
    public void open() {
        // New accounts for every test, so a balance changed in one test never reaches another.
        a = new Account(100);
        b = new Account(200);
        db.persist(a, b);
        first = db.createEntityManager();
        second = db.createEntityManager();
        first.getTransaction().begin();
        second.getTransaction().begin();
    }

    @After
    public void close() {
        first.close();
        second.close();
    }

    private static long balance(Account account) {
        EntityManager em = db.createEntityManager();
        try {
            // A new entity manager, so the balance comes from the server and not from first's or
            // second's persistence context.
            return em.find(Account.class, account.getId()).getBalance();
        } finally {
            em.close();
        }
    }

    @Test
    public void theLaterCommitOfAConcurrentChangeFailsAndWritesNothing() {
        Account firstA = first.find(Account.class, a.getId());
        // Both managers hold a at the same state, and first then commits 150 before second writes.
        Account secondA = second.find(Account.class, a.getId());
        firstA.setBalance(150);
        first.getTransaction().commit();
        secondA.setBalance(50);
        second.find(Account.class, b.getId()).setBalance(250);
        try {
            // second's copy of a is stale, so its whole commit fails. b's 250 is dropped too
            // although b is not in conflict, leaving balances of 150 and 200.
            second.getTransaction().commit();
            fail();
        } catch (RollbackException e) {
            assertTrue(e.getCause() instanceof OptimisticLockException);
        }
        assertEquals(150, balance(a));
        assertEquals(200, balance(b));
    }

    @Test
    public void aLockConflictingWithAnotherTransactionsLockIsRefusedUntilThatTransactionEnds() {
        // Two read locks on a coexist, and second also takes a write lock on b.
        first.find(Account.class, a.getId(), LockModeType.PESSIMISTIC_READ);
        Account secondA = second.find(Account.class, a.getId(), LockModeType.PESSIMISTIC_READ);
        Account secondB = second.find(Account.class, b.getId(), LockModeType.PESSIMISTIC_WRITE);
        try {
            first.find(Account.class, b.getId(), LockModeType.PESSIMISTIC_READ);
            fail();
        } catch (LockTimeoutException e) {
            // read with write
        }
        try {
            second.lock(secondA, LockModeType.PESSIMISTIC_WRITE);
            fail();
        } catch (LockTimeoutException e) {
            // write with read
        }
        // Ending first's transaction releases its read lock on a, so the same upgrade now
        // succeeds, and a takes b's balance of 200.
        first.getTransaction().rollback();
        second.lock(secondA, LockModeType.PESSIMISTIC_WRITE);
        secondA.setBalance(secondB.getBalance());
        second.getTransaction().commit();
        assertEquals(200, balance(a));
    }

    @Test
    public void aFlushFailingOnAConcurrentChangeRollsTheTransactionBack() {
        // first reads a before second changes and commits it, so first's copy becomes stale.
        Account firstA = first.find(Account.class, a.getId());
        second.find(Account.class, a.getId()).setBalance(50);
        second.getTransaction().commit();
        firstA.setBalance(150);
        first.find(Account.class, b.getId()).setBalance(250);
        try {
            // The conflict appears at flush, before any commit, and marks the transaction
            // rollback-only.
            first.flush();
            fail();
        } catch (OptimisticLockException e) {
            assertTrue(first.getTransaction().getRollbackOnly());
        }
        try {
            first.getTransaction().commit();
            fail();
        } catch (RollbackException e) {
            // the stale state is not written
        }
        // Only second's write remains: a is 50, and b is unchanged at 200.
        assertEquals(50, balance(a));
        assertEquals(200, balance(b));
    }
}
