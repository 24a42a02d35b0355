/*
 * Sits between a metadata reader and a delegate visitor while entity XML is read at enhancement
 * time, and lets only structural facts reach the delegate. clazz wraps the delegate's class
 * visitor in EnhancingTimeXmlClassMetadataFilter, and that filter wraps each delegate attribute
 * visitor in EnhancingTimeXmlAttributeMetadataFilter, so filtering holds at the repository, class
 * and attribute levels. The delegate's visitors are obtained first and then wrapped, so the
 * delegate still sees every class and attribute that is opened; only some of the calls made on
 * them are withheld.
 */
package com.bralevo.jpa.enhancer.metadata.updater;

import com.bralevo.jpa.metadata.AccessTypeSource;
import com.bralevo.jpa.metadata.reader.api.AttributeMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.AttributeMetadataVisitorAdapter;
import com.bralevo.jpa.metadata.reader.api.ClassMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.ClassMetadataVisitorAdapter;
import com.bralevo.jpa.metadata.reader.api.MetadataRepositoryVisitor;
import com.bralevo.jpa.metadata.reader.api.MetadataRepositoryVisitorAdapter;

import javax.persistence.AccessType;

/**
 * This is the class to control what bits of information we add from the xml of an entity
 * at enhancement time.
 * Only the calls overridden here are passed on to the delegate; all others are dropped.
 */
public class EnhancingTimeXmlMetadataRepositoryFilter extends MetadataRepositoryVisitorAdapter {
    //
    // Used to delegate all calls to when not filtered out.
    //

    private final MetadataRepositoryVisitor delegate;

    /**
     * Forwards only whether the attribute is an id, a version or transient, and its access type
     * together with the source of that access type.
     */
    public static class EnhancingTimeXmlAttributeMetadataFilter extends AttributeMetadataVisitorAdapter {
        private final AttributeMetadataVisitor delegate;

        public EnhancingTimeXmlAttributeMetadataFilter(AttributeMetadataVisitor delegate) {
            this.delegate = delegate;
        }

        @Override
        public void id() {
            delegate.id();
        }

        @Override
        public void version() {
            delegate.version();
        }

        @Override
        public void accessType(AccessType accessType, AccessTypeSource source) {
            delegate.accessType(accessType, source);
        }

        @Override
        public void markAsTransient() {
            delegate.markAsTransient();
        }
    }

    /**
     * Forwards whether the type is an entity or a mapped superclass, its access type and its
     * metadata-complete flag, and wraps every attribute visitor so attribute calls are filtered
     * too.
     */
    public static class EnhancingTimeXmlClassMetadataFilter extends ClassMetadataVisitorAdapter {
        private final ClassMetadataVisitor delegate;

        public EnhancingTimeXmlClassMetadataFilter(ClassMetadataVisitor delegate) {
            this.delegate = delegate;
        }

        @Override
        public AttributeMetadataVisitor attribute(String name) {
            // The delegate is asked for its visitor before wrapping, so the delegate's attribute
            // method runs for every attribute name even if no later call on the returned visitor
            // passes the filter.
            AttributeMetadataVisitor attributeVisitor = delegate.attribute(name);
            return new EnhancingTimeXmlAttributeMetadataFilter(attributeVisitor);
        }

        @Override
        public AttributeMetadataVisitor attribute(AccessType accessType, AccessTypeSource source, String name) {
            // Same wrapping as the name-only overload, with the access type and its source handed
            // to the delegate unchanged.
            AttributeMetadataVisitor attributeVisitor = delegate.attribute(accessType, source, name);
            return new EnhancingTimeXmlAttributeMetadataFilter(attributeVisitor);
        }

        @Override
        public void entity() {
            delegate.entity();
        }

        @Override
        public void mappedSuperclass() {
            delegate.mappedSuperclass();
        }

        @Override
        public void accessType(AccessType accessType, AccessTypeSource accessTypeSource) {
            delegate.accessType(accessType, accessTypeSource);
        }

        /**
         * Reaching this call aborts the read with an UnsupportedOperationException instead of
         * passing an undetermined access type on to the delegate.
         */
        @Override
        public void cannotInferAccessType() {
            throw new UnsupportedOperationException("Should not happen.");
        }

        @Override
        public void metadataComplete() {
            delegate.metadataComplete();
        }
    }

    public EnhancingTimeXmlMetadataRepositoryFilter(MetadataRepositoryVisitor delegate) {
        this.delegate = delegate;
    }

    @Override
    public ClassMetadataVisitor clazz(String className) {
        // Every class visitor from the delegate is wrapped, so all class-level calls pass through
        // EnhancingTimeXmlClassMetadataFilter first.
        ClassMetadataVisitor classVisitor = delegate.clazz(className);
        return new EnhancingTimeXmlClassMetadataFilter(classVisitor);
    }

    @Override
    public void metadataComplete() {
        delegate.metadataComplete();
    }
}
