package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory for <code>TranscriberAdapter</code>s. One adapter can be used for many Java types.
 * Adapters are looked up either by Java type or by primitive schema domain.
 */
public class TranscriberAdapterFactory {

    /**
     * Adapters keyed by Java type. Registration locks on this map, and one adapter instance may
     * serve several keys.
     */
    private static final Map<Class<?>, TranscriberAdapter>                 _adapters = new ConcurrentHashMap<>();
    /**
     * Adapters keyed by primitive schema domain. This map is filled only by the static initializer
     * and holds its own instances, separate from those in the type map.
     */
    private static final Map<PrimitiveSchemaClass, SystemTranscriberAdapter>         _primitiveAdapters = new HashMap<>(31);

    static {
        // register default adapters

        registerAdapter(new BooleanAdapter(PrimitiveSchemaClass.getBooleanDomain()));
        // Each registration throws if one of its types is already held by an adapter of another
        // class, so an overlapping adapter added here makes class initialization fail.
        registerAdapter(new CharacterAdapter());
        registerAdapter(new DoubleAdapter());
        registerAdapter(new FloatAdapter());
        registerAdapter(new ByteAdapter(PrimitiveSchemaClass.O_1B));
        registerAdapter(new IntegerAdapter(PrimitiveSchemaClass.O_4B));
        registerAdapter(new LongAdapter(PrimitiveSchemaClass.O_8B));
        registerAdapter(new ShortAdapter(PrimitiveSchemaClass.O_2B));
        registerAdapter(new StringAdapter());
        registerAdapter(new StringEnumAdapter());
        registerAdapter(new OrdinalEnumAdapter());
        registerAdapter(new DateAdapter());
        registerAdapter(new GenericEnumAdapter());
        registerAdapter(new SqlDateAdapter());
        registerAdapter(new SqlTimeAdapter());
        registerAdapter(new SqlTimestampAdapter());
        registerAdapter(new OrdinalEnumObjectArrayTranscriberAdapter());
        registerAdapter(new StringEnumObjectArrayTranscriberAdapter());
        registerAdapter(new LocaleAdapter());
        registerAdapter(new BigDecimalAdapter());
        registerAdapter(new BigIntegerAdapter());
        
        // The CHAR domain is transcribed through the String adapter.
        _primitiveAdapters.put(PrimitiveSchemaClass.CHAR, new StringAdapter());

        _primitiveAdapters.put(PrimitiveSchemaClass.getBooleanDomain(), new BooleanAdapter(PrimitiveSchemaClass.getBooleanDomain()));

        _primitiveAdapters.put(PrimitiveSchemaClass.O_1B, new ByteAdapter(PrimitiveSchemaClass.O_1B));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_U1B, new ByteAdapter(PrimitiveSchemaClass.O_U1B));

        _primitiveAdapters.put(PrimitiveSchemaClass.O_2B, new ShortAdapter(PrimitiveSchemaClass.O_2B));
        // The unsigned 2-byte domain maps to the Character adapter, since Java char is an unsigned
        // 16-bit type.
        _primitiveAdapters.put(PrimitiveSchemaClass.O_U2B, new CharacterAdapter());

        _primitiveAdapters.put(PrimitiveSchemaClass.O_4B, new IntegerAdapter(PrimitiveSchemaClass.O_4B));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_U4B, new IntegerAdapter(PrimitiveSchemaClass.O_U4B));
        
        _primitiveAdapters.put(PrimitiveSchemaClass.O_8B, new LongAdapter(PrimitiveSchemaClass.O_8B));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_U8B, new LongAdapter(PrimitiveSchemaClass.O_U8B));

        _primitiveAdapters.put(PrimitiveSchemaClass.O_FLOAT, new FloatAdapter());
        _primitiveAdapters.put(PrimitiveSchemaClass.O_DOUBLE, new DoubleAdapter());

        // Date and time domains go through the int adapter; timestamp and interval below go
        // through the long adapter.
        _primitiveAdapters.put(PrimitiveSchemaClass.O_DATE, new IntegerAdapter(PrimitiveSchemaClass.O_DATE));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_TIME, new IntegerAdapter(PrimitiveSchemaClass.O_TIME));
        
        _primitiveAdapters.put(PrimitiveSchemaClass.O_TIMESTAMP, new LongAdapter(PrimitiveSchemaClass.O_TIMESTAMP));
        _primitiveAdapters.put(PrimitiveSchemaClass.O_INTERVAL, new LongAdapter(PrimitiveSchemaClass.O_INTERVAL));
        
        // These domains still get a non-null adapter, but its transcriber writes nothing.
        _primitiveAdapters.put(PrimitiveSchemaClass.O_BCD, new UnsupportedTypeAdapter());
        _primitiveAdapters.put(PrimitiveSchemaClass.O_PTR, new UnsupportedTypeAdapter());
    }

    /**
     * Register <code>TranscriberAdapter</code> for all supported types <code>adapter</code> does. A
     * <code>RuntimeException</code> is thrown if a type was already mapped to an adapter of another class.
     */
    public static void registerAdapter(TranscriberAdapter adapter) {
        Class<?>[] supported = adapter.getSupportedTypes();
        synchronized (_adapters) {
            // Null entries in the supported types are skipped.
            for (int i = 0; i < supported.length; i++)
                if (supported[i] != null) {
                    // The new adapter is stored before the check, so the exception leaves this
                    // type and earlier ones in the array mapped to the new adapter. Re-registering
                    // the same class silently replaces the old instance.
                    Object old = _adapters.put(supported[i], adapter);
                    if (old != null && old.getClass() != adapter.getClass())
                        throw new RuntimeException("Type '" + old.getClass().toString() + "' was already registered as adapter for '" + supported[i].toString() + "'.");
                }
        }
    }

    /**
     * Get the <code>TranscriberAdapter</code> for <code>type</code>. If none is registered for the type
     * itself, its superclasses are searched.
     * @see com.bralevo.odbms.model.transcriber.TranscriberAdapter
     * @return the adapter, or <code>null</code> if no adapter is mapped to <code>type</code> or a superclass
     */
    public static TranscriberAdapter getAdapter(Class<?> type) {
        // type must not be null, because getSuperclass is called on it when no exact match exists.
        TranscriberAdapter adapter = _adapters.get(type);
        if (adapter == null) {
            // check superclasses
            type = type.getSuperclass();
            // Only the superclass chain is searched, not interfaces. For interfaces and primitive
            // types the chain is empty, so only an exact match counts.
            while (type != null && adapter == null) {
                adapter = _adapters.get(type);
                type = type.getSuperclass();
            }
        }
        return adapter;
    }

    /**
     * @param primitive the primitive schema domain
     * @return the SystemTranscriberAdapter registered for the domain, or <code>null</code>
     */
    public static SystemTranscriberAdapter getSystemAdapter(final PrimitiveSchemaClass primitive) {
        return _primitiveAdapters.get(primitive);
    }

    /**
     * Get the Set of all Java types that have a registered adapter.
     * @return an unmodifiable set of Java types
     */
    public static Set<Class<?>> getSupportedFieldTypes() {
        // This is a view of the live map, so later registrations show up in it.
        return Collections.unmodifiableSet(_adapters.keySet());
    }
}
