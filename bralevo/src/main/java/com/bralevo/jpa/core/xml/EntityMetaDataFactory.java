/*
 * Builds one metadata object of type T from a named XML file.
 */
package com.bralevo.jpa.core.xml;

public interface EntityMetaDataFactory<T> {
	T createEntity(String xmlFileName);
}
