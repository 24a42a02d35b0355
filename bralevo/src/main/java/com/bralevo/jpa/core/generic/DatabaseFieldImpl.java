/*
 * Wraps one attribute's metadata as a DatabaseField of a given declaring class. Reads and writes
 * go through DatabaseObjectImpl.getValue and setValue, which use getMetaData for the attribute
 * number and getDeclaringClass for the ownership check.
 */
package com.bralevo.jpa.core.generic;

import com.bralevo.jpa.generic.DatabaseClass;
import com.bralevo.jpa.generic.DatabaseField;
import com.bralevo.jpa.generic.DatabaseObject;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.util.ClassUtils;

import java.lang.reflect.Type;

public final class DatabaseFieldImpl implements DatabaseField {

    private final AttributeMetaData amd;
    private final DatabaseClass declaringClass;

    public DatabaseFieldImpl(DatabaseClass declaringClass, AttributeMetaData amd) {
        this.amd = amd;
        this.declaringClass = declaringClass;
    }

    @Override
    public String getName() {
        return amd.getName();
    }

    @Override
    public Type getType() {
        return amd.getType();
    }

    @Override
    public DatabaseClass getDeclaringClass() {
        return declaringClass;
    }

    @Override
    public String getTypeName() {
        // Builds a readable type name. A plain type gives its own name, and an array with element
        // E gives "E[]". A container type T with element E gives "T<E>", and one with key K and
        // value V gives "T<K,V>".
        if (amd.getValueOrKeyType() == null) {
            return ClassUtils.getName(amd.getType());
        } else {
            if (amd.getValueType() == null) {
                if (ClassUtils.isArray(amd.getType())) {
                    return ClassUtils.getName(amd.getValueOrKeyType()) + "[]";
                }
                return ClassUtils.getName(amd.getType()) + "<" + ClassUtils.getName(amd.getValueOrKeyType()) + ">";
            } else {
                return ClassUtils.getName(amd.getType()) + "<" + ClassUtils.getName(amd.getValueOrKeyType()) + "," + ClassUtils.getName(amd.getValueType()) + ">";
            }
        }
    }

    @Override
    public String toString() {
        return amd.getName();
    }

    @Override
    public Object get(DatabaseObject obj) {
        // The cast requires obj to be a DatabaseObjectImpl; any other DatabaseObject fails with
        // ClassCastException.
        return ((DatabaseObjectImpl)obj).getValue(this);
    }

    @Override
    public void set(DatabaseObject obj, Object value) {
        ((DatabaseObjectImpl)obj).setValue(this, value);
    }

    AttributeMetaData getMetaData() {
        return amd;
    }

}
