/*
 * Applies class-level metadata from a reader to one ClassMetaDataImpl and hands out attribute,
 * index and named-query visitors that write into the same object. Access type is settled by source
 * precedence: the class value may be replaced only while it is unset or not qualified, and then
 * only by a more specific source. cannotInferAccessType falls back to the super entity's type, or
 * to FIELD. attribute(accessType, source, name) decides whether a member reported under an access
 * type belongs to the class mapping and, for an attribute-level source, checks it against an
 * earlier declaration before offering its access type. Each indexes() visitor tracks its own
 * names, so index names must be unique within one visit.
 */
package com.bralevo.jpa.metadata.updater;

import com.bralevo.jpa.core.exceptions.NonUniqueIndexNameException;
import com.bralevo.jpa.enhancer.exceptions.DuplicateAttributeException;
import com.bralevo.jpa.metadata.AccessTypeSource;
import com.bralevo.jpa.metadata.AttributeMetaDataImpl;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.metadata.IndexMetaData;
import com.bralevo.jpa.metadata.MetaDataUtils;
import com.bralevo.jpa.metadata.QueryDefinition;
import com.bralevo.jpa.metadata.reader.api.AttributeMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.ClassMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.IndexesMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.NamedQueryMetadataVisitor;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.AccessType;
import javax.persistence.LockModeType;

/**
 * Mutator implementation of the {@link ClassMetadataVisitor}
 */
public class ClassMetadataUpdater implements ClassMetadataVisitor
{
    private final ClassMetaDataImpl cmd;

    public ClassMetadataUpdater( ClassMetaDataImpl cmd )
    {
        this.cmd = cmd;
    }

    public void superClass( String superClassName )
    {
        cmd.setSuperClass( superClassName );
    }

    /**
     * Returns null when the member should be ignored, so callers must skip it on null.
     */
    public AttributeMetadataVisitor attribute( AccessType accessType, AccessTypeSource source, String name )
    {
        // Example: with class access FIELD, a getter reported as PROPERTY from a non-attribute
        // source yields null unless an attribute with that name already exists whose access type
        // is PROPERTY.
        if( source != AccessTypeSource.ATTRIBUTE && cmd.getAccessType() != accessType )
        {
            AttributeMetaDataImpl existingAttr = cmd.getAttribute( name );
            if( existingAttr != null && ( accessType == null || accessType == existingAttr.getAccessType() ) )
            {
                // The existing record is reused without calling accessType, so its recorded access
                // type is left as it was.
                return attribute( name );
            }
            return null;
        }
        else
        {
            // A member without a qualifying annotation may still be marked transient after this
            // call, so only an annotated one is checked against an earlier declaration.
            if( source == AccessTypeSource.ATTRIBUTE )
            {
                throwOnDuplicateAttributeInSameClass( name, accessType, source );
            }
            // getOrCreateAttribute supplies the record on first sight, and the following
            // accessType call applies only if none is set yet or this source is more specific.
            AttributeMetadataVisitor attributeVisitor = attribute( name );
            attributeVisitor.accessType( accessType, source );
            return attributeVisitor;
        }
    }

    /**
     * Checks if any of the previously declared attributes with this name has a different access type.
     *
     * @param name The name of the attribute.
     * @param accessType The access type of the attribute
     * @param source The source the access type comes from
     */
    private void throwOnDuplicateAttributeInSameClass( String name, AccessType accessType, AccessTypeSource source )
    {
        // An inferred class access type tolerates duplicates unless the new source is more
        // specific than ENTITY.
        if( cmd.getAccessTypeSource() == AccessTypeSource.INFERRED && !source.isMoreSpecificThan( AccessTypeSource.ENTITY ) )
        {
            return;
        }
        AttributeMetaDataImpl existingAttr = cmd.getDeclaredAttribute( name );
        // When MetaDataUtils.duplicationHandledSpecialized reports the existing attribute as
        // handled, no check is made here.
        if( MetaDataUtils.duplicationHandledSpecialized( existingAttr ) )
        {
            return;
        }

        AccessTypeSource existingSource = existingAttr.getAccessTypeSource();
        // A clash is raised only between two sources that are not the mapping file; a mapping-file
        // declaration on either side passes.
        if( source == AccessTypeSource.MAPPING_FILE || existingSource == AccessTypeSource.MAPPING_FILE )
        {
            return;
        }
        AccessType existingAccessType = existingAttr.getAccessType();
        // Only two known and different access types count as a duplicate, e.g. existing FIELD with
        // new PROPERTY throws, while existing FIELD with a null new type does not.
        if( accessType != null && existingAccessType != null && accessType != existingAccessType )
        {
            throw new DuplicateAttributeException(
                    "Duplicate fields with different access types: "
                            + existingAttr.getName()
                            + " class: "
                            + cmd.getClassName()
                            + " existing accesstype: "
                            + existingAccessType
                            + " new accesstype: "
                            + accessType );
        }
    }

    public AttributeMetadataVisitor attribute( String name )
    {
        AttributeMetaDataImpl amd = cmd.getOrCreateAttribute( name );
        return new AttributeMetadataUpdater( amd );
    }

    public void entity()
    {
        // Only a class still at the default kind becomes ENTITY, so one already marked mapped
        // superclass or embeddable keeps that kind; the two methods below overwrite the kind
        // unconditionally.
        if( cmd.isDefaultPersistenceKind() )
        {
            cmd.setPersistenceKind( ClassMetaDataImpl.ClassPersistenceKind.ENTITY );
        }
    }

    public void mappedSuperclass()
    {
        cmd.setPersistenceKind( ClassMetaDataImpl.ClassPersistenceKind.MAPPED_SUPERCLASS );
    }

    public void embeddable()
    {
        cmd.setPersistenceKind( ClassMetaDataImpl.ClassPersistenceKind.EMBEDDABLE );
    }

    public void accessType( AccessType at, AccessTypeSource accessTypeSource )
    {
        // Accepted only while no class access type is set or the current one is not qualified;
        // setAccessType then also requires a more specific source.
        if( cmd.getAccessType() == null || !cmd.isAccessTypeQualified() )
        {
            setAccessType( at, accessTypeSource );
        }
    }

    /**
     * The fallback is recorded with source INFERRED, which throwOnDuplicateAttributeInSameClass
     * treats leniently.
     */
    public void cannotInferAccessType()
    {
        ClassMetaDataImpl superEntity = cmd.resolveSuperEntity();
        setAccessType(
                superEntity != null
                        ? superEntity.getAccessType()
                        : AccessType.FIELD,
                AccessTypeSource.INFERRED
        );
    }

    private void setAccessType( AccessType accessType, AccessTypeSource accessTypeSource )
    {
        // With no recorded source any value is taken; otherwise a source that is not more specific
        // than the recorded one makes the call a no-op.
        if( cmd.getAccessTypeSource() != null && !accessTypeSource.isMoreSpecificThan( cmd.getAccessTypeSource() ) )
        {
            return;
        }
        cmd.setAccessType( accessType, accessTypeSource );
    }

    public void defaultCtorFound()
    {
        cmd.setDefaultCtorFound( true );
    }

    public void entityName( String name )
    {
        cmd.setEntityName( name );
    }

    public IndexesMetadataVisitor indexes()
    {
        return new IndexesMetadataVisitor()
        {
            // This set lives in the anonymous visitor, so uniqueness is checked within one
            // indexes() call, not across calls or against indexes already on the class.
            Set<String> names = new HashSet<String>();

            public void index( String name, String[] props )
            {
                // Set.add returns false for a name already seen, so the exception is thrown before
                // the duplicate index is added.
                if( !names.add( name ) )
                {
                    throw new NonUniqueIndexNameException( cmd.getClassName() );
                }
                cmd.addIndex( new IndexMetaData( name, props ) );
            }
        };
    }

    public NamedQueryMetadataVisitor namedQueries()
    {
        return new NamedQueryMetadataVisitor()
        {
            public void namedQuery( String queryName, String query, LockModeType lockModeType )
            {
                // A named query declared on the class is stored on its metadata;
                // MetaDataUpdater.done registers it with the configuration.
                cmd.addNamedQuery( queryName, new QueryDefinition( query, lockModeType ) );
            }
        };
    }

    public void metadataComplete()
    {
        cmd.setMetadataComplete();
    }
}
