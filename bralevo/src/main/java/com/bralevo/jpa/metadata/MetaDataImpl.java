/*
 * Keeps the registry of class metadata keyed by qualified class name, and builds each entry on
 * first request by decoding metadata that the class returns from a static method. resolve and
 * resolveClassByQualifiedName check the registry first, otherwise addClass decodes under this
 * object's loader, attaches the runtime class and stores the result. While decoding, referenced
 * classes are fetched through the inner manager, which calls back into
 * resolveClassByQualifiedName. A second index by entity name is built lazily and also detects
 * duplicate names.
 */
package com.bralevo.jpa.metadata;

import com.bralevo.jpa.util.Base64;
import com.bralevo.jpa.util.ReflectionUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.PersistenceException;

public class MetaDataImpl implements MetaData {
    /**
     * Built on first use by getEntityName2ClassMetadata and reused from then on, so classes
     * remembered after that first call are not in it.
     */
    private Map<String, ClassMetaDataImpl> entityName2ClassMetadata = null;
    private Map<String, ClassMetaDataImpl> fullyQualifiedName2ClassMetadata = new HashMap<String, ClassMetaDataImpl>();
    private MetadataManager manager = new OurManager();

    private ClassLoader loader;

    public MetaDataImpl(Class<?>... classes) {
        // classes needs at least one element: the first one's loader becomes the registry's
        // loader, and an empty array fails here with ArrayIndexOutOfBoundsException.
        this(classes[0].getClassLoader());
        resolveClasses(classes);
    }

    private void resolveClasses(Class<?>... classes) {
        for (Class<?> clazz : classes) {
            resolve(clazz);
        }
    }

    public MetaDataImpl(ClassLoader loader) {
        this.loader = loader;
    }

    public void rememberClass(ClassMetaDataImpl cmd) {
        fullyQualifiedName2ClassMetadata.put(cmd.getQualifiedName(), cmd);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClassMetaData getClassFromInstance(Object pc) {
        // Objects that report their own metadata are asked first; otherwise the exact runtime
        // class name is looked up, so pc must be non-null and an unregistered subclass yields
        // null.
        if (pc instanceof HasClassMetaData) {
            return ((HasClassMetaData) pc).getClassMetaData();
        }
        return fullyQualifiedName2ClassMetadata.get(pc.getClass().getName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClassMetaDataImpl getClassByEntityName(String entityName) {
        return getEntityName2ClassMetadata().get(entityName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClassMetaDataImpl getClassByQualifiedName(String qualifiedName) {
        return fullyQualifiedName2ClassMetadata.get(qualifiedName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ClassMetaDataImpl> getAllClassesSorted() {
        ArrayList<ClassMetaDataImpl> list = new ArrayList<ClassMetaDataImpl>();
        list.addAll(getEntityName2ClassMetadata().values());
        // Example: root A (depth 1), B extends A (2), C extends B (3) sort as A, B, C;
        // Collections.sort is stable, so equal depths keep the HashMap's unspecified order.
        Collections.sort(list, new Comparator<ClassMetaDataImpl>() {
            @Override
            /** Compare by depth of entity inheritance; shallower classes come first. */
            public int compare(ClassMetaDataImpl o1, ClassMetaDataImpl o2) {
                return inheritanceDepth(o1) - inheritanceDepth(o2);
            }

            /** Length of the persistent superclass chain, counting the class itself. */
            private int inheritanceDepth(ClassMetaDataImpl cmd) {
                if (cmd.getPersistentSuperClass() == null) {
                    return 1;
                } else {
                    return 1 + inheritanceDepth(cmd.getPersistentSuperClass());
                }
            }

        });
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ClassMetaDataImpl> getAllClassesUnsorted() {
        return new ArrayList<ClassMetaDataImpl>(getEntityName2ClassMetadata().values());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClassMetaDataImpl resolveClassByQualifiedName(String className) throws ClassNotFoundException {
        if (className == null) {
            return null;
        }
        ClassMetaDataImpl cmd = getClassByQualifiedName(className);
        if (cmd != null) {
            return cmd;
        }
        // Loads and initializes the class through this registry's loader; an embeddable class then
        // yields null and is not stored.
        Class<?> clazz = Class.forName(className, true, loader);
        if (MetaDataUtils.isEmbeddable(clazz)) {
            return null;
        }
        try {
            // A PersistenceException from the check passes through unchanged, while any other
            // exception is wrapped in one.
            MetaDataUtils.throwIfNotPersistenceCapable(clazz);
        } catch (PersistenceException e) {
            throw e;
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return addClass(clazz);
    }

    @Override
    public ClassMetaDataImpl resolve(Class<?> clazz) {
        if (clazz == null) {
            return null;
        }
        ClassMetaDataImpl cmd = getClassByQualifiedName(clazz.getName());

        if (cmd != null) {
            return cmd;
        }

        // The thread's context loader is set to the class's own loader and restored afterwards
        // even if decoding fails; addClass switches it to the registry loader for the decoding
        // step itself.
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(clazz.getClassLoader());
        try {
            return addClass(clazz);
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    /**
     * Verifies metadata doesn't contain entity name clashes.
     */
    public void verify() {
        getEntityName2ClassMetadata();
    }

    /**
     * Adds the supplied {@link java.lang.Class} to the meta data for use at runtime.
     */
    private ClassMetaDataImpl addClass(Class<?> clazz) {
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        ClassMetaDataImpl cmd;
        try {
            cmd = deserializeClassMetadata(manager, clazz);
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
        // Attached before rememberClass, so the stored entry already carries the runtime class
        // that the entity-name index later reads.
        cmd.setRuntimeInfo(clazz);
        rememberClass(cmd);
        return cmd;
    }

    protected static ClassMetaDataImpl deserializeClassMetadata(MetadataManager manager, Class<?> clazz) {
        try {
            // Invokes the class's static _vjpaGetMarshalledMetaData with no target, decodes the
            // returned Base64 text to bytes and parses them with ClassMetaDataImpl.deserialize;
            // invocation and IO failures become unchecked RuntimeException.
            final String base64EncodedMetaData = (String) ReflectionUtil.method(clazz, "_vjpaGetMarshalledMetaData").invoke(
                    null);
            final byte[] buffer = Base64.decode(base64EncodedMetaData);
            return ClassMetaDataImpl.deserialize(manager, buffer);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Map<String, ClassMetaDataImpl> getEntityName2ClassMetadata() {
        if (entityName2ClassMetadata != null) {
            return entityName2ClassMetadata;
        }
        Map<String, ClassMetaDataImpl> index = new HashMap<String, ClassMetaDataImpl>();
        for (ClassMetaDataImpl cmd : fullyQualifiedName2ClassMetadata.values()) {
            // A class without an entity name gets its simple class name stored back on it; a
            // runtime class that is not a Class cannot supply one and fails the build.
            if (cmd.getEntityName() == null) {
                if (!(cmd.getRuntimeClass() instanceof Class)) {
                    throw new PersistenceException("internal error");
                }
                cmd.setEntityName(((Class<?>) cmd.getRuntimeClass()).getSimpleName());
            }
            String entityName = cmd.getEntityName();
            // Example: com.a.Order and com.b.Order, both unnamed, both map to Order, so the second
            // one met fails the whole build; verify relies on this check.
            if (index.containsKey(entityName)) {
                throw new PersistenceException("Two entities with the same name '" + entityName
                        + "' defined. Check your persistence.xml and referenced mapping-file(s).");
            }
            index.put(entityName, cmd);
        }
        entityName2ClassMetadata = index;
        return entityName2ClassMetadata;
    }

    /**
     * Lets the decoder fetch metadata for referenced classes: metadata resolves or registers them,
     * wrapping ClassNotFoundException in PersistenceException; resolve and isEntity are not
     * supported.
     */
    private class OurManager implements MetadataManager {
        @Override
        public void resolve(ClassMetaDataImpl cm) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ClassMetaDataImpl metadata(String className) {
            try {
                return resolveClassByQualifiedName(className);
            } catch (ClassNotFoundException e) {
                throw new PersistenceException(e);
            }
        }

        @Override
        public boolean isEntity(String className) {
            throw new UnsupportedOperationException();
        }

    }

}
