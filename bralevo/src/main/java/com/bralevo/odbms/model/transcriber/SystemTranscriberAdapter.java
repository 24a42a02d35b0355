package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;

/**
 * Creates <tt>Transcribers</tt> for fields of a datastore domain, keyed by the
 * domain rather than by a Java type.
 */
public interface SystemTranscriberAdapter {

    /**
     * Create a <tt>Transcriber</tt> for a field of the given domain and
     * cardinality. This should never return null.
     */
    public Transcriber newTranscriber(DatastoreSchemaClass domain,
            int cardinality, boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull);
}
