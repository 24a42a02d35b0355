/*
 * Contract for writing a value of type T to MetadataOutput and reading it back from MetadataInput.
 */
package com.bralevo.jpa.metadata;

import java.io.IOException;

public interface Serializer<T> {

    public void serialize(MetadataOutput out, T value) throws IOException;

    public T deserialize(MetadataInput in) throws IOException;

}
