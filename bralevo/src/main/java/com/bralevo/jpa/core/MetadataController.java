/*
 * Builds a persistence unit's configuration and runtime metadata. The constructor reads the
 * strict-XML setting and the orm/indexes XML overrides from the property overrides and builds the
 * satellite XML loader. It then calls init, which reads the persistence unit once: overrides are
 * merged into its properties to fill the Configuration, and the declared class names are
 * collected. createMetaData reads the unit a second time through a MetaDataUpdater, with wrapped
 * visitors that check reader input against the class metadata already held in the model.
 * Afterwards each entity gets an object factory, and the whole model is verified.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.config.Configuration;
import com.bralevo.jpa.core.config.ConfigurationParser;
import com.bralevo.jpa.core.config.ConfigurationProperties;
import com.bralevo.jpa.core.enhancer.EnhancerRuntimeInfo;
import com.bralevo.jpa.core.exceptions.EntityRuntimeInformationMismatchException;
import com.bralevo.jpa.metadata.AccessTypeSource;
import com.bralevo.jpa.metadata.AttributeMetaDataImpl;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.metadata.MetaDataImpl;
import com.bralevo.jpa.metadata.ObjectFactory;
import com.bralevo.jpa.metadata.reader.api.AttributeMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.AttributeMetadataVisitorDelegator;
import com.bralevo.jpa.metadata.reader.api.ClassMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.ClassMetadataVisitorDelegator;
import com.bralevo.jpa.metadata.reader.api.IndexesMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.MetadataRepositoryVisitorAdapter;
import com.bralevo.jpa.metadata.reader.api.MetadataRepositoryVisitorDelegator;
import com.bralevo.jpa.metadata.reader.xml.InMemorySatelliteXmlLoader;
import com.bralevo.jpa.metadata.reader.xml.JpaPersistenceUnitInfoReader;
import com.bralevo.jpa.metadata.reader.xml.PersistenceUnitInfoReader;
import com.bralevo.jpa.metadata.reader.xml.PersistenceXmlResourceProcessorAdapter;
import com.bralevo.jpa.metadata.reader.xml.SatelliteXmlLoader;
import com.bralevo.jpa.metadata.reader.xml.SatellitesXmlLoader;
import com.bralevo.jpa.metadata.reader.xml.UrlSatelliteXmlLoader;
import com.bralevo.jpa.metadata.reader.xml.BralevoPersistenceUnitInfo;
import com.bralevo.jpa.metadata.updater.MetaDataUpdater;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;

import javax.persistence.AccessType;
import javax.persistence.PersistenceException;

/**
 * Reader controller, it collects all metadata related SPIs.
 */
public class MetadataController {
    /**
     * Overrides supplied by the caller; may be null, in which case only persistence-unit
     * properties and defaults apply.
     */
    private final Map<String, String> propsOverride;

    private final Configuration config;

    private final SatellitesXmlLoader loader;

    /**
     * Class names listed in the persistence unit, filled by init and later handed to the
     * MetaDataUpdater.
     */
    private final HashSet<String> entitiesDeclaredInPersistenceUnit;

    private final BralevoPersistenceUnitInfo info;

    public MetadataController(String persistenceUnitName,
                              Map<String, String> propsOverride) throws IOException {

        // The unit is located by name through the current thread's context class loader, and the
        // same overrides are passed both to the provider and to createInfo.
        this(new XmlPersistenceUnitInfoProvider(persistenceUnitName,
                Thread.currentThread().getContextClassLoader(), propsOverride).createInfo(propsOverride),
                propsOverride);
    }

    public MetadataController(BralevoPersistenceUnitInfo info,
                              Map<String, String> propsOverride) throws IOException {

        this.propsOverride = propsOverride;
        this.info = info;
        // Default strictness applies unless the property is present; then only a value
        // Boolean.parseBoolean accepts as "true" (any case) selects Strict, and every other value,
        // including an empty or malformed one, selects Relaxed.
        ConfigurationParser.StrictXmlParsing strictXmlParsing = ConfigurationParser.StrictXmlParsing.Default;
        if (propsOverride != null
                && propsOverride.containsKey(ConfigurationProperties.STRICT_XML_VALIDATION.propertyName())) {
            strictXmlParsing = Boolean.parseBoolean(propsOverride.get(ConfigurationProperties.STRICT_XML_VALIDATION.propertyName())) ?
                    ConfigurationParser.StrictXmlParsing.Strict : ConfigurationParser.StrictXmlParsing.Relaxed;
        }
        config = new Configuration();
        entitiesDeclaredInPersistenceUnit = new HashSet<String>();
        String ormXmlOverride = null;
        String indexesXmlOverride = null;
        if (propsOverride != null) {
            ormXmlOverride = propsOverride.get(ConfigurationProperties.OVERRIDE_ORM_XML.propertyName());
            indexesXmlOverride = propsOverride.get(ConfigurationProperties.OVERRIDE_INDEXES_XML.propertyName());
        }
        // A set override value goes to an in-memory loader instead of URL-based loading; orm and
        // indexes XML are decided independently.
        SatelliteXmlLoader ormXmlLoader = (ormXmlOverride == null) ? new UrlSatelliteXmlLoader() : new InMemorySatelliteXmlLoader(ormXmlOverride);
        SatelliteXmlLoader indexXmlLoader = (indexesXmlOverride == null) ? new UrlSatelliteXmlLoader() : new InMemorySatelliteXmlLoader(indexesXmlOverride);
        loader = new SatellitesXmlLoader(info.getPersistenceUnitRootUrl()
                , ormXmlLoader
                , indexXmlLoader
                , strictXmlParsing);
        // Must run last, because init's callbacks write into config and
        // entitiesDeclaredInPersistenceUnit, which are created above.
        init();
    }

    private void init() throws IOException {
        // An enhancement failure recorded statically aborts construction, with that failure kept
        // as the cause.
        if (EnhancerRuntimeInfo.enhancementFailedException != null) {
            throw new PersistenceException("A fatal error ocurred during enhancement."
                    , EnhancerRuntimeInfo.enhancementFailedException);
        }
        PersistenceUnitInfoReader reader =
                new PersistenceUnitInfoReader(info, new PersistenceXmlResourceProcessorAdapter() {
                    @Override
                    public void processConfiguration(Properties properties) throws IOException {
                        // putAll overwrites matching keys, so overrides win over properties
                        // declared in the persistence unit.
                        if (propsOverride != null) {
                            properties.putAll(propsOverride);
                        }
                        ConfigurationParser.populateConfiguration(config, properties);

                    }
                });
        reader.accept(new MetadataRepositoryVisitorAdapter() {
            @Override
            public ClassMetadataVisitor clazz(String name) {
                entitiesDeclaredInPersistenceUnit.add(name);
                // No class visitor is returned, so this pass records only the class name.
                return null;
            }
        });
    }

    public Configuration getConfig() {
        return config;
    }

    public SatellitesXmlLoader getXmlLoader() {
        return loader;
    }

    public BralevoPersistenceUnitInfo getInfo() {
        return info;
    }

    public MetaDataImpl createMetaData() throws ClassNotFoundException, IOException, IllegalAccessException, InvocationTargetException {
        // rememberClass is overridden to fill in a missing entity name before the class is stored.
        // For example, a runtime class a.b.Order becomes "a.b.Order" under FULLY_QUALIFIED and
        // "Order" under any other naming policy.
        MetaDataImpl metaData = new MetaDataImpl(info.getClassLoader()) {
            @Override
            public void rememberClass(ClassMetaDataImpl cmd) {
                if (cmd.getEntityName() == null) {
                    Class<?> clazz = (Class<?>) cmd.getRuntimeClass();
                    cmd.setEntityName(config.getNamingPolicy() == Configuration.NamingPolicy.FULLY_QUALIFIED ?
                            clazz.getName() : clazz.getSimpleName());
                }
                super.rememberClass(cmd);
            }
        };
        // Second read of the unit, this time with the satellite XML loader, so orm and indexes XML
        // feed the updater.
        JpaPersistenceUnitInfoReader reader = new JpaPersistenceUnitInfoReader(info, getXmlLoader());
        reader.accept(
                new MetadataRepositoryVisitorDelegator(new MetaDataUpdater(entitiesDeclaredInPersistenceUnit,
                        metaData, config, info.getClassLoader())) {
                    @Override
                    public ClassMetadataVisitor clazz(String className) {
                        // When the updater gives no visitor for a class, nothing is wrapped and
                        // null is returned, so that class gets no consistency checks.
                        ClassMetadataVisitor clazz = delegate.clazz(className);
                        if (clazz != null) {
                            return new ClassMetadataVisitorDelegator(clazz) {

                                @Override
                                public AttributeMetadataVisitor attribute(String attrName) {
                                    // Each attribute visitor from the updater is wrapped so its
                                    // callbacks are checked against the stored attribute metadata.
                                    return new AttributeConsistencyValidatingVisitor(delegate.attribute(attrName), className, metaData, attrName);
                                }

                                @Override
                                public AttributeMetadataVisitor attribute(AccessType accessType, AccessTypeSource source, String attrName) {
                                    return new AttributeConsistencyValidatingVisitor(delegate.attribute(accessType, source, attrName), className, metaData, attrName);
                                }

                                @Override
                                public IndexesMetadataVisitor indexes() {
                                    return delegate != null ? delegate.indexes() : null;
                                }

                                @Override
                                public void accessType(AccessType at, AccessTypeSource accessTypeSource) {
                                    // A class-level access type that differs from the stored one
                                    // throws unless the stored access-type source is more specific
                                    // than the incoming one. This override only checks; it does
                                    // not pass the access type on to the delegate.
                                    ClassMetaDataImpl enhancetimeCmd = metaData.getClassByQualifiedName(className);
                                    if (at != enhancetimeCmd.getAccessType() &&
                                            !enhancetimeCmd.getAccessTypeSource().isMoreSpecificThan(accessTypeSource)) {
                                        throw new EntityRuntimeInformationMismatchException(
                                                "access"
                                                , at
                                                , enhancetimeCmd.getAccessType()
                                                , className
                                                , ""
                                        );
                                    }
                                }
                            };
                        } else {
                            return null;
                        }
                    }
                });
        // Non-entity classes are skipped. Each entity gets a factory for its runtime class before
        // assertConsistency runs.
        for (ClassMetaDataImpl cmd : metaData.getAllClassesUnsorted()) {
            if (!cmd.isEntity()) {
                continue;
            }
            Class<?> clazz = (Class<?>) cmd.getRuntimeClass();
            ObjectFactory factory = new ObjectFactoryImpl(clazz);
            cmd.setFactory(factory);
            cmd.assertConsistency();
        }
        // Model-wide verification and the annotation check run last; either one may throw and stop
        // the metadata from being returned.
        metaData.verify();
        AnnotationChecker.check(metaData);
        return metaData;
    }

    /**
     * Attribute visitor that checks the transient flag, the access type and the version attribute
     * reported by the reader against the attribute metadata already in metaData, and throws
     * EntityRuntimeInformationMismatchException on a difference.
     */
    private final class AttributeConsistencyValidatingVisitor extends AttributeMetadataVisitorDelegator {

        private final String className;
        private final MetaDataImpl metaData;
        private final String attrName;

        private AttributeConsistencyValidatingVisitor(AttributeMetadataVisitor delegate, String className
                , MetaDataImpl metaData, String attrName) {
            super(delegate);
            this.className = className;
            this.metaData = metaData;
            this.attrName = attrName;
        }

        @Override
        public void accessType(AccessType accessType, AccessTypeSource source) {
            // An access type on an attribute means it must be stored as non-transient. The stored
            // access type is compared only when the source is more specific than ENTITY; the call
            // is forwarded only if both checks pass.
            validateTransientState(className, attrName, false);
            if (source.isMoreSpecificThan(AccessTypeSource.ENTITY)) {
                ClassMetaDataImpl enhancetimeCmd = metaData.getClassByQualifiedName(className);
                AttributeMetaDataImpl attr = enhancetimeCmd.getDeclaredAttribute(attrName);
                if (attr.getAccessType() != accessType) {
                    throw new EntityRuntimeInformationMismatchException(
                            "access"
                            , accessType
                            , attr.getAccessType()
                            , className
                            , attrName
                    );
                }
            }
            delegate.accessType(accessType, source);
        }

        @Override
        public void markAsTransient() {
            // The stored attribute must already be transient; otherwise the method throws before
            // forwarding.
            validateTransientState(className, attrName, true);
            delegate.markAsTransient();
        }

        @Override
        public void version() {
            // Passes only if the stored class has a version attribute with exactly this name. For
            // example, a reader reporting "rev" while "ver" is stored throws, with "ver" reported
            // as the stored side; if no version attribute is stored, "none" is reported. The call
            // is not forwarded to the delegate.
            ClassMetaDataImpl enhancetimeCmd = metaData.getClassByQualifiedName(className);
            AttributeMetaDataImpl amd = enhancetimeCmd.getVersionAttribute();
            if (amd != null && amd.getName().equals(attrName)) {
                return;
            }
            throw new EntityRuntimeInformationMismatchException(
                    "version"
                    , attrName
                    , amd != null ? amd.getOriginalName() : "none"
                    , className
                    , attrName
            );
        }

        /**
         * Throws when the stored attribute's transient flag differs from expected. The attribute
         * must exist in the stored class, because its metadata is dereferenced.
         */
        private void validateTransientState(String className, String attrName, boolean expected) {
            ClassMetaDataImpl enhancetimeCmd = metaData.getClassByQualifiedName(className);
            AttributeMetaDataImpl attr = enhancetimeCmd.getDeclaredAttribute(attrName);
            if (attr.isTransient() != expected) {
                throw new EntityRuntimeInformationMismatchException(
                        "transient"
                        , !expected
                        , expected
                        , className
                        , attr.getOriginalName()
                );
            }
        }

    }

}
