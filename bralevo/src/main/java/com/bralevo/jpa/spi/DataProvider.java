package com.bralevo.jpa.spi;

/**
 * DataProvider allows abstration of the data of managed instances.
 * Changes to the interface methods and/or substitution for the 
 * interface type in method signatures must be applied to the enhancer.
 */
public interface DataProvider {
    /**
     * Passed to PersistenceCapable._vjpaUnmarshal, which reads field values through these typed
     * getters by field index.
     */
    Object getObject(int fieldIndex);

    String getString(int fieldIndex);

    byte getByte(int fieldIndex);

    short getShort(int fieldIndex);

    int getInt(int fieldIndex);

    long getLong(int fieldIndex);

    float getFloat(int fieldIndex);

    double getDouble(int fieldIndex);

    char getChar(int fieldIndex);

    boolean getBoolean(int fieldIndex);
}
