/*
 * Holds one index definition: its name, the indexed class, its type, its apply mode and an ordered
 * list of indexed fields. Subclasses fill the field list through addFields or setFields. The name
 * getters read that list in order. equals and hashCode both compare the name, class, type and
 * fields, and neither looks at the apply mode.
 */
package com.bralevo.odbms.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract base class to store the index definition in.
 */
public abstract class AbstractSchemaIndex implements SchemaIndex {

    /**
     * Logname.
     */
    private static final String LOGNAME = AbstractSchemaIndex.class.getName();
    /**
     * Indexname.
     */
    protected String indexName;
    /**
     * Indexed class.
     */
    protected SchemaClass indexedClass;
    /**
     * Indextype.
     */
    protected SchemaIndexType indexType;
    /**
     * IndexApplyMode.
     * @see com.bralevo.odbms.model.IndexApplyMode
     */
    protected IndexApplyMode indexApplyMode;
    /**
     * List of indexed fields.
     */
    private List<SchemaField> indexedFields = new ArrayList<SchemaField>();

    public AbstractSchemaIndex() {
    }

    @Override
    public String getIndexName() {
        return indexName;
    }

    @Override
    public SchemaIndexType getIndexType() {
        return indexType;
    }

    @Override
    public SchemaClass getIndexedSchemaClass() {
        return indexedClass;
    }

    @Override
    public List<SchemaField> getIndexedSchemaFields() {
        // Returns the backing list itself, so a caller that adds or removes entries changes this
        // index's fields.
        return indexedFields;
    }

    @Override
    public String[] getQualifiedFieldNames() {
        // The array has the list's size and is filled in list order. An index with no fields gives
        // a zero-length array.
        String[] fieldNames = new String[indexedFields.size()];
        Iterator<SchemaField> iter = indexedFields.iterator();
        int i = 0;
        while (iter.hasNext()) {
            fieldNames[i] = iter.next().getQualifiedName();
            i++;
        }
        return fieldNames;
    }

    /**
     * Same walk as getQualifiedFieldNames, but it collects simple names, so two fields with the
     * same simple name from different classes produce equal entries.
     */
    public String[] getFieldNames() {
        String[] fieldNames = new String[indexedFields.size()];
        Iterator<SchemaField> iter = indexedFields.iterator();
        int i = 0;
        while (iter.hasNext()) {
            fieldNames[i] = iter.next().getName();
            i++;
        }
        return fieldNames;
    }

    /**
     * ToString implementation.
     */
    @Override
    public String toString() {
        // Produces text such as {name=idx; class=C; fields=[C::a, C::b]; type=T}. The counter i
        // puts ", " only between entries, never before the first one.
        StringBuffer buffer = new StringBuffer();
        buffer.append("{name=");
        buffer.append(getIndexName() != null ? getIndexName() : "null");
        buffer.append("; class=" + getIndexedSchemaClass().getName());
        buffer.append("; fields=[");
        Iterator<SchemaField> fieldIterator = indexedFields.iterator();
        int i = 0;
        while (fieldIterator.hasNext()) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(fieldIterator.next().getQualifiedName());
            i++;
        }
        buffer.append("]");
        buffer.append("; type=" + getIndexType());
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Add indexed fields.
     * @param fields are the fields to add.
     */
    protected void addFields(SchemaField[] fields) {
        // Arrays.asList lets both overloads share one path. Neither overload checks for
        // duplicates, so a field passed twice appears twice.
        addFields(Arrays.asList(fields));
    }

    protected void addFields(Collection<? extends SchemaField> fields) {
        indexedFields.addAll(fields);
    }

    /**
     * Clears the current field references and sets the 
     * parameter.
     * 
     * @param fields collection of field references to set
     */
    protected void setFields(Collection<? extends SchemaField> fields) {
        // The list is cleared before the add, so the previous fields are replaced rather than
        // extended. This collection overload accepts an empty collection; only the array overload
        // rejects one.
        indexedFields.clear();
        addFields(fields);
    }

    /**
     * Clears the current field references and sets the 
     * parameter.
     * 
     * @param fields array of field references to set
     */
    protected void setFields(SchemaField[] fields) {
        /*
         * An index needs at least one field.
         */
        if (fields.length == 0) {
            // The exception message includes toString() of the index as it is before any fields
            // are replaced.
            throw PackageHelper.logException(LOGNAME, "setFields", new ModelException("FATAL_SCHEMA_INVALID", new Object[]{toString()}));
        }
        setFields(Arrays.asList(fields));
    }

    public IndexApplyMode getIndexApplyMode() {
        return indexApplyMode;
    }

    /**
     * Equals-
     * @param obj is the obj to compare with.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Names and types are compared null-safely, with two nulls counting as equal. The indexed
        // class is compared with equals, and fields are compared pairwise in list order.
        if (obj instanceof AbstractSchemaIndex) {
            boolean result = true;
            AbstractSchemaIndex another = (AbstractSchemaIndex) obj;
            if (indexName == null) {
                if (another.indexName != null) {
                    return false;
                }
            } else {
                result = indexName.equals(another.indexName);
            }

            // The short-circuit skips the class comparison once the names differ.
            result = result && indexedClass.equals(another.indexedClass);
            if (result) {
                if (indexType == null) {
                    if (another.indexType != null) {
                        return false;
                    }
                } else {
                    result = indexType.equals(another.indexType);
                }
            }
            if (result) {
                // Checking sizes first ensures the parallel iterator over the other list never
                // runs past its end inside the loop.
                if (getIndexedSchemaFields().size() != another.getIndexedSchemaFields().size()) {
                    result = false;
                } else {
                    Iterator<SchemaField> anotherFieldsIterator = another.getIndexedSchemaFields().iterator();
                    for (SchemaField field : getIndexedSchemaFields()) {
                        if (!field.equals(anotherFieldsIterator.next())) {
                            result = false;
                            break;
                        }
                    }
                }
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Hashcode-
     */
    @Override
    public int hashCode() {
        // Summing the parts makes the hash independent of field order. Equal indexes have the same
        // fields, so they still produce the same hash.
        int hashCode = getIndexName() != null ? getIndexName().hashCode() : 0;
        hashCode += getIndexedSchemaClass().hashCode();

        for (SchemaField field : getIndexedSchemaFields()) {
            hashCode += field.hashCode();
        }

        hashCode += getIndexType().toString().hashCode();

        return hashCode;
    }
}
