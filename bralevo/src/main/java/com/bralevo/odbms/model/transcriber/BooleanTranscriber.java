/*
 * Handles single Boolean fields: reads wrap the stored primitive, writes unwrap it, and toBytes
 * encodes it for the network. When the optional null marker is enabled and set, a read gives null.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.NetObject;

final class BooleanTranscriber extends AbstractTranscriber {

    public BooleanTranscriber(boolean hasNullSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, false, useDefaultAsNull, 8);

        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field)) {
            return null;
        }
        return new Boolean(obj.readBoolean(field));
    }

    /**
     * The value passed in is written, not the result of the base writeObject, and null is stored
     * as false.
     */
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        super.writeObject(obj, field, value,Boolean.class);
        obj.writeBoolean(field,
                value == null ? false : ((Boolean) value).booleanValue());
    }

    /**
     * Null gives the empty byte array; any other value goes through NetObject's boolean encoding.
     */
    public final byte[] toBytes(Object value, boolean unusedForBooleans) {
        this.check(value, Boolean.class);
        return value != null ? NetObject.toBytes(((Boolean) value).booleanValue())
                : DynamicType.EMPTY_BYTE_ARRAY;
    }
}
