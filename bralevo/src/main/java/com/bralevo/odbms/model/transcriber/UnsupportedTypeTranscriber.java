/*
 * A transcriber that writes nothing: writeObject leaves the destination object untouched for any
 * field and value, and the constructor passes fixed settings to AbstractTranscriber.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaField;

public final class UnsupportedTypeTranscriber extends AbstractTranscriber {

    /**
     * Used by Factories to create a new instance.
     */
    public UnsupportedTypeTranscriber() {
        super(false, false, false, -1);
    }
    
    @Override
    public final void writeObject(
        final DatastoreObject dest,
        final DatastoreSchemaField mm,
        final Object value
        ) {
    }
    
}
