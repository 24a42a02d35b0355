/*
 * Extends DataInput with readers for the metadata format: strings and arrays that may be null,
 * nested metadata records, and class references resolved through a per-stream cache filled by
 * registerClassMetadata, else through manager().
 */
package com.bralevo.jpa.metadata;

import com.bralevo.jpa.foundation.TernaryBoolean;

import java.io.DataInput;
import java.io.IOException;

public interface MetadataInput extends DataInput {
    int version();

    String[] readUTFArray() throws IOException;

    String readNullableUTF() throws IOException;

    MetadataManager manager();

    ClassMetaDataImpl readClassMetadataRef() throws IOException;

    AttributeMetaDataImpl readAttributeMetadata() throws IOException;

    IndexMetaData readIndexMetadata() throws IOException;

    QueryDefinition readQueryDefinition() throws IOException;

    TernaryBoolean readTernaryBoolean() throws IOException;

    AttributeMapping readAttributeMapping() throws IOException;

    void registerClassMetadata(ClassMetaDataImpl cmd);
}
