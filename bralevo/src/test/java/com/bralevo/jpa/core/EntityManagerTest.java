/*
 * Round-trips Item and Owner entities through persist, find, merge, remove, refresh and rollback.
 * Each test stores its own objects through db and checks them in a fresh EntityManager, so the
 * results reflect stored state rather than the objects in memory. The helper item builds an Item
 * with fixed values except for name and quantity. The helper find looks an item up in a
 * short-lived EntityManager.
 */
package com.bralevo.jpa.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bralevo.jpa.core.entities.Category;
import com.bralevo.jpa.core.entities.Item;
import com.bralevo.jpa.core.entities.Owner;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.EntityManager;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Persist, find, merge, remove, refresh and rollback through Persistence.createEntityManagerFactory
 * against the stand-in server.
 */
public class EntityManagerTest {

    @ClassRule
    public static final StandInDatabase db = new StandInDatabase();

    private static Item item(String name, int quantity) {
        // Fixed values: stock 10, price 1.5, active, created at 5000 ms, FOOD, amount 2.50 and no
        // owner.
        return new Item(name, quantity, 10L, 1.5, true, new Date(5000L), Category.FOOD, new BigDecimal("2.50"), null);
    }

    @Test
    public void persistedBasicTypesAreFoundInAFreshEntityManager() {
        Owner owner = new Owner("ann");
        // Edge values: a negative quantity, a stock beyond the int range, a fractional price, a
        // date with milliseconds and a negative decimal with three places.
        Item a = new Item("hammer", -3, 40000000000L, 9.75, true, new Date(1234567890123L), Category.TOOL,
                new BigDecimal("-12.345"), owner);
        // Second set of edges: an empty name, Integer.MAX_VALUE, Long.MIN_VALUE, the epoch, a
        // decimal too large for a long, and a null owner.
        Item b = new Item("", Integer.MAX_VALUE, Long.MIN_VALUE, -0.5, false, new Date(0L), Category.BOOK,
                new BigDecimal("100000000000000000000.01"), null);
        db.persist(a, b);
        // Persist assigns each item a nonzero id, and the two ids differ.
        assertTrue(a.getId() != 0 && b.getId() != a.getId());

        EntityManager em = db.createEntityManager();
        try {
            Item foundA = em.find(Item.class, a.getId());
            // The fresh EntityManager returns a new instance, so the asserts below test stored
            // values, not the original object.
            assertNotSame(a, foundA);
            assertEquals("hammer", foundA.getName());
            assertEquals(-3, foundA.getQuantity());
            assertEquals(40000000000L, foundA.getStock());
            // A delta of 0.0 demands exact equality, which holds because 9.75 is exact in binary.
            assertEquals(9.75, foundA.getPrice(), 0.0);
            assertTrue(foundA.isActive());
            assertEquals(1234567890123L, foundA.getCreated().getTime());
            assertEquals(Category.TOOL, foundA.getCategory());
            // BigDecimal.equals also compares scale, so -12.345 must come back with scale 3.
            assertEquals(new BigDecimal("-12.345"), foundA.getAmount());
            assertEquals("ann", foundA.getOwner().getName());
            // The owner reference survives the round trip with the same id.
            assertEquals(owner.getId(), foundA.getOwner().getId());

            Item foundB = em.find(Item.class, b.getId());
            assertEquals("", foundB.getName());
            assertEquals(Integer.MAX_VALUE, foundB.getQuantity());
            assertEquals(Long.MIN_VALUE, foundB.getStock());
            assertEquals(-0.5, foundB.getPrice(), 0.0);
            assertFalse(foundB.isActive());
            assertEquals(0L, foundB.getCreated().getTime());
            assertEquals(Category.BOOK, foundB.getCategory());
            assertEquals(new BigDecimal("100000000000000000000.01"), foundB.getAmount());
            assertNull(foundB.getOwner());

            // An id with no stored item gives null rather than an exception.
            assertNull(em.find(Item.class, a.getId() + 1000));
        } finally {
            em.close();
        }
    }

    @Test
    public void mergeOfADetachedCopyStoresItsChanges() {
        Item item = item("before", 4);
        db.persist(item);
        item.setName("after");

        EntityManager em = db.createEntityManager();
        try {
            em.getTransaction().begin();
            // merge returns a managed copy. The detached argument stays unmanaged, as the next
            // three assertions show.
            Item managed = em.merge(item);
            assertNotSame(item, managed);
            assertTrue(em.contains(managed));
            assertFalse(em.contains(item));
            em.getTransaction().commit();
        } finally {
            em.close();
        }
        // Checked in another EntityManager: the name change reached the store, and the untouched
        // quantity kept 4.
        Item found = find(item.getId());
        assertEquals("after", found.getName());
        assertEquals(4, found.getQuantity());
    }

    @Test
    public void cloneOfAManagedEntityIsNotManaged() {
        Owner owner = new Owner("cloned");
        db.persist(owner);

        EntityManager em = db.createEntityManager();
        try {
            Owner managed = em.find(Owner.class, owner.getId());
            // The clone copies the state but is not tracked by the persistence context.
            Owner copy = managed.clone();
            assertNotSame(managed, copy);
            assertEquals("cloned", copy.getName());
            assertTrue(em.contains(managed));
            assertFalse(em.contains(copy));
        } finally {
            em.close();
        }
    }

    @Test
    public void removedEntityIsGone() {
        Item item = item("doomed", 1);
        db.persist(item);

        EntityManager em = db.createEntityManager();
        try {
            em.getTransaction().begin();
            // remove needs a managed instance, hence the find in the same EntityManager.
            em.remove(em.find(Item.class, item.getId()));
            em.getTransaction().commit();
        } finally {
            em.close();
        }
        // A null from a fresh lookup confirms the row was deleted at commit.
        assertNull(find(item.getId()));
    }

    @Test
    public void refreshReadsTheStoredState() {
        Item item = item("shared", 1);
        db.persist(item);

        EntityManager em = db.createEntityManager();
        try {
            em.getTransaction().begin();
            Item mine = em.find(Item.class, item.getId());

            // A second EntityManager changes the quantity and commits while mine still holds the
            // old state.
            EntityManager other = db.createEntityManager();
            try {
                other.getTransaction().begin();
                other.find(Item.class, item.getId()).setQuantity(2);
                other.getTransaction().commit();
            } finally {
                other.close();
            }
            // mine still shows 1, the value read before the other commit.
            assertEquals(1, mine.getQuantity());
            mine.setName("local change");
            // refresh overwrites mine with the stored state, taking in the other commit and
            // dropping the local name change.
            em.refresh(mine);
            assertEquals(2, mine.getQuantity());
            assertEquals("shared", mine.getName());
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }

    @Test
    public void rollbackDiscardsChanges() {
        Item item = item("kept", 7);
        db.persist(item);
        Item added = item("never", 8);

        EntityManager em = db.createEntityManager();
        try {
            em.getTransaction().begin();
            Item managed = em.find(Item.class, item.getId());
            managed.setQuantity(70);
            em.persist(added);
            // flush writes the update and the insert inside the transaction, so the rollback must
            // undo written changes, not only pending ones.
            em.flush();
            em.getTransaction().rollback();
            // Rollback detaches the objects the EntityManager was managing.
            assertFalse(em.contains(managed));
        } finally {
            em.close();
        }
        // Both changes are gone: the quantity is back to 7, and the query finds no item named
        // never.
        assertEquals(7, find(item.getId()).getQuantity());
        EntityManager check = db.createEntityManager();
        try {
            assertTrue(check.createQuery("SELECT i FROM Item i WHERE i.name = 'never'").getResultList().isEmpty());
        } finally {
            check.close();
        }
    }

    /**
     * Opens and closes its own EntityManager, so the returned Item is detached. It is null when no
     * item has this id.
     */
    private static Item find(long id) {
        EntityManager em = db.createEntityManager();
        try {
            return em.find(Item.class, id);
        } finally {
            em.close();
        }
    }
}
