package com.bralevo.odbms.model;

/**
 * The supported type of indexes that can be declared on a persistence-capable 
 * class for an atomic value that cannot be null or in a collection.  The use 
 * of an index for a persistence-capable class and the index name, when 
 * specified, are stored in the datastore.  Information about the use of an 
 * index for a persistence capable class and the index name, when specified, 
 * are described in the ODBMS.
 */
public class SchemaIndexType {

	/**
	 * An index that uses a b-tree algorithm to find, insert and update the 
	 * indexed entry.
	 */
	public static final SchemaIndexType BTREE_INDEX = 
		new SchemaIndexType("btree_index");

	/**
	 * An index that uses a hash map algorithm to find, insert and update the 
	 * indexed entry.
	 */
	public static final SchemaIndexType HASH_INDEX = 
		new SchemaIndexType("hash_index");

	/**
	 * A unique index that uses a b-tree algorithm to find, insert and update 
	 * the indexed entry.
	 */
	public static final SchemaIndexType UNIQUE_BTREE_INDEX = 
		new SchemaIndexType("unique_btree_index");

	/**
	 * A unique index that uses a hash map algorithm to find, insert and update 
	 * the indexed entry.
	 */
	public static final SchemaIndexType UNIQUE_HASH_INDEX = 
		new SchemaIndexType("unique_hash_index");

	/**
	 * The constructor is private, so the four constants are the only instances. equals is not
	 * overridden, so comparisons are by identity.
	 */
	private String type;

	/**
	 * Constructor for the index type
	 */
	private SchemaIndexType(String indexType) {
		type=indexType;
		}

	/**
	 * Method that makes an index type useful in text methods
	 */
	public String toString() {
		return type;
		}
	
	/**
	 * Method to make create the SchemaIndexType from a String
	 */
	public static SchemaIndexType toIndexType (String type) {
	
		// Returns null for null and for any unknown text. The match is case-sensitive and is the
		// inverse of toString.
		SchemaIndexType indexType = null;
				
		if (BTREE_INDEX.toString().equals(type)) {
			indexType = BTREE_INDEX; }
		else if (HASH_INDEX.toString().equals(type)) {
			indexType = HASH_INDEX; }
		else if (UNIQUE_BTREE_INDEX.toString().equals(type)) {
			indexType = UNIQUE_BTREE_INDEX; }
		else if (UNIQUE_HASH_INDEX.toString().equals(type)) {
			indexType = UNIQUE_HASH_INDEX; }
					
		return indexType;
	}
		
	/**
	 * IMPL: generates an SchemaIndexType from the settings of the flag 
	 * register in an encoded index description string.
	 *
	 */
	public static SchemaIndexType decodeIndexFlags(int flags) {

		SchemaIndexType type = null;

		// Only these exact values are decoded, and any other bit pattern gives null. 0x50 is 0x10
		// with 0x40 set, and 0xA0 is 0x20 with 0x80 set. These values must stay in step with
		// encodeIndexFlags.
		switch (flags) {
			case 0x10:  type = BTREE_INDEX;
				break;
			case 0x20:  type = HASH_INDEX; 
				break;
			case 0x50:  type = UNIQUE_BTREE_INDEX; 
				break;
			case 0xA0:  type = UNIQUE_HASH_INDEX; 
				break;
			default:
				break;	
			}

		return type;
	}

	/**
	 * IMPL: encodes a flag register setting in an encoded index string from 
	 * the specified SchemaIndexType used in an index description.
	 */
	public static int encodeIndexFlags(SchemaIndexType type) {

		int index = 0;

		// Null encodes to 0, which decodeIndexFlags maps back to null, so the round trip also
		// holds for null.
		if (type==null) {
			return 0;
		}
		else if (type.equals(BTREE_INDEX)) {
			index = 0x10; }
		else if (type.equals(HASH_INDEX)) {
			index = 0x20; }
		else if (type.equals(UNIQUE_BTREE_INDEX)) {
			index = 0x50; }
		else if (type.equals(UNIQUE_HASH_INDEX)) {
			index = 0xA0; }

		return index;
	} 

	
	/**
	 * IMPL: use this method to determine is an SchemaIndexType is
	 * configured to require unique indexing on the indexed field.
	 */
	public static boolean isUniqueIndex(SchemaIndexType indexType) {

		// Null yields false. Only the two unique constants yield true.
		return (	(indexType != null) &&
				(	(indexType.equals(UNIQUE_BTREE_INDEX)) || 
					(indexType.equals(UNIQUE_HASH_INDEX))
				)
			);
	
	}
	
}
