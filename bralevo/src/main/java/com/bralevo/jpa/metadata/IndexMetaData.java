/*
 * Holds a named index over a set of attribute names, together with its serializer for the metadata
 * stream.
 */
package com.bralevo.jpa.metadata;

import java.io.IOException;

public class IndexMetaData {
    private final String name;
    private final String[] attributeNames;

    public IndexMetaData(String name, String[] attributeNames) {
        this.name = name;
        this.attributeNames = attributeNames;
    }

    public String getName() {
        return name;
    }

    public String[] getAttributeNames() {
        return attributeNames;
    }

    /**
     * Writes the name with writeUTF, so it must not be null, then the names as a flagged array
     * that may be null; deserialize reads both back in the same order.
     */
    public static final Serializer<IndexMetaData> serializer = new Serializer<IndexMetaData>() {
        @Override
        public void serialize(MetadataOutput out, IndexMetaData value) throws IOException {
            out.writeUTF(value.name);
            out.writeUTFArray(value.attributeNames);
        }

        @Override
        public IndexMetaData deserialize(MetadataInput in) throws IOException {
            return new IndexMetaData(in.readUTF(), in.readUTFArray());
        }
    };
}
