/*
 * Models a user-defined persistent class in a datastore schema, with its fields split into
 * inherited and declared lists, its superclass and subclass links, its indexes, and per-datastore
 * synchronization and virtual flags. Construction through init adds a timestamp field, copies
 * eligible superclass fields and optionally their indexes, and registers the class in its model.
 * The newField and newAggregateField factories create a field, attach the synthetic fields that
 * its cardinality and null flags call for, give it a transcriber, and then push copies down the
 * subclass tree. newIndex spreads indexes the same way. Datastore operations find the matching
 * datastore class by this class's name, and an inner listener keeps the set of synchronized
 * datastores current and relays events to user listeners.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.transcriber.AggregateTranscriber;
import com.bralevo.odbms.model.transcriber.AssociationAdapter;
import com.bralevo.odbms.model.transcriber.SystemTranscriberAdapter;
import com.bralevo.odbms.model.transcriber.TranscriberAdapter;
import com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory;
import com.bralevo.odbms.net.Types;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Represents a class in the ODBMS datastore that is defined
 * by the ODBMS component user.
 */
public final class UserSchemaClass extends AbstractSchemaClass {
	private static final Logger LOGGER = PackageHelper.getLogger();
	private static final String LOGNAME = UserSchemaClass.class.getName();
	/**
	 * Direct subclasses only; recursive helpers such as addFieldToSubClasses and
	 * addIndexToSubClasses walk this list level by level to reach deeper descendants.
	 */
	private final List<UserSchemaClass> _subClasses = new ArrayList<UserSchemaClass>();
	/**
	 * One bit per datastore connection index, set by markAsVirtual and read by isVirtual.
	 */
	private BitSet virtualClass;

	/**
	 * Fields defined on this class itself, in creation order; addField keeps synthetic, aggregate
	 * and timestamp fields out of this list and out of _inheritedFields, so those live only in the
	 * superclass's _fields.
	 */
	private final List<AbstractSchemaField> _declaredFields = new ArrayList<AbstractSchemaField>();
	private List<AbstractSchemaField> _inheritedFields = new ArrayList<AbstractSchemaField>();

	
	/**
	 * Datastores whose schema class currently matches this one; ClassListener removes an entry
	 * when the datastore class reports a change and adds it back on a synchronized event.
	 */
	private Set<DatastoreInfo> _synchronized = new HashSet<DatastoreInfo>();

	/**
	 * Per-datastore cache of the two arrays built by findNullableFields, filled lazily by
	 * surrogateSyntheticNullFields; the concurrent map lets racing callers agree on one stored
	 * result.
	 */
	private ConcurrentMap<DatastoreInfo, DatastoreSchemaField[][]> _surrogateSyntheticNullFields = new ConcurrentHashMap<DatastoreInfo, DatastoreSchemaField[][]>();
	
	/**
	 * Guarded by synchronizing on the set itself in addListener, removeListener and
	 * triggerListeners.
	 */
	private final Set<UserSchemaClassListener> _listeners = new HashSet<UserSchemaClassListener>();
	/**
	 * A single listener instance that setSynchronized registers with each datastore class, so
	 * ClassListener can unregister exactly this object when that class changes.
	 */
	private ClassListener _listener = new ClassListener();

	/**
	 * Stays null until setApplicationFieldCount runs; isApplicationIndexSet reports whether that
	 * has happened.
	 */
	private UserSchemaField[] _applicationFields;

	private UserSchemaModel _model;

	private Set<SchemaIndex> indexes = new HashSet<SchemaIndex>();
	
	/**
	 * Sizes the virtualClass bit set and is passed to every field this class creates, so fields
	 * and class share the same datastore count.
	 */
	private final int noOfDatabases;

	boolean _isResolved = false;
	private Object _userObject;

	/**
	 * Unlike the other constructors this one skips init, so the class gets no timestamp field, no
	 * model and no superclasses.
	 */
	public UserSchemaClass(String name, int noOfDatabases) {
		_name = name;
		this.noOfDatabases = noOfDatabases;
		virtualClass = new BitSet(noOfDatabases);
	}

	public UserSchemaClass(String name, UserSchemaClass[] superclasses, UserSchemaModel model, int noOfDatabases) {
		this.noOfDatabases = noOfDatabases;
		// Always adds the class to the model and never inherits superclass indexes.
		init(name, superclasses, model, true, false);
	}

	public UserSchemaClass(String name, UserSchemaClass[] superclasses, UserSchemaModel model) {
		// Single-datastore shortcut.
		this(name, superclasses, model, 1);
	}

	public UserSchemaClass(String name, UserSchemaClass[] superclasses, UserSchemaModel model,
			boolean inheritsIndexesFromSuperclass, int noOfDatabases) {
		this.noOfDatabases = noOfDatabases;
		init(name, superclasses, model, true, inheritsIndexesFromSuperclass);
	}

	public UserSchemaClass(String name, UserSchemaClass[] superclasses, UserSchemaModel model,
			boolean inheritsIndexesFromSuperclass) {
		this(name, superclasses, model, inheritsIndexesFromSuperclass, 1);

	}

	public UserSchemaClass(String name, UserSchemaClass[] superclasses, UserSchemaModel model,
			boolean inheritsIndexesFromSuperclass, boolean addToModel, int noOfDatabases) {
		this.noOfDatabases = noOfDatabases;
		init(name, superclasses, model, addToModel, inheritsIndexesFromSuperclass);
	}

	/**
	 * Shared by the constructors that take a model; noOfDatabases must already be assigned because
	 * the bit set and the timestamp field are sized from it.
	 */
	private void init(String name, UserSchemaClass[] superclasses, UserSchemaModel model, boolean addToModel,
			boolean inheritsIndexesFromSuperclass) {
		if (LOGGING)
			LOGGER.entering(LOGNAME, "UserSchemaClass", name);

		virtualClass = new BitSet(noOfDatabases);

		_name = name;
		_model = model;

		if (LOGGING)
			LOGGER.log(Level.FINEST, "Adding timestamp field to class");

		// add timestamp field
		addField(new UserSchemaField("o_ts_timestamp", PrimitiveSchemaClass.O_4B, 1, noOfDatabases));

		if (superclasses != null) {
			for (int i = 0; i < superclasses.length; ++i) {
				if (LOGGING)
					LOGGER.log(Level.FINEST, "Adding superclass [{0}]", superclasses[i]);

				// add superclass
				if (!_model.contains(superclasses[i]))
					_model.add(superclasses[i]);

				_superClasses.add(superclasses[i]);
				// Links both directions at once; later newField and newIndex calls on the
				// superclass reach this class through _subClasses.
				superclasses[i]._subClasses.add(this);

				for (AbstractSchemaField field : superclasses[i]._fields) {
					// Synthetic, timestamp and aggregate fields are not copied directly here; this
					// class has its own timestamp field, and the rest hang off their owning
					// fields.
					if (field.isSyntheticField() || field.isTimestampField() || field.isAggregateField())
						continue;

					// Skips a field already present under the same qualified name, so a field
					// reached through two superclasses (a diamond) is added only once.
					if (_fieldMap.containsKey(field.getQualifiedName()))
						continue;

					if (LOGGING)
						LOGGER.log(Level.FINEST, "Adding inherited field [{0}]", field);

					addField(((UserSchemaField) field).duplicate(null, true));
				}

				/* add indexes from superclasses */
				if (inheritsIndexesFromSuperclass) {
					// Runs after the superclass's fields have been copied, because
					// createInheritedIndex looks up each indexed field in this class by qualified
					// name and fails if any is missing.
					addIndexesFromSuperClasses();
				}
			}
		}

		if (addToModel)
			model.add(this);

		if (LOGGING)
			LOGGER.exiting(LOGNAME, "UserSchemaClass");
	}

	/**
	 * Builds, for each index on each superclass, a copy bound to this class's own field objects
	 * and marked as inherited.
	 */
	public void addIndexesFromSuperClasses() {
		for (SchemaClass superclass : _superClasses) {
			for (SchemaIndex index : superclass.getClassIndexes()) {
				if (LOGGING)
					LOGGER.log(Level.FINEST, "Adding inherited index [{0}]", index);
				indexes.add(createInheritedIndex((UserSchemaIndex) index));
			}
		}
	}

	public UserSchemaClass[] getSuperClasses() {
		return _superClasses.toArray(new UserSchemaClass[_superClasses
				.size()]);
	}

	public UserSchemaClass[] getSubClasses() {
		return _subClasses.toArray(new UserSchemaClass[_subClasses.size()]);
	}

	public UserSchemaField[] getDeclaredFields() {
		return _declaredFields.toArray(new UserSchemaField[_declaredFields
				.size()]);
	}

	public UserSchemaField[] getInheritedFields() {
		return _inheritedFields.toArray(new UserSchemaField[_inheritedFields
				.size()]);
	}

	/**
	 * Inherited fields come first, then declared ones; getField(int) uses the same order, so
	 * positions agree between the two methods.
	 */
	public UserSchemaField[] getFields() {
		UserSchemaField[] fields = new UserSchemaField[_inheritedFields.size() + _declaredFields.size()];
		System.arraycopy(_inheritedFields.toArray(), 0, fields, 0, _inheritedFields.size());
		System.arraycopy(_declaredFields.toArray(), 0, fields, _inheritedFields.size(), _declaredFields.size());

		return fields;
	}

	/**
	 * Maps a combined position onto the two lists; with 2 inherited and 3 declared fields, x=3
	 * becomes 3-2=1 and returns the second declared field, while x=5 or any negative x throws.
	 */
	public UserSchemaField getField(int x) {
		if (x >= 0) {
			int sz = _inheritedFields.size();
			if (x < sz) {
				return (UserSchemaField) _inheritedFields.get(x);
			}
			x -= sz;
			sz = _declaredFields.size();
			if (x < sz) {
				return (UserSchemaField) _declaredFields.get(x);
			}
		}

		throw new IndexOutOfBoundsException("x"); //NOI18N
	}

	/**
	 * Returns everything super.addField accepted, including synthetic, aggregate and timestamp
	 * fields that getFields leaves out.
	 */
	public UserSchemaField[] getAllFields() {
		return _fields.toArray(new UserSchemaField[_fields.size()]);
	}

	/**
	 * A name containing '#' is treated as the name of a synthetic field and is matched against the
	 * synthetic fields of each declared field, skipping empty slots; any other name is matched
	 * against declared field names only. Returns null when nothing matches.
	 */
	public UserSchemaField getDeclaredField(String name) {
		boolean synthetic = name.indexOf('#') != -1;

		for (AbstractSchemaField field : _declaredFields) {
			if (synthetic) {
				if (field._syntheticFields != null) {
					for (int i = 0; i < field._syntheticFields.length; ++i) {
						if (field._syntheticFields[i] == null)
							continue;
						if (name.equals(field._syntheticFields[i].getName())) {
							return (UserSchemaField) field._syntheticFields[i];
						}
					}
				}
			} else {
				if (field.getName().equals(name)) {
					return (UserSchemaField) field;
				}
			}
		}

		return null;
	}

	public UserSchemaField getField(String name) {
		if (LOGGING)
			LOGGER.entering(LOGNAME, "getField", name);

		// Looks the name up as a qualified name, so it can return inherited as well as declared
		// fields.
		UserSchemaField field = (UserSchemaField) getFieldByQualifiedName(name);

		if (LOGGING)
			LOGGER.exiting(LOGNAME, "getField", field);

		return field;
	}

	public UserSchemaField newField(String name, Class<?> type) {
		return newField(name, type, 3);
	}

	/**
	 * The transcriber adapter chosen for the Java type builds the field; when no adapter exists
	 * for the type, a FIELD_UNSUPPORTED_DOMAIN ModelException is logged and thrown.
	 */
	public UserSchemaField newField(String name, Class<?> type, int nulls) {
		if (LOGGING)
			LOGGER.entering(LOGNAME, "newField", new Object[] { name, type, new Integer(nulls) });

		if (LOGGING)
			LOGGER.log(Level.FINE, "Creating field [{0}] of type [{1}] for class [{2}]", new Object[] { name,
					type.getName(), this });

		UserSchemaField field = null;

		TranscriberAdapter adapter = TranscriberAdapterFactory.getAdapter(type);
		if (adapter != null) {
			field = adapter.newField(this, name, type, nulls);
			// The adapter may return null, in which case null is returned without setting null
			// treatment.
			if (field != null)
				field.setNullValueTreatment(nulls);

			if (LOGGING)
				LOGGER.exiting(LOGNAME, "newField", field);

			return field;
		}

		throw PackageHelper.logException(LOGNAME, "newField", new ModelException("FIELD_UNSUPPORTED_DOMAIN", new Object[] {
				name, type.getName() }));
	}

	/**
	 * Schema-domain overloads below all route into the seven-argument newField; single fields use
	 * cardinality 1, the dynamic variants -1 and the list variants -2, and the two-argument forms
	 * default nulls to 5 (bits 1 and 4 set).
	 */
	public UserSchemaField newField(String name, SchemaClass domain) {
		return newField(name, domain, 5);
	}

	public UserSchemaField newField(String name, SchemaClass domain, int nulls, SystemTranscriberAdapter adapter) {
		return newField(name, domain, 1, nulls, adapter);
	}

	public UserSchemaField newField(String name, SchemaClass domain, int cardinality, int nulls,
			SystemTranscriberAdapter adapter) {
		return newField(name, domain, cardinality, nulls, adapter, null);
	}

	public UserSchemaField newField(String name, SchemaClass domain, int nulls) {
		return newField(name, domain, 1, nulls, null);
	}

	public UserSchemaField newDynamicField(String name, SchemaClass domain) {
		return newField(name, domain, -1, 5, null);
	}

	public UserSchemaField newDynamicField(String name, SchemaClass domain, int nulls, String auxiliaryInfo) {
		return newField(name, domain, -1, nulls, null, auxiliaryInfo);
	}

	public UserSchemaField newDynamicField(String name, SchemaClass domain, int nulls) {
		return newDynamicField(name, domain, nulls, null);
	}

	public UserSchemaField newListField(String name, SchemaClass domain) {
		return newField(name, domain, -2, 5, null);
	}

	public UserSchemaField newListField(String name, SchemaClass domain, int nulls, String auxiliaryInfo) {
		return newField(name, domain, -2, nulls, null, auxiliaryInfo);
	}

	public UserSchemaField newField(String name, SchemaClass domain, int cardinality, int nulls,
			SystemTranscriberAdapter adapter, String auxiliaryInfo) {
		return newField(name, domain, cardinality, nulls, adapter, auxiliaryInfo, false);
	}
	/**
	 * create a new field on the owner class for the given {@code domain}, named
	 * {@code name}, with a cardinality and null value treatment.
	 * {@code auxiliaryInfo} can be used to add additional information to this
	 * field. adapter is a transcriber adapter which is intended to take over the
	 * transcription process, and which is associated to this field
	 * 
	 * @param name
	 *            - name of new field
	 * @param domain
	 *            -the domain of this type
	 * @param cardinality
	 *            - the cardinality (1 singular, -1 dynamic array, -2 list)
	 * @param nulls
	 *            - null value treatment flags
	 * @param adapter
	 *            - the adapter which is associated with new field
	 * @param auxiliaryInfo
	 *            - optional information stored as meta data about this field
	 * @param isSurrogate
	 *            - indicates if this field is a surrogate field
	 * @return new created field
	 * @see com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory
	 */
	public UserSchemaField newField(String name, SchemaClass domain, int cardinality, int nulls,
			SystemTranscriberAdapter adapter, String auxiliaryInfo, boolean isSurrogate) {

		if (LOGGING)
			LOGGER.entering(LOGNAME, "newField", new Object[] { name, domain, new Integer(nulls) });
		if (LOGGING)
			LOGGER.log(Level.FINE, "Creating field [{0}] of type [{1}] and cardinality [{2}] for class [{3}]",
					new Object[] { name, domain, new Integer(cardinality), this });

		// add UserSchemaClass domain to model
		if (domain instanceof UserSchemaClass && !_model.contains((UserSchemaClass) domain))
			_model.add((UserSchemaClass) domain);
		// The field is registered on this class before any synthetic fields are attached to it.
		UserSchemaField field = new UserSchemaField(name, domain, cardinality, noOfDatabases, isSurrogate);
		field.setAuxiliaryInfo(auxiliaryInfo);

		addField(field);
		// Which synthetic fields are added depends on cardinality and the nulls bits. For example,
		// a primitive singular field with nulls=3 has bit 1 set and bit 4 clear, so synthetic
		// field 1 is added; with nulls=5, bit 4 is set, so none is added.
		if ((cardinality == 1)) {
			if (domain.isPrimitive() && ((nulls & 1) != 0) && ((nulls & 4) == 0))
				field.addSyntheticField(1);
		} else if (cardinality == -1) {
			// array is null field
			if ((nulls & 1) != 0 && ((nulls & 4) == 0))
				field.addSyntheticField(1);

			// array element null field
			if (domain.isPrimitive() && (domain != PrimitiveSchemaClass.CHAR || cardinality == -2)
					&& ((nulls & 2) != 0))
				field.addSyntheticField(3);
		} else if (cardinality == -2) {
			// list is null
			if (((nulls & 1) != 0) && ((nulls & 4) == 0))
				field.addSyntheticField(1);
			// list element is null
			if (domain.isPrimitive() && ((nulls & 2) != 0))
				field.addSyntheticField(3);
		}

		// The transcriber is built after the synthetic fields, because it is told whether
		// synthetic fields 1 and 3 exist and whether bit 4 of nulls is clear.
		if (domain.isPrimitive()) {
			if (adapter == null)
				adapter = TranscriberAdapterFactory.getSystemAdapter((PrimitiveSchemaClass) domain);

			field.setTranscriber(adapter.newTranscriber((PrimitiveSchemaClass) domain, cardinality, (field
					.getSyntheticField(1) != null), (field
					.getSyntheticField(3) != null),
					((nulls & 4) == 0)));
		} else {
			// Non-primitive domains are associations, always transcribed by the association
			// adapter with the null domain and with the last flag passed as true.
			field.setTranscriber(AssociationAdapter.getAdapter().newTranscriber(
					SystemSchemaClass.NULL_DOMAIN, cardinality,
					(field.getSyntheticField(1) != null),
					(field.getSyntheticField(3) != null), true));
		}
		field.setNullValueTreatment(nulls);
		// Copies reach subclasses only after the field has its synthetic fields and transcriber,
		// so each copy is taken from the finished field.
		addFieldToSubClasses(this, field);

		if (LOGGING)
			LOGGER.exiting(LOGNAME, "newField", field);

		return field;
	}

	public UserSchemaField newAggregateField(String name, UserSchemaClass domain) {
		return newAggregateField(name, domain, 3);
	}

	/**
	 * The aggregate field has cardinality 1. It gets synthetic field 1 only when nulls has bit 1
	 * set and bit 4 clear, then takes one aggregate entry per field of the domain, in getFields
	 * order.
	 */
	public UserSchemaField newAggregateField(String name, UserSchemaClass domain, int nulls) {
		if (LOGGING)
			LOGGER.entering(LOGNAME, "newAggregateField", new Object[] { name, domain, new Integer(nulls) });
		if (LOGGING)
			LOGGER.log(Level.FINE, "Creating aggregated field [{0}] of type [{1}] for class [{2}]", new Object[] { name,
					domain, this });

		// add UserSchemaClass domain to model
		if (!_model.contains(domain))
			_model.add(domain);

		UserSchemaField field = new UserSchemaField(name, domain, 1, noOfDatabases);
		addField(field);

		if (((nulls & 1) != 0) && ((nulls & 4) == 0))
			field.addSyntheticField(1);

		// Uses the domain's inherited and declared fields as they stand now; fields added to the
		// domain later are not added to this aggregate here.
		UserSchemaField[] fields = domain.getFields();
		for (int i = 0; i < fields.length; i++) {
			field.addAggregateField(fields[i]);
		}

		field.setTranscriber(new AggregateTranscriber((field.getSyntheticField(1) != null),
				((nulls & 4) == 0)));
		field.setNullValueTreatment(nulls);
		addFieldToSubClasses(this, field);
		if (LOGGING)
			LOGGER.exiting(LOGNAME, "newAggregateField", field);
		return field;
	}

	public UserSchemaIndex newIndex(String indexName, UserSchemaField[] fields, SchemaIndexType type,
			boolean addToSubClasses) {
		// A blank or whitespace-only name is turned into null, so only a null name or a real name
		// reaches UserSchemaIndex.
		if (indexName != null && indexName.trim().length() == 0) {
			indexName = null;
		}

		if (type == null) {
			// The error message names the index by its given name, or by its first field when the
			// name is null.
			String name = indexName != null ? indexName : fields[0].getName();
			throw PackageHelper.logException(LOGNAME, "newIndex", new ModelException("INDEX_UNSUPPORTED_INDEX_TYPE",
					new Object[] { type, name }));
		}

		if (LOGGING) {
			List<Object> logObj = new ArrayList<Object>();
			logObj.add(indexName);
			logObj.add(getName());
			for (int i = 0; i < fields.length; i++) {
				logObj.add(fields[i].getName());
			}
			logObj.add(type);
			LOGGER.entering(LOGNAME, "newIndex", logObj.toArray());
		}

		UserSchemaIndex index = new UserSchemaIndex(indexName, this, fields, type,
				(addToSubClasses ? IndexApplyMode.Propagate : IndexApplyMode.Default));

		// When an equal index is already present, for example one inherited from a superclass, the
		// set keeps the existing entry and only a warning is logged. The new index is still
		// returned and still propagated when addToSubClasses is true.
		if (!indexes.contains(index)) {
			indexes.add(index);
		} else {
			if (LOGGING) {
				LOGGER.log(Level.WARNING, "Index " + index.toString() + " on class " + getName()
						+ " is already defined! Maybe it is already defined in a superclass by inheritance!");
			}
		}

		if (addToSubClasses)
			addIndexToSubClasses(this, index);

		if (LOGGING)
			LOGGER.exiting(LOGNAME, "newIndex", index);

		return index;
	}

	/**
	 * Recurses depth-first. Each subclass gets an index rebuilt against its own fields, and the
	 * next level is built from that subclass copy, so every descendant's index refers to fields it
	 * actually owns.
	 */
	public static void addIndexToSubClasses(UserSchemaClass cls, UserSchemaIndex index) {

		if (LOGGING)
			LOGGER.entering(LOGNAME, "addIndexToSubClasses", new Object[] { cls, index });

		for (UserSchemaClass subclass : cls._subClasses) {
			if (LOGGING)
				LOGGER.log(Level.FINEST, "Adding index [{0}] to subclass [{1}]", new Object[] { index, subclass });

			UserSchemaIndex subIndex = subclass.createInheritedIndex(index);
			if (!subclass.indexes.contains(subIndex))
				subclass.indexes.add(subIndex);
			addIndexToSubClasses(subclass, subIndex);
		}

		if (LOGGING)
			LOGGER.exiting(LOGNAME, "addIndexToSubClasses");
	}

	public final UserSchemaClass setAuxiliaryInfo(String info) {
		_auxiliaryInfo = info;
		return this;
	}

	/**
	 * Set the auxiliary object (acting as kind of meta data or user object).
	 * 
	 * @param loid
	 *            the loid
	 * @return This object
	 */
	public final UserSchemaClass setAuxiliaryObject(long loid) {
		_auxiliaryObject = loid;
		return this;
	}

	public UserSchemaField[] getApplicationFields() {
		return _applicationFields;
	}

	/**
	 * Both branches allocate an array of length count, with every slot null until
	 * setApplicationFieldIndex fills it; a negative count throws NegativeArraySizeException.
	 */
	public void setApplicationFieldCount(int count) {
		if (LOGGING)
			LOGGER.entering(LOGNAME, "setApplicationFieldCount", new Integer(count));
		if (count == 0)
			_applicationFields = new UserSchemaField[0];
		else
			_applicationFields = new UserSchemaField[count];
		if (LOGGING)
			LOGGER.exiting(LOGNAME, "setApplicationFieldCount");
	}

	public boolean isApplicationIndexSet() {
		return _applicationFields != null;
	}

	/**
	 * Requires setApplicationFieldCount to have run first; otherwise the array is null and this
	 * throws NullPointerException, and idx must lie within the count given there.
	 */
	public void setApplicationFieldIndex(int idx, UserSchemaField field) {
		if (LOGGING)
			LOGGER.entering(LOGNAME, "setApplicationFieldIndex", new Object[] { new Integer(idx), field });
		_applicationFields[idx] = field;
		if (LOGGING)
			LOGGER.exiting(LOGNAME, "setApplicationFieldIndex");
	}

	public UserSchemaField getFieldByApplicationIndex(int idx) {
		return _applicationFields[idx];
	}

	public boolean isAssignableFrom(UserSchemaClass cls) {
		return isAssignableFrom((AbstractSchemaClass) cls);
	}

	public boolean isSynchronized(DatastoreInfo id) {
		return _synchronized.contains(id);
	}

	public boolean isSynchronized() {
		// True when at least one datastore is in sync, not necessarily all of them.
		return !_synchronized.isEmpty();
	}

	public void addListener(UserSchemaClassListener listener) {
		if (LOGGING)
			LOGGER.entering(LOGNAME, "addListener");
		synchronized (_listeners) {
			_listeners.add(listener);
		}
		if (LOGGING)
			LOGGER.exiting(LOGNAME, "addListener", new Integer(_listeners.size()));
	}

	public void removeListener(UserSchemaClassListener listener) {
		if (LOGGING)
			LOGGER.entering(LOGNAME, "removeListener");

		synchronized (_listeners) {
			_listeners.remove(listener);
		}

		if (LOGGING)
			LOGGER.exiting(LOGNAME, "removeListener", new Integer(_listeners.size()));
	}

	/**
	 * The inner listener is registered before the datastore is recorded and user listeners are
	 * told, so a later change to that datastore class will clear the entry again.
	 */
	void setSynchronized(DatastoreSchemaClassImpl cls) {
		cls.addListener(_listener);
		_synchronized.add(cls.getSchemaModel().getDatastoreInfo());
		// 1: synchronized event
		triggerListeners(1, cls);
	}

	/**
	 * Records the datastore without registering the inner listener or firing any event.
	 */
	void setSynchronized(DatastoreInfo datastoreInfo) {
		_synchronized.add(datastoreInfo);
	}

	/**
	 * Resolves this schema class for datastore with given identifier.
	 * 
	 * @param dm
	 *            the DatastoreManager
	 * @param id
	 *            the DatastoreInfo identifier
	 */
	public DatastoreSchemaClass resolve(DatastoreManager dm, DatastoreInfo id) {

		if (LOGGING)
			LOGGER.entering(LOGNAME, "resolve");

		// The datastore class is found by this class's name in the given datastore, and a
		// CLASS_NOT_FOUND ModelException is thrown if there is none; newInstance, getInstance and
		// newAggregateInstance do the same lookup.
		DatastoreSchemaClass cls = dm.getSchemaEditor().findClass(_name, id);
		if (cls == null) {
			throw PackageHelper.logException(LOGNAME, "resolve", new ModelException("CLASS_NOT_FOUND", new Object[] { _name }));
		}

		if (LOGGING)
			LOGGER.exiting(LOGNAME, "resolve", cls);

		return cls;
	}
	/**
	 * Creates a new instance on the given {@code dm  DatastoreManager}
	 * @param dm 
	 * 				DatastoreManager
	 * @param id
	 * 				unique database id 
	 * @return newly created DatastoreObject
	 */
	public DatastoreObject newInstance(DatastoreManager dm, DatastoreInfo id) {

		if (LOGGING)
			LOGGER.entering(LOGNAME, "newInstance", id);

		DatastoreSchemaClass cls = dm.getSchemaEditor().findClass(_name, id);
		if (cls == null) {
			throw PackageHelper.logException(LOGNAME, "newInstance", new ModelException("CLASS_NOT_FOUND", new Object[] { _name }));
		}

		if (LOGGING)
			LOGGER.exiting(LOGNAME, "newInstance");

		return cls.newInstance(dm);
	}
	/**
	 * Retrieves a database object from a given datastore.
	 */
	public final DatastoreObject getInstance(DatastoreManager dm, DatastoreInfo dbid, long loid, boolean isNew) {
		if (LOGGING)
			LOGGER.entering(LOGNAME, "getInstance");

		DatastoreSchemaClass cls = dm.getSchemaEditor().findClass(_name, dbid);
		if (cls == null) {
			throw PackageHelper.logException(LOGNAME, "getInstance", new ModelException("CLASS_NOT_FOUND", new Object[] { _name }));
		}

		if (LOGGING)
			LOGGER.exiting(LOGNAME, "getInstance");

		return cls.getInstance(dm, loid, isNew);
	}

	public final DatastoreObject newAggregateInstance(DatastoreManager dm, DatastoreInfo id) {

		if (LOGGING)
			LOGGER.entering(LOGNAME, "newInstance");

		DatastoreSchemaClass cls = dm.getSchemaEditor().findClass(_name, id);
		if (cls == null) {
			throw PackageHelper.logException(LOGNAME, "resolve", new ModelException("CLASS_NOT_FOUND", new Object[] { _name }));
		}
		// Builds and allocates the object directly instead of asking the datastore class for a new
		// instance.
		DatastoreObject obj = new DatastoreObject(cls);
		obj.allocate();

		if (LOGGING)
			LOGGER.exiting(LOGNAME, "newInstance");
		return obj;
	}

	public final String toString() {
		return _name;
	}

	/**
	 * Equality and hashCode use only the class name, so two instances with the same name count as
	 * the same class in sets and maps, whatever their fields or model.
	 */
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj instanceof UserSchemaClass)
			return _name.equals(((UserSchemaClass) obj)._name);
		else
			return false;
	}

	public final int hashCode() {

		return _name.hashCode();
	}

	/**
	 * Adds a DatastoreField to this schema class. Non-synthetic, non-aggregate
	 * and non-timestamp fields are added to _declaredFields, or to
	 * _inheritedFields if they are inherited.
	 * 
	 * @param field
	 *            a field to add
	 * @return true if the field was added
	 */
	protected boolean addField(AbstractSchemaField field) {
		// Stays false when super.addField rejects the field, in which case neither list changes.
		boolean success = false;

		if (LOGGING)
			LOGGER.entering(LOGNAME, "addField", field);
		if (super.addField(field)) {
			if (field.isSyntheticField()) {
				if (LOGGING)
					LOGGER.log(Level.FINEST, "Ignoring synthetic field [{0}]", field);
			} else if (field.isAggregateField()) {
				if (LOGGING)
					LOGGER.log(Level.FINEST, "Ignoring aggregate field [{0}]", field);
			} else if (field.isTimestampField()) {
				if (LOGGING)
					LOGGER.log(Level.FINEST, "Ignoring timestamp field [{0}]", field);
			} else if (!field.isInherited()) {
				if (LOGGING)
					LOGGER.log(Level.FINEST, "Adding [{0}] to owned fields", field);
				// An owned single-valued O_TIMESTAMP field gets the timestamp initial-null value
				// before it is listed.
				if(isTimestampType(field))
					field.internalSetInitialValue(Types.O_TIMESTAMP_INITIAL_NULL_VALUE);
				_declaredFields.add(field);
			} else {
				if (LOGGING)
					LOGGER.log(Level.FINEST, "Adding [{0}] to inherited fields", field);
				_inheritedFields.add(field);
			}
			success = true;
		}
		if (LOGGING)
			LOGGER.exiting(LOGNAME, "addField", new Integer(_fields.size()));
		return success;
	}

	/**
	 * Adds a DatastoreField to the subclasses of a given class.
	 * 
	 * @param cls
	 *            The class containing the sub classes which get the new field
	 *            added.
	 * @param field
	 *            The field to add to the subclasses of this class.
	 */
	public static void addFieldToSubClasses(UserSchemaClass cls, UserSchemaField field) {

		if (LOGGING)
			LOGGER.entering(LOGNAME, "addFieldToSubClasses", new Object[] { cls, field });

		for (UserSchemaClass subclass : cls._subClasses) {
			addFieldToClass(field, subclass);
		}

		if (LOGGING)
			LOGGER.exiting(LOGNAME, "addFieldToSubClasses");
	}

	/**
	 * Copies the field into one subclass and then recurses into that subclass's own subclasses
	 * with the copy.
	 */
	public static void addFieldToClass(UserSchemaField field, UserSchemaClass subclass) {
		if (LOGGING)
			LOGGER.log(Level.FINEST, "Adding field [{0}] to subclass [{1}]", new Object[] { field, subclass });

		UserSchemaField duplicate = field.duplicate(null, true);
		if (field.isSyntheticField()) {
			// A synthetic field is attached to the subclass's copy of its owner, found by
			// qualified name; the owner must already have been added to the subclass, or the
			// lookup returns null and the call throws.
			UserSchemaField inherited = subclass.getField(field.getQualifiedNameOfSyntheticOwner());
			if (LOGGING)
				LOGGER.log(Level.FINEST, "Setting [{0}] as synthetic field of [{1}]", new Object[] { duplicate, inherited });
			inherited.setSyntheticField(duplicate);
		}
		// An aggregate part is attached to the subclass's copy of its aggregate owner, together
		// with any synthetic fields the copy carries.
		if (field.isAggregateField()) {
			UserSchemaField inherited = subclass.getField(field.getQualifiedNameOfAggregateOwner());
			if (LOGGING)
				LOGGER.log(Level.FINEST, "Setting [{0}] as aggregate field of [{1}]", new Object[] { duplicate, inherited });
			inherited.setAggregateField(duplicate);
			if (duplicate._syntheticFields != null) {
				for (int i = 0; i < duplicate._syntheticFields.length; i++) {
					if (duplicate._syntheticFields[i] != null) {
						inherited.setAggregateField((UserSchemaField) duplicate._syntheticFields[i]);
					}
				}
			}
		}
		subclass.addField(duplicate);

		addFieldToSubClasses(subclass, duplicate);
	}

	public boolean isResolved() {
		return _isResolved;
	}

	public void setResolved(boolean flag) {
		_isResolved = flag;
	}

	public Object getUserObject() {
		return _userObject;
	}

	public void setUserObject(Object obj) {
		_userObject = obj;
	}

	public UserSchemaField getTimestampField() {
		return (UserSchemaField) this._timestampField;
	}

	/**
	 * Listener calls run while the monitor on _listeners is held. Because Java monitors are
	 * re-entrant, a listener may still call removeListener from its callback on the same thread.
	 */
	private void triggerListeners(int type, DatastoreSchemaClassImpl cls) {
		if (LOGGING)
			LOGGER.entering(LOGNAME, "triggerListeners", new Integer(type));

		synchronized (_listeners) {
			if (!_listeners.isEmpty()) {
				UserSchemaClassEvent event = new UserSchemaClassEvent(this, cls, type);
				// create a copy to prevent modification exceptions in the case a user deregisters
				// as listener as part of the callback
				Set<UserSchemaClassListener> copy = new HashSet<UserSchemaClassListener>(_listeners);
				for (UserSchemaClassListener listener : copy) {
					listener.actionPerformed(event);
				}
			}
		}

		if (LOGGING)
			LOGGER.exiting(LOGNAME, "triggerListeners");
	}

	/**
	 * Translates datastore-class events into user events: a datastore event 1 becomes user event 2
	 * and unregisters this listener, while a datastore event 2 becomes user event 1. Other event
	 * types are ignored.
	 */
	private class ClassListener implements DatastoreSchemaClassListener {
		public void actionPerformed(DatastoreSchemaClassEvent event) {
			if (LOGGING)
				LOGGER.entering(ClassListener.class.getName(), "actionPerformed", event);

			switch (event.getEventType()) {
			case 1:
				// datastore class modified: no longer synchronized
				_synchronized.remove(event.getDatastoreInfo());
				// Unregistering here means later events from this datastore class are no longer
				// seen until setSynchronized registers the listener again.
				event.getSchemaClass().removeListener(this);
				triggerListeners(2, event.getSchemaClass());
				break;

			case 2:
				// datastore class synchronized
				_synchronized.add(event.getDatastoreInfo());
				triggerListeners(1, event.getSchemaClass());
				break;
			}

			if (LOGGING)
				LOGGER.exiting(ClassListener.class.getName(), "actionPerformed");
		}
	}

	/**
	 * Returns an immutable collection of indexes of this class.
	 * 
	 * @return the indexes on this DatastoreSchemaClass
	 */
	public Collection<SchemaIndex> getClassIndexes() {
		return Collections.unmodifiableCollection(indexes);
	}

	/**
	 * Creates an instance of UserSchemaIndex from an index of the superclass.
	 * 
	 * @param indexFromSuperclass
	 * @return created index
	 */
	private UserSchemaIndex createInheritedIndex(UserSchemaIndex indexFromSuperclass) {
		// Maps each indexed superclass field to this class's field with the same qualified name,
		// in the superclass index's order, and throws a FIELD_NOT_FOUND ModelException when one is
		// missing.
		UserSchemaField[] indexedFields = new UserSchemaField[indexFromSuperclass.getIndexedSchemaFields().size()];
		Iterator<SchemaField> fieldIterator = indexFromSuperclass.getIndexedSchemaFields().iterator();
		int i = 0;
		while (fieldIterator.hasNext()) {
			UserSchemaField superField = (UserSchemaField) fieldIterator.next();
			UserSchemaField field = getField(superField.getQualifiedName());
			if (field == null)
				throw PackageHelper.logException(LOGNAME, "addIndexToSubClasses", new ModelException("FIELD_NOT_FOUND",
						new Object[] { superField.getQualifiedName() }));
			indexedFields[i] = field;
			i++;
		}
		UserSchemaIndex duplicate = new UserSchemaIndex(indexFromSuperclass.getIndexName(), this, indexedFields,
				indexFromSuperclass.getIndexType(), IndexApplyMode.Inherited);
		return duplicate;
	}

	public UserSchemaModel getModel() {
		return _model;
	}

	/**
	 * Sums storage lengths over every field in _fields, synthetic ones included, that is virtual
	 * for the datastore; two virtual fields of 4 and 8 give 12.
	 */
	public int getVirtualStorageLength(DatastoreInfo datastoreInfo) {
		int sum = 0;
		for (AbstractSchemaField field : _fields) {
			if (((UserSchemaField) field).isVirtual(datastoreInfo))
				sum += field.getStorageLength();
		}
		return sum;
	}
	
	/**
	 * Results are cached per datastore; dsc is read only on a cache miss. Concurrent misses may
	 * each compute the arrays, but putIfAbsent keeps the first stored pair and every caller gets
	 * that one.
	 */
	public DatastoreSchemaField[][] surrogateSyntheticNullFields(DatastoreInfo dInfo, DatastoreSchemaClass dsc) {		
		DatastoreSchemaField[][] nullableFields = _surrogateSyntheticNullFields.get(dInfo);
		if (nullableFields != null)
			return nullableFields;
		
		nullableFields = findNullableFields(dsc);		
		DatastoreSchemaField[][]  old = _surrogateSyntheticNullFields.putIfAbsent(dInfo, nullableFields);
		return old == null ? nullableFields : old;
	}
    /**
     * Looks at datastore fields whose names are not non-surrogate fields of this class, meaning
     * surrogate fields or fields absent here. For each one it collects synthetic field 1 if
     * present, or otherwise the field itself if it is a single timestamp. Slot 0 holds the
     * synthetic fields and slot 1 the timestamp fields.
     */
    private DatastoreSchemaField[][] findNullableFields(DatastoreSchemaClass dsc) {
		Set<String> fieldNames = nonSurrogateFieldNames(getFields());		
		List<DatastoreSchemaField> nullFieldList = new ArrayList<DatastoreSchemaField>();
		List<DatastoreSchemaField> dateFieldList = new ArrayList<DatastoreSchemaField>();		
		for (DatastoreSchemaField field : dsc.getAllFields()) {
			if (!fieldNames.contains(field.getName())) {
				SchemaField sField = field.getSyntheticField(1);
				if (sField != null)
					nullFieldList.add((DatastoreSchemaField) sField);
				else if (isTimestampType(field))
					dateFieldList.add(field);
			}
		}
		DatastoreSchemaField[] nullFields = nullFieldList.toArray(new DatastoreSchemaField[nullFieldList.size()]);
		DatastoreSchemaField[] datenNullFields = dateFieldList.toArray(new DatastoreSchemaField[dateFieldList.size()]);
		return new DatastoreSchemaField[][] { nullFields, datenNullFields };
	}
	
	/**
	 * Built from getFields, so synthetic, aggregate and timestamp fields of this class never
	 * appear among the names.
	 */
	private static Set<String> nonSurrogateFieldNames(UserSchemaField[] fields) {
		Set<String> names = new HashSet<String>(fields.length);
		for (UserSchemaField field : fields) {
			if (!field.isSurrogate())
				names.add(field.getName());
		}
		return names;
	}
	private static boolean isTimestampType(SchemaField field) {
		// Only single-valued O_TIMESTAMP fields qualify; timestamp arrays (-1) and lists (-2) do
		// not.
		return ((field.getDomain() == PrimitiveSchemaClass.O_TIMESTAMP) && field.getCardinality() == 1); 
	}

	public UserSchemaClass createInstance(String name, final UserSchemaModel model) {
		// The new class gets the same datastore count, no superclasses, and is added to the given
		// model.
		return new UserSchemaClass(name, null, model, noOfDatabases);
			
	}

	/**
	 * Links both directions but, unlike init, copies no fields or indexes and does not add the
	 * superclass to the model; the superclass argument is returned.
	 */
	public UserSchemaClass addSuperclass(UserSchemaClass superclass) 
	{
		superclass._subClasses.add(this);
		this._superClasses.add(superclass);
		return superclass;
	}

	public UserSchemaClass getSuperclass(String superclassName) 
	{
		// Returns the first direct superclass with that exact name, or null.
		for (SchemaClass sc : _superClasses) {
			if (sc.getName().equals(superclassName))
				return (UserSchemaClass) sc;
		}
		return null;
	}

	public void markAsVirtual(DatastoreInfo datastoreInfo) {
		// The connection index of the datastore chooses the bit.
		virtualClass.set(datastoreInfo.getConnectionIndex());

	}

	public boolean isVirtual(DatastoreInfo datastoreInfo) {

		return virtualClass.get(datastoreInfo.getConnectionIndex());
	}
	
	/**
	 * True when no class has been linked below this one.
	 */
	public boolean isLeafClass() {
		return _subClasses.isEmpty();
	}
	
	public boolean isTopLevelSuperclass() {
		
		return _superClasses.isEmpty();
	}
}
