package com.bralevo.jpa.metadata;

public interface MetadataManager {
    /**
     * For contexts without lookups: resolve does nothing and the other methods throw
     * UnsupportedOperationException.
     */
    MetadataManager INVALID_METADATA_MANAGER = new MetadataManager() {
        @Override
        public void resolve(ClassMetaDataImpl cm) {
        }

        @Override
        public ClassMetaDataImpl metadata(String className) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isEntity(String className) {
            throw new UnsupportedOperationException();
        }
    };

    /** Method used to manage lazy binding and resolution of class metadata */
    void resolve(ClassMetaDataImpl cm);

    /** Method used to get existing metadata (if it exists) */
    ClassMetaDataImpl metadata(String className);

    /** Method used to check if this is a recognised entity */
    boolean isEntity(String className);
}
