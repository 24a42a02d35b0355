package com.bralevo.odbms.model;

import java.util.Collection;

/**
 * Fields in persistent storage are represented by this interface.
 */
public interface DatastoreSchemaField extends SchemaField, DatastoreSchemaObject {

  public boolean isIndexed();

  /**
   * In DatastoreSchemaFieldImpl this is the low byte of the status, and it is 0 when isIndexed()
   * is false.
   */
  public int getIndex();

  public DatastoreSchemaClass getDeclaringSchemaClass();

  public DatastoreSchemaField getAggregateField(int idx);

  public DatastoreSchemaField getDatastoreBaseField();

  /**
   * Byte offset of the field in serialized versions of an object.
   */
  public int getStorageOffset();

  /**
   * Set the byte offset of the field in serialized versions of an object.
   */
  public void setStorageOffset(int i);

  /**
   * Byte offset of the field in the memory version of an object.
   */
  public int getMemoryOffset();

  /**
   * Set the byte offset of the field in the memory version of an object.
   */
  public void setMemoryOffset(int i);

   public boolean isUTF8();

   public Collection<DatastoreSchemaIndex> findIndexesOnField();

  /**
   * Matches a synthetic field whose name ends in "#null". A "#nulls" field does not count here.
   */
  public boolean hasNullSyntheticField();

  public boolean hasNullElementsSyntheticField();

}
