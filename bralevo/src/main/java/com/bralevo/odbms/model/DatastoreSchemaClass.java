package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreManager;

/**
 * This interface represents a schema class as read back from the datastore.
 *
 */
public interface DatastoreSchemaClass extends SchemaClass, DatastoreSchemaObject {

  /**
   * DatastoreSchemaClasses of all super classes for this class. All super
   * classes are included in this list. Returns a zero length array if there
   * are no super classes.
   * 
   * @return schema classes of all super classes
   */
  DatastoreSchemaClass[] getSuperClasses();

  /**
   * Loids of all known subclasses for this class. Returns a zero length array
   * if there are no subclasses.
   * 
   * @return loids of all subclasses
   */
  long[] getSubClasses();

  /**
   * Array of fields declared by this class indexed by their position in the
   * class structure. Returns a zero length array if there are no fields.
   * 
   * @return all DatastoreSchemaFields declared by this class.
   */
  DatastoreSchemaField[] getDeclaredFields();

  /**
   * Convenience method returning an array of all fields for this class
   * including all <em>non-SYSTEM</em> fields declared by super classes.
   * 
   * @return all fields of this class including fields of super classes
   */
  DatastoreSchemaField[] getFields();

  /**
   * Array of all fields for this class indexed by their position in the class
   * structure. Returns a zero length array if there are no fields.
   * 
   * @return all DatastoreSchemaFields declared by this class or any of its
   * superclasses.
   */
  DatastoreSchemaField[] getAllFields();

  /**
   * Field with the specified name declared in this class. Returns null if the
   * named field is unknown.
   * 
   * @param name name of the field to get
   * @return DatastoreSchemaField for the specified name or null
   */
  DatastoreSchemaField getDeclaredField(String name);

  /**
   * Field with the specified name declared in this class. Any fields declared
   * by super classes are searched if the named field is not found in this
   * class. If the named field is not found, the method returns null.
   * 
   * @param name name of the field to get
   * @return DatastoreSchemaField for the specified name or null
   */
  DatastoreSchemaField getField(String name);

  /**
   * Returns a field denoted by its qualified name: [declaring class name]::[field name].
   * 
   * @param declaringClassName declaring class full name
   * @param fieldName simple field name 
   * @return DatastoreSchemaField for the specified names or null
   */
  DatastoreSchemaField getField(String declaringClassName, String fieldName);

  /**
   * Find the first instance of the field with the specified name. This
   * finds a field in this class or in the order of the class' superclasses
   * (see getSuperClasses()). If the named field is not found, the method
   * returns null.
   * 
   * @param name simple field name 
   * @return DatastoreSchemaField for the specified names or null
   */
  public DatastoreSchemaField findField(String name);

  /**
   * Returns the index of the specified field.
   * 
   * @param field field to find the index for
   * @return index or -1
   */
  int indexOf(DatastoreSchemaField field);

  /**
   * Timestamp field for this class. It is null if the class doesn't have a
   * timestamp field.
   * 
   * @return schema field of the timestamp field
   */
  DatastoreSchemaField getTimestampField();

  /**
   * Number of user defined fields this class has.
   * 
   * @return number of dynamic fields
   */
  int getDynamicFieldCount();

  /**
   * Create a new instance of this class in the specified DatastoreManager.
   * 
   * @param datastore <var>DatastoreManager</var> to create instance in
   * @return new instance
   */
  DatastoreObject newInstance(DatastoreManager datastore);

  /**
   * Get an existing instance of this class in the specified DatastoreManager.
   * 
   * @param datastore <var>DatastoreManager</var> to get the instance from
   * @return the instance
   */
  DatastoreObject getInstance(DatastoreManager datastore, long loid, boolean isNew);

  /**
   * Create a new aggregate instance of this class in the specified DatastoreManager.
   * @param datastore <var>DatastoreManager</var> to create instance in
   * @return new aggregate instance
   */
  DatastoreObject newAggregateInstance(DatastoreManager datastore);

  /**
   * Does another class have this class as a superclass? Returns true if
   * <var>another</var> equals this schema class.
   * 
   * @param another the other schema class.
   * @return true if this is a superclass
   */
  boolean isAssignableFrom(DatastoreSchemaClass another);

  /**
   * Is the specified class a direct subclass of this one?
   * 
   * @param another the other schema class.
   * @return true if directly subclassed
   */
  boolean isDirectSubclass(DatastoreSchemaClass another);

  /**
   * Is this the topmost superclass?
   * 
   * @return true if the topmost superclass
   */
  boolean isToplevelSuperclass();

  /**
   * Is this schema class a leaf node?
   * 
   * @return true if this is the leaf node
   */
  boolean isLeafClass();

  /**
   * Set UserSchemaClass corresponding to this class.
   * @param obj UserSchemaClass
   */
  void setUserSchemaClass(UserSchemaClass obj);

  /**
   * Get UserSchemaClass corresponding to this class.
   * @return UserSchemaClass corresponding to this class.
   */
  UserSchemaClass getUserSchemaClass();

  /**
   * Returns the <code>DatastoreSchemaIndex</code> with the given name.
   * 
   * @param indexName index name
   * @return a <code>DatastoreSchemaIndex</code> for the given indexName or null
   */
  DatastoreSchemaIndex getIndex(String indexName);

  /**
   * Returns the index on the particular field with the specified index type.
   * 
   * @param field the field to get the index for
   * @param indexType the type of the index
   * @return a <code>DatastoreSchemaIndex</code> for the given field and
   * indexType or null
   */
  DatastoreSchemaIndex getIndex(DatastoreSchemaField field, SchemaIndexType indexType);
  
  /**
   * True for classes that belong to the datastore itself rather than to user schema.
   * AbstractSystemSchemaClass answers isPrimitive() || isSystem().
   */
  public boolean isInternal();
}
