/*
 * Reads the metadata binary format from a stream: the constructor consumes the leading int
 * version, and every later value is read in the order the writer wrote it. Optional values are
 * preceded by a boolean presence flag, and class references are class names looked up first in a
 * per-stream cache, then through the manager.
 */
package com.bralevo.jpa.metadata;

import com.bralevo.jpa.foundation.TernaryBoolean;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class MetadataInputStream extends DataInputStream implements MetadataInput {
    private final int version;
    private final MetadataManager manager;
    private Map<String, ClassMetaDataImpl> cache = new HashMap<String, ClassMetaDataImpl>();

    public MetadataInputStream(MetadataManager manager, InputStream in) throws IOException {
        super(in);
        this.manager = manager;
        this.version = readInt();
    }

    public int version() {
        return version;
    }

    public String[] readUTFArray() throws IOException {
        // A false flag means the writer had a null array; otherwise an int count follows, then
        // that many UTF strings, so a count of 0 gives an empty array, not null.
        if (!readBoolean()) {
            return null;
        }
        final int l = readInt();
        String[] arr = new String[l];
        for (int i = 0; i < l; i++) {
            arr[i] = readUTF();
        }
        return arr;
    }

    @Override
    public ClassMetaDataImpl readClassMetadataRef() throws IOException {
        if (!readBoolean()) {
            return null;
        }
        final String className = readUTF();
        // Classes registered on this stream through registerClassMetadata are returned without
        // consulting the manager.
        ClassMetaDataImpl cm = cache.get(className);
        if (cm == null) {
            cm = manager.metadata(className);
        }
        return cm;
    }

    @Override
    public void registerClassMetadata(ClassMetaDataImpl cm) {
        cache.put(cm.getClassName(), cm);
    }

    @Override
    public AttributeMetaDataImpl readAttributeMetadata() throws IOException {
        return AttributeMetaDataImpl.serializer.deserialize(this);
    }

    @Override
    public IndexMetaData readIndexMetadata() throws IOException {
        return IndexMetaData.serializer.deserialize(this);
    }

    @Override
    public MetadataManager manager() {
        return manager;
    }

    @Override
    public QueryDefinition readQueryDefinition() throws IOException {
        return QueryDefinition.serializer.deserialize(this);
    }

    @Override
    public String readNullableUTF() throws IOException {
        return readBoolean() ? readUTF() : null;
    }

    @Override
    public TernaryBoolean readTernaryBoolean() throws IOException {
        final int v = readByte();
        // 0x7f is the null marker that writeTernaryBoolean writes; any other byte is taken as an
        // ordinal, and one outside the enum's range throws ArrayIndexOutOfBoundsException.
        if (v == 0x7f) {
            return null;
        }
        return TernaryBoolean.values()[v];
    }

    @Override
    public AttributeMapping readAttributeMapping() throws IOException {
        return readBoolean() ? AttributeMapping.serializer.deserialize(this) : null;
    }

}
