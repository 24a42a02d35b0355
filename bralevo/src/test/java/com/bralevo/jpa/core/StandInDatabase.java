package com.bralevo.jpa.core;

import com.bralevo.stub.server.StandInServer;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.rules.ExternalResource;

/**
 * Starts the stand-in server on a free loopback port with an empty database and opens the test
 * unit "core-test" (src/test/resources/META-INF/persistence.xml; its entities are enhanced at
 * build) against it.
 */
final class StandInDatabase extends ExternalResource {

    private final String[] unitProperties;
    private StandInServer server;
    private EntityManagerFactory emf;

    /**
     * @param unitProperties further unit properties, as name and value pairs
     */
    StandInDatabase(String... unitProperties) {
        this.unitProperties = unitProperties;
    }

    @Override
    protected void before() throws Throwable {
        server = new StandInServer(0, "coretest");
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("bralevo.connectionURL", "coretest@localhost:" + server.getPort());
        for (int i = 0; i < unitProperties.length; i += 2) {
            properties.put(unitProperties[i], unitProperties[i + 1]);
        }
        emf = Persistence.createEntityManagerFactory("core-test", properties);
    }

    @Override
    protected void after() {
        try {
            if (emf != null) {
                emf.close();
            }
            server.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    EntityManager createEntityManager() {
        return emf.createEntityManager();
    }

    /**
     * Persists the entities in one transaction.
     */
    void persist(Object... entities) {
        EntityManager em = createEntityManager();
        try {
            em.getTransaction().begin();
            for (Object entity : entities) {
                em.persist(entity);
            }
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }
}
