/*
 * Receives an entity's field values keyed by an int field index, with one setter per Java
 * primitive type plus String and Object; PersistenceCapable._vjpaMarshal writes into it.
 */
package com.bralevo.jpa.spi;

public interface DataCollector {

    void setObject(int field, Object value);

    void setString(int field, String value);

    void setByte(int field, byte value);

    void setShort(int field, short value);

    void setInt(int field, int value);

    void setLong(int field, long value);

    void setFloat(int field, float value);

    void setDouble(int field, double value);

    void setChar(int field, char value);

    void setBoolean(int field, boolean value);
}
