/*
 * Describes each primitive datastore type by its name, loid, storage and memory lengths, status,
 * query type code and one-byte type code. Each private constructor call registers the new instance
 * in a static name map. Building the CLASSES array during class initialization therefore fills the
 * lookup that getSchemaClass reads. Named constants pick entries out of CLASSES by index, and
 * instance accessors return each entry's codes.
 */
package com.bralevo.odbms.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The PrimitiveSchemaClass class represents the type information of the
 * datastore's primitive types.
 */
public final class PrimitiveSchemaClass extends AbstractSystemSchemaClass
        implements DatastoreSchemaClass {

    /**
     * Must stay declared above CLASSES. Static initializers run in textual order and each
     * constructor call puts into this map, so moving it below would leave it null while the
     * entries are built. Keys are type names, so an entry with a repeated name would replace the
     * earlier one.
     */
    private static final Map<String, PrimitiveSchemaClass>
            _classMap = new HashMap<>(31);

	// IMPL: changes to this array must be reflected in the static reference 
	// fields below
	static final PrimitiveSchemaClass[] CLASSES = {
        // FIXED LENGTH PRIMITIVE LOID'S
        new PrimitiveSchemaClass("o_4b",            4L, 4, 4, 0x100, 0, (byte)0x06), 
        new PrimitiveSchemaClass("o_u4b",           5L, 4, 4, 0x101, 1, (byte)0x07), 
        new PrimitiveSchemaClass("o_2b",            6L, 2, 2, 0x102, 2, (byte)0x04), 
        new PrimitiveSchemaClass("o_u2b",           7L, 2, 2, 0x108, 8, (byte)0x05), 
        new PrimitiveSchemaClass("o_1b",            8L, 1, 1, 0x106, 6, (byte)0x02), 
        new PrimitiveSchemaClass("o_u1b",           9L, 1, 1, 0x107, 7, (byte)0x03), 
        new PrimitiveSchemaClass("char",           10L, 1, 1, 0x105, 5, (byte)0x01), 
        new PrimitiveSchemaClass("o_float",        11L, 4, 4, 0x103, 3, (byte)0x0E), 
        new PrimitiveSchemaClass("o_double",       12L, 8, 8, 0x104, 4, (byte)0x0D), 
         
        // VARIABLE LENGTH PRIMITIVE LOID'S 
        new PrimitiveSchemaClass("o_ptr",          13L, 0, 4, 0x100, 0xffffffff, (byte)0xFF),
        new PrimitiveSchemaClass("o_struct",       14L, 0, 0, 0x100, 0xffffffff, (byte)0xFF),

        // END LIST  (used by the R table only)
        new PrimitiveSchemaClass("o_endstruct",    15L, 0, 0, 0x100, 0xffffffff, (byte)0xFF),
         
        // STORED POINTER PRIMITIVE AND R TABLE ONLY 
        new PrimitiveSchemaClass("o_stptr",        16L, 8, 4,    0,  0xffffffff, (byte)0xFF),

        // ASM IDENTIFIED PRIMITIVES 
        new PrimitiveSchemaClass("o_bool",         17L, 1, 1, 0x107, 7, (byte)0x0B  ),
        new PrimitiveSchemaClass("o_bcd",          61L, 10, 12, 0x10B, 11, (byte)0x0A  ),
        new PrimitiveSchemaClass("o_8b",           62L, 8, 8, 0x10C, 12, (byte)0x08  ),
        new PrimitiveSchemaClass("o_u8b",          63L, 8, 8, 0x10D, 13, (byte)0x09  ),
        new PrimitiveSchemaClass("o_date",         64L, 4, 4, 0x10E, 14, (byte)0x0C  ),
        new PrimitiveSchemaClass("o_time",         65L, 4, 4, 0x10F, 15, (byte)0x10  ),
        new PrimitiveSchemaClass("o_timestamp",    66L, 8, 8, 0x110, 16, (byte)0x11 ),
        new PrimitiveSchemaClass("o_interval",     67L, 8, 8, 0x111, 17, (byte)0x0F  ),

        // JDO JAVA BOOLEAN 
        new PrimitiveSchemaClass("o_boolean",      68L, 1, 1, 0x114, 7, (byte)0x12  )
    };

    /**
     * Indices follow the order of CLASSES, not the order of these constants: CLASSES[6] is the
     * "char" entry, and CLASSES[12], "o_stptr", has no constant.
     */
    public static final PrimitiveSchemaClass CHAR = PrimitiveSchemaClass.CLASSES[6];
	public static final PrimitiveSchemaClass O_4B = PrimitiveSchemaClass.CLASSES[0];
	public static final PrimitiveSchemaClass O_U4B = PrimitiveSchemaClass.CLASSES[1];
	public static final PrimitiveSchemaClass O_2B = PrimitiveSchemaClass.CLASSES[2];
	public static final PrimitiveSchemaClass O_U2B = PrimitiveSchemaClass.CLASSES[3];
	public static final PrimitiveSchemaClass O_1B = PrimitiveSchemaClass.CLASSES[4];
	public static final PrimitiveSchemaClass O_U1B = PrimitiveSchemaClass.CLASSES[5];
	public static final PrimitiveSchemaClass O_FLOAT = PrimitiveSchemaClass.CLASSES[7];
	public static final PrimitiveSchemaClass O_DOUBLE = PrimitiveSchemaClass.CLASSES[8];
	public static final PrimitiveSchemaClass O_PTR = PrimitiveSchemaClass.CLASSES[9];
	public static final PrimitiveSchemaClass O_STRUCT = PrimitiveSchemaClass.CLASSES[10];
	public static final PrimitiveSchemaClass O_ENDSTRUCT = PrimitiveSchemaClass.CLASSES[11];
	/**
	 * CLASSES[13] is the entry named "o_bool".
	 */
	public static final PrimitiveSchemaClass O_DEPRECATED_BOOL = PrimitiveSchemaClass.CLASSES[13];
	public static final PrimitiveSchemaClass O_BCD = PrimitiveSchemaClass.CLASSES[14];
	public static final PrimitiveSchemaClass O_8B = PrimitiveSchemaClass.CLASSES[15];
	public static final PrimitiveSchemaClass O_U8B = PrimitiveSchemaClass.CLASSES[16];
	public static final PrimitiveSchemaClass O_DATE = PrimitiveSchemaClass.CLASSES[17];
	public static final PrimitiveSchemaClass O_TIME = PrimitiveSchemaClass.CLASSES[18];
	public static final PrimitiveSchemaClass O_TIMESTAMP = PrimitiveSchemaClass.CLASSES[19];
	public static final PrimitiveSchemaClass O_INTERVAL = PrimitiveSchemaClass.CLASSES[20];
	/**
	 * CLASSES[21] is the entry named "o_boolean", so getBooleanDomain and getBooleanString refer
	 * to the same entry.
	 */
	public static final PrimitiveSchemaClass O_BOOL = PrimitiveSchemaClass.CLASSES[21];
	
    /**
     * Returned by getDynamicFieldCount for every primitive type alike.
     */
    private static final int DYNAMIC_FIELD_COUNT = 7;
    
    private int _queryTypeCode;
    /**
     * Matches the codes decoded by SystemSchemaClass.getTypeAsString: for example (byte)0x0E
     * prints as "o_float". The variable-length and stored-pointer entries use (byte)0xFF, which
     * that method prints as "?".
     */
    private byte _typeCode;

	public static PrimitiveSchemaClass getBooleanDomain() {
		return O_BOOL;
	}

	public static String getBooleanString() {
		return "o_boolean";
	}

	private PrimitiveSchemaClass(String name, long loid, int storageLength,
            int memoryLength, int status, int queryTypeCode, byte typeCode) {
        
        super(name, loid, storageLength, memoryLength, status);
        
        // Registration happens inside the constructor, so every entry in CLASSES can be found by
        // name once the class is initialized.
        _classMap.put(name, this);
        
        _queryTypeCode = queryTypeCode;
        _typeCode = typeCode;
    }

    /**
     * Returns null for a name with no entry, for example "o_unknown".
     */
    public static PrimitiveSchemaClass getSchemaClass(String className) {
        return _classMap.get(className);
    }

    public final boolean isPrimitive() {
        return true;
    }

    /**
     * Narrows the inherited _loid to a byte, dropping any higher bits.
     */
    public final byte getPrimitiveType() {
        return (byte)_loid;
    }

    public int getDynamicFieldCount() {
        return DYNAMIC_FIELD_COUNT;
    }

    public byte getTypeCode() {
        return _typeCode;
    }

    public int getQueryTypeCode() {
        return _queryTypeCode;
    }

}
