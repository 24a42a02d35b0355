/*
 * Receives each index found for a class as a name together with its column names.
 */
package com.bralevo.jpa.metadata.reader.api;

public interface IndexesMetadataVisitor {

    public void index(String name, String[] columnNames);
}
