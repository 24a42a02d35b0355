/*
 * Represents one persisted attribute of a schema class, including its status bits, byte offsets
 * and change state. Setters that alter the persisted shape call setEvolved. setEvolved marks the
 * field as changed unless it is already new or deleted. toDatastoreObject serializes the field
 * into a fixed-layout attribute record and returns the state to clean. Synthetic and aggregate
 * fields point back to their owner through the auxiliary object, which the schema comparer relies
 * on.
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.DynamicType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * <code>DatastoreSchemaFieldImpl</code> is an internal class used to represent
 * fields in persistent storage.
 */
public final class DatastoreSchemaFieldImpl extends AbstractSchemaField implements DatastoreSchemaField {

  private static final Logger LOGGER = PackageHelper.getLogger();
  private static final String LOGNAME = DatastoreSchemaFieldImpl.class.getName();
  /**
   * Kept in step by setBaseField: this bit is set when the base field is another field and cleared
   * when the field is its own base.
   */
  static final int INHERITED_ATTRIBUTE_FLAG = 0x100;
  static final int ATOMIC_ATTRIBUTE_FLAG = 0x200;
  /**
   * INDEX_MASK covers the high status byte, where the inherited and atomic flags live. INDEX_BYTES
   * covers the low byte, which holds the index number: status 0x0103 is an inherited field with
   * index 3.
   */
  public static final int INDEX_MASK = 0xFF00;
  
  static final int INDEX_BYTES = 0xFF;

  private final long _loid;
  /**
   * Options for this field (INDEXED,INHERITED,ATOMIC).
   */
  private int _status;
  /**
   * Change state: 0 clean, 1 new, 2 evolved, 4 deleted.
   */
  private int _state;
  /**
   * Byte offset of the field in serialized versions of an object.
   */
  protected int _storageOffset = -1;
  /**
   * Byte offset of the field in memory version of an object.
   */
  protected int _memoryOffset = -1;

  private boolean _isUTF8;
  private boolean virtual = false;

  public DatastoreSchemaFieldImpl(String name, long loid, int cardinality, int memoryLength,
      int storageLength, byte[] initialValue, int status, String auxiliaryInfo,
      long auxiliaryObject) {
    if (LOGGING) {
      LOGGER.entering(LOGNAME, "DatastoreSchemaFieldImpl", new Object[] {
          name, DatastoreLoid.asString(loid), new Integer(cardinality),
          new Integer(memoryLength), new Integer(storageLength),
          new Integer(status), auxiliaryInfo, DatastoreLoid.asString(auxiliaryObject)});
    }
    // The overridden setName calls setEvolved, which moves the state from 0 to 2. The reset to 0
    // below is what leaves a newly built field clean.
    setName(name);
    this._loid = loid;
    this._cardinality = cardinality;
    this._memoryLength = memoryLength;
    this._storageLength = storageLength;
    internalSetInitialValue(initialValue);
    this._status = status;
    this._auxiliaryInfo = auxiliaryInfo;
    // The match is exact and case-sensitive; "UTF-8" would not set the flag.
    this._isUTF8 = "utf-8".equals(auxiliaryInfo);
    this._auxiliaryObject = auxiliaryObject;
    this._state = 0;
    // The atomic flag is taken from the status only here; setStatus does not recompute it.
    this._isAtomic = (status & ATOMIC_ATTRIBUTE_FLAG) != 0;
    if (LOGGING)
      LOGGER.exiting(LOGNAME, "DatastoreSchemaFieldImpl");
  }

  public long getLOID() {
    return _loid;
  }

  public int getStatus() {
    return _status;
  }

  /**
   * A new or deleted field keeps its state. Otherwise a status change marks the field evolved.
   */
  public void setStatus(int status) {
    this._status = status;
    if (this._state != 1 && this._state != 4) {
      this._state = 2;
    }
  }

  public final DatastoreSchemaClass getDeclaringSchemaClass() {
    return (DatastoreSchemaClass) getDeclaringClass();
  }

  public int getQueryTypeCode() {
    // lists of type code 5 are reported with type code 19
    int typeCode = ((DatastoreSchemaClass) _domain).getQueryTypeCode();
    // The cast requires the domain to be a DatastoreSchemaClass.
    if (typeCode == 5 && _cardinality == -2) {
      typeCode = 19;
    }
    return typeCode;
  }

  public void setSyntheticField(DatastoreSchemaFieldImpl syntheticField) {
    if (_syntheticFields == null) {
      _syntheticFields = new AbstractSchemaField[4];
    }
    // The slot is the synthetic type parsed from the name minus one, so that type must be 1 to 4.
    // A second field of the same type replaces the first.
    _syntheticFields[getSyntheticType(syntheticField.getName())-1] = syntheticField;
    // The back link to the owner is what the comparer checks against the owner's mapped LOID.
    syntheticField._auxiliaryObject = this._loid;
  }

  public void setAggregateField(DatastoreSchemaFieldImpl fld) {
    // Zero counts as unset; an owner that is already recorded is kept.
    if (fld._auxiliaryObject == 0) {
        fld._auxiliaryObject = this._loid;
    }
    if (_aggregateFields == null) {
        _aggregateFields = new ArrayList<>();
    }
    _aggregateFields.add(fld);

  }

  public DatastoreSchemaField getAggregateField(int idx) {
    // The index follows the order in which fields were added. The list exists only after
    // setAggregateField has been called.
    return (DatastoreSchemaField)_aggregateFields.get(idx);
  }

  public final boolean isNew() {
    return _state == 1;
  }

  public final boolean isEvolved() {
    return _state == 2;
  }

  public boolean isDeleted() {
    return _state == 4;
  }

  public void setNew() {
      _state = 1;
  }

  public void setEvolved() {
    if (!isNew() && !isDeleted()) {
      _state = 2;
    }
  }

  /**
   * Unlike setEvolved, this overrides any earlier state, including new.
   */
  public void setDeleted() {
      _state = 4;
  }

  public void setClean() {
      _state = 0;
  }

  public boolean isIndexed() {
    // For example, status 0x0200 (atomic, not indexed) gives false, and 0x0201 gives true.
    return (this._status & INDEX_BYTES) != 0;
  }

  public int getIndex() {
    return this._status & INDEX_BYTES;
  }

  public String getFieldName() {
      return this._name;
  }

  public DatastoreObject toDatastoreObject() {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "toDatastoreObject", this);

    if (LOGGING)
      LOGGER
          .log(Level.FINEST, "[{0}:{1}], [{2}], [{3}], [{4}], [{5}], [{6}], [{7}], [{8}], [{9}], [{10}]", new Object[] {
              DatastoreLoid.asString(_loid),
              _name,
              _baseField,
              _class,
              _domain,
              new Integer(_cardinality),
              new Integer(_storageLength),
              new Integer(_status),
              new Integer(_memoryOffset),
              _auxiliaryInfo,
              DatastoreLoid.asString(_auxiliaryObject)
          });
    DatastoreObject obj = new DatastoreObject(this._loid, SystemSchemaClass.ATTRIBUTE,
        ((DatastoreSchemaClassImpl) _class).getSchemaModel().getDatastoreInfo());
    // A deleted field is written as a deletion only, with no allocated data, and its state stays
    // 4.
    if (_state == 4) {
      obj.setIsDeleted(true);
    } else {
      obj.allocate();
      obj.setIsNew(_state == 1);
      // The layout uses fixed offsets: 8-byte LOIDs at 8, 16 and 24, 4-byte ints at 32 to 40, an
      // 8-byte dynamic type at 44, ints at 52 and 56, a string at 60 and a LOID at 68. Base field,
      // class and domain must all be set.
      obj.writeString(0, this._name, false, true);
      obj.writeLOID(8,
          ((DatastoreSchemaFieldImpl) this._baseField).getLOID());
      obj.writeLOID(16, ((DatastoreSchemaClassImpl) this._class).getLOID());
      obj.writeLOID(24, ((DatastoreSchemaClass) this._domain).getLOID());
      obj.writeInt(32, this._cardinality);
      obj.writeInt(36, this._memoryLength);
      obj.writeInt(40, this._storageLength);
      obj.writeDynamicType(44, new DynamicType(this._initialValue));
      obj.writeInt(52, this._status);
      // The memory offset is persisted; the storage offset is not written.
      obj.writeInt(56, this._memoryOffset);
      obj.writeString(60, this._auxiliaryInfo, false, true);
      obj.writeLOID(68, this._auxiliaryObject);
      // After a write the field is clean, so a second write with no change in between is not
      // flagged as new.
      _state = 0;
    }
    if (LOGGING)
      LOGGER.exiting(LOGNAME, "toDatastoreObject");
    return obj;
  }

  /**
   * Return the qualified name of the field (or its name if there is none)
   * followed by the loid in curly brackets.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer(_qualifiedName == null ? _name : _qualifiedName);
    buffer.append("{loid=");
    buffer.append(DatastoreLoid.asString(this._loid));
    buffer.append('}');
    return buffer.toString();
  }

  public boolean equals(Object obj) {
    // Identity is the LOID alone. Two instances with the same LOID are equal even if their names
    // differ.
    if (this == obj)
      return true;
    if (obj instanceof DatastoreSchemaFieldImpl)
      return this._loid == ((DatastoreSchemaFieldImpl)obj).getLOID();
    else
      return false;
  }

  public int hashCode() {
    // Keeps the low 32 bits of the LOID, so equal LOIDs always give equal hashes.
    return (int) this._loid;
  }

  protected void setName(String name) {
    super.setName(name);
    setEvolved();
  }

  protected void setDomain(SchemaClass domain) {
    super.setDomain(domain);
    setEvolved();
  }

  void setInitialValue(byte[] val) {
    internalSetInitialValue(val);
    setEvolved();
  }

  protected void setBaseField(AbstractSchemaField baseField) {
    super.setBaseField(baseField);
    if (baseField == this) {
      // A field that is its own base is declared here; any other base marks it inherited.
      _status &= (~INHERITED_ATTRIBUTE_FLAG);
    } else {
      _status |= INHERITED_ATTRIBUTE_FLAG;
    }
    setEvolved();
  }

  void setAuxiliaryInfo(String info) {
    this._auxiliaryInfo = info;
    // The UTF-8 flag is recomputed so it keeps following the auxiliary info.
    this._isUTF8 = "utf-8".equals(info);
    setEvolved();
  }

  void setAuxiliaryObject(long loid) {
    this._auxiliaryObject = loid;
    setEvolved();
  }

  void clearSyntheticField(DatastoreSchemaFieldImpl field) {
    if (LOGGING)
          LOGGER.entering(LOGNAME, "removeSyntheticField", field);
    // Matches by identity and clears only the first slot holding this field. It does nothing when
    // no synthetic fields exist.
    for (int i = 0; i < 4; i++) {
      if (_syntheticFields != null && _syntheticFields[i] == field) {
        _syntheticFields[i] = null;
        break;
      }
    }
    if (LOGGING)
        LOGGER.exiting(LOGNAME, "removeSyntheticField");
  }

  public DatastoreSchemaField getDatastoreBaseField() {
    return (DatastoreSchemaField) super.getBaseField();
  }

  public final int getStorageOffset() {
    return _storageOffset;
  }

  public void setStorageOffset(int i) {
    this._storageOffset = i;
  }

  public final int getMemoryOffset() {
    return _memoryOffset;
  }

  public void setMemoryOffset(int i) {
    this._memoryOffset = i;
  }

  public boolean isUTF8() {
    return _isUTF8;
  }

  public Collection<DatastoreSchemaIndex> findIndexesOnField() {
    DatastoreSchemaClass clazz = (DatastoreSchemaClass) getSchemaClass();

    // Matches use equals, so any indexed field with this LOID counts. The set holds each index
    // once even if it lists the field twice.
    Set<DatastoreSchemaIndex> foundIndexes = new HashSet<DatastoreSchemaIndex>();
    for (SchemaIndex i : clazz.getClassIndexes()) {
      for(SchemaField field : i.getIndexedSchemaFields()) {
        if (this.equals(field)) {
          foundIndexes.add((DatastoreSchemaIndex) i);
        }
      }
    }
    return foundIndexes;
  }

   public boolean hasNullSyntheticField() {
     if (_syntheticFields == null) return false;
     for (int i = 0; i < _syntheticFields.length; i++) {
       // A name ending in "#nulls" does not end in "#null", so this check and the one below pick
       // out different synthetic fields.
       if (_syntheticFields[i] != null && _syntheticFields[i].getName().endsWith("#null"))
         return true;
     }
     return false;
   }

  public boolean hasNullElementsSyntheticField() {
    if (_syntheticFields == null) return false;
    for (int i = 0; i < _syntheticFields.length; i++) {
      if (_syntheticFields[i] != null && _syntheticFields[i].getName().endsWith("#nulls"))
        return true;
    }
    return false;
  }
}
