/*
 * Holds one index description in memory and converts it to and from a ByteBuffer in a fixed order:
 * class loid, name length and name, mask, field count, then each field's name length, name, loid
 * and two ints, then the index loid and, if requested, a properties long. calculateBufferSize
 * sizes the buffer that serializeTo fills, and serializeFrom reads the same layout back. These
 * three methods must change together, and writer and reader must pass the same isUseProperties.
 */
package com.bralevo.odbms.net;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.model.SchemaIndexType;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class IndexDescriptionImpl implements IndexDescription {

    private String indexName = null;

    /**
     * Kept in insertion order, and getFieldDescriptions, serializeTo and toString all walk it in
     * that order, so the order of fields in the buffer is the order of the addFieldDescription
     * calls.
     */
    private List<IndexedFieldDescription> fieldDescriptions = new LinkedList<IndexedFieldDescription>();

    /**
     * Backs getIndexMask and setIndexMask; this is the mask value that is written to and read from
     * the buffer.
     */
    private int indexType = 0;

    private long indexedClassLoid = 0;

    private long indexLoid = 0;

    /**
     * Goes into the buffer only when isUseProperties is true; otherwise it keeps its previous
     * value, zero by default.
     */
    private long properties;

    /**
     * Adds fixed widths for numbers and, for each string, its character count plus one. For
     * example, name "idx", one field "name", and properties on: 8+4+4+4+4 + (4+5+8+4+4) + 8 + 8 =
     * 65 bytes. A null name adds only its 4-byte length slot.
     */
    private int calculateBufferSize(boolean isUseProperties) {
        int buffersize = 0;
        buffersize += 8; // indexed class loid
        buffersize += 4; // length of indexName
        int indexNameLength = getIndexName() != null ? getIndexName().length() + 1 : 0;
        buffersize += indexNameLength; // index name
        buffersize += 4; // index type
        buffersize += 4; // no of fields
        for (IndexedFieldDescription info : fieldDescriptions) {
            buffersize += 4; // length of fieldname
            int fieldNameLength = info.getFieldName().length() + 1;
            buffersize += fieldNameLength; // fieldname
            buffersize += 8; // field loid
            buffersize += 4; // id of the nested field
            buffersize += 4; // nesting level
        }
        buffersize += 8; // index loid
        if (isUseProperties) {
            buffersize += 8; // properties
        }
        return buffersize;
    }

    /**
     * The write order here must match the byte counts in calculateBufferSize. A null name is
     * written as length 0, and serializeFrom turns that back into null.
     */
    public ByteBuffer serializeTo(boolean isUseProperties) {
        ByteBuffer outBuffer = ByteUtil.allocate(calculateBufferSize(isUseProperties));
        outBuffer.putLong(getIndexedClassLoid());
        String indexName = getIndexName();
        if (indexName != null) {
            outBuffer.putInt(indexName.length());
            ByteUtil.putString(outBuffer, indexName, indexName.length());
        } else {
            outBuffer.putInt(0);
        }
        outBuffer.putInt(getIndexMask());
        outBuffer.putInt(fieldDescriptions.size());
        for (IndexedFieldDescription info : fieldDescriptions) {
            String fieldName = info.getFieldName();
            outBuffer.putInt(fieldName.length());
            ByteUtil.putString(outBuffer, fieldName, fieldName.length());
            outBuffer.putLong(info.getFieldLoid());
            // Both ints are always written as zero for each field, and serializeFrom discards them
            // on reading.
            outBuffer.putInt(0);// hardcoded empty for nested field id
            outBuffer.putInt(0);// hardcoded empty for nesting level
        }
        outBuffer.putLong(indexLoid);
        if (isUseProperties) {
            outBuffer.putLong(properties);
        }
        return outBuffer;
    }

    /**
     * Reads in the same order serializeTo writes. A length of 0, or a name that decodes to an
     * empty string, both give a null name. Fields are appended through addFieldDescription, so
     * calling this on an instance that already has fields adds to them.
     */
    public void serializeFrom(ByteBuffer inBuffer, boolean isUseProperties) {
        setIndexedClassLoid(inBuffer.getLong());
        int indexNameLength = inBuffer.getInt();
        if (indexNameLength == 0) {
            setIndexName(null);
        } else {
            String indexName = ByteUtil.getString(inBuffer, indexNameLength, false);
            setIndexName(indexName.length() == 0 ? null : indexName);
        }
        setIndexMask(inBuffer.getInt());
        int numberOfFields = inBuffer.getInt();
        for (int i = 0; i < numberOfFields; i++) {
            int fieldNameLength = inBuffer.getInt();
            String fieldName = ByteUtil.getString(inBuffer, fieldNameLength, false);
            long fieldLoid = inBuffer.getLong();
            addFieldDescription(fieldName, fieldLoid);
            // Read and dropped only to stay aligned with the next field or the index loid.
            inBuffer.getInt();// nested field id
            inBuffer.getInt();// nesting level
        }
        setIndexLoid(inBuffer.getLong());
        if (isUseProperties) {
            setProperties(inBuffer.getLong());
        }
    }

    @Override
    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String fieldName) {
        this.indexName = fieldName;
    }

    @Override
    public IndexedFieldDescription[] getFieldDescriptions() {
        // Each call returns a new array, so changing the array does not change the stored list.
        IndexedFieldDescription[] fields = new IndexedFieldDescription[fieldDescriptions.size()];
        return fieldDescriptions.toArray(fields);
    }

    @Override
    public void addFieldDescription(String fieldName, long loid) {
        fieldDescriptions.add(new IndexedFieldDescriptionImpl(fieldName, loid));
    }

    @Override
    public long getIndexedClassLoid() {
        return indexedClassLoid;
    }

    public void setIndexedClassLoid(long classLoid) {
        this.indexedClassLoid = classLoid;
    }

    @Override
    public int getIndexMask() {
        return indexType;
    }

    @Override
    public void setIndexMask(int indexType) {
        this.indexType = indexType;
    }

    @Override
    public long getIndexLoid() {
        return indexLoid;
    }

    @Override
    public void setIndexLoid(long loid) {
        indexLoid = loid;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("{");
        buffer.append("name=").append(getIndexName());
        buffer.append("; ").append("loid=").append(DatastoreLoid.asString(getIndexLoid()));
        buffer.append("; ").append("class={").append("loid=").append(DatastoreLoid.asString(getIndexedClassLoid())).append("}");
        buffer.append("; ").append("fields=[");
        Iterator<IndexedFieldDescription> fields = fieldDescriptions.iterator();
        if (fields.hasNext()) {
            buffer.append(fields.next().toString());
        }
        while (fields.hasNext()) {
            buffer.append(", ");
            buffer.append(fields.next().toString());
        }
        buffer.append("]");
        // The mask is printed in decoded form through SchemaIndexType, not as a raw number.
        buffer.append("; ").append("type=").append(SchemaIndexType.decodeIndexFlags(getIndexMask()).toString());
        buffer.append("}");
        return buffer.toString();
    }

    public long getProperties() {
        return properties;
    }

    public void setProperties(long properties) {
        this.properties = properties;
    }

    /**
     * Name and loid pair, created only by addFieldDescription and not changed afterwards.
     */
    private class IndexedFieldDescriptionImpl implements IndexedFieldDescription {
        private String fieldName;
        private long fieldLoid;

        public IndexedFieldDescriptionImpl(String fieldDescription, long loid) {
            this.fieldName = fieldDescription;
            this.fieldLoid = loid;
        }

        /**
         * @return the fieldName
         */
        @Override
        public String getFieldName() {
            return fieldName;
        }

        /**
         * @return the fieldLoid
         */
        @Override
        public long getFieldLoid() {
            return fieldLoid;
        }

        @Override
        public String toString() {
            return "name=" + fieldName + "{" + "loid=" + DatastoreLoid.asString(fieldLoid) + "}";
        }
    }

}
