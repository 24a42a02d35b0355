/*
 * Writes the metadata binary format that MetadataInputStream reads, starting with the format
 * version as an int from the constructor. Nullable values get a boolean presence flag before their
 * data, and nested records are delegated to each type's static serializer.
 */
package com.bralevo.jpa.metadata;

import com.bralevo.jpa.foundation.TernaryBoolean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MetadataOutputStream extends DataOutputStream implements MetadataOutput {
    public static final int CURRENT_VERSION = 0x02;

    public MetadataOutputStream(OutputStream out) throws IOException {
        super(out);
        writeInt(CURRENT_VERSION);
    }

    public void writeUTFArray(String[] values) throws IOException {
        // Example: {"a","b"} writes true, the int 2, then each string; null writes only false,
        // which the reader turns back into null.
        writeBoolean(values != null);
        if (values == null) {
            return;
        }
        this.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            this.writeUTF(values[i]);
        }

    }

    @Override
    public void writeEntityClassMetadataRef(ClassMetaDataImpl cm) throws IOException {
        // Only entity and mapped-superclass metadata is written, by class name; any other
        // metadata, or null, writes just false, so the reader gets null for it.
        boolean serialize = cm != null && (cm.isEntity() || cm.isMappedSuperclass());
        writeBoolean(serialize);
        if (serialize)
            writeUTF(cm.getClassName());
    }

    @Override
    public void writeAttributeMetadata(AttributeMetaDataImpl am) throws IOException {
        AttributeMetaDataImpl.serializer.serialize(this, am);
    }

    @Override
    public void writeIndexMetadata(IndexMetaData index) throws IOException {
        IndexMetaData.serializer.serialize(this, index);
    }

    @Override
    public void writeQueryDefinition(QueryDefinition value) throws IOException {
        QueryDefinition.serializer.serialize(this, value);
    }

    @Override
    public void writeNullableUTF(String value) throws IOException {
        writeBoolean(value != null);
        if (value == null) {
            return;
        }
        writeUTF(value);
    }

    @Override
    public void writeTernaryBoolean(TernaryBoolean value) throws IOException {
        // Null is written as the byte 0x7f and any other value as its ordinal, which
        // readTernaryBoolean maps back through TernaryBoolean.values().
        if (value == null) {
            writeByte(0x7f);
            return;
        } else {
            writeByte(value.ordinal());
        }
    }

    @Override
    public void writeAttributeMapping(AttributeMapping mapping) throws IOException {
        writeBoolean(mapping != null);
        if (mapping == null)
            return;
        AttributeMapping.serializer.serialize(this, mapping);
    }
}
