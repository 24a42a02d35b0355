/*
 * Receives repository-wide metadata from a reader: it buffers named queries and three kinds of
 * mapping-file listener declarations, and hands out ClassMetadataUpdater instances only for
 * classes declared in the persistence unit. Nothing but the transaction type reaches the
 * configuration before done(), which must run after all visiting. done() registers the buffered
 * queries, runs the MetaDataUtils derivation steps and registers class-level queries for each
 * entity, then attaches lifecycle listeners. Access type and metadata-complete callbacks at this
 * level are ignored.
 */
package com.bralevo.jpa.metadata.updater;

import com.bralevo.jpa.core.config.Configuration;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.metadata.EntityListener;
import com.bralevo.jpa.metadata.ExternalListenerMapping;
import com.bralevo.jpa.metadata.LifecycleCallbackFactoryImpl;
import com.bralevo.jpa.metadata.MetaDataImpl;
import com.bralevo.jpa.metadata.MetaDataUtils;
import com.bralevo.jpa.metadata.QueryDefinition;
import com.bralevo.jpa.metadata.reader.api.ClassMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.EntityListenerMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.MetadataRepositoryVisitor;
import com.bralevo.jpa.metadata.reader.api.NamedQueryMetadataVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.AccessType;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceUnitTransactionType;

/**
 * Metadata updater impl. called from the visitor pattern
 *
 * @see com.bralevo.jpa.metadata.reader.api.MetadataRepositoryVisitor
 */
public final class MetaDataUpdater implements MetadataRepositoryVisitor
{

    /**
     * Listener declarations collected while visiting and consumed only in done(): defaults keep
     * arrival order, while in the two maps a later entry for the same class name replaces the
     * earlier one.
     */
    private final List<EntityListener> ormDefaultEntityListeners = new ArrayList<EntityListener>();
    private final Map<String, EntityListener> ormListeningEntitiesMappings = new HashMap<String, EntityListener>();
    private final Map<String, ExternalListenerMapping> ormEntityListenerMappings = new HashMap<String, ExternalListenerMapping>();

    /**
     * Unit-level named queries; a later query with the same name replaces the earlier one before
     * registration.
     */
    private final Map<String, QueryDefinition> namedQueries = new HashMap<String, QueryDefinition>();
    /**
     * Classes outside this set get no updater from clazz; the set is kept as the same reference
     * passed in.
     */
    private final Set<String> entitiesDeclaredInPersistenceUnit;
    private final MetaDataImpl metaData;
    private final Configuration config;
    private final ClassLoader loader;

    public MetaDataUpdater( Set<String> entitiesDeclaredInPersitenceUnit, MetaDataImpl metaData, Configuration config, ClassLoader loader )
    {
        this.entitiesDeclaredInPersistenceUnit = entitiesDeclaredInPersitenceUnit;
        this.metaData = metaData;
        this.config = config;
        this.loader = loader;
    }

    public NamedQueryMetadataVisitor namedQueries()
    {
        return new NamedQueryMetadataVisitor()
        {

            public void namedQuery( String queryName, String query, LockModeType lockModeType )
            {
                namedQueries.put( queryName, new QueryDefinition( query, lockModeType ) );
            }
        };
    }

    public EntityListenerMetadataVisitor entityListeners()
    {
        return new EntityListenerMetadataVisitor()
        {

            public void listeningEntities( String className, EntityListener listener )
            {
                ormListeningEntitiesMappings.put( className, listener );
            }

            public void externalListenerMapping( String entityClassName, ExternalListenerMapping mapping )
            {
                ormEntityListenerMappings.put( entityClassName, mapping );
            }

            public void entityListener( EntityListener listener )
            {
                ormDefaultEntityListeners.add( listener );
            }
        };
    }

    public ClassMetadataVisitor clazz( String className )
    {
        // Null is returned both for classes outside the unit and when the metadata cannot resolve
        // the name to a class record; a ClassNotFoundException is rethrown wrapped in
        // PersistenceException.
        if( entitiesDeclaredInPersistenceUnit.contains( className ) )
        {
            try
            {
                ClassMetaDataImpl cmd = metaData.resolveClassByQualifiedName( className );
                if( cmd == null )
                {
                    return null;
                }
                return new ClassMetadataUpdater( cmd );
            } catch( ClassNotFoundException e )
            {
                throw new PersistenceException( e );
            }
        }
        return null;
    }

    public void metadataComplete()
    {
        //do nothing
    }

    public void done()
    {
        // Unit-level queries are passed to the configuration before any entity's own queries.
        config.addNamedQueries( namedQueries );
        for( ClassMetaDataImpl cmd : metaData.getAllClassesUnsorted() )
        {
            // Classes for which isEntity() is false get none of these steps; the four
            // MetaDataUtils calls run per entity in this fixed order, inherited attributes first.
            if( cmd.isEntity() )
            {
                MetaDataUtils.setInheritedAttributes( cmd );
                MetaDataUtils.setCascadeAttributes( cmd );

                MetaDataUtils.setCollectionMapAndDateAttributes( cmd );
                MetaDataUtils.setEagerFetchAttributes( cmd );

                registerNamedQueries( cmd, config );
            }
        }
        //After we set the inherited attributes, we will set the listeners.
        MetaDataUtils.addLifeCycleListener( metaData, ormDefaultEntityListeners,
                ormListeningEntitiesMappings,
                ormEntityListenerMappings,
                new LifecycleCallbackFactoryImpl(), loader );
    }

    private static void registerNamedQueries( ClassMetaDataImpl cmd, Configuration config )
    {
        Map<String, QueryDefinition> namedQueries = cmd.getNamedQueries();
        // A class without named queries returns null here, which is skipped rather than passed on.
        if( namedQueries == null )
        {
            return;
        }
        config.addNamedQueries( namedQueries );
    }

    public void accessType( AccessType accessType )
    {
        //do nothing
    }

    public void transactionType( PersistenceUnitTransactionType transactionType )
    {
        // A null type leaves the configuration untouched; JTA enables JTA transactions and any
        // other value disables them.
        if( transactionType != null )
        {
            if( transactionType == PersistenceUnitTransactionType.JTA )
            {
                config.setJtaTransactions( true );
            }
            else
            {
                config.setJtaTransactions( false );
            }
        }
    }
}
