/*
 * Keeps a class's fields in layout order and computes their memory and storage offsets. addField
 * rejects a duplicate qualified name, puts an own timestamp field first, appends other own fields,
 * and places an inherited field at the index its base field has in its own class, padding with
 * null placeholders so later own fields move behind it. Each placement updates the running lengths
 * and reports offsets through setMemoryOffset and setStorageOffset for subclasses. Synthetic and
 * non-synthetic aggregate fields are added and removed together with the field that holds them.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.ByteUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractSchemaClass implements SchemaClass {

    /**
     * Checked before each log call, so argument arrays and boxed values are built only when
     * logging is on.
     */
    static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME =
        AbstractSchemaClass.class.getName();

    protected final List<SchemaClass> _superClasses = new ArrayList<SchemaClass>();
    /**
     * _fields is the layout order and may hold null placeholders; _fieldMap indexes the same
     * fields by qualified name, and addField uses it to reject duplicates.
     */
    protected final List<AbstractSchemaField> _fields = new ArrayList<AbstractSchemaField>();
    protected final Map<String, AbstractSchemaField> _fieldMap = new HashMap<String, AbstractSchemaField>();
    protected String _name;
    /**
     * Running totals rebuilt by recalculateFieldOffsets; storage is the plain sum of field storage
     * lengths, while memory also includes alignment padding.
     */
    protected int _storageLength;
    protected int _memoryLength;
    protected byte[] _defaultValue;
    protected String _auxiliaryInfo;
    protected long _auxiliaryObject;

    protected AbstractSchemaField _timestampField;
    
    /**
     * Zero means the depth has not been computed yet; getInheritanceDepth always stores at least
     * 1.
     */
    private int _cachedInheritanceDepth = 0;
    
    public final String getName() {
        return _name;
    }

    public final byte[] getDefaultValue() {
        return _defaultValue;
    }

    public final int getStorageLength() {
        return _storageLength;
    }

    public final String getAuxiliaryInfo() {
        return _auxiliaryInfo;
    }

    public final long getAuxiliaryObject() {
        return _auxiliaryObject;
    }

    public final boolean isPrimitive() {
        return false;
    }

    public final int getMemoryLength() {
        return _memoryLength;
    }
    
    /**
     * returns inheritance depth of this class.
     * The result is cached after the first calculation.
     * @return inheritance depth
     */
    public int getInheritanceDepth() {
        // Depth is 1 plus the largest depth among the direct superclasses: A with no superclass
        // gets 1, B extending A gets 2, and C extending both B and A gets 3. Nothing in this class
        // resets the cache, so _superClasses should be complete before the first call.
        if (_cachedInheritanceDepth <= 0) {
            int superDepth = 0;
            for (SchemaClass schemaClass : _superClasses) {
                int val = ((AbstractSchemaClass)schemaClass).getInheritanceDepth();
                if (val > superDepth) {
                    superDepth = val;
                }
            }
            _cachedInheritanceDepth = superDepth + 1;
        }
        return _cachedInheritanceDepth;
    }

    protected AbstractSchemaField findFieldByName(String name){
        if (LOGGING) LOGGER.entering(LOGNAME, "findFieldByName", name);
        AbstractSchemaField field = null;
        // Scans from the end, so when several fields share a simple name the last one in layout
        // order wins; null placeholders are skipped.
        for (int i = _fields.size() - 1; i >= 0 && field == null; i--) {
            AbstractSchemaField next = _fields.get(i);
            if (next != null && name.equals(next.getName())) {
                field = next;
            }
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "findFieldByName", field);
        return field;
    }

    protected AbstractSchemaField getFieldByQualifiedName(String name) {
        // Exact lookup by qualified name, returning null when absent; unlike findFieldByName, it
        // never matches a simple name.
        AbstractSchemaField field = _fieldMap.get(name);
        return field;
    }

    protected boolean addField(AbstractSchemaField field) {
        if (LOGGING) LOGGER.entering(LOGNAME, "addField", field);
        boolean added = false;

        // set the back ref to the owning class
        field.setSchemaClass(this);
        // A repeated qualified name skips all placement and reaches the FIELD_ALREADY_EXISTS
        // exception at the end.
        if (!_fieldMap.containsKey(field.getQualifiedName())) {
            AbstractSchemaClass declaringClass = field.getDeclaringClass();
            // add the field to the fast access map
            _fieldMap.put(field.getQualifiedName(), field);

            // An own field goes at the front or the end. A field from another class is placed by
            // calculateFieldPos, then shiftDeclaredFields, then insertField; the shift must come
            // before the insert claims the slot.
            if (declaringClass == this) {
                if (field.isTimestampField()) {
                    // Appending to an empty list lays out only this field, while insertField at 0
                    // recalculates every offset because all existing fields move behind the
                    // timestamp.
                    if (_fields.isEmpty()) {
                        appendField(field);
                    } else {
                        insertField(0, field); // timestamp is always first
                    }
                    if (LOGGING) LOGGER.log(Level.FINEST, "Setting timestamp field [{0}]", field);
                    _timestampField = field;
                } else {
                    // own fields are not result of inheritance, just append them
                    appendField(field);
                }
            } else {
                // inherited field should be inserted in the "own" region of the super class
                int pos = calculateFieldPos(field);

                // now shift (only for super classes) class "own" field regions
                shiftDeclaredFields(pos);

                // now add at found position
                insertField(pos, field);
            }
            if (LOGGING) LOGGER.log(Level.FINEST,
                "Added field [{0}] to class [{1}], there are now [{2}] fields",
                new Object[]{field.getQualifiedName(), _name, new Integer(_fields.size())});

            // add synthetic fields
            if (field._syntheticFields != null) {
                // Each synthetic field goes through the same duplicate check and placement, so one
                // that is already present throws.
                for (int i = 0; i < field._syntheticFields.length; i++) {
                    if (field._syntheticFields[i] != null) {
                        if (LOGGING) LOGGER.log(Level.FINEST, "Adding synthetic field [{0}]", field._syntheticFields[i]);
                        addField(field._syntheticFields[i]);
                    }
                }
            }
            // add aggregate fields that are not synthetic
            if (field._aggregateFields != null) {
                for (AbstractSchemaField aggregate : field._aggregateFields) {
                    if (LOGGING) LOGGER.log(Level.FINEST, "Adding aggregate field [{0}]", aggregate);
                    if (!aggregate.isSyntheticField()) {
                        addField(aggregate);
                    }
                }
            }
            added = true;

            if (LOGGING) LOGGER.exiting(LOGNAME, "addField", new Boolean(added));
            return added;
        }

        throw PackageHelper.logException(LOGNAME, "addField",
            new ModelException("FIELD_ALREADY_EXISTS", new Object[]{field.getName(), toString()}));
    }

    /**
     * When an inherited field is added at a position at or beyond the first
     * field declared by this class, null placeholders are inserted before the
     * declared fields to shift them behind that position.
     */
    private void shiftDeclaredFields(int pos){
        // Scanning starts at index 1, which leaves the timestamp slot out. Example: _fields [ts,
        // own1] with pos 3 gives foundIdx 1, so two nulls go in at index 1, making [ts, null,
        // null, own1], and insertField(3) then puts the inherited field before own1; if the first
        // own field already lies after pos, nothing shifts.
        int foundIdx = -1;
        for (int i = 1; i < _fields.size(); i++) {
            if (_fields.get(i) != null && _fields.get(i).getDeclaringClass() == this){
                foundIdx = i;
                break;
            }
        }
        if (foundIdx != -1 && foundIdx <= pos){
            for (int i = 0; i < pos - foundIdx; i++) {
                _fields.add(foundIdx, null);
            }
        }
    }

    protected int calculateFieldPos(AbstractSchemaField field) {
        // inherited field should be inserted in the "own" region of the super class
        if (field.isInherited()) {
            // use the position of the base field in its own class
            AbstractSchemaField baseField = field.getBaseField();
            // An inherited field takes the index of its base field in the class owning that base
            // field, so it mirrors that class's layout; a base field missing there throws
            // FIELD_NOT_FOUND.
            List<AbstractSchemaField> declaringClassFieldList = ((AbstractSchemaClass)baseField.getSchemaClass())._fields;
            int pos = -1;
            for (int i = 0; i < declaringClassFieldList.size(); i++) {
                if (declaringClassFieldList.get(i) == baseField) {
                    pos = i;
                    break;
                }
            }
            if (pos == -1) {
                throw PackageHelper.logException(LOGNAME, "addField",
                    new ModelException("FIELD_NOT_FOUND", new Object[]{field.getName(), toString()}));
            }

            return pos;
        }

        // search for the field itself
        int pos = -1;
        // Any other field must already be in this list, matched by identity; if a later non-null
        // entry has a different declaring class, the last index is returned instead.
        for (int i = 0; i < _fields.size(); i++) {
            if (_fields.get(i) == field) {
                pos = i;
                break;
            }
        }
        if (pos == -1) {
            throw PackageHelper.logException(LOGNAME, "addField",
                new ModelException("FIELD_NOT_FOUND", new Object[]{field.getName(), toString()}));
        }

        // if a field of another declaring class follows, use the last position
        for (int i = pos + 1; i < _fields.size(); i++) {
            if (_fields.get(i) != null && _fields.get(i).getDeclaringClass() != field.getDeclaringClass()) {
                pos = _fields.size() - 1;
                break;
            }
        }
        return pos;
    }

    protected boolean removeField(AbstractSchemaField field) {
        if (LOGGING) LOGGER.entering(LOGNAME, "removeField", field);
        boolean removed = false;

        // A qualified name that is not present returns false rather than throwing; List.remove
        // drops the first equal entry and leaves placeholder nulls in place.
        if (_fieldMap.containsKey(field.getQualifiedName())) {
            _fields.remove(field);
            _fieldMap.remove(field.getQualifiedName());

            if (field.isTimestampField()) {
                _timestampField = null;
            }
            // remove synthetic fields
            if (field._syntheticFields != null) {
                for (int i = 0; i < field._syntheticFields.length; i++) {
                    if (field._syntheticFields[i] != null) {
                        if (LOGGING) LOGGER.log(Level.FINEST, "Adding synthetic field [{0}]", field._syntheticFields[i]);
                        removeField(field._syntheticFields[i]);
                    }
                }
            }
            // remove aggregate fields that are not synthetic
            if (field._aggregateFields != null) {
                for (AbstractSchemaField aggregate : field._aggregateFields) {
                    if (LOGGING) LOGGER.log(Level.FINEST, "Adding aggregate field [{0}]", aggregate);
                    if (!aggregate.isSyntheticField()) {
                        removeField(aggregate);
                    }
                }
            }

            // Nested synthetic and aggregate removals each recalculate, and this call recalculates
            // once more.
            recalculateFieldOffsets();

            removed = true;
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "removeField", new Boolean(removed));
        return removed;
    }

    protected boolean isAssignableFrom(AbstractSchemaClass cls) {
        if (LOGGING) LOGGER.entering(LOGNAME, "isAssignableFrom", cls);
        boolean result = false;
        // True when cls is this class or has it anywhere among its ancestors, searched depth
        // first; for this A and cls C, where C extends B and B extends A, the recursion into B
        // finds A.
        if (this == cls) {
            result = true;
        } else if (cls._superClasses.contains(this)) {
            return true;
        } else {
            for (SchemaClass superClass : cls._superClasses) {
                if (isAssignableFrom((AbstractSchemaClass)superClass)) {
                    result = true;
                    break;
                }
            }
        }
        if (LOGGING) LOGGER.exiting(LOGNAME, "isAssignableFrom", new Boolean(result));
        return result;
    }

    private void appendField(AbstractSchemaField field) {
        if (LOGGING) LOGGER.entering(LOGNAME, "appendField", field);
        
        // Lays out only the new field, continuing from the current totals, which are correct
        // because every earlier field is already laid out.
        _fields.add(_fields.size(), field);
        calculateFieldOffset(field);

        if (LOGGING) LOGGER.exiting(LOGNAME, "appendField");
    }

    protected void insertField(int pos, AbstractSchemaField field) {
        if (LOGGING) LOGGER.entering(LOGNAME, "insertField", new Object[]{new Integer(pos), field});
        
        // A pos beyond the end is reached by padding with nulls, and a null placeholder at pos is
        // replaced rather than pushed back, so filling a reserved slot keeps later indexes
        // unchanged.
        while (pos > _fields.size()) {
            _fields.add(null);
        }
        if (pos < _fields.size() && _fields.get(pos) == null) {
            _fields.remove(pos);
        }
        _fields.add(pos, field);
        
        recalculateFieldOffsets();

        if (LOGGING) LOGGER.exiting(LOGNAME, "insertField");
    }

    public void recalculateFieldOffsets() {
        if (LOGGING) LOGGER.entering(LOGNAME, "recalculateFieldOffsets");

        // Offsets depend only on list order, because the totals restart at zero and every field is
        // laid out again.
        _memoryLength = 0;
        _storageLength = 0;

        for (AbstractSchemaField field:_fields) {
            calculateFieldOffset(field);
        }

        if (LOGGING) LOGGER.exiting(LOGNAME, "recalculateFieldOffsets");
    }

    private void calculateFieldOffset(AbstractSchemaField field) {
        if (LOGGING) LOGGER.entering(LOGNAME, "calculateFieldOffset", field);
        // placeholders in the field list are null
        if (field == null) return;
        // default alignment is 4 bytes
        byte alignment = 4;
        // atomic, non-array fields are aligned to their storage length
        if (field._isAtomic && field._cardinality >= 0) {
            alignment = (byte) field._domain.getStorageLength();
        }

        // Only memory offsets get padding from ByteUtil.align; storage offsets are packed back to
        // back, so storage lengths 8 then 4 give offsets 0 and 8 and a total of 12.
        int padding = ByteUtil.align(_memoryLength, alignment);
        _memoryLength += padding;
        setMemoryOffset(field, _memoryLength);
        _memoryLength += field.getMemoryLength();

        setStorageOffset(field, _storageLength);
        _storageLength += field.getStorageLength();

        if (LOGGING) LOGGER.exiting(LOGNAME, "calculateFieldOffset");
    }

    protected void setStorageOffset(AbstractSchemaField field, int offset) {
        // doesn't do anything, override to make it do something
    }

    protected void setMemoryOffset(AbstractSchemaField field, int offset) {
        // doesn't do anything, override to make it do something
    }
}
