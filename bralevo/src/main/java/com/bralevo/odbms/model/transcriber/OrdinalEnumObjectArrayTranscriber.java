/*
 * Stores arrays of enum constants by their ordinals and rebuilds them on read. init must run first
 * with the concrete enum class: it fills a map from ordinal to constant and records the element
 * type used to create the result array. writeObject turns the enum array into an Integer array,
 * with null elements kept as null, and hands it to the inherited array writer. readObject reads
 * the ordinals back, together with the optional null-element flags, and maps each ordinal to its
 * constant.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Serializes an array of Enums.
 */
public class OrdinalEnumObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

    /**
     * Filled by init. readObject returns null for any stored ordinal that has no entry here, for
     * example an ordinal beyond the constants of the current enum.
     */
    private HashMap<Integer, Enum> ordinal2value = new HashMap<Integer, Enum>();

    /**
     * Component type of the array built in readObject; it stays null until init is called.
     */
    private Class<?> type;

    public OrdinalEnumObjectArrayTranscriber(boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField,
                useDefaultAsNull, (byte) 6, 6, 1);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    /**
     * Calls the enum's static values() reflectively, and rethrows any reflective failure as an
     * unchecked RuntimeException, including a class without a public values().
     */
    public void init(Class<?> enumType) {
        this.type = enumType;
        try {
            Method mtd = enumType.getMethod("values");
            mtd.setAccessible(true);
            Object[] result = (Object[]) mtd.invoke(null);
            for (int i = 0; i < result.length; i++) {
                Enum e = (Enum) result[i];
                ordinal2value.put(e.ordinal(), e);
            }
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    public void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
        // A null value yields a null ordinals array, which is passed on unchanged to the inherited
        // writer.
        Integer[] ordinals = convertToOrdinalsArray(value);
        super.writeObject(obj, field, ordinals);
    }

    private Integer[] convertToOrdinalsArray(Object value) {
        Integer[] ordinals = null;
        if(value != null) {
            // The cast throws ClassCastException for anything that is not an Enum array.
            Enum[] enums = (Enum[]) value;
            ordinals = new Integer[enums.length];
            for (int i = 0; i < enums.length; i++) {
                // Null elements stay null and take no ordinal; for example {B, null}, with B the
                // second constant, becomes {1, null}.
                ordinals[i] = enums[i] == null ? null : new Integer(enums[i].ordinal());
            }
        }
        return ordinals;
    }


    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        // When the null marker field exists and is set, the whole array was null, so no data is
        // read.
        if (_hasNullSyntheticField) {
            if (obj.readNullField(field)) {
                return null;
            }
        }
        final DynamicType dyna = obj.readDynamicType(field);
        // Without a null-elements field, DynamicType.NULL supplies the flags instead.
        final DynamicType nulls = _hasNullElementsSyntheticField ?
                    obj.readNullElementsField(field) : DynamicType.NULL;
        final int len = dyna.size(_typeCode);
        // nlen may be shorter than len, and positions past the end of the flags count as non-null.
        final int nlen = nulls.size((byte)18);
        // Array.newInstance creates an array of the real enum type, so callers can cast the result
        // to that enum's array type.
        final Object[] enums = (Object[]) Array.newInstance(this.type, len);
        for (int i = 0; i < len; i++) {
            enums[i] = (i < nlen && nulls.getBoolean(i)) ?
                    null : ordinal2value.get(Integer.valueOf(dyna.getInt(i)));
        }
        return enums;
    }
}
