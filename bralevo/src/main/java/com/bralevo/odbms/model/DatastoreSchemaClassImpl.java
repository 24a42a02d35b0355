package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.DynamicType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Methods to retrieve the meta-data for a class in the datastore.
 */
public final class DatastoreSchemaClassImpl
	extends AbstractSchemaClass
	implements DatastoreSchemaClass {

	private static final Logger LOGGER =
		PackageHelper.getLogger();

	private static final String LOGNAME =
		DatastoreSchemaClassImpl.class.getName();

	// --- Start of constants that identify the type of class

	// foundation system classes
	public static final int ATOMIC_CLASS_FLAG = 0x0100;
	/**
	 * The flags are single bits combined in the status. The timestamp bit is set and cleared as
	 * timestamp fields are added and removed.
	 */
	public static final int SIMPLE_CLASS_FLAG = 0x0200;
	public static final int TIMESTAMPED_CLASS_FLAG = 0x0400;
	public static final int USER_CLASS_FLAG = 0x0800;

	// --- End of constants that identify the type of class

	private static final long[] EMPTY_LOID_ARRAY = new long[0];

	// events stuff
	private final Set<DatastoreSchemaClassListener> _listeners = new HashSet<DatastoreSchemaClassListener>();

	/** LOID of the object containing this class. */
	private final long _loid;

	/** List of fields that are directly in the class. */
	private final List<DatastoreSchemaField> _declaredFields = new ArrayList<DatastoreSchemaField>();

	/** List of fields that have been pushed down from super class. */
	private final List<DatastoreSchemaField> _inheritedFields = new ArrayList<DatastoreSchemaField>();

	/** Set of fields with an initial value. */
	private final Set<DatastoreSchemaField> _fieldsWithInitialValue = new HashSet<DatastoreSchemaField>();

	/** The LOIDs of any sub-classes. */
	private long[] _subClasses = EMPTY_LOID_ARRAY;

	/** Where the class is stored. See the FLAG constants. */
	private int _status;

	/** Which segment the class in stored in. */
	private int _storageSegment = -1;

	/** The storage class. */
	private int _storageClass = -1;

	/** The LOID of the previous version of the class. */
	private long _previousVersion = -1;

	/** How many dynamic fields the class has. */
	private int _dynamicFieldCount;

	/** Keeps track of the state of the class (0 clean, 1 new, 2 evolved, 4 deleted). */
	private int _state;

	/** The schema model this class belongs to. */
	private DatastoreSchemaModel _model;

    private UserSchemaClass _userSchemaClass;

	/** Indexes for this class can be here. */
	private List<SchemaIndex> indexes = new ArrayList<SchemaIndex>();

	/** Constructor for a class loaded from the datastore.
	 *
	 * @param name             Name of the class.
	 * @param loid             LOID of the object containing this class.
	 * @param defaultValue     Default value for the class as a byte-array.
	 * @param memoryLength     Memory footprint.
	 * @param storageLength    Storage footprint.
	 * @param status           Where the class is stored.
	 * @param storageSegment   Which segment the class is stored in.
	 * @param storageClass     The storage class.
	 * @param auxiliaryInfo    The auxiliary information for the class.
	 * @param auxiliaryObject  The LOID of any auxiliary information for the
	 *                         class.
	 * @param subClasses       Array of the LOIDs of any sub-classes.
	 */
	public DatastoreSchemaClassImpl(String name, long loid,
			byte[] defaultValue, int memoryLength, int storageLength,
			int status, int storageSegment, int storageClass, String auxiliaryInfo,
			long auxiliaryObject, long[] subClasses) {
		_loid = loid;
		_name = name;
		_defaultValue = defaultValue;
		_storageLength = storageLength;
		_status = status;
		_storageSegment = storageSegment;
		_storageClass = storageClass;
		_auxiliaryInfo = auxiliaryInfo;
		_auxiliaryObject = auxiliaryObject;
		// A null sub-class array becomes the shared empty array. The class starts clean.
		_subClasses = subClasses != null ? subClasses : EMPTY_LOID_ARRAY;
		// 0 clean, 1 new, 2 evolved, 4 deleted.
		_state = 0;
		_memoryLength = memoryLength;
	}

	/** Returns the schema model this schema object belongs to. */
	public DatastoreSchemaModel getSchemaModel() {
		return _model;
	}

	/** Specifies which schema model this schema object belongs to. */
	public void setSchemaModel(DatastoreSchemaModel model) {
		_model = model;
	}

	/**
	 * Adds a listener for schema changes for this class.
	 *
	 * @param listener The listener.
	 */
	public void addListener(DatastoreSchemaClassListener listener) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "addListener");
		}
		synchronized (_listeners) {
			_listeners.add(listener);
		}
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "addListener", Integer
					.valueOf(_listeners.size()));
		}
	}

	/**
	 * Removes a listener for schema changes for this class.
	 *
	 * @param listener The listener.
	 */
	public void removeListener(DatastoreSchemaClassListener listener) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "removeListener");
		}
		synchronized (_listeners) {
			_listeners.remove(listener);
		}
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "removeListener", Integer
					.valueOf(_listeners.size()));
		}
	}

    /**
     * Notifies all the listeners for the class that a change has happened.
     *
     * @param type The type of action that happened.
     */
    public void triggerListeners(int type) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "triggerListeners", Integer
                    .valueOf(type));
        }
        // Listeners run while the lock is held, so other threads block until all callbacks return.
        // The copy lets a callback on the same thread add or remove listeners without a
        // ConcurrentModificationException.
        synchronized (_listeners) {
            if (!_listeners.isEmpty()) {
                // Needs the schema model to be set whenever at least one listener is registered.
                DatastoreSchemaClassEvent event = new DatastoreSchemaClassEvent(
                        this, _model.getDatastoreInfo(), type);

                // copy to prevent concurrent modification
                Set<DatastoreSchemaClassListener> listeners = new HashSet<DatastoreSchemaClassListener>(
                        _listeners);

                for (DatastoreSchemaClassListener listener : listeners) {
                    listener.actionPerformed(event);
                }
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "triggerListeners");
        }
    }


    /** Returns the loid identifying this class. */
	@Override
	public long getLOID() {
		return _loid;
	}

	/** Returns where the class is stored. See the FLAG constants. */
	public int getStatus() {
		return _status;
	}

	/*
	 * The following are set to allow another object to build/change the class.
	 */

	/** Sets the memory footprint of class. */
	public void setMemoryLength(int len) {
		_memoryLength = len;
	}

	/** Returns the segment the class is stored in. */
	public int getStorageSegment() {
		return _storageSegment;
	}

	/** Sets the segment the class is stored in. */
	public void setStorageSegment(int segment) {
		_storageSegment = segment;
	}

	/** Sets the storage class for the class of objects. */
	public void setStorageClass(int cls) {
		_storageClass = cls;
	}

	/** Sets the LOID of the previous version of the class. */
	public void setPreviousVersion(long loid) {
		_previousVersion = loid;
	}

	/** Returns the LOID of the previous version of the class. */
	public long getPreviousVersion() {
		return _previousVersion;
	}

	/** Sets the auxiliary information. */
	void setAuxiliaryInfo(String info) {
		_auxiliaryInfo = info;
		// Every change to persisted class data goes through setEvolved, which also resets the
		// storage class.
		setEvolved();
	}

	/** Sets a reference to the auxiliary object. */
	void setAuxiliaryObject(long loid) {
		_auxiliaryObject = loid;
		setEvolved();
	}

	/** Sets the default value. */
	void setDefaultValue(byte[] bytes) {
		_defaultValue = bytes;
		setEvolved();
	}

	/** The type of the class in the query language (Class). */
	@Override
	public int getQueryTypeCode() {
		return 10;
	}

	/** Returns how many dynamic fields the class has. */
	@Override
	public int getDynamicFieldCount() {
		return _dynamicFieldCount;
	}

	// Sub / super classes

	/** Returns the schema class of the classes this class extends. */
	@Override
	public DatastoreSchemaClass[] getSuperClasses() {
		return _superClasses
					.toArray(new DatastoreSchemaClass[_superClasses.size()]);
	}

	/** Sets the classes this class extends. */
	public void setSuperClasses(DatastoreSchemaClassImpl[] superclasses) {
		if (LOGGING) {
			// Replaces all super-classes. Unlike addSuperClass, it does not mark the class
			// evolved.
			LOGGER.entering(LOGNAME, "setSuperClasses", new Object[] { this,
					new Integer(superclasses != null ? superclasses.length : 0) });
		}
		_superClasses.clear();
		if (superclasses != null) {
			_superClasses.addAll(Arrays.asList(superclasses));
		}
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "setSuperClasses");
		}
	}

	/** Returns true this objects class is assignable from the specified one. */
	@Override
	public boolean isAssignableFrom(DatastoreSchemaClass cls) {
		return isAssignableFrom((AbstractSchemaClass) cls);
	}

	/** Returns true if this class is listed as a sub-class of the specified one. */
	@Override
	public boolean isDirectSubclass(DatastoreSchemaClass cls) {
		// Checks the other class's sub-class LOIDs for this class's LOID, so it depends on those
		// lists being current.
		long[] subClasses = cls.getSubClasses();
		for (int i = 0; i < subClasses.length; i++) {
			if (subClasses[i] == _loid) {
				return true;
			}
		}
		return false;
	}

	/** Returns true if this class has no super-classes. */
	@Override
	public boolean isToplevelSuperclass() {
		return _superClasses == null || _superClasses.isEmpty();
	}

	/**
	 * Returns true if this class has no sub-classes.
	 */
	@Override
	public boolean isLeafClass() {
		// Sub-classes may be null after setSubClasses(null), so null also counts as a leaf.
		return _subClasses == null || _subClasses.length == 0;
	}

	/** Returns an array of the LOIDs of any sub-classes. */
	@Override
	public long[] getSubClasses() {
		// Returns the internal array, so changes made by the caller change this class.
		return _subClasses;
	}

	/** Sets the array of the LOIDs of any sub-classes. */
	public void setSubClasses(long[] loids) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "setSubClasses", new Object[] { this,
					DatastoreLoid.asString(loids) });
		}
		// Stores the caller's array as given, possibly null, and does not mark the class evolved.
		_subClasses = loids;
	}

	/**
	 * Adds a class to the list of sub-classes.
	 *
	 * @param loid LOID of the class to add.
	 */
	public void addSubClass(long loid) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "addSubClass", DatastoreLoid.asString(loid));
		}
		// Duplicates are not checked, so adding an existing LOID appends it again.
		if (_subClasses == null) {
			_subClasses = new long[] { loid };
		}
		else {
			long[] array = new long[_subClasses.length + 1];
			System.arraycopy(_subClasses, 0, array, 0, _subClasses.length);
			array[_subClasses.length] = loid;
			_subClasses = array;
		}
		setEvolved();
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "addSubClass", DatastoreLoid
					.asString(_subClasses));
		}
	}

	/**
	 * Removes a class from the list of sub-classes.
	 *
	 * @param loid LOID of the class to remove.
	 */
	public void removeSubClass(long loid) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "removeSubClass", DatastoreLoid
					.asString(loid));
		}
		int idx = -1;
		// Only the first matching LOID is removed. A missing LOID leaves the array and the state
		// untouched.
		for (int i = 0; i < _subClasses.length && idx == -1; i++) {
			if (_subClasses[i] == loid) {
				idx = i;
			}
		}
		if (idx != -1) {
			long[] array = new long[_subClasses.length - 1];
			for (int i = 0; i < array.length; i++) {
				// Entries after the removed slot shift down one place. Removing b from [a, b, c]
				// gives [a, c].
				array[i] = _subClasses[i >= idx ? i + 1 : i];
			}
			_subClasses = array;
			setEvolved();
		}
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "removeSubClass", DatastoreLoid
					.asString(_subClasses));
		}
	}

	/**
	 * Adds a class to the list of super-classes.
	 *
	 * @param superClass The class to add.
	 */
	public void addSuperClass(DatastoreSchemaClass superClass) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "addSuperClass", superClass);
		}
		// Duplicates are not checked.
		_superClasses.add(superClass);
		setEvolved();
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "addSuperClass", new Integer(
					_superClasses.size()));
		}
	}

	/**
	 * Removes a class from the list of super-classes.
	 *
	 * @param superClass The class to remove.
	 */
	public void removeSuperClass(DatastoreSchemaClass superClass) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "removeSuperClass", superClass);
		}
		_superClasses.remove(superClass);
		setEvolved();
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "removeSuperClass", new Integer(
					_superClasses.size()));
		}
	}

	// Fields

	/** Returns the fields declared directly in the class. */
	@Override
	public DatastoreSchemaField[] getDeclaredFields() {
		return _declaredFields
					.toArray(new DatastoreSchemaField[_declaredFields
							.size()]);
	}

	/** Returns an array containing all the fields that were pushed down from a
	 * super-class.
	 *
	 * @return Always returns an array, never null.
	 */
	public DatastoreSchemaField[] getInheritedFields() {
		return _inheritedFields
					.toArray(new DatastoreSchemaField[_inheritedFields
							.size()]);
	}

	/** Returns the inherited fields followed by the declared fields of the class. */
	@Override
	public DatastoreSchemaField[] getFields() {
		// Inherited fields come first, then declared ones. Synthetic, aggregate and timestamp
		// fields are left out because neither list holds them.
		DatastoreSchemaField[] fields =
			new DatastoreSchemaField[_inheritedFields.size()
					+ _declaredFields.size()];
		System.arraycopy(_inheritedFields.toArray(), 0, fields, 0,
				_inheritedFields.size());
		System.arraycopy(_declaredFields.toArray(), 0, fields,
				_inheritedFields.size(), _declaredFields.size());
		return fields;
	}

	/** Returns all the fields of the class. Includes synthetic fields. */
	@Override
	public DatastoreSchemaField[] getAllFields() {
		return _fields
					.toArray(new DatastoreSchemaField[_fields.size()]);
	}

	/**
	 * Returns the field with the given qualified name (i.e.
	 * qualifier::name).
	 */
	@Override
	public DatastoreSchemaField getField(String name) {
		return (DatastoreSchemaField) getFieldByQualifiedName(name);
	}

	/**
	 * Returns the field for the given declaring class and the given name.
	 */
	@Override
	public DatastoreSchemaField getField(String declaringClassName, String fieldName) {
		// Builds the qualified form, for example "Base::count".
		String qualifiedName = declaringClassName + "::" + fieldName;
		return getField(qualifiedName);
	}

	/**
	 * Returns the first declared field of this class matching the field name.
	 * Only aggregate fields are descended into. So, the name argument can be
	 * in following versions:
	 * <ul>
	 * <li>simple
	 * <li>simple$$tag (aggregate)
	 * <li>simple$$sub$$tag (synthetic)
	 * </ul>
	 */
	@Override
	public DatastoreSchemaField getDeclaredField(String name) {
		// Reduces the name to the top-level declared owner first. Only declared fields are
		// searched, inherited ones never.
		String fieldName = name;
		if (AbstractSchemaField.isAggregateName(name)) {
			fieldName = AbstractSchemaField.getNameOfAggregateOwner(name);
		}
		else if (AbstractSchemaField.isSyntheticName(name)) {
			fieldName = AbstractSchemaField.getNameOfSyntheticOwner(name);
		}
		for (DatastoreSchemaField field : _declaredFields) {
			if (field.getName().equals(fieldName)) {
				// Once the owner matches, a missing aggregate member returns null without checking
				// further declared fields.
				if (AbstractSchemaField.isAggregateName(name)) {
					String aggregateName = name;
					// For simple$$sub$$tag the synthetic suffix is stripped to find the aggregate
					// member, and the synthetic field of that member is returned.
					if (AbstractSchemaField.isSyntheticName(name)) {
						aggregateName =
							AbstractSchemaField
									.getNameOfSyntheticOwner(name);
					}
					List<AbstractSchemaField> fields =
						((DatastoreSchemaFieldImpl) field)._aggregateFields;
					if (fields != null) {
						for (AbstractSchemaField aggregateField : fields) {
							if (aggregateField.getName().equals(
									aggregateName)) {
								if (AbstractSchemaField
										.isSyntheticName(name)) {
									return (DatastoreSchemaField) aggregateField
											.getSyntheticField(AbstractSchemaField.getSyntheticType(name));
								}
								else {
									return (DatastoreSchemaField) aggregateField;
								}
							}
						}
					}
					return null;// no such field
				}
				if (AbstractSchemaField.isSyntheticName(name)) {
					return (DatastoreSchemaField) field
							.getSyntheticField(AbstractSchemaField.getSyntheticType(name));
				}
				else {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the field for the given individual name.
	 */
	@Override
	public DatastoreSchemaField findField(String name) {
		return (DatastoreSchemaField) findFieldByName(name);
	}

	/**
	 * Obtains index of the field in this class.
	 *
	 * @return index or -1
	 */
	@Override
	public int indexOf(DatastoreSchemaField field) {
		for (int i = 0; i < _fields.size(); i++) {
			// Matches by identity, not equals, so an equal but distinct field gives -1.
			if (_fields.get(i) == field) {
				return i;
			}
		}
		return -1;
	}

	/** Specifies the fields of the class. */
	public void setFields(DatastoreSchemaFieldImpl[] fields) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "setFields", new Integer(
					fields != null ? fields.length : 0));
		}
		// Rebuilds every derived list, the field map, the dynamic count and the storage length
		// from scratch, so the array order fixes the storage layout. The state is not marked
		// evolved here.
		_fields.clear();
		_fieldMap.clear();
		_declaredFields.clear();
		_inheritedFields.clear();
		_fieldsWithInitialValue.clear();
		_dynamicFieldCount = 0;
		_storageLength = 0;
		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				_fields.add(fields[i]);
				_fieldMap.put(fields[i].getQualifiedName(), fields[i]);
				if (fields[i].isSyntheticField()) {
					// i.e the field is a synthetic one.
					if (LOGGING) {
						LOGGER.log(Level.FINEST,
								"Ignoring synthetic field [{0}]", fields[i]);
					}
				}
				else if (fields[i].isAggregateField()) {
					if (LOGGING) {
						LOGGER.log(Level.FINEST,
								"Ignoring aggregate field [{0}]", fields[i]);
					}
				}
				else if (fields[i].isTimestampField()) {
					if (LOGGING) {
						LOGGER.log(Level.FINEST,
								"Setting timestamp field [{0}]", fields[i]);
					}
					_timestampField = fields[i];
				}
				else if (!fields[i].isInherited()) {
					if (LOGGING) {
						LOGGER.log(Level.FINEST,
								"Adding [{0}] to owned fields", fields[i]);
					}
					_declaredFields.add(fields[i]);
				}
				else {
					if (LOGGING) {
						LOGGER.log(Level.FINEST,
								"Adding [{0}] to inherited fields",
								fields[i]);
					}
					_inheritedFields.add(fields[i]);
				}
				// Timestamp, synthetic and aggregate fields are also collected here if they carry
				// an initial value.
				if (fields[i].getInitialValue() != null) {
					_fieldsWithInitialValue.add(fields[i]);
					if (LOGGING) {
						LOGGER
								.log(
										Level.FINEST,
										"Field has an initial value, there are [{0}] fields with initial values",
										new Integer(_fieldsWithInitialValue
												.size()));
					}
				}
				// Any cardinality other than 1 counts as dynamic.
				if (fields[i].getCardinality() != 1) {
					_dynamicFieldCount++;
					if (LOGGING) {
						LOGGER.log(Level.FINEST,
								"Field is dynamic, there are [{0}] dynamic fields", Integer
										.valueOf(_dynamicFieldCount));
					}
				}
				// Offsets are a running sum of storage lengths in array order, synthetic and
				// aggregate fields included. For lengths 8, 4 and 8 the offsets are 0, 8 and 12
				// and the class storage length ends at 20.
				fields[i]._storageOffset = _storageLength;
				if (LOGGING) {
					LOGGER.log(Level.FINEST,
							"Storage offset for field [{0}] is [{1}]",
							new Object[] { fields[i],
									new Integer(fields[i]._storageOffset) });
				}
				_storageLength = _storageLength + fields[i]._storageLength;
			}
		}
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "setFields");
		}
	}

	/** Field storing the timestamp of the object. */
	@Override
	public DatastoreSchemaField getTimestampField() {
		return (DatastoreSchemaField) _timestampField;
	}

	// Other stuff

	/** Returns true is the class is new. */
	@Override
	public boolean isNew() {
		return _state == 1;
	}

	/** Returns true is the class is evolved. */
	@Override
	public boolean isEvolved() {
		return _state == 2;
	}

	/** Returns true is the class is deleted. */
	@Override
	public boolean isDeleted() {
		return _state == 4;
	}

	/** Sets the state of the class to new. */
	public void setNew() {
		// An evolved or deleted class is not downgraded to new.
		if (!isEvolved() && !isDeleted()) {
			_state = 1;
		}
	}

	/** Sets the state of the class to evolved. */
	public void setEvolved() {
		// A new or deleted class keeps its state, so a class created and then changed still
		// persists as new. The storage class is reset to -1 on every call, even when the state
		// does not change.
		if (!isNew() && !isDeleted()) {
			_state = 2;
		}
		_storageClass = -1;
	}

	/** Sets the state of the class to deleted. */
	public void setDeleted() {
		// Overrides any earlier state, including new.
		_state = 4;
	}

	/**
	 * Sets the state of the class to clean.
	 */
	public void setClean() {
		_state = 0;
	}

	/** Creates a new DatastoreObject for the class. */
	@Override
	public DatastoreObject newInstance(DatastoreManager datastore) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "newInstance");
		}
		DatastoreInfo di = _model.getDatastoreInfo();
		DatastoreObject obj =
			new DatastoreObject(datastore.getNewLoid(di), this, di);
		// The timestamp is set before allocation.
		if (_timestampField != null) {
			obj.setTimestamp(1);
		}
		obj.allocate();
		obj.setIsNew(true);
        if (_fieldsWithInitialValue.size() > 0) {
            if (LOGGING) {
                LOGGER.log(Level.FINER,
                        "Setting default values for [{0}] fields",
                        Integer.valueOf(_fieldsWithInitialValue.size()));
            }
            // Initial values are written after allocate, which provides the storage they go into.
            for (DatastoreSchemaField field : _fieldsWithInitialValue) {
                obj.writeInitialValue(field);
            }
        }
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "newInstance");
		}
		return obj;
	}

	/**
	 * Makes an in-memory representation of an object of the checked class.
	 */
	@Override
	public DatastoreObject getInstance(DatastoreManager datastore, long loid,  boolean isNew) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "getInstance(loid, isNew)", new Object[] { DatastoreLoid.asString(loid), new Boolean(isNew) });
		}
		DatastoreObject obj =
			new DatastoreObject(loid, this, _model.getDatastoreInfo());
		obj.allocate();
        obj.setIsNew(isNew);
		// No initial values are written here, unlike newInstance. The timestamp is set after
		// allocation.
		if (_timestampField != null) {
			obj.setTimestamp(1);
		}
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "getInstance");
		}
		return obj;
	}

    /** Creates a new local (memory only) DatastoreObject for the class. */
    @Override
    public DatastoreObject newAggregateInstance(DatastoreManager datastore) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "newAggregateInstance");
        }
        // No LOID is requested, so the object exists only in memory.
        DatastoreObject obj = new DatastoreObject(this);
        obj.allocate();
        if (_fieldsWithInitialValue.size() > 0) {
            if (LOGGING) {
                LOGGER.log(Level.FINER,
                        "Setting default values for [{0}] fields",
                        Integer.valueOf(_fieldsWithInitialValue.size()));
            }
            for (DatastoreSchemaField field: _fieldsWithInitialValue) {
                obj.writeInitialValue(field);
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "newAggregateInstance");
        }
        return obj;
    }

    /** Returns the user class associated with the datastore class or null. */
    @Override
    public UserSchemaClass getUserSchemaClass() {
        return _userSchemaClass;
    }

    /** Associates the user class to the datastore class. */
    @Override
    public void setUserSchemaClass(UserSchemaClass obj) {
        _userSchemaClass = obj;
    }

    /** Creates an object of type SystemSchemaClass.CLASS for nucleus. */
	public DatastoreObject toDatastoreObject() {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "toDatastoreObject", this);
		}
		DatastoreObject obj =
			new DatastoreObject(_loid, SystemSchemaClass.CLASS, _model
					.getDatastoreInfo());
		obj.setIsSchema(true);
		// A deleted class produces only a deletion marker with no allocated data.
		if (_state == 4) {
			obj.setIsDeleted(true);
		}
		else {
			obj.allocate();
			obj.setIsNew(_state == 1);
			obj.writeString(0, _name, false, true);
			// Fixed byte layout of the class record. Strings, dynamic types and LOIDs each take 8
			// bytes and ints take 4, so moving one write shifts every later offset.
			obj.writeDynamicType(8,
					new DynamicType(getLOIDs(this._superClasses)));
			obj.writeDynamicType(16,
					new DynamicType(this._subClasses));
			obj.writeInt(24, _fields.size());

			DynamicType code = new DynamicType(getLOIDs(this._fields));
			obj.writeDynamicType(28, code);

			obj.writeInt(36, 0);
			obj.writeDynamicType(40,
					new DynamicType(new long[0]));
			obj.writeDynamicType(48,
					new DynamicType(_defaultValue));
			obj.writeInt(56, _memoryLength);
			obj.writeInt(60, _storageLength);
			obj.writeInt(64, _status);
			obj.writeInt(68, _storageSegment);
			obj
					.writeInt(72, _storageClass);
			obj.writeString(76,
					_auxiliaryInfo, false, true);
			obj.writeLOID(84, _auxiliaryObject);
			obj.writeLong(92, _previousVersion);
			// Writing the record resets the state to clean, so a second call reports the class as
			// neither new nor evolved.
			_state = 0;
		}
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "toDatastoreObject");
		}
		return obj;
	}

	/** Returns a string representation of the object. */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer(_name);
		buffer.append("{loid=");
		buffer.append(DatastoreLoid.asString(_loid));
		buffer.append('}');
		return buffer.toString();
	}

	/** Compares the objects by comparing the LOIDs. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof DatastoreSchemaClassImpl) {
			// Identity rests on the LOID alone, so two instances with the same LOID are equal
			// whatever their fields.
			return _loid == (((DatastoreSchemaClassImpl) obj)._loid);
		}
		return false;
	}

	/** Returns the hashCode for the object. Based on the LOID. */
	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of the LOID. Equal LOIDs always give equal hashes.
		return (int) _loid;
	}

	// Package level methods:

	/** Adds a field to the class. */
	@Override
	protected boolean addField(AbstractSchemaField field) {
		boolean success = false;
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "addField", field);
		}
		if (super.addField(field)) {
			if (field.isSyntheticField()) {
				// i.e the field is a synthetic one.
				if (LOGGING) {
					LOGGER.log(Level.FINEST, "Ignoring synthetic field [{0}]",
							field);
				}
			}
			else if (field.isAggregateField()) {
				if (LOGGING) {
					LOGGER.log(Level.FINEST, "Ignoring aggregate field [{0}]",
							field);
				}
			}
			else if (field.isTimestampField()) {
				if (LOGGING) {
					LOGGER.log(Level.FINEST,
							"Setting status for timestamp field [{0}]", field);
				}
				// A timestamp field changes only the status flag here. It is not added to the
				// declared or inherited lists.
				_status |= TIMESTAMPED_CLASS_FLAG;
			}
			else if (!field.isInherited()) {
				if (LOGGING) {
					LOGGER.log(Level.FINEST, "Adding [{0}] to owned fields",
							field);
				}
				_declaredFields.add((DatastoreSchemaField) field);
			}
			else {
				if (LOGGING) {
					LOGGER.log(Level.FINEST,
							"Adding [{0}] to inherited fields", field);
				}
				_inheritedFields.add((DatastoreSchemaField) field);
			}

			if (field.getInitialValue() != null) {
				_fieldsWithInitialValue.add((DatastoreSchemaField) field);
				if (LOGGING) {
					LOGGER.log(Level.FINEST,
							"Field has an initial value, there are [{0}] fields with initial values", Integer.valueOf(_fieldsWithInitialValue.size()));
				}
			}
			if (field.getCardinality() != 1) {
				_dynamicFieldCount++;
				if (LOGGING) {
					LOGGER.log(Level.FINEST,
							"Field is dynamic, there are [{0}] dynamic fields",
							Integer.valueOf(_dynamicFieldCount));
				}
			}
			success = true;
			setEvolved();
		}
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "addField", new Integer(_fields.size()));
		}
		return success;
	}

	/** Removes a field from the class. */
	@Override
	protected boolean removeField(AbstractSchemaField field) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "removeField", field);
		}
		boolean success = false;
		if (super.removeField(field)) {
			if (field.isTimestampField()) {
				if (LOGGING) {
					LOGGER.log(Level.FINEST,
							"Removing status for timestamp field [{0}]", field);
				}
				// Clears the timestamp flag, the reverse of addField.
				_status &= ~TIMESTAMPED_CLASS_FLAG;
			}
			else if (field.isInherited()) {
				_inheritedFields.remove(field);
			}
			else {
				_declaredFields.remove(field);
			}
			// The initial-value set is kept in step with the field list.
			if (field.getInitialValue() != null) {
				_fieldsWithInitialValue.remove(field);
				if (LOGGING) {
					LOGGER.log(Level.FINEST,
							"Removing inital value for field [{0}]", field);
				}
			}
			if (field.getCardinality() != 1) {
				_dynamicFieldCount--;
			}
			success = true;
			setEvolved();
		}
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "removeField", new Boolean(success));
		}
		return success;
	}

	/** Sets the name of the object. */
	void setName(String name) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "setName", name);
		}
		_name = name;
		rebuildFieldMap();
		setEvolved();
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "setName");
		}
	}

	/** Renames a field. */
	void renameField(AbstractSchemaField field, String name) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "renameField", new Object[] { field,
					name });
		}
		// The map is keyed by qualified name, so the old key must be removed before the name
		// changes and the new key added after.
		_fieldMap.remove(field.getQualifiedName());
		field.setName(name);
		_fieldMap.put(field.getQualifiedName(), field);
		// Synthetic slots 1 to 4 are renamed after the owner and keep their synthetic type.
		for (int i = 1; i <= 4; i++) {
			DatastoreSchemaFieldImpl syntheticField =
				(DatastoreSchemaFieldImpl) field.getSyntheticField(i);
			if (syntheticField != null) {
				_fieldMap.remove(syntheticField.getQualifiedName());
				syntheticField
						.setName(AbstractSchemaField
								.getNameForSyntheticField(
										name,
										AbstractSchemaField
												.getSyntheticType(syntheticField
														.getName())));
				_fieldMap.put(syntheticField.getQualifiedName(),
						syntheticField);
			}
		}
		if (field._aggregateFields != null) {
			for (AbstractSchemaField aggregate : field._aggregateFields) {
				// Synthetic aggregate members are skipped because each recursive call renames the
				// synthetic fields of its own member.
				if (!aggregate.isSyntheticField()) {
					renameField(aggregate, AbstractSchemaField
							.getNameForAggregateField(name,
									AbstractSchemaField
											.getAggregateName(aggregate
													.getName())));
				}
			}
		}
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "renameField");
		}
	}

	/**
	 * Pushes a super class field down into the class by replacing the base
	 * field with this field. The super class field will not be deleted.
	 */
	AbstractSchemaField pushDownFieldFromSuperClass(DatastoreSchemaFieldImpl field) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "pushDownFieldFromSuperClass",
					new Object[] { field });
		}
		AbstractSchemaField oldBaseField = field.getBaseField();
		_inheritedFields.remove(field);
		// A field that is its own base counts as declared by this class. The field map is then
		// rebuilt because qualified names depend on the base.
		field.setBaseField(field);
		_declaredFields.add(field);
		rebuildFieldMap();
		// Runs after the map rebuild so the field is positioned under its new owner.
		adjustFieldPos(field);
		setEvolved();
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "pushDownFieldFromSuperClass");
		}
		// The previous base is returned because the super-class field is not deleted here.
		return oldBaseField;
	}

	/**
	 * Pulls up a field to a super class by replacing the field with the an
	 * inherited field from the super class.
	 */
	void pullUpFieldToSuperClass(DatastoreSchemaFieldImpl field,
			DatastoreSchemaFieldImpl inheritedField) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "pullUpFieldToSuperClass", new Object[] {
					field, inheritedField });
		}
		// Same steps as a push-down in reverse. The field map must be rebuilt before the position
		// is adjusted.
		_declaredFields.remove(field);// unlink from class
		field.setBaseField(inheritedField);// set base
		_inheritedFields.add(field);// move up
		rebuildFieldMap();// update map by new qualified names
		adjustFieldPos(field);// update pos
		setEvolved();// mark as evolved
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "pullUpFieldToSuperClass");
		}
	}

	/** Call this method to rebuild fields array when owner or base is changed. */
	void adjustFieldPos(AbstractSchemaField field) {
		// The position is computed while the field is still in the list. The field is then removed
		// and reinserted, followed by its synthetic fields and aggregate members.
		int pos = calculateFieldPos(field);
		_fields.remove(field);
		insertField(pos, field);
		if (field._syntheticFields != null) {
			for (int i = 0; i < field._syntheticFields.length; i++) {
				if (field._syntheticFields[i] != null) {
					pos = calculateFieldPos(field._syntheticFields[i]);
					_fields.remove(field._syntheticFields[i]);
					insertField(pos, field._syntheticFields[i]);
				}
			}
		}
		if (field._aggregateFields != null) {
			for (AbstractSchemaField aggregateField : field._aggregateFields) {
				pos = calculateFieldPos(aggregateField);
				_fields.remove(aggregateField);
				insertField(pos, aggregateField);
			}
		}
	}

	/** Recreates the mappings for the fields. */
	void rebuildFieldMap() {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "rebuildFieldMap");
		}
		_fieldMap.clear();
		for (AbstractSchemaField field: _fields) {
			if (field != null) {
				// reset qualified name
				field._qualifiedName = null;
				_fieldMap.put(field.getQualifiedName(), field);
			}
		}
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "rebuildFieldMap", new Integer(_fields
					.size()));
		}
	}

	/** Returns the loids of the passed in elements as an array of long. */
	long[] getLOIDs(Object[] elements) {
		long[] loids = new long[elements.length];
		for (int i = 0; i < elements.length; i++) {
			loids[i] = ((DatastoreSchemaObject) elements[i]).getLOID();
		}
		return loids;
	}

	/** Returns the loids of the passed in elements as an array of long. */
	private long[] getLOIDs(Collection<?> elements) {
		// An empty collection yields null, not an empty array, so a class with no super-classes or
		// no fields passes null to DynamicType.
		long[] loids = null;
		if (elements.size() > 0) {
			loids = new long[elements.size()];
			Iterator<?> iter = elements.iterator();
			int i = 0;
			while (iter.hasNext()) {
				loids[i] = ((DatastoreSchemaObject) iter.next()).getLOID();
				i++;
			}
		}
		return loids;
	}

	/** Sets the storage offset in bytes for a field. */
	@Override
	protected void setStorageOffset(AbstractSchemaField field, int offset) {
		((DatastoreSchemaField) field).setStorageOffset(_storageLength);
		if (LOGGING) {
			LOGGER.log(Level.FINEST,
					"Storage offset for field is [{0}]", new Integer(
							((DatastoreSchemaField) field).getStorageOffset()));
		}
	}

	/** Sets the memory offset in bytes for a field. */
	@Override
	protected void setMemoryOffset(AbstractSchemaField field, int offset) {
		((DatastoreSchemaField) field).setMemoryOffset(_memoryLength);
		if (LOGGING) {
			LOGGER
					.log(Level.FINEST,
							"Memory offset for field is [{0}]", new Integer(
									((DatastoreSchemaField) field).getMemoryOffset()));
		}
	}

	/** Sets the class indexes */
	public void setIndexes(List<SchemaIndex> classIndexes) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "setIndexes", new Integer(
					classIndexes != null ? classIndexes.size() : 0));
		}
		// The old indexes are unregistered from the model before the list is replaced, so the
		// model never keeps stale entries.
		getSchemaModel().removeIndexes(indexes);
		indexes = classIndexes;
		getSchemaModel().addIndexes(indexes);
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "setIndexes");
		}
	}


	/** Returns the class indexes */
	@Override
	public Collection<SchemaIndex> getClassIndexes() {
		// A read-only view. Later changes to the list are visible through it.
		return Collections.unmodifiableCollection(indexes);
	}


	/** Add index to the list */
	public void addIndex(DatastoreSchemaIndex index) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "addIndex");
		}
		indexes.add(index);
		getSchemaModel().addIndex(index);
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "addIndex", new Integer(indexes.size()));
		}
	}

	/** Remove index from list */
	public boolean removeIndex(DatastoreSchemaIndex index) {
		if (LOGGING) {
			LOGGER.entering(LOGNAME, "removeIndex");
		}
		// The local list is changed only if the model removal succeeds, because && short-circuits.
		boolean bRetValue = getSchemaModel().removeIndex(index) && indexes.remove(index);
		if (LOGGING) {
			LOGGER.exiting(LOGNAME, "removeIndex", new Integer(indexes.size()));
		}
		return bRetValue;
	}


	/** Returns index by name or null if the index cannot be found  */
	@Override
	public DatastoreSchemaIndex getIndex(String indexName) {
		for (SchemaIndex index : indexes) {
			// Unnamed indexes are skipped and never match a name.
			if (index.getIndexName() != null && index.getIndexName().equals(indexName)) {
				return (DatastoreSchemaIndex)index;
			}
		}
		return null;
	}

	/** Returns index by field and index type or null if the index cannot be found */
	@Override
	public DatastoreSchemaIndex getIndex(DatastoreSchemaField field, SchemaIndexType type) {
		for (SchemaIndex index : indexes) {
			// Only unnamed single-field indexes match, and they must match both the field and the
			// type.
			if (index.getIndexName() == null && index.getIndexedSchemaFields().size() == 1) {
				DatastoreSchemaField indexedField = (DatastoreSchemaField)index.getIndexedSchemaFields().get(0);
				if (indexedField.equals(field) && type.equals(index.getIndexType())) {
					return (DatastoreSchemaIndex)index;
				}
			}
		}
		return null;
	}


	/** Names of the datastore's internal classes. */
	private static final Set<String> internalClasses = new HashSet<String>(11);

	static {
		internalClasses.add("o_ev_global");
		internalClasses.add("o_ev_reg");
		internalClasses.add("o_ev_msg");
		internalClasses.add("o_ev_iter");

		internalClasses.add("o_stptr");
		
		internalClasses.add("lo_class");
		internalClasses.add("pl_class");

		internalClasses.add("o_genericobj");
		internalClasses.add("o_repobj");
		internalClasses.add("cm_smart");
		
		internalClasses.add("o_index");
	}
	
	@Override
	public boolean isInternal() {
		// Matches the exact class name only.
		return internalClasses.contains(getName());
	}
}
