/*
 * Runs JPQL and criteria queries against four items that store() persists once for the class, and
 * each test opens its own entity manager in open() and closes it in close(). The names() helper
 * binds alternating key/value parameters and maps Item results to their names, so most assertions
 * compare ordered lists of names. Tests that write items do so inside a transaction they roll
 * back, so every test sees the same four items. bigNumbersComparedWithNumbersAndProjectedWhenNull
 * adds two Purchase rows that stay stored.
 */
package com.bralevo.jpa.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.jpa.BralevoQuery;
import com.bralevo.jpa.core.entities.Category;
import com.bralevo.jpa.core.entities.Item;
import com.bralevo.jpa.core.entities.Owner;
import com.bralevo.jpa.core.shop.Purchase;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;
import javax.persistence.TransactionRequiredException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * JPQL queries, one per supported construct family, run against the stand-in server on four items.
 */
public class JpqlQueryTest {

    /**
     * One database for the whole class, so the items from store() and any Purchase rows added
     * later are shared by all tests.
     */
    @ClassRule
    public static final StandInDatabase db = new StandInDatabase();

    private static final Owner ANN = new Owner("ann");
    private static final Owner BOB = new Owner("bob");
    /**
     * Kept as a constant so tests can look hammer up by the id it gets when store() persists it.
     */
    private static final Item HAMMER = new Item("hammer", 3, 40000000000L, 9.5, true, new Date(1000000L), Category.TOOL, new BigDecimal("12.34"), ANN);

    private EntityManager em;

    @BeforeClass
    public static void store() {
        // The values are chosen so each query below picks a distinct subset: quantities 3, 1, 10
        // and 0; prices 9.5, 20.0, 0.5 and 15.0; created at 1000000 to 4000000 ms. saw has neither
        // an amount nor an owner.
        db.persist(HAMMER,
                new Item("book", 1, 2L, 20.0, false, new Date(2000000L), Category.BOOK, new BigDecimal("1"), BOB),
                new Item("apple", 10, 5L, 0.5, true, new Date(3000000L), Category.FOOD, new BigDecimal("0.25"), ANN),
                new Item("saw", 0, 7L, 15.0, false, new Date(4000000L), Category.TOOL, null, null));
    }

    @Before
    public void open() {
        em = db.createEntityManager();
    }

    @After
    public void close() {
        em.close();
    }

    /**
     * Parameters come in key/value pairs. An Integer key binds a positional parameter, and any
     * other key must be a String naming one; for example ("min", 1, "max", 10.0) binds :min and
     * :max. Every result is cast to Item, so the query must select Item entities.
     */
    private List<String> names(String jpql, Object... parameters) {
        Query query = em.createQuery(jpql);
        for (int i = 0; i < parameters.length; i += 2) {
            if (parameters[i] instanceof Integer) {
                query.setParameter((Integer) parameters[i], parameters[i + 1]);
            } else {
                query.setParameter((String) parameters[i], parameters[i + 1]);
            }
        }
        List<String> names = new ArrayList<String>();
        for (Object item : query.getResultList()) {
            names.add(((Item) item).getName());
        }
        return names;
    }

    @Test
    public void comparisonsAndLogicWithNamedAndPositionalParameters() {
        // quantity >= 1 and price < 10 keep hammer (3, 9.5) and apple (10, 0.5). book fails on its
        // price of 20.0 and saw on its quantity of 0; DESC puts hammer first.
        assertEquals(Arrays.asList("hammer", "apple"),
                names("SELECT i FROM Item i WHERE i.quantity >= :min AND i.price < :max ORDER BY i.price DESC", "min", 1, "max", 10.0));
        // book and saw are the inactive items, and saw also matches the quantity test.
        assertEquals(Arrays.asList("book", "saw"),
                names("SELECT i FROM Item i WHERE i.quantity = 0 OR NOT (i.active = TRUE) ORDER BY i.name"));
        // Keys 1 and 2 take the Integer branch of names(). hammer's stock of 40000000000 is beyond
        // the int range, so this checks a comparison on long values.
        assertEquals(Arrays.asList("hammer", "saw"),
                names("SELECT i FROM Item i WHERE i.stock > ?1 AND i.category = ?2 ORDER BY i.name", 1, 3L, 2, Category.TOOL));
        // Only book (2000000) and apple (3000000) fall between the bounds, and DESC puts apple
        // first.
        assertEquals(Arrays.asList("apple", "book"),
                names("SELECT i FROM Item i WHERE i.created BETWEEN :from AND :to ORDER BY i.created DESC",
                        "from", new Date(1500000L), "to", new Date(3500000L)));
    }

    @Test
    public void likeInAndNull() {
        assertEquals(Arrays.asList("hammer"), names("SELECT i FROM Item i WHERE i.name LIKE 'h%'"));
        // '%a%' matches every name except book.
        assertEquals(Arrays.asList("apple", "hammer", "saw"), names("SELECT i FROM Item i WHERE i.name LIKE :p ORDER BY i.name", "p", "%a%"));
        // '_' stands for exactly one character, so only apple matches the pattern and is the one
        // left out.
        assertEquals(Arrays.asList("book", "hammer", "saw"), names("SELECT i FROM Item i WHERE i.name NOT LIKE '_pple' ORDER BY i.name"));
        assertEquals(Arrays.asList("book", "saw"), names("SELECT i FROM Item i WHERE i.name IN ('saw', 'book') ORDER BY i.name"));
        // The same IN parameter is bound here to a List and on the next line to a HashSet.
        assertEquals(Arrays.asList("apple", "saw"), names("SELECT i FROM Item i WHERE i.name IN :names ORDER BY i.name", "names", Arrays.asList("saw", "apple")));
        assertEquals(Arrays.asList("apple", "saw"), names("SELECT i FROM Item i WHERE i.name IN :names ORDER BY i.name", "names", new HashSet<String>(Arrays.asList("saw", "apple"))));
        assertEquals(Arrays.asList("saw"), names("SELECT i FROM Item i WHERE i.owner IS NULL"));
        // saw, whose owner is null, is not returned by this path comparison, so only book remains.
        assertEquals(Arrays.asList("book"), names("SELECT i FROM Item i WHERE i.owner.name <> 'ann'"));
        assertEquals(Arrays.asList("apple", "book", "hammer"), names("SELECT i FROM Item i WHERE i.amount IS NOT NULL ORDER BY i.name"));
    }

    @Test
    public void pathsReferencesAndIds() {
        assertEquals(Arrays.asList("apple", "hammer"), names("SELECT i FROM Item i WHERE i.owner.name = :owner ORDER BY i.name", "owner", "ann"));
        // An entity used as a parameter; bob is loaded in this entity manager by the id BOB
        // received when it was stored.
        Owner bob = em.find(Owner.class, BOB.getId());
        assertEquals(Arrays.asList("book"), names("SELECT i FROM Item i WHERE i.owner = :owner", "owner", bob));
        assertEquals(Arrays.asList("hammer"), names("SELECT i FROM Item i WHERE i.id = :id", "id", HAMMER.getId()));
    }

    @Test
    public void functionsAndArithmetic() {
        assertEquals(Arrays.asList("saw"), names("SELECT i FROM Item i WHERE UPPER(i.name) = 'SAW'"));
        assertEquals(Arrays.asList("saw"), names("SELECT i FROM Item i WHERE CONCAT(i.name, 'x') = 'sawx'"));
        // |10-5| and |0-5| are both 5, while hammer gives 2 and book gives 4.
        assertEquals(Arrays.asList("apple", "saw"), names("SELECT i FROM Item i WHERE ABS(i.quantity - 5) = 5 ORDER BY i.name"));
        // Only hammer (3) and book (1) have odd quantities.
        assertEquals(Arrays.asList("book", "hammer"), names("SELECT i FROM Item i WHERE MOD(i.quantity, 2) = 1 ORDER BY i.name"));
        // hammer gives 7 and apple gives 21; book (3) and saw (1) fall short.
        assertEquals(Arrays.asList("apple", "hammer"), names("SELECT i FROM Item i WHERE i.quantity * 2 + 1 > 6 ORDER BY i.name"));
        // All four created dates are at most 4000000 ms after the epoch, so each lies before the
        // current time.
        assertEquals(4, names("SELECT i FROM Item i WHERE i.created < CURRENT_TIMESTAMP").size());
    }

    @Test
    public void projections() {
        assertEquals(Arrays.asList("apple", "book", "hammer", "saw"),
                em.createQuery("SELECT i.name FROM Item i ORDER BY i.name", String.class).getResultList());
        // Each selected path keeps its Java type in the row (Integer, Long, Double, Boolean, Date,
        // enum and BigDecimal), and the row is compared element by element below.
        Object[] row = (Object[]) em.createQuery("SELECT i.name, i.quantity, i.stock, i.price, i.active, i.created, i.category, i.amount"
                + " FROM Item i WHERE i.name = 'hammer'").getSingleResult();
        assertArrayEquals(new Object[] {"hammer", 3, 40000000000L, 9.5, true, new Date(1000000L), Category.TOOL, new BigDecimal("12.34")}, row);
        // A path ending in a relationship returns the Owner entity itself.
        Owner owner = (Owner) em.createQuery("SELECT i.owner FROM Item i WHERE i.name = 'book'").getSingleResult();
        assertEquals("bob", owner.getName());
        assertEquals(HAMMER.getId(), em.createQuery("SELECT i.id FROM Item i WHERE i.name = 'hammer'").getSingleResult());
        // Selecting an entity together with a scalar yields an Object[] that holds both.
        Object[] mixed = (Object[]) em.createQuery("SELECT i, i.owner.name FROM Item i WHERE i.name = 'apple'").getSingleResult();
        assertEquals("apple", ((Item) mixed[0]).getName());
        assertEquals("ann", mixed[1]);

        em.getTransaction().begin();
        // Negative milliseconds put the date before the epoch. The value is read back by a query
        // before commit, and the rollback afterwards keeps the class's four items unchanged.
        Date before1970 = new Date(-14182939750L);
        em.persist(new Item("lander", 1, 1L, 1.0, true, before1970, Category.TOOL, null, null));
        assertEquals(before1970, em.createQuery("SELECT i.created FROM Item i WHERE i.name = 'lander'").getSingleResult());
        em.getTransaction().rollback();
    }

    @Test
    public void bigNumbersComparedWithNumbersAndProjectedWhenNull() {
        // The BigDecimal amount compared with a decimal literal matches hammer's 12.34.
        assertEquals(Arrays.asList("hammer"), names("SELECT i FROM Item i WHERE i.amount = 12.34"));
        // A Long parameter of 1 matches book's amount, which is stored as BigDecimal 1.
        assertEquals(Arrays.asList("book"), names("SELECT i FROM Item i WHERE i.amount = :a", "a", 1L));
        // A null projected value comes back as a null element of the list rather than being
        // dropped.
        assertEquals(Arrays.asList((Object) null), em.createQuery("SELECT i.amount FROM Item i WHERE i.name = 'saw'").getResultList());

        // Purchase takes a label, a BigDecimal total and BigInteger units. bolt's units are beyond
        // the int range, and nut has neither a total nor units.
        db.persist(new Purchase("bolt", null, new BigInteger("40000000000")), new Purchase("nut", null, null));
        // BigInteger units match a long parameter of the same value.
        assertEquals("bolt", em.createQuery("SELECT p.label FROM Purchase p WHERE p.units = ?1").setParameter(1, 40000000000L).getSingleResult());
        // A fractional literal equals no integer value, so nothing matches.
        assertTrue(em.createQuery("SELECT p FROM Purchase p WHERE p.units = 40000000000.5").getResultList().isEmpty());
        assertArrayEquals(new Object[] {null, null}, (Object[]) em.createQuery("SELECT p.total, p.units FROM Purchase p WHERE p.label = 'nut'").getSingleResult());
    }

    @Test
    public void criteriaQuery() {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Item> query = cb.createQuery(Item.class);
        Root<Item> item = query.from(Item.class);
        // category TOOL gives hammer and saw, and a price below 1.0 adds apple.
        query.where(cb.or(cb.equal(item.get("category"), Category.TOOL), cb.lt(item.<Double>get("price"), 1.0)));
        List<String> names = new ArrayList<String>();
        for (Item found : em.createQuery(query).getResultList()) {
            names.add(found.getName());
        }
        // The criteria query has no ordering, so the names are sorted here before they are
        // compared.
        Collections.sort(names);
        assertEquals(Arrays.asList("apple", "hammer", "saw"), names);
    }

    @Test
    public void pagingSingleResultAndCursor() {
        // Ordered by name, the items are apple, book, hammer, saw.
        TypedQuery<Item> all = em.createQuery("SELECT i FROM Item i ORDER BY i.name", Item.class);
        // Skipping 1 and taking 2 yields book and hammer.
        List<Item> page = all.setFirstResult(1).setMaxResults(2).getResultList();
        assertEquals(Arrays.asList("book", "hammer"), Arrays.asList(page.get(0).getName(), page.get(1).getName()));
        // setFirstResult and setMaxResults change this same query object. Starting at 3 leaves
        // only saw, even though up to 5 rows are allowed.
        assertEquals(1, all.setFirstResult(3).setMaxResults(5).getResultList().size());

        assertEquals("apple", em.createQuery("SELECT i FROM Item i WHERE i.quantity = ?1", Item.class).setParameter(1, 10).getSingleResult().getName());
        try {
            // No item has quantity 1000.
            em.createQuery("SELECT i FROM Item i WHERE i.quantity = 1000").getSingleResult();
            fail();
        } catch (NoResultException expected) {
        }
        try {
            // Four matching rows make a single result ambiguous.
            em.createQuery("SELECT i FROM Item i").getSingleResult();
            fail();
        } catch (NonUniqueResultException expected) {
        }

        em.getTransaction().begin();
        // getResultCursor belongs to BralevoQuery, so the typed query is cast. The cursor is read
        // to its end before the transaction commits.
        Iterator<Item> cursor = ((BralevoQuery<Item>) em.createQuery("SELECT i FROM Item i ORDER BY i.name", Item.class)).getResultCursor(3);
        List<String> names = new ArrayList<String>();
        while (cursor.hasNext()) {
            names.add(cursor.next().getName());
        }
        em.getTransaction().commit();
        assertEquals(Arrays.asList("apple", "book", "hammer", "saw"), names);

        // all is reset here to start 1 with at most 2 rows, and the cursor keeps that paging:
        // book, then hammer, then nothing.
        cursor = ((BralevoQuery<Item>) all.setFirstResult(1).setMaxResults(2)).getResultCursor(3);
        assertEquals("book", cursor.next().getName());
        assertEquals("hammer", cursor.next().getName());
        assertFalse(cursor.hasNext());
    }

    @Test
    public void queryInATransactionSeesUnflushedChanges() {
        em.getTransaction().begin();
        // Neither the new item nor the changed quantity is flushed explicitly, yet the queries
        // below must see both.
        em.persist(new Item("fresh", 1, 1L, 1.0, true, new Date(), Category.BOOK, null, null));
        Item hammer = em.find(Item.class, HAMMER.getId());
        hammer.setQuantity(30);
        assertEquals(1, em.createQuery("SELECT i FROM Item i WHERE i.name = 'fresh'").getResultList().size());
        // The query returns the managed instance changed above rather than a new copy, also when a
        // pessimistic read lock is requested.
        assertSame(hammer, em.createQuery("SELECT i FROM Item i WHERE i.quantity = 30").setLockMode(LockModeType.PESSIMISTIC_READ).getSingleResult());
        // The rollback undoes both changes, so hammer keeps quantity 3 for the named-query
        // assertions.
        em.getTransaction().rollback();
    }

    @Test
    public void invalidQueriesAndMisuse() {
        // A misspelt keyword, an unknown attribute, an unknown entity and a string attribute
        // compared with a number are each refused when the query is created.
        for (String jpql : new String[] {"SELECT i FROM Item i WHER i.name = 'saw'", "SELECT i FROM Item i WHERE i.nosuch = 1",
                "SELECT x FROM Nothing x", "SELECT i FROM Item i WHERE i.name = 5"}) {
            try {
                em.createQuery(jpql);
                fail(jpql);
            } catch (IllegalArgumentException expected) {
            }
        }
        Query query = em.createQuery("SELECT i FROM Item i WHERE i.name = :name");
        try {
            // A number for a string parameter is refused when it is bound.
            query.setParameter("name", 5);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A parameter name the query does not declare is refused.
            query.setParameter("other", "saw");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // :name is still unbound, so execution is refused.
            query.getResultList();
            fail();
        } catch (IllegalStateException expected) {
        }
        // setParameter returns the query, which allows the chained call. The write lock now
        // requires a transaction, and this test never begins one.
        query.setParameter("name", "saw").setLockMode(LockModeType.PESSIMISTIC_WRITE);
        try {
            query.getResultList();
            fail();
        } catch (TransactionRequiredException expected) {
        }
        try {
            // executeUpdate on a SELECT is refused.
            query.executeUpdate();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void namedQueriesFromAnnotationsAndOrmXml() {
        // Item.byName binds :name; hammer has quantity 3 and apple has 10.
        assertEquals(3, em.createNamedQuery("Item.byName", Item.class).setParameter("name", "hammer").getSingleResult().getQuantity());
        assertEquals(10, em.createNamedQuery("Item.byName", Item.class).setParameter("name", "apple").getSingleResult().getQuantity());
        // Item.cheaperThan takes a positional price. Below 10.0 are apple (0.5) and hammer (9.5),
        // expected in that order.
        List<Item> cheap = em.createNamedQuery("Item.cheaperThan", Item.class).setParameter(1, 10.0).getResultList();
        assertEquals(Arrays.asList("apple", "hammer"), Arrays.asList(cheap.get(0).getName(), cheap.get(1).getName()));
        assertEquals(2, cheap.size());
        try {
            // An unknown name is refused as soon as the named query is requested.
            em.createNamedQuery("Item.none");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // No item costs less than 0.1, since the cheapest costs 0.5.
        assertTrue(em.createNamedQuery("Item.cheaperThan").setParameter(1, 0.1).getResultList().isEmpty());
    }
}
