package com.bralevo.jpa.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralevo.jpa.core.entities.Gadget;
import com.bralevo.jpa.generic.DatabaseClass;
import com.bralevo.jpa.generic.DatabaseObject;
import com.bralevo.stub.server.StandInServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A second factory start against a database whose schema was defined by the first version of the
 * class Gadget (unit schema-v1): evolution, its refusal, loose mapping and generic access.
 */
public class SchemaEvolutionTest {

    private StandInServer server;
    /**
     * The first-version object stored before every test; tests use its id to find it again under a
     * later class version.
     */
    private Gadget old;

    @Before
    public void defineFirstVersion() throws Exception {
        // Port 0 is passed, so every URL is built from the port getPort reports.
        server = new StandInServer(0, "schematest");
        EntityManagerFactory emf = open("schema-v1");
        try {
            old = new Gadget("old");
            persist(emf, old);
        } finally {
            emf.close();
        }
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /**
     * Settings are name and value pairs, and each name gets the "bralevo." prefix;
     * open("schema-v2", "schemaEvolve", "true") adds bralevo.schemaEvolve=true. An odd count of
     * settings throws ArrayIndexOutOfBoundsException at settings[i + 1].
     */
    private EntityManagerFactory open(String unit, String... settings) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("bralevo.connectionURL", "schematest@localhost:" + server.getPort());
        for (int i = 0; i < settings.length; i += 2) {
            properties.put("bralevo." + settings[i], settings[i + 1]);
        }
        return Persistence.createEntityManagerFactory(unit, properties);
    }

    private static void persist(EntityManagerFactory emf, Object entity) {
        EntityManager em = emf.createEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(entity);
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }

    /** Writes an object with the new field, reads it and the old object by id and by JPQL. */
    private void readAndWrite(EntityManagerFactory emf, int storedWeight) {
        // Fully qualified because the first-version Gadget is imported under the same simple name.
        com.bralevo.jpa.core.entities.v2.Gadget added = new com.bralevo.jpa.core.entities.v2.Gadget("new", 7);
        persist(emf, added);
        EntityManager em = emf.createEntityManager();
        try {
            com.bralevo.jpa.core.entities.v2.Gadget found = em.find(com.bralevo.jpa.core.entities.v2.Gadget.class, old.getId());
            assertEquals("old", found.getName());
            // The old object was stored without the field, so its weight is read as the int
            // default 0.
            assertEquals(0, found.getWeight());
            // Callers pass 7 when the unit is expected to store the field, and 0 for the loose
            // startup mapping, which writes without it.
            assertEquals(storedWeight, em.find(com.bralevo.jpa.core.entities.v2.Gadget.class, added.getId()).getWeight());
            // Both objects match, in ascending name order; List.toString gives "[new, old]".
            assertEquals("[new, old]", em.createQuery("SELECT g.name FROM Gadget g ORDER BY g.name").getResultList().toString());
        } finally {
            em.close();
        }
    }

    @Test
    public void addedFieldIsEvolvedAndOldObjectsReadItAsZero() {
        EntityManagerFactory emf = open("schema-v2", "schemaEvolve", "true");
        try {
            readAndWrite(emf, 7);
            EntityManager em = emf.createEntityManager();
            // Only "old" matches weight = 0, because "new" was stored with weight 7.
            assertEquals("[old]", em.createQuery("SELECT g.name FROM Gadget g WHERE g.weight = 0").getResultList().toString());
            em.close();
        } finally {
            emf.close();
        }
        // A plain second-version factory now opens, because the stored schema has the field;
        // compare the refused open in the test below.
        open("schema-v2").close();
    }

    @Test
    public void changedFieldTypeDropsTheValueAndTheIndexOverIt() {
        // The third version declares weight as text and indexes it under "gadgetWeight".
        EntityManagerFactory emf = open("schema-v3", "schemaEvolve", "true");
        try {
            persist(emf, new com.bralevo.jpa.core.entities.v3.Gadget("text", "heavy"));
        } finally {
            emf.close();
        }
        // Evolving back to the int weight: the test expects the text object, stored with "heavy",
        // to read as 0 like the old one.
        emf = open("schema-v2", "schemaEvolve", "true");
        EntityManager em = emf.createEntityManager();
        try {
            assertEquals("[old, text]", em.createQuery("SELECT g.name FROM Gadget g WHERE g.weight = 0 ORDER BY g.name").getResultList().toString());
        } finally {
            em.close();
            emf.close();
        }
        // No evolution is needed afterwards; opening would throw if the schema still differed.
        open("schema-v2").close();
    }

    @Test
    public void addedFieldWithoutEvolutionIsRefusedNamingClassAndField() {
        try {
            // Without schemaEvolve, the first-version schema must refuse the second-version unit;
            // fail() is reached only if the factory opens.
            open("schema-v2").close();
            fail();
        } catch (PersistenceException e) {
            String message = e.getMessage();
            // The message must name the class and the field and must not contain "null"; it is
            // passed as the assertion text, so a failure shows it.
            assertTrue(message, message.contains("Gadget") && message.contains("weight") && !message.contains("null"));
        }
    }

    @Test
    public void looseStartupMappingReadsAndWritesWithoutTheMissingField() {
        // schemaDefine false keeps the stored schema unchanged, and loose startup mapping lets the
        // unit open without weight, so readAndWrite expects 0.
        EntityManagerFactory emf = open("schema-v2", "schemaLooseMapping", "startup", "schemaDefine", "false");
        try {
            readAndWrite(emf, 0);
        } finally {
            emf.close();
        }
    }

    @Test
    public void looseRuntimeMappingTakesUpTheFieldThatAnotherFactoryAdds() {
        EntityManagerFactory loose = open("schema-v2", "schemaLooseMapping", "runtime", "schemaDefine", "false");
        try {
            // A second factory evolves the schema while the loose one is open; the loose factory
            // is then expected to store weight 7.
            open("schema-v2", "schemaEvolve", "true").close();
            readAndWrite(loose, 7);
        } finally {
            loose.close();
        }
    }

    @Test
    public void genericAccessReadsCreatesAndQueriesObjectsOfTheStoredClass() {
        // The first-version unit, with genericAccess enabled.
        EntityManagerFactory emf = open("schema-v1", "genericAccess", "true");
        EntityManager em = emf.createEntityManager();
        try {
            DatabaseClass gadget = DatabaseClass.forName("Gadget", emf);
            // Only the old object exists here, so getSingleResult succeeds; with generic access
            // the query yields a DatabaseObject.
            DatabaseObject found = (DatabaseObject) em.createQuery("SELECT g FROM Gadget g").getSingleResult();
            // The generic object's loid equals the entity id assigned during setup.
            assertEquals(old.getId(), found.getLoid());
            assertEquals("old", gadget.getDeclaredField("name").get(found));
            // An object of the stored class is created and filled by field name, with no entity
            // class involved.
            DatabaseObject created = gadget.newInstance();
            gadget.getDeclaredField("name").set(created, "generic");
            em.getTransaction().begin();
            em.persist(created);
            em.getTransaction().commit();
            List<?> names = em.createQuery("SELECT g.name FROM Gadget g ORDER BY g.name").getResultList();
            // The generically created object is stored and queried alongside the old one.
            assertEquals("[generic, old]", names.toString());
        } finally {
            em.close();
            emf.close();
        }
    }
}
