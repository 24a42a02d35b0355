/*
 * Models the three built-in system schema classes, NULL_DOMAIN, class and attribute, as fixed
 * instances in CLASSES. A static block then gives class and attribute their field descriptors
 * through setFields. That method lays out storage offsets as a running sum and indexes each field
 * by qualified name; NULL_DOMAIN gets no fields. Lookups go either through that map (getField) or
 * by scanning the array by plain name (findField). Static helpers turn a domain, a one-byte type
 * code and a cardinality into display strings such as "o_4b[4]".
 */
package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The SystemSchemaClass class represents the types for system level schema
 * classes.
 */
public final class SystemSchemaClass extends AbstractSystemSchemaClass
        implements DatastoreSchemaClass {
    
    /**
     * Shared package logger from PackageHelper, used for offset tracing in setFields.
     */
    private final static Logger LOGGER = PackageHelper.getLogger();

    /**
     * Built before the static block below, which relies on CLASSES[0] to CLASSES[2] already
     * existing as field owners and domains.
     */
    static final SystemSchemaClass[] CLASSES = {
    	// NULL
        new SystemSchemaClass("NULL_DOMAIN", 0L, 0, 0, 0, 0),
        new SystemSchemaClass("class", 1L, 100, 100, 0, 7),
        new SystemSchemaClass("attribute", 2L, 76, 48, 0, 3)
    };

    /**
     * Indices match CLASSES order; these constants expose the entries through the
     * DatastoreSchemaClass interface.
     */
    public static final DatastoreSchemaClass NULL_DOMAIN = CLASSES[0];
    public static final DatastoreSchemaClass CLASS = CLASSES[1];
    public static final DatastoreSchemaClass ATTRIBUTE = CLASSES[2];

    private int _dynamicFieldCount;

    /**
     * Set by setFields for class and attribute only; it stays null for NULL_DOMAIN, so
     * getDeclaredFields returns null there and findField needs a class that has fields.
     */
    private DatastoreSchemaField[] _fields;

    /**
     * Keyed by each field's qualified name and filled in setFields; it stays empty for
     * NULL_DOMAIN, so getField returns null there.
     */
    private Map<String, SchemaField> _fieldMap = new HashMap<>();    
    
	static {
		// Runs after CLASSES and the constants above, because static initializers run in textual
		// order. Field owners and domains point back into CLASSES, for example "attrs" has domain
		// CLASSES[2], while primitive domains use PrimitiveSchemaClass constants.
		SystemSchemaClass ssc = CLASSES[1];
		ssc.setFields(new SystemSchemaField[] {
			new SystemSchemaField("name", 18L, 
    			CLASSES[1], 
    			PrimitiveSchemaClass.CHAR, 
    			-1, 4, 8, 0x200, 0),
    	
    		new SystemSchemaField("supclses", 19L, 
    			CLASSES[1], 
    			CLASSES[1], 
    			-1, 4, 8, 0, 4),
    	
    		new SystemSchemaField("subclses", 20L, 
    			CLASSES[1], 
    			CLASSES[1], 
    			-1, 4, 8, 0, 8),
    	
    		new SystemSchemaField("numattrs", 21L, 
    			CLASSES[1], 
    			PrimitiveSchemaClass.O_4B, 
    			1, 4, 4, 0x200, 12),
    	
    		new SystemSchemaField("attrs", 22L, 
    			CLASSES[1], 
    			CLASSES[2], 
    			-1, 4, 8, 0, 16),
    	
    		new SystemSchemaField("nummeths", 23L, 
    			CLASSES[1], 
    			PrimitiveSchemaClass.O_4B, 
    			1, 4, 4, 0x200, 20),
    	
    		new SystemSchemaField("meths", 24L, 
    			CLASSES[1], 
    			CLASSES[0], 
    			-1, 4, 8, 0, 24),
    	
    		new SystemSchemaField("defaultval", 25L, 
    			CLASSES[1], 
    			PrimitiveSchemaClass.CHAR, 
    			-1, 4, 8, 0x200, 28),
    	
    		new SystemSchemaField("memlen", 26L, 
    			CLASSES[1], 
    			PrimitiveSchemaClass.O_4B, 
    			1, 4, 4, 0x200, 32),
    	
    		new SystemSchemaField("storlen", 27L, 
    			CLASSES[1], 
    			PrimitiveSchemaClass.O_4B, 
    			1, 4, 4, 0x200, 36),
    	
    		new SystemSchemaField("status", 28L, 
    			CLASSES[1], 
    			PrimitiveSchemaClass.O_4B, 
    			1, 4, 4, 0x200, 40),
    	
    		new SystemSchemaField("storseg", 29L, 
    			CLASSES[1], 
    			PrimitiveSchemaClass.O_4B, 
    			1, 4, 4, 0x200, 44),
    	
    		new SystemSchemaField("storcls", 30L, 
    			CLASSES[1], 
    			PrimitiveSchemaClass.O_4B, 
    			1, 4, 4, 0x200, 48),
    	
    		new SystemSchemaField("auxinfo", 31L, 
    			CLASSES[1], 
    			PrimitiveSchemaClass.CHAR, 
    			-1, 4, 8, 0x200, 52),
    	
    		new SystemSchemaField("auxobj", 32L, 
    			CLASSES[1], CLASSES[0], 
    			1, 4, 8, 0, 56),
    	
    		new SystemSchemaField("prevvsn", 33L, 
    			CLASSES[1], 
    			PrimitiveSchemaClass.O_U1B, 
    			0, 4, 8, 0x200, 60)
    	
    		});
    
    	// Fields of the attribute class: "attrid" refers back to CLASSES[2] itself, while
    	// "classid" and "domain" refer to CLASSES[1].
    	ssc = CLASSES[2];

    	ssc.setFields(new SystemSchemaField[] {
    		new SystemSchemaField("name", 34L, 
    			CLASSES[2], 
    			PrimitiveSchemaClass.CHAR, 
    			-1, 4, 8, 0x200, 0),
    	
    		new SystemSchemaField("attrid", 35L, 
    			CLASSES[2], CLASSES[2], 
    			1, 4, 8, 0, 4),
    	
    		new SystemSchemaField("classid", 36L, 
    			CLASSES[2], CLASSES[1], 
    			1, 4, 8, 0, 8),
    	
    		new SystemSchemaField("domain", 37L, 
    			CLASSES[2], CLASSES[1], 
    			1, 4, 8, 0, 12),
    	
    		new SystemSchemaField("repfactor", 38L, 
    			CLASSES[2], PrimitiveSchemaClass.O_4B, 
    			1, 4, 4, 0x200, 16),
    	
    		new SystemSchemaField("memlen", 39L, 
    			CLASSES[2], 
    			PrimitiveSchemaClass.O_4B, 
    			1, 4, 4, 0x200, 20),
    	
    		new SystemSchemaField("storlen", 40L, 
    			CLASSES[2], 
    			PrimitiveSchemaClass.O_4B, 
    			1, 4, 4, 0x200, 24),
    	
    		new SystemSchemaField("initval", 41L, 
    			CLASSES[2], 
    			PrimitiveSchemaClass.O_U1B, 
    			-1, 4, 8, 0x200, 28),
    	
    		new SystemSchemaField("status", 42L, 
    			CLASSES[2], 
    			PrimitiveSchemaClass.O_4B, 
    			1, 4, 4, 0x200, 32),
    	
    		new SystemSchemaField("offset", 43L, 
    			CLASSES[2], 
    			PrimitiveSchemaClass.O_4B, 
    			1, 4, 4, 0x200, 36),
    	
    		new SystemSchemaField("auxinfo", 44L, 
    			CLASSES[2], 
    			PrimitiveSchemaClass.O_U1B, 
    			-1, 4, 8, 0x200, 40),
    	
    		new SystemSchemaField("auxobj", 45L, 
    			CLASSES[2], CLASSES[0], 
    			1, 4, 8, 0, 44),
    	});
    }

    /**
     * Reads the domain and cardinality from the field and formats them the same way as the
     * two-argument form.
     */
    public static String getDomainAsString(SchemaField fd) {
        return getDomainAsString(fd.getDomain(), fd.getCardinality());
    }

    /**
     * Non-primitive domains, and a null one, get a "->" prefix; a null domain falls back to
     * NULL_DOMAIN's name, and primitives print their bare name. A cardinality of 1 adds nothing.
     * So CHAR with -1 yields its name plus "[]", while CLASS with 1 yields "->" plus its name.
     */
    public static String getDomainAsString(SchemaClass cd, int cardinality) {
        StringBuffer str = new StringBuffer();
        if (cd == null) {
            str.append("->");
            str.append(NULL_DOMAIN.getName());
        } else {
            if (!cd.isPrimitive()) {
                str.append("->");
                str.append(cd.getName());
            } else {
                str.append(cd.getName());
            }
        }
        if (cardinality != 1) {
            str.append(getCardinalityAsString(cardinality));
        }
        return str.toString();
    }

    /**
     * Maps the one-byte type codes held by PrimitiveSchemaClass entries back to their names, for
     * example 0x06 to "o_4b". 0x00 prints only "->", and any code without a case prints "?".
     * getTypeAsString((byte)0x06, 4) returns "o_4b[4]".
     */
    public static String getTypeAsString(byte typ, int cardinality) {
        StringBuffer str = new StringBuffer();

        switch (typ) {
        	case 0x00: str.append("->"); break;
	        case 0x01: str.append("char"); break;
    	    case 0x02: str.append("o_1b"); break;
        	case 0x03: str.append("o_u1b"); break;
	        case 0x04: str.append("o_2b"); break;
    	    case 0x05: str.append("o_u2b"); break;
        	case 0x06: str.append("o_4b"); break;
	        case 0x07: str.append("o_u4b"); break;
    	    case 0x08: str.append("o_8b"); break;
        	case 0x09: str.append("o_u8b"); break;
	        case 0x0B: str.append("o_bool"); break;
    	    case 0x0C: str.append("o_date"); break;
        	case 0x0D: str.append("o_double"); break;
	        case 0x0E: str.append("o_float"); break;
    	    case 0x0F: str.append("o_interval"); break;
        	case 0x10: str.append("o_time"); break;
	        case 0x11: str.append("o_timestamp"); break;
			case 0x12: str.append("o_boolean"); break;
        	default: str.append("?"); break;
        }

        if (cardinality != 1) {
            str.append(getCardinalityAsString(cardinality));
        }

        return str.toString();
    }

    /**
     * -1 becomes "[]", -2 becomes "[list]", and any other value is printed in brackets, for
     * example 5 gives "[5]". Both callers skip cardinality 1, so the "[1]" case is reached only by
     * direct calls.
     */
    static String getCardinalityAsString(int cardinality) {
        StringBuffer str = new StringBuffer();
        switch (cardinality) {
        	case -1: str.append("[]"); break;
        	case -2: str.append("[list]"); break;
        	case 1: str.append("[1]"); break;
        	default: str.append('['); str.append(cardinality); str.append(']'); break;
        }
        return str.toString();
    }

    /**
     * Get the fields declared in this class. System schema classes have no
     * base classes, so these are all of the fields of this class.
     * @return the array of declared <b>fields</b>
     */
    public DatastoreSchemaField[] getDeclaredFields() {
        return _fields;
    }

    /**
     * Get all fields defined as members of the class. System schema classes
     * have no base classes, so these are the declared fields.
     * @return the array of member <b>fields</b>.
     */
    public DatastoreSchemaField[] getFields() {
        return _fields;
    }

    /**
     * Like getDeclaredFields and getFields, returns the same array that setFields stored, not a
     * copy, so every caller shares it.
     */
    public DatastoreSchemaField[] getAllFields() {
        return _fields;
    }

    /**
     * Gets the field of specified name in this class and its base classes.
     * NOTE: This "should" do the same thing as sc.getDeclaredField(String name)
     * since System Schema Classes have no base classes.          
     * @param name is fully-qualified name of field.
     * @return reference to the <b>field</b>, or null if there is none
     */
    public DatastoreSchemaField getField(String name) {
        // Reads the map filled by setFields, which is keyed by getQualifiedName, whereas findField
        // compares getName; the two lookups therefore take different forms of the name. Returns
        // null on a miss.
        return (DatastoreSchemaField)_fieldMap.get(name);
    }

    /**
     * Gets the field of specified name in this class. This method only searches 
     * for the field within this class declaration, not in base-classes.
     * @param name is the name of field.
     * @return reference to the <b>field</b>, or null if there is none
     */
    public DatastoreSchemaField getDeclaredField(String name) {
        return findField(name);
    }

    /**
     * Searches the fields of this class by name.
     * @return the matching field, or null if there is none
     */
    public DatastoreSchemaField findField(String name) {
        // Linear scan in declaration order; the first field whose plain name equals the argument
        // is returned.
        for (int i = 0; i < _fields.length; i++) {
            if (_fields[i].getName().equals(name)) {
                return _fields[i];
            }
        }
        return null;
    }

    public boolean isSystem() {
        return true;
    }

    public int getDynamicFieldCount() {
        return _dynamicFieldCount;
    }

    /**
     * Builds a new DatastoreObject on each call from the given loid and the datastore's primary
     * datastore info.
     */
    public DatastoreObject getInstance(
			DatastoreManager datastore, long loid, boolean isNew) {

        return new DatastoreObject(loid, datastore.getPrimaryDatastoreInfo());
    }

    /**
     * The same value for all three system classes.
     */
    public int getQueryTypeCode() {
        return 10;
    }

    /**
     * Must run before any field lookup. Each field's _storageOffset becomes the sum of the
     * _storageLength values of the fields before it. If the first two fields have lengths 8 and 4,
     * the third starts at 12, and reordering the array changes every later offset.
     */
    private void setFields(SystemSchemaField[] fields) {

        _fields = fields;

        int storageLength = 0;

        for (int i = 0; i < fields.length; i++) {
            fields[i]._storageOffset = storageLength;
            if (LOGGING) LOGGER.log(Level.FINEST, "Storage offset for field is [{0}]", new Integer(fields[i].getStorageOffset()));
            storageLength += fields[i]._storageLength;
            _fieldMap.put(fields[i].getQualifiedName(), fields[i]);
        }
    }

    /**
     * Only dynamicFieldCount is kept here; the other values go to AbstractSystemSchemaClass. The
     * three entries pass 0, 7 and 3.
     */
    private SystemSchemaClass(String name, long loid, int storageLength,
            int memoryLength, int status, int dynamicFieldCount) {
        
        super(name, loid, storageLength, memoryLength, status);
        
        _dynamicFieldCount = dynamicFieldCount;
        
    }
    
}
