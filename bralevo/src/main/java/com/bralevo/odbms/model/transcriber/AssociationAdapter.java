/*
 * Hands out transcribers for association fields, chosen by cardinality: one association value, an
 * array of them, or an unsupported-type transcriber. The adapter itself is a single instance,
 * created lazily on the first getAdapter call and shared after that.
 */
package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.DatastoreSchemaClass;

public final class AssociationAdapter implements SystemTranscriberAdapter {

    private static AssociationAdapter _singleton;

    private AssociationAdapter() {
    }

    /**
     * Get an adapter.
     *
     * @return AssociationAdapter
     */
    public static SystemTranscriberAdapter getAdapter() {
        if (_singleton == null) {
            _singleton = new AssociationAdapter();
        }
        return _singleton;
    }

    /**
     * Only cardinality affects the result, plus hasNullSyntheticField when cardinality is -1.
     * Cardinality 1 and -1 return shared instances, while any other cardinality gets a new
     * UnsupportedTypeTranscriber on each call.
     */
    public final Transcriber newTranscriber(DatastoreSchemaClass domain,
                                            int cardinality,
                                            boolean hasNullSyntheticField,
                                            boolean hasNullElementsSyntheticField,
                                            boolean useDefaultAsNull) {
        switch (cardinality) {
            case 1:
                return AssociationTranscriber.singleton;
            case -1:
                return hasNullSyntheticField
                        ? AssociationArrayTranscriber.singletonWithNullSyntheticField
                        : AssociationArrayTranscriber.singleton;
            default:
                return new UnsupportedTypeTranscriber();
        }
    }
}
