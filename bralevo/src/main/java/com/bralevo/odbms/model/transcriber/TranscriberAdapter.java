package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;

/**
 * Common interface for classes that create <tt>Transcribers</tt> as well as
 * <tt>DatastoreSchemaFields</tt>.
 *
 */
public interface TranscriberAdapter {

    /**
     * Create a <tt>Transcriber</tt> for the specified field.  Return an
     * <tt>UnsupportedTypeTranscriber</tt> if <tt>type</tt> is not supported by
     * this <tt>TranscriberAdapter</tt>.  This should never return null.
     */
    public Transcriber newTranscriber(Class<?> type,
            boolean hasNullSyntheticField,
            boolean hasNullElementsSyntheticField,
            boolean useDefaultAsNull);

    /**
     * Create a field for the specified type. Throw an exception if <tt>type</tt>
     * is not supported by this <tt>TranscriberAdapter</tt>.   This should
     * never return null.
     */
    public UserSchemaField newField(UserSchemaClass owner, String name,
            Class<?> type, int nulls);

    /**
     * Return the classes that this <tt>TranscriberAdapter</tt> supports.
     */
    public Class<?>[] getSupportedTypes();
}
