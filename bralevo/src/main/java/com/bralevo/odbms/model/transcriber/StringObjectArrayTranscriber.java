/*
 * Converts String arrays to and from a datastore list field. Null elements are recorded in a
 * separate null-elements synthetic field when one is enabled. readObject combines the list with
 * those flags, and writeObject writes both of them. toBytes encodes the list for general use,
 * while toQueryLiteral builds its own length-prefixed UTF-8 layout for query literals.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;
import com.bralevo.odbms.net.ListType;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Handles <tt>String</tt> arrays.
 *
 */
public final class StringObjectArrayTranscriber extends AbstractTranscriber {

    /**
     * This value is written in place of a null array. It is built from a null element array with
     * element type byte 1 and UTF-8 turned off.
     */
    final ListType NULL =
            new ListType(null, (byte) 1, false);

    public StringObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull) {
        super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, 6, 3);
        SUPPORTED_QUERY_OPERATORS.set(0);
        SUPPORTED_QUERY_OPERATORS.set(1);
    }

    @Override
    public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
        if (_hasNullSyntheticField && obj.readNullField(field))
            return null;

        ListType list = obj.readListType(field);
        // Without a null-elements field, DynamicType.NULL is used instead, and every element is
        // decoded as a string.
        DynamicType nulls = _hasNullElementsSyntheticField ? obj.readNullElementsField(field) : DynamicType.NULL;
        int len = list.size();
        int nlen = nulls.size((byte) 18);
        String[] value = new String[len];
        for (int i = 0; i < len; i++) {
            // The i < nlen check lets the flag list be shorter than the string list. Elements past
            // its end are treated as non-null, and a set flag overrides whatever list entry is
            // stored at that index.
            if (i < nlen && nulls.getBoolean(i)) {
                value[i] = null;
            } else {
                value[i] = list.get(i).asString(field.isUTF8());
            }
        }
        return value;
    }

    @Override
    public final void writeObject(DatastoreObject obj, DatastoreSchemaField field,
            Object value) {
        writeObject(obj, field, value, Object[].class);
        Object[] array = (Object[]) value;
        // A null array is written as the shared NULL list. Whether it reads back as null depends
        // on the null synthetic field checked in readObject.
        if (array != null) {
            obj.writeListType(field, new ListType(array, (byte) 1,
                    field.isUTF8()));
        } else {
            obj.writeListType(field, NULL);
        }
        // The null-element flags are built from the original array, including when the array
        // itself is null.
        if (_hasNullElementsSyntheticField)
            obj.writeNullElementsField(field, array);
    }

    @Override
    public final byte[] toBytes(Object value, boolean utf8) {
        check(value, Object[].class);
        return value != null ? ListType.toBytes((Object[]) value, (byte) 1,
                utf8) : DynamicType.EMPTY_BYTE_ARRAY;
    }
    
    @Override
    public final byte[] toQueryLiteral(Object value, boolean utf8) {
        check(value, Object[].class);
        String[] literal = (String[]) value;
        byte[][] encoded = new byte[literal.length][];
        int length = 0;
        length += 4; // type identifier
        length += 4; // array length
        for (int i = 0; i < literal.length; i++) {
            try {
                encoded[i] = literal[i].getBytes("utf-8");
            } catch (UnsupportedEncodingException exc) {
                throw new RuntimeException("utf-8 encoding not found", exc);
            }
            length += 4; // string length
            length += encoded[i].length + 1; // string
        }
        // The length was summed exactly from the same pieces written below, so buffer.array() is
        // filled completely with no unused trailing bytes.
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.position(0);
        buffer.putInt(5);
        buffer.putInt(literal.length);
        for (int i = 0; i < literal.length; i++) {
            buffer.putInt(encoded[i].length + 1);
            buffer.put(encoded[i]);
            buffer.put((byte)0); // add null terminator   
        }

        return buffer.array();
    }

}
