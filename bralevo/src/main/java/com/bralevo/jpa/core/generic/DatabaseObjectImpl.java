/*
 * Holds one generic persistent object whose attribute values sit in an Object array indexed by
 * absolute attribute number. A StateManager attached through _vjpaSetStateManager is consulted by
 * getValue and setValue to load attributes and mark them dirty, guided by the intercept byte. With
 * no state manager the object is transient, and values are read and written directly. _vjpaMarshal
 * and _vjpaUnmarshal copy every attribute to a DataCollector or from a DataProvider, choosing
 * typed calls by each attribute's declared type. equals and hashCode rely only on the numeric id
 * set through _vjpaSetId.
 */
package com.bralevo.jpa.core.generic;

import com.bralevo.jpa.generic.DatabaseClass;
import com.bralevo.jpa.generic.DatabaseObject;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.metadata.ClassMetaData;
import com.bralevo.jpa.metadata.HasClassMetaData;
import com.bralevo.jpa.spi.DataCollector;
import com.bralevo.jpa.spi.DataProvider;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.spi.StateManager;
import com.bralevo.jpa.util.ClassUtils;
import com.bralevo.odbms.DatastoreLoid;

import java.lang.reflect.Type;
import java.util.Map;

import javax.persistence.PersistenceException;

public final class DatabaseObjectImpl implements PersistenceCapable, DatabaseObject, HasClassMetaData {

    /**
     * This is null while the object is transient and is set by the persistence layer through
     * _vjpaSetStateManager.
     */
    private StateManager sm;
    /**
     * Read by getValue and setValue for optimized attributes. A value of 1 triggers a state
     * manager load before reads, and any non-zero value makes writes mark the attribute dirty.
     */
    private byte intercept;
    private long id;
    private final DatabaseClassImpl clazz;
    /**
     * Holds one slot per attribute, indexed by absolute attribute number; primitives are stored
     * boxed and stay null until set.
     */
    private final Object[] fieldValues;

    public Object getValue(DatabaseFieldImpl field) {
        AttributeMetaData amd = field.getMetaData();
        // Rejects fields from unrelated classes: the field's declaring class must be this object's
        // class or one of its superclasses.
        if (!field.getDeclaringClass().isAssignableFrom(clazz)) {
            throw new IllegalArgumentException("passed field does not belong to the class of this object");
        }
        int fieldId = amd.getAbsAttributeNo();
        if (sm == null) {
            // transient
            return fieldValues[fieldId];
        } else if (amd.isOptimizedInterception()) {
            // For an optimized attribute, the state manager's load() runs first when intercept is
            // 1; otherwise the cached slot is returned as it is.
            if (intercept == 1) {
                sm.load();
            }
            return fieldValues[fieldId];
        } else {
            // this isn't optimized, use slow method
            Object value = sm.load(amd.getAbsAttributeNo(), fieldValues[fieldId]);
            fieldValues[fieldId] = value;
            return value;
        }
    }

    public void setValue(DatabaseFieldImpl field, Object value) {
        AttributeMetaData amd = field.getMetaData();
        if (!field.getDeclaringClass().isAssignableFrom(clazz)) {
            throw new IllegalArgumentException("passed field does not belong to the class of this object");
        }
        if (sm != null) {
            if (amd.isOptimizedInterception()) {
                // Optimized attributes are marked dirty only while intercept is non-zero, and
                // non-optimized ones are marked on every write.
                if (intercept != 0) {
                    sm.markDirty(amd.getAbsAttributeNo());
                }
            } else {
                sm.markDirty(amd.getAbsAttributeNo());
            }
        }
        if (value != null) {
            final Type t;
            // A generic object's type is its DatabaseClass, not its Java class, so an entity
            // reference is checked against the field's entity type.
            if (value instanceof DatabaseObjectImpl) {
                t = ((DatabaseObject)value).getType();
            } else {
                t = value.getClass();
            }
            // A value passes when its type is assignable to the field type or is the wrapper for a
            // primitive field type, for example an Integer for an int field; a null value skips
            // the check.
            if (!ClassUtils.isAssignableFrom(amd.getType(), t)
                && !ClassUtils.isWrapperFor(t, amd.getType())) {
                throw new PersistenceException("A value of type '" + ClassUtils.getName(t)
                    + "' can not be assigned to a field of type '" + ClassUtils.getName(amd.getType()) + "'");
            }
        }
        fieldValues[amd.getAbsAttributeNo()] = value;
    }

    public DatabaseObjectImpl(DatabaseClassImpl clazz) {
        this.clazz = clazz;
        // The array is sized from all attributes of the class, so absolute attribute numbers index
        // it directly.
        fieldValues = new Object[cmd().getAllAttributesArray().length];
    }

    @Override
    public DatabaseClass getType() {
        return clazz;
    }

    @Override
    public ClassMetaData getClassMetaData() {
        return cmd();
    }

    @Override
    public StateManager _vjpaGetStateManager() {
        return sm;
    }

    @Override
    public void _vjpaSetStateManager(StateManager sm) {
        this.sm = sm;
    }

    @Override
    public byte _vjpaGetIntercept() {
        return intercept;
    }

    @Override
    public void _vjpaSetIntercept(byte intercept) {
        this.intercept = intercept;
    }

    @Override
    public void _vjpaSetId(long loid) {
        id = loid;
    }

    @Override
    public long getLoid() {
        return id;
    }

    @Override
    public long _vjpaGetId() {
        return id;
    }

    /**
     * Versions are not kept: this setter discards its argument, and _vjpaGetVersion always reports
     * 0.
     */
    @Override
    public void _vjpaSetVersion(int version) {
    }

    @Override
    public int _vjpaGetVersion() {
        return 0;
    }

    @Override
    public PersistenceCapable _vjpaNewInstance() {
        throw new RuntimeException("internal error, should not be called");
    }

    @Override
    public void _vjpaMarshal(DataCollector dataCollector) {
        AttributeMetaData[] amds = cmd().getAllAttributesArray();
        // The collector index i is the attribute's position in the all-attributes array, while the
        // value comes from the slot of its absolute number.
        for (int i = 0; i < amds.length; i++) {
            AttributeMetaData amd = amds[i];
            Object val = fieldValues[amd.getAbsAttributeNo()];
            Type type = amd.getType();
            if (type == byte.class) {
                // A primitive attribute with a null slot is written as zero or false, so an unset
                // int goes out as 0.
                dataCollector.setByte(i, val == null ? (byte)(0) : ((Byte)val).byteValue());
            } else if (type == short.class) {
                dataCollector.setShort(i, val == null ? (short)(0) : ((Short)val).shortValue());
            } else if (type == int.class) {
                dataCollector.setInt(i, val == null ? 0 : ((Integer)val).intValue());
            } else if (type == long.class) {
                dataCollector.setLong(i, val == null ? (long)(0) : ((Long)val).longValue());
            } else if (type == char.class) {
                dataCollector.setChar(i, val == null ? (char)(0) : ((Character)val).charValue());
            } else if (type == boolean.class) {
                dataCollector.setBoolean(i, val == null ? false : ((Boolean)val).booleanValue());
            } else if (type == float.class) {
                dataCollector.setFloat(i, val == null ? (float)(0) : ((Float)val).floatValue());
            } else if (type == double.class) {
                dataCollector.setDouble(i, val == null ? (double)(0) : ((Double)val).doubleValue());
            } else if (type == String.class) {
                dataCollector.setString(i, (String)val);
            } else {
                dataCollector.setObject(i, val);
            }
        }
    }

    @Override
    public void _vjpaUnmarshal(DataProvider dataProvider) {
        AttributeMetaData[] amds = cmd().getAllAttributesArray();
        for (int i = 0; i < amds.length; i++) {
            AttributeMetaData amd = amds[i];
            Type type = amd.getType();
            int index = amd.getAbsAttributeNo();
            if (type == byte.class) {
                // Primitive reads are autoboxed into the slot, and the provider index follows
                // array position as in _vjpaMarshal.
                fieldValues[index] = dataProvider.getByte(i);
            } else if (type == short.class) {
                fieldValues[index] = dataProvider.getShort(i);
            } else if (type == int.class) {
                fieldValues[index] = dataProvider.getInt(i);
            } else if (type == long.class) {
                fieldValues[index] = dataProvider.getLong(i);
            } else if (type == char.class) {
                fieldValues[index] = dataProvider.getChar(i);
            } else if (type == boolean.class) {
                fieldValues[index] = dataProvider.getBoolean(i);
            } else if (type == float.class) {
                fieldValues[index] = dataProvider.getFloat(i);
            } else if (type == double.class) {
                fieldValues[index] = dataProvider.getDouble(i);
            } else if (type == String.class) {
                fieldValues[index] = dataProvider.getString(i);
            } else {
                fieldValues[index] = dataProvider.getObject(i);
            }
        }
    }

    @Override
    public void _vjpaSetAttribute(int absAttrNo, Object value) {
        // Gives raw slot access by absolute number, with no state manager call, dirty marking,
        // ownership check or type check.
        fieldValues[absAttrNo] = value;
    }

    @Override
    public Object _vjpaGetAttribute(int absAttrNo) {
        return fieldValues[absAttrNo];
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof DatabaseObjectImpl) {
            // Equality uses only the id; the class and the field values are ignored.
            return ((DatabaseObjectImpl)other).id == id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits of the id, so distinct ids may share a hash, but equal
        // objects always agree.
        return (int)id;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(cmd().getEntityName() + " [" + DatastoreLoid.asString(id) + "] {");
        AttributeMetaData[] amds = cmd().getAllAttributesArray();
        for (int i = 0; i < amds.length; i++) {
            AttributeMetaData amd = amds[i];
            sb.append(amd.getName());
            sb.append(": ");
            // Reference attributes print a summary instead of recursing. A single reference shows
            // the target's class name and id, and a collection shows its element type in braces,
            // such as {Item}. A Map also shows its value type, such as {String=Item}.
            if (amd.getCategory().isReference) {
                Object fieldValue = fieldValues[amd.getAbsAttributeNo()];
                if (fieldValue == null) {
                    sb.append("null");
                } else if (amd.getCategory().isSingleValued) {
                    sb.append(((DatabaseObjectImpl)fieldValue).getDatabaseClass().getName() + " [" + DatastoreLoid.asString(((DatabaseObjectImpl)fieldValue).id) + "]");
                } else {
                    Object keyT = amd.getValueOrKeyType();
                    sb.append("{");
                    if (keyT instanceof DatabaseClass) {
                        sb.append(((DatabaseClass)keyT).getName());
                    } else {
                        sb.append(keyT);
                    }
                    if (amd.getType() == Map.class) {
                        sb.append("=");
                        Object valueT = amd.getValueType();
                        if (valueT instanceof DatabaseClass) {
                            sb.append(((DatabaseClass)valueT).getName());
                        } else {
                            sb.append(valueT);
                        }
                    }
                    sb.append("}");
                }
            } else {
                // Other values are appended through their string form, and a null slot prints as
                // "null".
                sb.append(fieldValues[amd.getAbsAttributeNo()]);
            }
            sb.append("; ");
        }
        sb.append("}");
        return sb.toString();
    }

    public DatabaseClass getDatabaseClass() {
        return clazz;
    }

    /**
     * The metadata always comes from the owning DatabaseClassImpl, so the object and its class
     * cannot disagree about attribute numbering.
     */
    private ClassMetaData cmd() {
        return clazz.getMetaData();
    }
}
