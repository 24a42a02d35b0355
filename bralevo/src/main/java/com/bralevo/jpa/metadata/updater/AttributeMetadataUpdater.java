/*
 * Applies attribute-level metadata from a reader to one AttributeMetaDataImpl by passing each
 * visitor callback to a setter or marker on that object. Most callbacks simply overwrite the
 * stored value. accessType keeps an existing value unless the new source is more specific.
 * enumMappingType expands a combined mapping into separate key and value enum types. Lob, embedded
 * id, embedded and element-collection markers are recorded as JPA annotation descriptors rather
 * than as dedicated flags. ClassMetadataUpdater.attribute(String) creates one of these for each
 * attribute name it is asked for.
 */
package com.bralevo.jpa.metadata.updater;

import com.bralevo.jpa.annotations.JpaAnnotations;
import com.bralevo.jpa.metadata.AccessTypeSource;
import com.bralevo.jpa.metadata.AttributeMapping;
import com.bralevo.jpa.metadata.AttributeMetaDataImpl;
import com.bralevo.jpa.metadata.EnumMappingType;
import com.bralevo.jpa.metadata.MethodDescriptor;
import com.bralevo.jpa.metadata.reader.api.AttributeMetadataVisitor;

import javax.persistence.AccessType;
import javax.persistence.EnumType;

import org.objectweb.asm.Type;

/**
 * Mutator implementation of the {@link AttributeMetadataVisitor}
 */
public class AttributeMetadataUpdater implements AttributeMetadataVisitor
{
    /**
     * The attribute record that every callback mutates in place; this updater holds no state of
     * its own.
     */
    private final AttributeMetaDataImpl amd;

    public AttributeMetadataUpdater( AttributeMetaDataImpl amd )
    {
        this.amd = amd;
    }

    public void mapping( AttributeMapping am )
    {
        amd.setMapping( am );
    }

    public void id()
    {
        amd.markAsId();
    }

    public void version()
    {
        amd.markAsVersion();
    }

    public void keyEnumType( EnumType keyEnumType )
    {
        amd.setKeyEnumType( keyEnumType );
    }

    public void valueEnumType( EnumType valueEnumType )
    {
        amd.setValueEnumType( valueEnumType );
    }

    public void annotation( String desc )
    {
        amd.addJpaAnnotation( desc );
    }

    public void setter( MethodDescriptor setter )
    {
        amd.setOriginalSetter( setter );
    }

    public void getter( MethodDescriptor getter )
    {
        amd.setOriginalGetter( getter );
    }

    /**
     * The ASM type and the flag for an interface or array of interfaces are written together from
     * the same call.
     */
    public void asmType( Type type, boolean ifc )
    {
        amd.setAsmType( type );
        amd.setInterfaceOrArrayOfInterface( ifc );
    }

    public void typeDescriptor( String typeDescriptor )
    {
        amd.setTypeDescriptor( typeDescriptor );
    }

    public void accessType( AccessType accessType, AccessTypeSource source )
    {
        // The first access type is always accepted; after that a new one wins only when its source
        // is more specific than the stored source, otherwise the earlier value stays, e.g. an
        // attribute already recorded as FIELD keeps FIELD if PROPERTY arrives from a less specific
        // source.
        if( amd.getAccessType() == null || source.isMoreSpecificThan( amd.getAccessTypeSource() ) )
        {
            amd.setAccessType( accessType, source );
        }
    }

    /**
     * Single-sided constants (VALUE_*, KEY_*) set one side and leave the other untouched, while
     * two-part constants set the key first and the value second, e.g. ORDINAL_STRING yields key
     * ORDINAL and value STRING; a null type throws NullPointerException from the switch.
     */
    public void enumMappingType( EnumMappingType type )
    {
        switch( type )
        {
            case VALUE_STRING:
            {
                amd.setValueEnumType( EnumType.STRING );
                break;
            }
            case VALUE_ORDINAL:
            {
                amd.setValueEnumType( EnumType.ORDINAL );
                break;
            }
            case KEY_STRING:
            {
                amd.setKeyEnumType( EnumType.STRING );
                break;
            }
            case KEY_ORDINAL:
            {
                amd.setKeyEnumType( EnumType.ORDINAL );
                break;
            }
            case ORDINAL_ORDINAL:
            {
                amd.setKeyEnumType( EnumType.ORDINAL );
                amd.setValueEnumType( EnumType.ORDINAL );
                break;
            }
            case ORDINAL_STRING:
            {
                amd.setKeyEnumType( EnumType.ORDINAL );
                amd.setValueEnumType( EnumType.STRING );
                break;
            }
            case STRING_STRING:
            {
                amd.setKeyEnumType( EnumType.STRING );
                amd.setValueEnumType( EnumType.STRING );
                break;
            }
            case STRING_ORDINAL:
            {
                amd.setKeyEnumType( EnumType.STRING );
                amd.setValueEnumType( EnumType.ORDINAL );
                break;
            }
        }
    }

    public void markAsTransient()
    {
        amd.markAsTransient();
    }

    @Override
    public void markAsLob()
    {
        // Stored through addJpaAnnotation, the same path annotation(String) uses, so code reading
        // the attribute's annotation set sees it like a parsed annotation.
        amd.addJpaAnnotation( JpaAnnotations.LOB_ANN_DESC );
    }

    @Override
    public void embeddedId()
    {
        amd.addJpaAnnotation( JpaAnnotations.EMBEDDED_ID_ANN_DESC );
    }

    @Override
    public void embedded()
    {
        amd.addJpaAnnotation( JpaAnnotations.EMBEDDED_ANN_DESC );
    }

    @Override
    public void elementCollection()
    {
        amd.addJpaAnnotation( JpaAnnotations.ELEMENTCOLLECTION_ANN_DESC );
    }
}
