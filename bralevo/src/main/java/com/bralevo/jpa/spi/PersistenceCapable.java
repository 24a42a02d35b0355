/*
 * Implemented by enhanced entities: each holds a StateManager, an intercept byte, a long id and an
 * int version, and moves field values by index through DataCollector, DataProvider and the
 * attribute accessors.
 */
package com.bralevo.jpa.spi;

/**
 * PersistenceCapable methods.
 */
public interface PersistenceCapable {

    /*
     * Method names, access details and comments are important!
     */

    byte DONT_INTERCEPT = 0;
    /**
     * The three modes differ in sign: zero, negative and positive.
     */
    byte INTERCEPT_WRITE = -1;
    byte INTERCEPT_READ_WRITE = 1;

    StateManager _vjpaGetStateManager();

    void _vjpaSetStateManager(StateManager sm);

    byte _vjpaGetIntercept();

    void _vjpaSetIntercept(byte v);

    void _vjpaSetId(long id);

    long _vjpaGetId();

    void _vjpaSetVersion(int version);

    int _vjpaGetVersion();

    PersistenceCapable _vjpaNewInstance();

    void _vjpaMarshal(DataCollector dataCollector);

    void _vjpaUnmarshal(DataProvider dataProvider);

    void _vjpaSetAttribute(int field, Object val);

    Object _vjpaGetAttribute(int field);
}
