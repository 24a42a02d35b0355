package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;

import java.util.EventObject;

/**
 * This class represents a change on a DatastoreSchemaClass. It can be in one of
 * the following forms:
 * <ul>
 * <li>a class is being rolled back;
 * <li>a class is about to be evolved;
 * </ul>
 * 
 * @see DatastoreSchemaClassImpl
 */
public final class DatastoreSchemaClassEvent extends EventObject {

  /**
   * Indicates that schema class is about to be deleted from or rolled back in
   * the internal schema mechanism.
   */
  public static final int UNDO_EVENT = 1;
  
  /**
   * Indicates that schema class is about to be evolved.
   */
  public static final int EVOLVED_EVENT = 2;

  /**
   * Description of the event.
   */
  private final int _event;

  /**
   * Datastore schema info which caused this event
   */
  private final DatastoreInfo _info;

  /**
   * Creates a new instance of this class. It is not intended for direct usage
   * in applications.
   * 
   * @param cls the source schema class of the event (cannot be null)
   * @param info the datastore info which caused this event
   * @param event the event type
   */
  DatastoreSchemaClassEvent(DatastoreSchemaClassImpl cls, DatastoreInfo info, int event) {
    // The event source is the schema class. EventObject rejects a null source with
    // IllegalArgumentException.
    super(cls);
    _info = info;
    // The type is not checked, so any int is accepted, not only UNDO_EVENT or EVOLVED_EVENT.
    _event = event;
  }

  /**
   * Gets the event type for this event.
   * <ul>
   * <li><var>{@link #UNDO_EVENT}</var> - the schema class will be rolled back
   * in the internal schema mechanism;
   * <li><var>{@link #EVOLVED_EVENT}</var> - the schema class is about to be evolved;
   * </ul>
   * 
   * @return the event type
   */
  public int getEventType() {
    return _event;
  }

  /**
   * Gets the source schema class for this event.
   * @return DatastoreSchemaClass
   */
  public DatastoreSchemaClassImpl getSchemaClass() {
    // The cast holds because the only constructor takes a DatastoreSchemaClassImpl. EventObject's
    // source is transient, so after deserialization this returns null.
    return (DatastoreSchemaClassImpl)source;
  }

  /**
   * Gets the DatastoreInfo object which has caused this event.
   * @return the DatastoreInfo object if it exists or null
   */
  public DatastoreInfo getDatastoreInfo() {
    return _info;
  }
  
  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();

    buffer.append("source=" + source);
    buffer.append(' ');
    // The type is printed as its number, e.g. "event=2" for EVOLVED_EVENT.
    buffer.append("event=" + _event);
    return buffer.toString();
  }
}
