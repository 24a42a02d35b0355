/*
 * Holds an index definition together with its datastore LOID and turns it into an IndexDescription
 * for the network layer. The constructor fills the fields inherited from the abstract index.
 * setLoid can supply the LOID later, but only once.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.net.IndexDescriptionImpl;

import java.util.Iterator;

public class DatastoreSchemaIndexImpl extends AbstractSchemaIndex implements DatastoreSchemaIndex {
    private long loid;
    /**
     * Only stored and returned by this class; it starts false.
     */
    private boolean notDefinedInUserSchemaModel = false;

    public DatastoreSchemaIndexImpl(long loid, String indexName, DatastoreSchemaClass schemaClass, DatastoreSchemaField[] schemaFields, SchemaIndexType type, IndexApplyMode indexApplyMode) {
        this.loid = loid;
        this.indexName = indexName;
        this.indexedClass = schemaClass;
        this.indexType = type;
        this.setFields(schemaFields);
        this.indexApplyMode = indexApplyMode;
    }

    public void setLoid(long loid) {
        // A LOID of 0 counts as unassigned. Once a nonzero LOID is held, any further call throws.
        if (this.loid != 0) {
            throw new RuntimeException("Loid can be set only once!");
        }
        this.loid = loid;
    }

    public long getLOID() {
        return loid;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("{loid=" + DatastoreLoid.asString(loid));
        buffer.append("; name=");
        // A null name is printed literally as "null", and the fields are separated by commas in
        // iteration order.
        buffer.append(indexName != null ? indexName : "null");
        buffer.append("; class=" + indexedClass);
        buffer.append("; fields=[");
        int i = 0;
        for (Iterator<SchemaField> fieldIterator = this.getIndexedSchemaFields().iterator(); fieldIterator.hasNext(); ) {
            if (i > 0) buffer.append(", ");
            buffer.append(fieldIterator.next());
            i++;
        }
        buffer.append("]");
        buffer.append("; type=" + indexType);
        buffer.append('}');
        return buffer.toString();
    }

    public IndexDescription toIndexDescription(boolean serverSupportsIndexCreationPropagation) {
        IndexDescriptionImpl indexDescription = new IndexDescriptionImpl();

        indexDescription.setIndexLoid(this.getLOID());
        indexDescription.setIndexName(this.indexName);
        indexDescription.setIndexedClassLoid(((DatastoreSchemaClass) this.getIndexedSchemaClass()).getLOID());
        indexDescription.setIndexMask(SchemaIndexType.encodeIndexFlags(this.indexType));
        // Properties is 1 only when the server supports propagation and this index's mode is
        // Propagate. In every other case it is 0.
        if (serverSupportsIndexCreationPropagation && indexApplyMode == IndexApplyMode.Propagate) {
            indexDescription.setProperties(1L);
        } else {
            indexDescription.setProperties(0L);
        }

        // Each indexed field is added by name and LOID in iteration order, and must be a
        // DatastoreSchemaField for the cast to succeed.
        for (SchemaField field : this.getIndexedSchemaFields()) {
            indexDescription.addFieldDescription(field.getName(), ((DatastoreSchemaField) field).getLOID());
        }
        return indexDescription;
    }

    public boolean isNotDefinedInUserSchemaModel() {
        return notDefinedInUserSchemaModel;
    }

    public void setNotDefinedInUserSchemaModel(boolean notDefinedInUserSchemaModel) {
        this.notDefinedInUserSchemaModel = notDefinedInUserSchemaModel;
    }
}
