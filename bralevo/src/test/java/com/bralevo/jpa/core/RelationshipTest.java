/*
 * customer() builds a customer with two purchases, the given tags, an optional favourite and three
 * notes. The tests persist these through the class-wide database and then reopen them in a new
 * entity manager to read or change their collections. Changes made inside a transaction are
 * checked by reading the customer again in another entity manager after commit. Further tests
 * cover what remove cascades to, a merge that lists one purchase twice, and access to unloaded
 * collections after detach.
 */
package com.bralevo.jpa.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.jpa.core.shop.Customer;
import com.bralevo.jpa.core.shop.Purchase;
import com.bralevo.jpa.core.shop.Tag;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.PersistenceUnitUtil;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * One-to-many with cascade, many-to-many as a set and a map, and a list of basic values, read
 * lazily, changed in place and removed, against the stand-in server.
 */
public class RelationshipTest {

    /**
     * Shared by all tests; each test persists its own customers and tags and reads only those.
     */
    @ClassRule
    public static final StandInDatabase db = new StandInDatabase();

    /**
     * Purchases a (1.10, 1) and b (2.20, 10) are added in that order. The first tag, if any,
     * becomes the favourite under "first". The notes are pear, apple, fig, unsorted, so a later
     * sort shows in the stored order.
     */
    private static Customer customer(String name, Tag... tags) {
        Customer customer = new Customer(name);
        customer.getPurchases().add(new Purchase("a", new BigDecimal("1.10"), BigInteger.ONE));
        customer.getPurchases().add(new Purchase("b", new BigDecimal("2.20"), BigInteger.TEN));
        customer.getTags().addAll(Arrays.asList(tags));
        if (tags.length > 0) {
            customer.getFavourites().put("first", tags[0]);
        }
        customer.getNotes().addAll(Arrays.asList("pear", "apple", "fig"));
        return customer;
    }

    @Test
    public void collectionsNotLoadedYetAnswerFromTheStoredState() {
        Tag red = new Tag("red");
        Tag blue = new Tag("blue");
        Customer ann = customer("ann", red, blue);
        Customer bob = customer("bob", red);
        // Tags are persisted together with the customers, and red is shared by ann and bob.
        db.persist(red, blue, ann, bob);

        EntityManager em = db.createEntityManager();
        try {
            PersistenceUnitUtil util = em.getEntityManagerFactory().getPersistenceUnitUtil();
            Customer found = em.find(Customer.class, ann.getId());
            // Right after find, tags and favourites are not loaded, yet the calls below still
            // answer from the stored state.
            assertFalse(util.isLoaded(found, "tags"));
            assertFalse(util.isLoaded(found, "favourites"));
            assertEquals(2, found.getTags().stream().count());
            // getOrDefault returns the stored red rather than the default blue, so the key was
            // found.
            assertEquals("red", found.getFavourites().getOrDefault("first", blue).getName());
            // List order is kept: purchases a then b, and the notes as they were inserted.
            assertEquals(Arrays.asList("a", "b"), Arrays.asList(found.getPurchases().get(0).getLabel(), found.getPurchases().get(1).getLabel()));
            assertEquals(Arrays.asList("pear", "apple", "fig"), found.getNotes());
            // The red tag reached through bob's tags is found among ann's tags, both read in this
            // entity manager.
            Tag shared = em.find(Customer.class, bob.getId()).getTags().iterator().next();
            assertEquals("red", shared.getName());
            assertEquals(true, found.getTags().contains(shared));
        } finally {
            em.close();
        }
    }

    @Test
    public void changesToLoadedCollectionsAreWrittenAtCommit() {
        Tag red = new Tag("red");
        Customer ann = customer("ann", red);
        db.persist(red, ann);

        EntityManager em = db.createEntityManager();
        try {
            em.getTransaction().begin();
            Customer found = em.find(Customer.class, ann.getId());
            // Touches the notes first, so the in-place sort below works on a loaded list.
            found.getNotes().size();
            // The sort gives apple, fig, pear, which is checked after commit.
            Collections.sort(found.getNotes());
            // Removes purchase a, leaving only b.
            found.getPurchases().removeIf(purchase -> purchase.getLabel().equals("a"));
            // Maps "second" to the same red tag as "first".
            found.getFavourites().putIfAbsent("second", found.getFavourites().get("first"));
            em.getTransaction().commit();
        } finally {
            em.close();
        }

        em = db.createEntityManager();
        try {
            Customer found = em.find(Customer.class, ann.getId());
            assertEquals(Arrays.asList("apple", "fig", "pear"), found.getNotes());
            assertEquals(1, found.getPurchases().size());
            assertEquals("b", found.getPurchases().get(0).getLabel());
            assertEquals("red", found.getFavourites().get("second").getName());
        } finally {
            em.close();
        }
    }

    @Test
    public void newEntityPutIntoAMapComparedByIdIsStored() {
        Tag red = new Tag("red");
        Tag blue = new Tag("blue");
        Customer ann = customer("ann", red);
        // pairs maps one tag to another, here red to blue.
        ann.getPairs().put(red, blue);
        db.persist(red, blue, ann);

        EntityManager em = db.createEntityManager();
        try {
            em.getTransaction().begin();
            Tag key = em.find(Tag.class, blue.getId());
            // blue, loaded here, becomes a key mapped to a new pink tag that is never persisted
            // directly.
            em.find(Customer.class, ann.getId()).getPairs().put(key, new Tag("pink"));
            em.getTransaction().commit();
        } finally {
            em.close();
        }

        em = db.createEntityManager();
        try {
            // This key is another Tag instance, loaded in a new entity manager, yet the lookup
            // still finds pink.
            Tag key = em.find(Tag.class, blue.getId());
            assertEquals("pink", em.find(Customer.class, ann.getId()).getPairs().get(key).getName());
        } finally {
            em.close();
        }
    }

    @Test
    public void entrySetValueThroughToArrayIsWrittenAtCommit() {
        Tag red = new Tag("red");
        Tag blue = new Tag("blue");
        Customer ann = customer("ann", red);
        db.persist(red, blue, ann);

        EntityManager em = db.createEntityManager();
        try {
            em.getTransaction().begin();
            Customer found = em.find(Customer.class, ann.getId());
            // The array holds the map's own entries, so setValue on one of them changes
            // favourites. ann has the single favourite "first".
            Object[] entries = found.getFavourites().entrySet().toArray();
            ((Map.Entry<String, Tag>) entries[0]).setValue(em.find(Tag.class, blue.getId()));
            em.getTransaction().commit();
        } finally {
            em.close();
        }

        em = db.createEntityManager();
        try {
            assertEquals("blue", em.find(Customer.class, ann.getId()).getFavourites().get("first").getName());
        } finally {
            em.close();
        }
    }

    @Test
    public void retainAllOfTwoSetsComparedByIdIsWrittenAtCommit() {
        Tag red = new Tag("red");
        Tag blue = new Tag("blue");
        Customer ann = customer("ann");
        // ann's badges are red and blue, and bob's are only red.
        ann.getBadges().addAll(Arrays.asList(red, blue));
        Customer bob = customer("bob");
        bob.getBadges().add(red);
        db.persist(red, blue, ann, bob);

        EntityManager em = db.createEntityManager();
        try {
            em.getTransaction().begin();
            Customer found = em.find(Customer.class, ann.getId());
            // Keeps only the badges also in bob's set, loaded in the same entity manager, so one
            // badge remains.
            found.getBadges().retainAll(em.find(Customer.class, bob.getId()).getBadges());
            em.getTransaction().commit();
        } finally {
            em.close();
        }

        em = db.createEntityManager();
        try {
            assertEquals(1, em.find(Customer.class, ann.getId()).getBadges().size());
        } finally {
            em.close();
        }
    }

    @Test
    public void removeAllElementsOfAVectorNotLoadedYetIsWrittenAtCommit() {
        Tag red = new Tag("red");
        Customer ann = customer("ann", red);
        // history holds red before the customer is stored.
        ann.getHistory().add(red);
        db.persist(red, ann);

        EntityManager em = db.createEntityManager();
        try {
            em.getTransaction().begin();
            // history has not been loaded yet when removeAllElements clears it.
            em.find(Customer.class, ann.getId()).getHistory().removeAllElements();
            em.getTransaction().commit();
        } finally {
            em.close();
        }

        em = db.createEntityManager();
        try {
            assertEquals(0, em.find(Customer.class, ann.getId()).getHistory().size());
        } finally {
            em.close();
        }
    }

    @Test
    public void removeCascadesToPurchasesButNotToTags() {
        Tag tag = new Tag("green");
        Customer ann = customer("ann", tag);
        db.persist(tag, ann);
        // The purchase id exists once persist has returned, and is kept for the check after
        // removal.
        long purchase = ann.getPurchases().get(0).getId();

        EntityManager em = db.createEntityManager();
        try {
            em.getTransaction().begin();
            Customer found = em.find(Customer.class, ann.getId());
            em.remove(found);
            assertFalse(em.contains(found));
            // Inside the transaction the removed customer is no longer managed, and find already
            // returns null before commit.
            assertNull(em.find(Customer.class, ann.getId()));
            em.getTransaction().commit();
        } finally {
            em.close();
        }

        em = db.createEntityManager();
        try {
            assertNull(em.find(Customer.class, ann.getId()));
            // The purchase was removed together with its customer, but the tag was not.
            assertNull(em.find(Purchase.class, purchase));
            assertNotNull(em.find(Tag.class, tag.getId()));
        } finally {
            em.close();
        }
    }

    @Test
    public void mergeOfANewObjectListingANewPurchaseTwiceStoresNoEmptyPurchase() {
        Customer ann = new Customer("ann");
        Purchase twice = new Purchase("twice", BigDecimal.ONE, BigInteger.ONE);
        ann.getPurchases().add(twice);
        // The same new purchase is added twice to one list.
        ann.getPurchases().add(twice);

        EntityManager em = db.createEntityManager();
        try {
            em.getTransaction().begin();
            em.merge(ann);
            em.getTransaction().commit();
            // twice carries units of 1, so any stored purchase with null units would come from the
            // repeated entry; the query finds none.
            assertTrue(em.createQuery("SELECT p FROM Purchase p WHERE p.units IS NULL").getResultList().isEmpty());
        } finally {
            em.close();
        }
    }

    @Test
    public void unloadedCollectionOfADetachedObjectRefusesAccess() {
        Customer ann = customer("ann", new Tag("grey"));
        // The grey tag is persisted before the customer that refers to it.
        db.persist(ann.getTags().iterator().next(), ann);

        EntityManager em = db.createEntityManager();
        try {
            Customer found = em.find(Customer.class, ann.getId());
            // The customer is detached before its tags or favourites are touched, so both stay
            // unloaded.
            em.detach(found);
            try {
                // Reading unloaded tags or favourites of the detached customer throws
                // PersistenceException, both through a stream and through computeIfAbsent.
                found.getTags().stream().count();
                fail();
            } catch (PersistenceException expected) {
            }
            try {
                found.getFavourites().computeIfAbsent("x", key -> null);
                fail();
            } catch (PersistenceException expected) {
            }
        } finally {
            em.close();
        }
    }
}
