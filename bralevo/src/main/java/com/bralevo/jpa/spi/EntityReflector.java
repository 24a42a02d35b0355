/*
 * Holds the names of members generated into entity classes, plus small static helpers those
 * members call. Every generated name is built by prefix, so MARSHAL_METHOD_NAME is "_vjpaMarshal",
 * the same name PersistenceCapable declares. The two intercept methods reject writes to id and
 * version fields, and checkId accepts only non-null Long ids.
 */
package com.bralevo.jpa.spi;

import com.bralevo.jpa.util.StringUtils;

import javax.persistence.PersistenceException;

/**
 * Constants and methods used only for entities.
 */
public class EntityReflector {

    /**
     * A compile-time constant, so it is already set when the static initializers below call
     * prefix.
     */
    public static final String ENHANCER_GENERATED_PREFIX = "_vjpa";
    public static final String INHERITED_ATTRIBUTE_COUNT_FIELD_NAME = prefix("InheritedAttributesCount");
    public static final String STATE_MANAGER_FIELD_NAME = prefix("StateManager");

    public static final String MARSHAL_METHOD_NAME = prefix("Marshal");
    public static final String UNMARSHAL_METHOD_NAME = prefix("Unmarshal");
    public static final String GET_ATTRIBUTE_METHOD_NAME = prefix("GetAttribute");
    public static final String SET_ATTRIBUTE_METHOD_NAME = prefix("SetAttribute");
    public static final String GET_MANAGED_ATTRIBUTE_COUNT_METHOD_NAME =
            prefix("GetManagedAttributeCount");
    public static final String CREATE_METHOD_NAME = prefix("Create");
    public static final String INTERCEPT_READ_PREFIX = prefix("InterceptRead_");
    public static final String INTERCEPT_WRITE_PREFIX = prefix("InterceptWrite_");
    public static final String INTERCEPT_FIELD_NAME = prefix("Intercept");
    /**
     * These match the StateManager interface's own method names load and markDirty, so they carry
     * no prefix.
     */
    public static final String STATE_MANAGER_LOAD_METHOD_NAME = "load";
    public static final String STATE_MANAGER_MAKE_DIRTY_METHOD_NAME = "markDirty";
    public static final String INTERCEPT_WRITE_ID_METHOD_NAME = prefix("InterceptWriteId");
    public static final String SET_ID_METHOD_NAME = prefix("SetId");
    public static final String GET_ID_METHOD_NAME = prefix("GetId");
    public static final String SET_VERSION_METHOD_NAME = prefix("SetVersion");
    public static final String GET_VERSION_METHOD_NAME = prefix("GetVersion");
    public static final String INTERCEPT_WRITE_VERSION_METHOD_NAME = prefix("InterceptWriteVersion");
    public static final String GET_SERIALIZED_EXCEPTION = prefix("GetSerializedException");

    public static String prefix(String name) {
        return ENHANCER_GENERATED_PREFIX + name;
    }

    /**
     * Its name equals INTERCEPT_WRITE_ID_METHOD_NAME, as the next method's equals
     * INTERCEPT_WRITE_VERSION_METHOD_NAME; both always throw PersistenceException.
     */
    public static void _vjpaInterceptWriteId() {
        throw new PersistenceException("modifying @Id field/property not permitted");
    }

    public static void _vjpaInterceptWriteVersion() {
        throw new PersistenceException("modifying @Version field/property not permitted");
    }
    
    /**
     * Yields "_vjpaOriginal" followed by s as converted by StringUtils.toPascalCase.
     */
    public static String prefixWithOriginal(String s) {
        return prefix("Original" + StringUtils.toPascalCase(s));
    }
    
    /**
     * Rejects null and any id that is not a Long; an Integer 5, for example, fails with "Invalid
     * Id type: java.lang.Integer".
     */
    public static void checkId(Object id) {
        if (id == null) {
            throw new PersistenceException("Id cannot be null.");
        } else if (!(id instanceof Long)) {
            throw new PersistenceException("Invalid Id type: " + id.getClass().getName());
        }
    }

}
