/*
 * Serves primitive domains that have no working encoding: newTranscriber ignores its schema and
 * every flag and returns a new UnsupportedTypeTranscriber.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;

final class UnsupportedTypeAdapter implements SystemTranscriberAdapter {

    @Override
    public final Transcriber newTranscriber(
        final DatastoreSchemaClass sc,
        final int maxPerFile,
        final boolean isCollection,
        final boolean isMappedCollection,
        final boolean isEmbedded
        ) {
        return new UnsupportedTypeTranscriber();
    }
    
}
