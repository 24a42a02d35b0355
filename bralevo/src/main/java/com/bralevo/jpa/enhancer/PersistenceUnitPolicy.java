package com.bralevo.jpa.enhancer;

/**
 * Policy passed to EnhancerMetadataLoader for choosing persistence units.
 */
public enum PersistenceUnitPolicy {
    Lenient,
	// single persistence unit policy
    SinglePersistenceUnit, 
    // multiple persistence units policy also requires a comma separted list of persistence unit names
    Strict
}
