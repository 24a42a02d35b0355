/*
 * Checks the shared level 2 cache and the PersistenceUnitUtil load state through the JPA API. Each
 * test stores fresh objects through db. It then inspects them in a new EntityManager that it
 * closes in finally. The class rule builds the database once with the constructor's two arguments,
 * and both tests share it.
 */
package com.bralevo.jpa.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.jpa.core.shop.Customer;
import com.bralevo.jpa.core.shop.Tag;

import javax.persistence.Cache;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceUnitUtil;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The level 2 cache and the load state of entities and their attributes, against the stand-in
 * server.
 */
public class CacheTest {

    /**
     * Shared by both tests, so each creates its own objects and asserts only on their ids, never
     * on the cache being empty.
     */
    @ClassRule
    public static final StandInDatabase db = new StandInDatabase("bralevo.level2Cache", "prototype");

    @Test
    public void evictOfAClassDropsOnlyItsObjects() {
        Customer ann = new Customer("ann");
        Customer bob = new Customer("bob");
        Tag tag = new Tag("red");
        db.persist(ann, bob, tag);

        EntityManager em = db.createEntityManager();
        try {
            Cache cache = em.getEntityManagerFactory().getCache();
            assertTrue(cache.contains(Customer.class, ann.getId()));
            assertTrue(cache.contains(Customer.class, bob.getId()));
            assertTrue(cache.contains(Tag.class, tag.getId()));
            // Evicts every cached Customer, the two just stored among them, but keeps the Tag
            // entry.
            cache.evict(Customer.class);
            assertFalse(cache.contains(Customer.class, ann.getId()));
            assertFalse(cache.contains(Customer.class, bob.getId()));
            assertTrue(cache.contains(Tag.class, tag.getId()));
            // A find after eviction reads bob from the store and puts him back in the cache, as
            // the next assertion shows.
            assertEquals("bob", em.find(Customer.class, bob.getId()).getName());
            assertTrue(cache.contains(Customer.class, bob.getId()));
        } finally {
            em.close();
        }
    }

    @Test
    public void loadStateOfHollowAndLoadedObjects() {
        Tag tag = new Tag("blue");
        Customer ann = new Customer("ann");
        ann.getTags().add(tag);
        db.persist(tag, ann);

        EntityManager em = db.createEntityManager();
        try {
            PersistenceUnitUtil util = em.getEntityManagerFactory().getPersistenceUnitUtil();
            em.getTransaction().begin();
            Customer found = em.find(Customer.class, ann.getId());
            em.getTransaction().commit();
            // The object returned by find is hollow at first: it is not loaded until a field is
            // read, and reading the name loads it.
            assertFalse(util.isLoaded(found));
            assertEquals("ann", found.getName());
            assertTrue(util.isLoaded(found));
            // Loading the name leaves the tags collection unloaded. Iterating it loads it.
            assertFalse(util.isLoaded(found, "tags"));
            assertEquals("blue", found.getTags().iterator().next().getName());
            assertTrue(util.isLoaded(found, "tags"));
            assertEquals(ann.getId(), util.getIdentifier(found));
            // An unknown attribute name is rejected with IllegalArgumentException rather than
            // being reported as unloaded.
            try {
                util.isLoaded(found, "nosuch");
                fail();
            } catch (IllegalArgumentException expected) {
            }
        } finally {
            em.close();
        }
    }
}
