/*
 * Reads Integer[] fields by pairing the stored int values with an optional per-element array of
 * null flags.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.net.DynamicType;

public final class IntegerObjectArrayTranscriber extends AbstractObjectArrayTranscriber {

	/**
	 * the constructor
	 */
	public IntegerObjectArrayTranscriber(boolean hasNullSyntheticField, boolean hasNullElementsSyntheticField, boolean useDefaultAsNull) {
		super(hasNullSyntheticField, hasNullElementsSyntheticField, useDefaultAsNull, (byte) 6,
			6, 1);
	    SUPPORTED_QUERY_OPERATORS.set(0);
	    SUPPORTED_QUERY_OPERATORS.set(1);
	}
	
	public final Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
	    if (_hasNullSyntheticField && obj.readNullField(field)) {
	        return null;
	    }
	    DynamicType dyna = obj.readDynamicType(field);
	    DynamicType nulls = (_hasNullElementsSyntheticField) ? obj.readNullElementsField(field) : DynamicType.NULL;

	    int len = dyna.size(_typeCode);
	    int nlen = nulls.size((byte) 18);
	    Integer[] value = new Integer[len];
	    for (int i = 0; i < len; i++) {
	        // An element is null only when its index is inside the flag array and flagged; indexes
	        // past the flag array's length always get the stored value. E.g. length 3 with flags
	        // [false, true] gives [v0, null, v2].
	        value[i] = (i < nlen && nulls.getBoolean(i)) ? (Integer)null : new Integer(dyna.getInt(i));
	    }
	    return value;
	}
}
