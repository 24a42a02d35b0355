package com.bralevo.odbms;

import java.util.EventObject;

/**
 * Event sent by a DatastoreManager to its {@link DatastoreListener}s. Event type 1 is sent
 * before objects are written (flush).
 */
public class DatastoreEvent extends EventObject {

    private final int _eventType;

    public DatastoreEvent(Object source, int eventType) {
        super(source);
        _eventType = eventType;
    }

    public int getEventType() {
        return _eventType;
    }
}
