package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;

import java.util.BitSet;

/**
 * Converts the Java value of a field to and from its stored form in a
 * <tt>DatastoreObject</tt>, and to the bytes of a query literal.
 */
public interface Transcriber {

    /**
     * Reads the value of the field from the object image.
     */
    public Object readObject(DatastoreObject obj, DatastoreSchemaField field);

    /**
     * Writes the value of the field into the object image, including its
     * synthetic null fields.
     */
    public void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value);

    /**
     * Returns the stored bytes of the value.
     */
    public byte[] toBytes(Object value, boolean utf8);

    /**
     * Returns the query type code of a literal of this type.
     */
    public int getQueryLiteralType();

    /**
     * Returns the query type code of the elements of an array literal.
     */
    public int getQueryComponentType();

    /**
     * Returns the query operator codes a literal of this type may be used with.
     */
    public BitSet getSupportedQueryOperators();

    /**
     * Returns the bytes of the value as a query literal.
     */
    public byte[] toQueryLiteral(Object value, boolean utf8);
}
