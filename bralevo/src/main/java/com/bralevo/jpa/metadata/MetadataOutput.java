/*
 * Extends DataOutput with writers for the metadata format: strings, arrays, ternary booleans and
 * mappings that may be null, nested index, attribute and query records, and entity class
 * references written by class name.
 */
package com.bralevo.jpa.metadata;

import com.bralevo.jpa.foundation.TernaryBoolean;

import java.io.DataOutput;
import java.io.Flushable;
import java.io.IOException;

public interface MetadataOutput extends DataOutput, Flushable {
    void writeUTFArray(String[] values) throws IOException;

    void writeNullableUTF(String value) throws IOException;

    void writeTernaryBoolean(TernaryBoolean value) throws IOException;

    void writeEntityClassMetadataRef(ClassMetaDataImpl cm) throws IOException;

    void writeAttributeMetadata(AttributeMetaDataImpl am) throws IOException;

    void writeIndexMetadata(IndexMetaData index) throws IOException;

    void writeQueryDefinition(QueryDefinition value) throws IOException;

    void writeAttributeMapping(AttributeMapping mapping) throws IOException;
}
