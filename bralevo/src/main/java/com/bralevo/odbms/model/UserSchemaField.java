/*
 * Represents a field of a user class and maps it to a datastore field for each connection, using
 * an array indexed by connection index plus a BitSet of virtual flags. Synthetic fields sit in a
 * four-slot array, and aggregated fields are flattened into one list and registered on the owning
 * class and its subclasses. duplicate makes recursive copies with prefixed names, which
 * addAggregateField uses to embed another field's structure. Per-connection lookups return null or
 * false for any connection past the array rather than failing.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.common.Logger;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of SchemaField for the fields of the user classes.
 *
 */

public final class UserSchemaField extends AbstractSchemaField {
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = UserSchemaField.class.getName();

    /**
     * Array of datastore fields, one per connection.
     */
    private DatastoreSchemaField[] dbid2datastoreSchemaField;
    /**
     * Whether field is virtual, one flag per connection.
     */
    private BitSet virtualFields;

    /**
     * Set only by the five-argument constructor or copied by duplicate.
     */
    private boolean _isSurrogate = false;

    /**
     * Used by duplicate() to create an empty copy of a field.
     *
     */
    UserSchemaField(int noOfDatabases) {
        // Leaves name, domain and class unset, and duplicate fills them in right after.
        initFieldCollections(noOfDatabases);
    }

    /**
     * Use this constructor to create a scalar or array field.
     */
    public UserSchemaField(
            String name, SchemaClass domain, int cardinality, int noOfDatabases) {
        // Delegates with isSurrogate false.
        this(name, domain, cardinality, noOfDatabases, false);
    }

    public UserSchemaField(
            String name, SchemaClass domain, int cardinality, int noOfDatabases, boolean isSurrogate) {
        super(name, domain, cardinality);
        this._isSurrogate = isSurrogate;
        initFieldCollections(noOfDatabases);
    }

    private void initFieldCollections(int noOfDatabases) {
        // The initial length is the connection count, and resolve(info, dsf) grows the array on
        // demand.
        dbid2datastoreSchemaField = new DatastoreSchemaField[noOfDatabases];
        // The size is only a hint, because a BitSet grows when a higher bit is set.
        virtualFields = new BitSet(noOfDatabases);
    }

    public final UserSchemaClass getDeclaringSchemaClass() {
        return (UserSchemaClass) getDeclaringClass();
    }

    public UserSchemaField addSyntheticField(int index) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addSyntheticField", new Integer(index));
        }
        // Allocated lazily with one slot per synthetic kind.
        if (_syntheticFields == null) {
            _syntheticFields = new AbstractSchemaField[4];
        }

        // The slot is index - 1, matching the name suffixes handled in setSyntheticField.
        switch (index) {
            case 1:
                // Index 1 makes a boolean field of cardinality 1 with the same connection count.
                // Its initial value is set to {1}, and it is registered on the owning class, so
                // _class must be set before this call.
                _syntheticFields[index - 1] = new UserSchemaField(
                        getNameForSyntheticField(_name, index),
                        PrimitiveSchemaClass.getBooleanDomain(),
                        1,
                        dbid2datastoreSchemaField.length
                );
                _class.addField(_syntheticFields[index - 1]);
                ((UserSchemaField) _syntheticFields[index - 1])
                        .setInitialValue(new byte[]{1});
                break;
            case 2:
                // Passing 0 connections leaves the per-connection array empty. It stays empty
                // until resolve(info, dsf) grows it, and until then getDatastoreSchemaField returns
                // null for any connection.
                _syntheticFields[index - 1] = new UserSchemaField(
                        getNameForSyntheticField(_name, index),
                        PrimitiveSchemaClass.CHAR,
                        -1,
                        0
                );
                _class.addField(_syntheticFields[index - 1]);
                break;
            case 3:
                // Index 3 makes a boolean field of cardinality -1 that keeps this field's
                // connection count.
                _syntheticFields[index - 1] = new UserSchemaField(
                        getNameForSyntheticField(_name, index),
                        PrimitiveSchemaClass.getBooleanDomain(),
                        -1,
                        dbid2datastoreSchemaField.length
                );
                _class.addField(_syntheticFields[index - 1]);
                break;
            case 4:
                // Index 4, like index 2, uses cardinality -1 and zero connections, so the new
                // field has no datastore mapping until resolved.
                _syntheticFields[index - 1] = new UserSchemaField(
                        getNameForSyntheticField(_name, index),
                        PrimitiveSchemaClass.O_1B,
                        -1,
                        0
                );
                _class.addField(_syntheticFields[index - 1]);
                break;
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addSyntheticField");
        }
        // Any index outside 1..4 matches no case, and index - 1 is then outside the four-slot
        // array, so an ArrayIndexOutOfBoundsException is thrown here.
        return (UserSchemaField) _syntheticFields[index - 1];
    }

    public void addAggregateField(UserSchemaField aggregate) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addAggregateField", aggregate);
        }
        if (aggregate.isSyntheticField() ||
                aggregate.isAggregateField() ||
                aggregate.isTimestampField()) {
            // These are added automatically.
            if (LOGGING) {
                LOGGER.exiting(LOGNAME, "addAggregateField");
            }
            return;
        }
        // Copies the aggregated field with this field's name and a dot as prefix, so "addr"
        // aggregating "city" yields "addr.city". Passing false makes the copy its own base field.
        UserSchemaField duplicate =
                aggregate.duplicate(_name + '.', false);
        if (_aggregateFields == null) {
            _aggregateFields = new ArrayList<AbstractSchemaField>();
        }
        _aggregateFields.add(duplicate);
        // The copy's non-null synthetic fields go into the list right after the copy.
        if (duplicate._syntheticFields != null) {
            for (int i = 0; i < duplicate._syntheticFields.length; i++) {
                if (
                        duplicate._syntheticFields[i] == null
                        ) {
                    continue;
                }
                _aggregateFields.add(duplicate._syntheticFields[i]);
            }
        }
        // The copy's nested aggregates are taken out and then cleared from the copy, so they end
        // up flat in this field's list and not under the copy.
        List<AbstractSchemaField> duplicateAggregateFields =
                duplicate._aggregateFields != null ?
                        duplicate._aggregateFields : new ArrayList<AbstractSchemaField>();
        UserSchemaField[] aggregates = duplicateAggregateFields.toArray(
                new UserSchemaField[duplicateAggregateFields.size()]
        );
        duplicateAggregateFields.clear();
        // The copy is registered on the class and its subclasses before its nested aggregates, so
        // they follow it in the class's field order.
        _class.addField(duplicate);
        UserSchemaClass.addFieldToSubClasses((UserSchemaClass) _class, duplicate);
        for (int i = 0; i < aggregates.length; i++) {
            _aggregateFields.add(aggregates[i]);
            // Synthetic entries are only listed, and only the other aggregates are added to the
            // class and its subclasses.
            if (!aggregates[i].isSyntheticField()) {
                _class.addField(aggregates[i]);
                UserSchemaClass.addFieldToSubClasses((UserSchemaClass) _class, aggregates[i]);
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addAggregateField");
        }
    }

    /**
     * The setters return this so calls can be chained.
     */
    public final UserSchemaField setAuxiliaryInfo(String info) {
        this._auxiliaryInfo = info;
        return this;
    }

    public final UserSchemaField setAuxiliaryObject(long loid) {
        this._auxiliaryObject = loid;
        return this;
    }

    public final UserSchemaField setInitialValue(byte[] image) {
        internalSetInitialValue(image);
        return this;
    }

    /**
     * Resolve this field to the datastore field it represents.
     * The class must exist in the datastore.
     */
    public DatastoreSchemaField resolve(DatastoreManager datastoreManager, DatastoreInfo info) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "resolve");
        }

        // Looks up the datastore class by the owning class's name for this connection, and throws
        // CLASS_NOT_FOUND if it is absent.
        DatastoreSchemaClass cls = datastoreManager.getSchemaEditor().findClass(
                _class._name,
                info
        );
        if (cls == null) {
            throw PackageHelper.logException(
                    LOGNAME, "resolve",
                    new ModelException("CLASS_NOT_FOUND", new Object[]{_class._name}));
        }
        // Looks the field up by qualified name. The result is only returned and is not stored in
        // the per-connection array.
        DatastoreSchemaField field = cls.getField(getQualifiedName());
        if (field == null) {
            throw PackageHelper.logException(
                    LOGNAME, "resolve",
                    new ModelException("FIELD_NOT_FOUND", new Object[]{_name}));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "resolve", cls);
        }
        return field;
    }

    public String toString() {
        // Falls back to the bare name while no qualified name is set.
        return _qualifiedName == null ? _name : _qualifiedName;
    }

    /**
     * Compares this field to <i>o</i> using its qualified name (i.e.
     * inherited field names differ from non-inherited ones).
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof UserSchemaField) {
            // Compares qualified names, while hashCode uses the bare name.
            return getQualifiedName().equals(((UserSchemaField) o).
                    getQualifiedName());
        }
        return false;
    }

    /**
     * Uses the unqualified name for the hash code.
     */
    public int hashCode() {
        return _name.hashCode();
    }

    /**
     * Duplicates this field, together with its synthetic and aggregate
     * fields, prefixing their names with <i>aggregatePrefix</i>.
     */
    UserSchemaField duplicate(String aggregatePrefix, boolean isInherited) {
        // The copy gets an array of the same length, but its entries are empty and no virtual
        // flags are set.
        UserSchemaField duplicate = new UserSchemaField(dbid2datastoreSchemaField.length);
        // A null prefix keeps the original name.
        duplicate.setName(aggregatePrefix != null ? aggregatePrefix + _name : _name);
        // The copy has no owning class until a caller adds it to one.
        duplicate._class = null;
        duplicate._domain = this._domain;
        // An inherited copy shares the original's base field, and any other copy is its own base.
        duplicate._baseField = isInherited ? getBaseField() : duplicate;
        duplicate._cardinality = this._cardinality;
        duplicate._storageLength = this._storageLength;
        duplicate._memoryLength = this._memoryLength;
        // The initial value array is shared by reference, not cloned.
        duplicate._initialValue = this._initialValue;
        duplicate._auxiliaryInfo = this._auxiliaryInfo;
        duplicate._auxiliaryObject = this._auxiliaryObject;
        duplicate._nullValueTreatment = this._nullValueTreatment;
        duplicate._transcriber = this._transcriber;
        duplicate._isAtomic = this._isAtomic;
        duplicate._isSurrogate = _isSurrogate;
        if (_syntheticFields != null) {
            for (int i = 0; i < this._syntheticFields.length; i++) {
                if (
                        this._syntheticFields[i] == null
                        ) {
                    continue;
                }
                if (duplicate._syntheticFields == null) {
                    duplicate._syntheticFields = new AbstractSchemaField[4];
                }
                // Each synthetic field is copied recursively with the same prefix and keeps its
                // slot.
                duplicate._syntheticFields[i] =
                        ((UserSchemaField) this._syntheticFields[i]).
                                duplicate(aggregatePrefix, isInherited);
            }
        }
        if (_aggregateFields != null) {
            Iterator iterator = _aggregateFields.iterator();
            UserSchemaField aggregate;
            while (iterator.hasNext()) {
                SchemaField aggregateField = (AbstractSchemaField) iterator.next();
                // Synthetic entries in the list are skipped here and added back from each copied
                // aggregate's slots, so each one stays right after its owner.
                if (aggregateField.isSyntheticField()) {
                    // These are added with their owning aggregate below.
                    continue;
                }
                aggregate =
                        ((UserSchemaField) aggregateField).
                                duplicate(aggregatePrefix, isInherited);
                if (duplicate._aggregateFields == null) {
                    duplicate._aggregateFields = new ArrayList<AbstractSchemaField>();
                }
                duplicate._aggregateFields.add(aggregate);
                if (aggregate._syntheticFields != null) {
                    for (int i = 0; i < aggregate._syntheticFields.length; i++) {
                        if (
                                aggregate._syntheticFields[i] == null
                                ) {
                            continue;
                        }
                        duplicate._aggregateFields.add(aggregate._syntheticFields[i]);
                    }
                }
            }
        }
        return duplicate;
    }

    void setSyntheticField(UserSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "setSyntheticField", field);
        }
        // The name must contain '#', or substring(-1) throws. For example, "addr.city#null" yields
        // "#null", which goes to slot 0.
        int idx = field.getName().indexOf('#');
        String name = field.getName().substring(idx);

        if (_syntheticFields == null) {
            _syntheticFields = new AbstractSchemaField[4];
        }
        // Any other suffix leaves every slot unchanged, though the array is still allocated.
        if (name.equals("#null")) _syntheticFields[0] = field;
        else if (name.equals("#nulls")) _syntheticFields[2] = field;
        else if (name.equals("#class")) _syntheticFields[1] = field;
        else if (name.equals("#bytes")) _syntheticFields[3] = field;
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "setSyntheticField");
        }
    }

    void setAggregateField(UserSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "setAggregateField", field);
        }
        if (_aggregateFields == null) {
            _aggregateFields = new ArrayList<AbstractSchemaField>();
        }
        // Appends with no check for duplicates.
        _aggregateFields.add(field);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "setAggregateField");
        }
    }

    /**
     * Associates this field with the datastore field of the given connection,
     * growing the per-connection array if needed.
     */
    public void resolve(DatastoreInfo info, DatastoreSchemaField dsf) {
        // Grows the array to connection index + 1. With length 0 and connection 2 the new length
        // is 3, old entries are copied over, and slots 0 and 1 stay null.
        if (info.getConnectionIndex() >= dbid2datastoreSchemaField.length) {
            DatastoreSchemaField[] newVals =
                    new DatastoreSchemaField[info.getConnectionIndex() + 1];
            System.arraycopy(dbid2datastoreSchemaField, 0, newVals, 0, dbid2datastoreSchemaField.length);
            dbid2datastoreSchemaField = newVals;

        }
        dbid2datastoreSchemaField[info.getConnectionIndex()] = dsf;
    }

    /**
     * Check that this field has been resolved and associated with a database field
     */
    public boolean isResolved(DatastoreInfo info) {
        // A connection past the array has never been resolved.
        if (info.getConnectionIndex() >= dbid2datastoreSchemaField.length) {
            return false;
        }

        return dbid2datastoreSchemaField[info.getConnectionIndex()] != null;
    }

    /**
     * Returns the datastore field associated with the given connection.
     */
    public DatastoreSchemaField getDatastoreSchemaField(DatastoreInfo info) {
        // Like isResolved, an index past the array means the field was never resolved for that
        // connection.
        if (info.getConnectionIndex() >= dbid2datastoreSchemaField.length) {
            return null;
        }
        return dbid2datastoreSchemaField[info.getConnectionIndex()];
    }

    public boolean isPersistable(DatastoreInfo info) {
        // Equivalent to isResolved: a field is persistable on a connection only once it is mapped
        // there.
        return getDatastoreSchemaField(info) != null;
    }

    public boolean isVirtual(DatastoreInfo datastoreInfo) {
        // Any unset bit, including one past the BitSet's current size, reads as false.
        return virtualFields.get(datastoreInfo.getConnectionIndex());
    }

    public void markAsVirtual(DatastoreInfo datastoreInfo) {
        // The flag is also passed on recursively to every synthetic field, but aggregate fields
        // are not marked.
        virtualFields.set(datastoreInfo.getConnectionIndex());

        if (_syntheticFields != null) {
            for (AbstractSchemaField sf : _syntheticFields) {
                if (sf != null) {
                    ((UserSchemaField) sf).markAsVirtual(datastoreInfo);
                }
            }
        }

    }

    public boolean isSurrogate() {
        return _isSurrogate;
    }
}
