package com.bralevo.odbms.model;

import java.util.EventObject;

/**
 * This class represents a change of the synchronization state of a UserSchemaClass with the
 * class of one datastore.
 *
 * @see UserSchemaClass
 */
public final class UserSchemaClassEvent extends EventObject {

    /**
     * Indicates that the user schema class has been synchronized with the datastore class.
     */
    public static final int SYNCHRONIZED_EVENT = 1;

    /**
     * Indicates that the datastore class has been modified, so the user schema class is no
     * longer synchronized with it.
     */
    public static final int MODIFIED_EVENT = 2;

    private final int _event;

    private final transient DatastoreSchemaClassImpl _datastoreClass;

    /**
     * Creates a new instance of this class. It is not intended for direct usage in applications.
     *
     * @param cls the source user schema class of the event (cannot be null)
     * @param datastoreClass the datastore class whose change caused this event
     * @param event the event type
     */
    UserSchemaClassEvent(UserSchemaClass cls, DatastoreSchemaClassImpl datastoreClass, int event) {
        super(cls);
        _datastoreClass = datastoreClass;
        _event = event;
    }

    /**
     * @return {@link #SYNCHRONIZED_EVENT} or {@link #MODIFIED_EVENT}
     */
    public int getEventType() {
        return _event;
    }

    public UserSchemaClass getUserSchemaClass() {
        return (UserSchemaClass) source;
    }

    public DatastoreSchemaClassImpl getDatastoreSchemaClass() {
        return _datastoreClass;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("source=" + source);
        buffer.append(' ');
        buffer.append("class=" + _datastoreClass);
        buffer.append(' ');
        buffer.append("event=" + _event);
        return buffer.toString();
    }
}
