package com.bralevo.jpa;

/**
 * Various modes that this implementation can use to merge entities
 * with the database.
 */
public enum MergeMode {

	/**
	 * This mode will check if a loid is present prior to assigning a new loid.
	 */
	DEFAULT,

	/**
	 * This mode uses the loid retrieved from the object as the loid to be persisted.
     */
	ON_CREATE_PRESERVE_LOID,

	/**
	 * This mode generates a new loid that is used to persist the object in cases where
	 * the loid has not already been persisted.
	 */
	ON_CREATE_ASSIGN_NEW_LOID,
}
