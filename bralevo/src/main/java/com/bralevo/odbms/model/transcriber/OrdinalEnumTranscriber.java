/*
 * Stores a single enum constant as an int that holds its ordinal, with -1 recording null. init
 * builds a map from ordinal to constant through the enum's values() method and must be called
 * before readObject, which looks each stored int up in that map. toBytes uses the same ordinal
 * encoding as an int, and toQueryLiteral widens it to a long.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.NetObject;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Serializes enumerations as numbers.
 */
public final class OrdinalEnumTranscriber extends AbstractNumberTranscriber {

    /**
     * Filled by init. A stored ordinal that is missing here makes readObject return null.
     */
    private HashMap<Integer, Object> ordinal2value = new HashMap<Integer, Object>();

    public OrdinalEnumTranscriber(Class<?> enumType) {
        super(false, false, true);
    }

    /**
     * Any reflective failure is wrapped in an unchecked RuntimeException.
     */
    public void init(Class<?> enumType) {
        try {
            Method mtd = enumType.getMethod("values");
            mtd.setAccessible(true);
            Object[] result = (Object[]) mtd.invoke(null);
            for (int i = 0; i < result.length; i++) {
                ordinal2value.put(((Enum) result[i]).ordinal(), result[i]);
            }
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Null marker. No constant has a negative ordinal, so it cannot clash with a real value.
     */
    private static final int NULL_VALUE = -1;

    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        final int val = obj.readInt(field);
        if (val == NULL_VALUE) {
            return null;
        }
        return ordinal2value.get(val);
    }

    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // For example, the third constant is written as 2 and null is written as -1.
        obj.writeInt(field, value == null ? NULL_VALUE : ((Enum) value).ordinal());
    }

    public final byte[] toBytes(Object value, boolean utf8) {
        return value != null ? NetObject.toBytes(((Enum) value).ordinal()) : NetObject.toBytes(NULL_VALUE);
    }

    public byte[] toQueryLiteral(Object value, boolean utf8) {
        // The value is widened to long, so null becomes the long -1.
        return value != null ? NetObject.toBytes((long) ((Enum) value).ordinal()) : NetObject.toBytes((long) NULL_VALUE);
    }
}
