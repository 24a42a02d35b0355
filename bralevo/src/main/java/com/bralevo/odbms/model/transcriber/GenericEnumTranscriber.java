/*
 * Transcriber whose read, write, byte and query conversions all throw a RuntimeException; only the
 * query literal type and the supported operator set return values.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;

import java.util.BitSet;

public class GenericEnumTranscriber implements Transcriber {

    /**
     * One static set shared by every instance and returned itself by getSupportedQueryOperators,
     * so a caller that changes it changes it for all instances.
     */
    private static BitSet supportedQueryOps = new BitSet();

    static {
        supportedQueryOps.set(0);
        supportedQueryOps.set(1);
    }

	public void writeObject(DatastoreObject obj, DatastoreSchemaField field, Object value) {
		throw new RuntimeException("not implemented");
	}

	public Object readObject(DatastoreObject obj, DatastoreSchemaField field) {
		throw new RuntimeException("not implemented");
	}

	public byte[] toBytes(Object value, boolean utf8) {
		throw new RuntimeException("not implemented");
	}

	public int getQueryLiteralType() {
		return -2;
	}

	public int getQueryComponentType() {
		throw new RuntimeException("not implemented");
	}

	public BitSet getSupportedQueryOperators() {
		return supportedQueryOps;
	}

	public byte[] toQueryLiteral(Object value, boolean utf8) {
		throw new RuntimeException("not implemented");
	}

}
