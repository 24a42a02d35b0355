/*
 * Provider entry point that turns a persistence unit into a BralevoEntityManagerFactoryImpl. The
 * container path wraps the container's unit info, registers a class transformer on it and marks
 * the factory as in-container. The Java SE path builds the unit info from XML with the thread's
 * context class loader and marks it as not in a container. Both paths end in the same private
 * factory method.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.metadata.reader.xml.ContainerPersistenceUnitInfo;
import com.bralevo.jpa.metadata.reader.xml.BralevoPersistenceUnitInfo;

import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceProvider;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.ProviderUtil;

public class BralevoPersistence implements PersistenceProvider {

    public EntityManagerFactory createContainerEntityManagerFactory(
            PersistenceUnitInfo info, Map propsOverride) {
        ContainerPersistenceUnitInfo vpi = new ContainerPersistenceUnitInfo(info);
        // The transformer is registered on the container's info before the factory is created, so
        // classes loaded afterwards can be transformed.
        info.addTransformer(new ContainerClassTransformer(vpi));
        return createEntityManagerFactory(vpi, propsOverride, true);
    }

    public EntityManagerFactory createEntityManagerFactory(
            String persistenceUnitName, Map propsOverride) {
        final BralevoPersistenceUnitInfo info = new XmlPersistenceUnitInfoProvider(
                persistenceUnitName, Thread.currentThread().getContextClassLoader(),
                propsOverride).createInfo(propsOverride);
        return createEntityManagerFactory(info, propsOverride, false);
    }

    private EntityManagerFactory createEntityManagerFactory(
            BralevoPersistenceUnitInfo info, Map propsOverride, boolean inContainer) {
        // The inContainer flag decides the JTA default when the unit leaves its transaction type
        // unset.
        BralevoEntityManagerFactoryImpl emf = new BralevoEntityManagerFactoryImpl(info,
                propsOverride, inContainer);
        return emf;
    }

    @Override
    public ProviderUtil getProviderUtil() {
        // Every call returns the same shared ProviderUtilImpl instance.
        return ProviderUtilImpl.theInstance;
    }
}
