package com.bralevo.odbms.model;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.transcriber.Transcriber;

import java.util.List;

/**
 * Base for schema fields. The field's name sets its type flags, and its domain and cardinality set
 * its storage and memory lengths.
 */
public abstract class AbstractSchemaField implements SchemaField {

    static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();

    /*
     * Constants for the name of the synthetic fields.
     */
    protected static final String NULL_SYNTHETIC_FIELD_NAME = "#null";
    protected static final String NULL_ELEMENTS_SYNTHETIC_FIELD_NAME = "#nulls";
    protected static final String CLASS_SYNTHETIC_FIELD_NAME = "#class";
    protected static final String BYTES_SYNTHETIC_FIELD_NAME = "#bytes";

    /*
     * The maximum number of synthetic fields this field might have.
     */
    public static final int MAX_NUM_SYNTHETIC_FIELDS = 4;

    /*
     * Constants below are used to recognize and compose field names.
     */
    public static final String TIMESTAMP_FIELD_NAME = "o_ts_timestamp";
    protected static final char SYNTHETIC_MARKER = '#';
    protected static final char AGGREGATE_MARKER = '.';
    protected static final String QUALIFIED_NAME_SEPARATOR = "::";

    /*
     * Values to identify a field type.
     */
    protected static final int TIMESTAMP_FIELD_TYPE = 1;
    protected static final int SYNTHETIC_FIELD_TYPE = 2;
    protected static final int AGGREGATE_FIELD_TYPE = 4;

    protected String _name;
    protected String _qualifiedName;
    protected int _cardinality;
    protected int _storageLength;
    protected int _memoryLength;
    protected String _auxiliaryInfo;
    protected long _auxiliaryObject;
    protected byte[] _initialValue;
    protected boolean _isAtomic;

    protected int _fieldType;
    protected int _nullValueTreatment = 5;

    /*
     * Reference to the class this field belongs to.
     */
    protected AbstractSchemaClass _class;

    /*
     * Reference to the base field this very field inherits from
     */
    protected AbstractSchemaField _baseField;

    protected SchemaClass _domain;
    protected AbstractSchemaField[] _syntheticFields;
    protected List<AbstractSchemaField> _aggregateFields;

    protected Transcriber _transcriber;

    private final static String LOGNAME = AbstractSchemaField.class.getName();

    protected AbstractSchemaField() {
    }

    /**
     * This constructor is used by all subclasses. 
     * 
     * @param name name of this field. Must be unique within a class (excluding 
     * inherited fields).
     * @param domain the schema class representing the type of this field
     * @param cardinality it might be SINGLE_VALUED, UNDEFINED_CARDINALITY or 
     * value >= 0 for VARIABLE_SIZE_ARRAY_CARDINALITY (size)
     *
     */
    protected AbstractSchemaField(String name, SchemaClass domain, int cardinality) {
        // Logging is guarded by the static LOGGING flag, so the argument array is built only when
        // logging is on.
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "AbstractSchemaField", new Object[]{name, domain, new Integer(cardinality)});
        }
        // setName comes first so the type flags are set from the name before anything else is
        // computed.
        setName(name);
        _domain = domain;
        // A field that points to itself as base field is not inherited; isInherited depends on
        // this.
        _baseField = this;
        _cardinality = cardinality;
        // The domain must be non-null here. A non-primitive domain makes this an association,
        // which changes both length calculations below.
        _isAtomic = _domain.isPrimitive();

        /*
         * Calculating storage length.
         */
        if (_cardinality >= 0) {
            // For cardinality >= 0 the storage is a per-element size times the count. A primitive
            // with storage length 4 and cardinality 3 takes 12 bytes; three references take 3 * 8
            // = 24. Cardinality 0 gives 0.
            if (_isAtomic) {
                _storageLength = _domain.getStorageLength() * _cardinality;
            } else {
                _storageLength = 8 * _cardinality;
            }
        } else {
            // A negative cardinality (single valued or undefined) always stores 8 bytes.
            _storageLength = 8;
        }
        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Storage length for field is [{0}]", new Integer(_storageLength));
        }

        /*
         * Calculating memory length.
         */
        if (_cardinality >= 0) {
            // An atomic field takes as much memory as storage, e.g. 12 for the 3 x 4 example.
            if (_isAtomic) {
                _memoryLength = _storageLength;
            } else {
                /*	
                 * For the time being reference fields are handled as LOIDs everywhere except 
                 * during the transcription when the LOIDs get translated into the references,
                 * so we assume that the memory length of reference array is the same as array 
                 * of integers: IDOIDs.
                 */
                _memoryLength = 4 * _cardinality;
            }
        } else {
            // A negative cardinality always takes 4 bytes in memory, matching one reference held
            // as an integer.
            _memoryLength = 4;
        }
        if (LOGGING) {
            LOGGER.log(Level.FINEST, "Memory length for field is [{0}]", new Integer(_memoryLength));
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "AbstractSchemaField");
        }
    }

    @Override
    public final String getName() {
        return _name;
    }

    @Override
    public final String getQualifiedName() {
        // Built lazily and interned. setName, setBaseField and setSchemaClass reset it to null so
        // the next call rebuilds it. The class part comes from the declaring class, not from
        // _class.
        if (_qualifiedName == null) {
            _qualifiedName = getQualifiedName(getDeclaringClass().getName(), _name).intern();
        }
        return _qualifiedName;
    }

    @Override
    public final SchemaClass getDomain() {
        return _domain;
    }

    @Override
    public final SchemaClass getSchemaClass() {
        return _class;
    }

    @Override
    public final int getCardinality() {
        return _cardinality;
    }

    @Override
    public final int getStorageLength() {
        return _storageLength;
    }

    @Override
    public final byte[] getInitialValue() {
        return _initialValue;
    }

    @Override
    public final String getAuxiliaryInfo() {
        return _auxiliaryInfo;
    }

    @Override
    public final long getAuxiliaryObject() {
        return _auxiliaryObject;
    }

    @Override
    public final int getNullValueTreatment() {
        return _nullValueTreatment;
    }

    @Override
    public final SchemaField getSyntheticField(int type) {
        if (_syntheticFields == null) {
            return null;
        }
        // The type is 1-based, with the same numbering as getSyntheticType, so slot type - 1 is
        // read.
        return _syntheticFields[type - 1];
    }

    @Override
    public final SchemaField[] getAggregateFields() {
        if (_aggregateFields == null) {
            // Never returns null. A field without aggregates gets a new empty array on each call.
            return new SchemaField[0];
        }
        return _aggregateFields.toArray(new SchemaField[_aggregateFields.size()]);
    }

    @Override
    public final Transcriber getTranscriber() {
        return _transcriber;
    }

    @Override
    public void setTranscriber(Transcriber transcriber) {
        assert transcriber != null;
        _transcriber = transcriber;
    }

    @Override
    public final boolean isAtomic() {
        return _isAtomic;
    }

    @Override
    public final boolean isAssociation() {
        return !_isAtomic;
    }

    @Override
    public final boolean isInherited() {
        // A null base field is a broken state. Constructed fields always start with _baseField ==
        // this.
        if (_baseField == null) {
            throw new AssertionError();
        }
        return _baseField != this;
    }

    @Override
    public final boolean isAggregation() {
        return _aggregateFields != null && _aggregateFields.size() > 0;
    }

    @Override
    public final boolean isSyntheticField() {
        return (_fieldType & SYNTHETIC_FIELD_TYPE) != 0;
    }

    @Override
    public final boolean isAggregateField() {
        return (_fieldType & AGGREGATE_FIELD_TYPE) != 0;
    }

    @Override
    public final boolean isTimestampField() {
        return (_fieldType & TIMESTAMP_FIELD_TYPE) != 0;
    }

    /**
     * Sets the name of this field and derives the field type from it.
     * @param name name of this field
     */
    protected void setName(String name) {
        _name = name;
        // Cleared first so that a rename drops the old flags. One name can set several flags;
        // "a.b#null" is both aggregate and synthetic. A null name throws NullPointerException in
        // isTimestampName.
        _fieldType = 0;
        if (isTimestampName(_name)) {
            _fieldType |= TIMESTAMP_FIELD_TYPE;
        }
        if (isSyntheticName(_name)) {
            _fieldType |= SYNTHETIC_FIELD_TYPE;
        }
        if (isAggregateName(_name)) {
            _fieldType |= AGGREGATE_FIELD_TYPE;
        }
        _qualifiedName = null;
    }

    protected void setDomain(SchemaClass domain) {
        _domain = domain;
    }

    /**
     * Returns the base field or the field itself
     * if this field isn't inherited;
     * 
     * @return base field if this field is inherited
     * and the field itself otherwise.
     */
    public final AbstractSchemaField getBaseField() {
        return _baseField;
    }

    /**
     * Sets the base field for this field recursively.
     * 
     * @param baseField
     */
    protected void setBaseField(AbstractSchemaField baseField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "setBaseField", new Object[]{this, baseField});
        }

        // Synthetic and aggregate fields are matched with the base field's by position. The base
        // field must have entries at the same slots and at least as many aggregates, or the
        // recursion fails.
        _baseField = baseField;

        for (int i = 0; i < MAX_NUM_SYNTHETIC_FIELDS; i++) {
            if (_syntheticFields != null && _syntheticFields[i] != null) {
                _syntheticFields[i].setBaseField(baseField._syntheticFields[i]);
            }
        }
        if (_aggregateFields != null) {
            for (int i = 0; i < _aggregateFields.size(); i++) {
                DatastoreSchemaFieldImpl aggregate = (DatastoreSchemaFieldImpl)_aggregateFields.get(i);
                DatastoreSchemaFieldImpl aggregateBaseField = (DatastoreSchemaFieldImpl)baseField._aggregateFields.get(i);
                aggregate.setBaseField(aggregateBaseField);
            }
        }

        // The declaring class follows the base field, so the cached qualified name is out of date
        // now.
        _qualifiedName = null;

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "setBaseField");
        }
    }

    protected void setSchemaClass(AbstractSchemaClass cls) {
        _class = cls;
        _qualifiedName = null;
    }

    @Override
    public final int getMemoryLength() {
        return _memoryLength;
    }

    protected void setMemoryLength(int length) {
        _memoryLength = length;
    }

    public void setNullValueTreatment(int flag) {
        _nullValueTreatment = flag;
    }

    protected final AbstractSchemaClass getDeclaringClass() {
        // Inherited fields qualify their names with the class of their base field, not with the
        // class they were copied into.
        return _baseField._class;
    }

    protected final String getQualifiedNameOfSyntheticOwner() {
        if (isSyntheticField()) {
            return getQualifiedName(getDeclaringClass().getName(), getNameOfSyntheticOwner(_name));
        } else {
            return null;
        }
    }

    protected final String getQualifiedNameOfAggregateOwner() {
        if (isAggregateField()) {
            return getQualifiedName(getDeclaringClass().getName(), getNameOfAggregateOwner(_name));
        } else {
            return null;
        }
    }

    protected static String getSyntheticSuffix(String name) {
        if (isSyntheticName(name)) {
            // Splits at the first '#', and the marker stays in the suffix: "f#nulls" gives
            // "#nulls".
            int idx = name.indexOf(SYNTHETIC_MARKER);
            return name.substring(idx);
        } else {
            return null;
        }
    }

    /**
     * Maps #null to 1, #class to 2, #nulls to 3 and #bytes to 4. It returns -1 for a non-synthetic
     * name or an unknown suffix. It must stay the inverse of getNameForSyntheticField and within
     * 1..MAX_NUM_SYNTHETIC_FIELDS.
     */
    protected static int getSyntheticType(String name) {
        if (isSyntheticName(name)) {
            String suffix = getSyntheticSuffix(name);
            if (suffix.equals(NULL_SYNTHETIC_FIELD_NAME)) {
                return 1;
            } else if (suffix.equals(NULL_ELEMENTS_SYNTHETIC_FIELD_NAME)) {
                return 3;
            } else if (suffix.equals(CLASS_SYNTHETIC_FIELD_NAME)) {
                return 2;
            } else if (suffix.equals(BYTES_SYNTHETIC_FIELD_NAME)) {
                return 4;
            }
        }
        return -1;
    }

    /**
     * Returns the part of the name following the AGGREGATE_MARKER if this
     * is an aggregate field name. Returns null otherwise.
     * 
     * @param name
     * @return name of the aggregate part or null
     */
    protected static String getAggregateName(String name) {
        if (isAggregateName(name)) {
            // Splits at the first '.', so "a.b.c" gives "b.c".
            int idx = name.indexOf(AGGREGATE_MARKER);
            return name.substring(idx + 1);
        } else {
            return null;
        }
    }

    /**
     * @return qualified name of the given field
     */
    protected static String getQualifiedName(String className, String fieldName) {
        // The literal has the same value as QUALIFIED_NAME_SEPARATOR, e.g. "Person" and "age" give
        // "Person::age".
        return className + "::" + fieldName;
    }

    /**
     * Returns name of the referencing field if this field
     * is an aggregate field (contains AGGREGATE_MARKER). 
     * Returns null otherwise.
     * 
     * @param name
     * @return name of the referencing field or null
     */
    protected static String getNameOfAggregateOwner(String name) {
        if (isAggregateName(name)) {
            // Splits at the first '.', so "a.b.c" gives owner "a".
            int idx = name.indexOf(AGGREGATE_MARKER);
            return name.substring(0, idx);
        } else {
            return null;
        }
    }

    /**
     * Returns name of the referencing field if this field
     * is a synthetic field (marked with SYNTHETIC_MARKER). 
     * Returns null otherwise.
     * 
     * @param name
     * @return name of the referencing field or null
     */
    protected static String getNameOfSyntheticOwner(String name) {
        if (isSyntheticName(name)) {
            int idx = name.indexOf(SYNTHETIC_MARKER);
            return name.substring(0, idx);
        } else {
            return null;
        }
    }

    protected static boolean isTimestampName(String name) {
        if (name.equals(TIMESTAMP_FIELD_NAME)) {
            return true;
        }
        return false;
    }

    protected static boolean isAggregateName(String name) {
        if (name.indexOf(AGGREGATE_MARKER) != -1) {
            return true;
        }
        return false;
    }

    protected static boolean isSyntheticName(String name) {
        // A '#' anywhere in the name marks it synthetic, whatever follows it.
        if (name.indexOf(SYNTHETIC_MARKER) != -1) {
            return true;
        }
        return false;
    }

    protected static String getNameForAggregateField(String owningFieldName, String aggregateFieldName) {
        return owningFieldName + AGGREGATE_MARKER + aggregateFieldName;
    }

    /**
     * The inverse of getSyntheticType. An unknown type returns null, not a name.
     */
    protected static String getNameForSyntheticField(String owningFieldName, int type) {
        switch (type) {
            case 1:
                return owningFieldName + NULL_SYNTHETIC_FIELD_NAME;
            case 3:
                return owningFieldName + NULL_ELEMENTS_SYNTHETIC_FIELD_NAME;
            case 2:
                return owningFieldName + CLASS_SYNTHETIC_FIELD_NAME;
            case 4:
                return owningFieldName + BYTES_SYNTHETIC_FIELD_NAME;
            default:
                return null;
        }
    }

    /**
     * One array shared by every field whose initial value is {1}. Mutating the array returned by
     * getInitialValue would change all of them.
     */
    private static final byte[] ONE = {1};

    /**
     * Sets the initial value, sharing a single array instance for the value {1}.
     * @param val initial value
     */
    protected void internalSetInitialValue(byte[] val) {
        if (val == null) {
            _initialValue = val;
        } else {
            // A caller's {1} is replaced by the shared array and not kept. Any other array is
            // stored as given.
            if (val.length == 1 && val[0] == ONE[0]) {
                _initialValue = ONE;
            } else {
                _initialValue = val;
            }
        }
    }
}
