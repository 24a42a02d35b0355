/*
 * Exposes one persistent entity's metadata as a generic DatabaseClass bound to an
 * EntityManagerFactory. The constructor registers the instance in that factory's class mapping.
 * getSuperclass, getSubclasses and getUsedBy find related classes through that same registry, so
 * their results depend on which classes have been constructed by the time of the call. Declared
 * fields, subclasses and users are computed lazily, once, and cached in volatile arrays. The
 * hierarchy check and equality compare ClassMetaData objects by identity.
 */
package com.bralevo.jpa.core.generic;

import com.bralevo.jpa.generic.DatabaseClass;
import com.bralevo.jpa.generic.DatabaseField;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.metadata.ClassMetaData;

import java.util.ArrayList;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

public class DatabaseClassImpl extends DatabaseClass {

    /**
     * The identity of this metadata object is what equals, hashCode, isAssignableFrom and
     * getSubclasses compare.
     */
    private final ClassMetaData cmd;
    private final EntityManagerFactory emf;
    // NOTE: need to be volatile for DCL
    private volatile DatabaseFieldImpl[] declaredFields;
    private volatile DatabaseClass[] subclasses;
    private volatile DatabaseClass[] usedBy;

    public DatabaseClassImpl(ClassMetaData cmd, EntityManagerFactory emf) {
        this.cmd = cmd;
        this.emf = emf;
        // Registers this instance under its qualified name, the same kind of key that
        // getSuperclass later passes to DatabaseClass.forName.
        DatabaseClass.addClassMapping(emf, cmd.getQualifiedName(), this);
    }

    @Override
    public String getName() {
        return cmd.getEntityName();
    }

    @Override
    public String getFullyQualifiedName() {
        // The auxiliary info carries a "JPA:" prefix that is cut off, so "JPA:a.b.Order" yields
        // "a.b.Order".
        return cmd.getUserSchemaClass().getAuxiliaryInfo().substring("JPA:".length());
    }

    @Override
    public DatabaseClass getSuperclass() {
        ClassMetaData superClass = cmd.getPersistentSuperClass();
        if (superClass != null) {
            return DatabaseClass.forName(superClass.getQualifiedName(), emf);
        }
        return null;
    }

    @Override
    public DatabaseClass[] getSubclasses() {
        // The field is checked once without the lock and again inside it, so a single thread
        // builds the array and later calls return the cached result without locking.
        if (subclasses == null) {
            synchronized (this) {
                if (subclasses == null) {
                    ArrayList<DatabaseClass> result = new ArrayList<DatabaseClass>();
                    for (DatabaseClass clazz: DatabaseClass.getAllClasses(emf)) {
                        // Only direct subclasses qualify: a class is kept when its persistent
                        // superclass is this very metadata object, so grandchildren are not
                        // returned.
                        if (((DatabaseClassImpl)clazz).cmd.getPersistentSuperClass() == cmd) {
                            result.add(clazz);
                        }
                    }
                    subclasses = result.toArray(new DatabaseClass[result.size()]);
                }
            }
        }
        return subclasses;
    }

    @Override
    public DatabaseClass[] getUsedBy() {
        if (usedBy == null) {
            synchronized (this) {
                if (usedBy == null) {
                    ArrayList<DatabaseClass> result = new ArrayList<DatabaseClass>();
                    for (DatabaseClass clazz: DatabaseClass.getAllClasses(emf)) {
                        for (AttributeMetaData amd: ((DatabaseClassImpl)clazz).cmd.getDeclaredAttributes()) {
                            // An attribute refers to this class when its type, its element or key
                            // type, or its map value type is this instance, compared by identity.
                            if (amd.getType() == this
                                || amd.getValueOrKeyType() == this
                                || amd.getValueType() == this) {

                                result.add(clazz);
                                // Stopping at the first matching attribute lists a class once even
                                // if several of its attributes refer here; a class that refers to
                                // itself is included.
                                break;
                            }
                        }
                    }
                    usedBy = result.toArray(new DatabaseClass[result.size()]);
                }
            }
        }
        return usedBy;
    }

    @Override
    public DatabaseFieldImpl[] getDeclaredFields() {
        if (declaredFields == null) {
            synchronized (this) {
                if (declaredFields == null) {
                    AttributeMetaData[] amds = cmd.getDeclaredAttributes();
                    DatabaseFieldImpl[] flds = new DatabaseFieldImpl[amds.length];
                    // One wrapper per attribute from getDeclaredAttributes, kept in metadata
                    // order.
                    for (int i = 0; i < amds.length; i++) {
                        flds[i] = new DatabaseFieldImpl(this, amds[i]);
                    }
                    declaredFields = flds;
                }
            }
        }
        return declaredFields;
    }

    @Override
    public DatabaseObjectImpl newInstance() {
        // Creation is delegated to the metadata's factory, and the cast requires that factory to
        // produce DatabaseObjectImpl instances.
        return ((DatabaseObjectImpl)cmd.getFactory()._vjpaCreate());
    }

    @Override
    public boolean isAssignableFrom(DatabaseClass other) {
        if (other == null) {
            throw new NullPointerException();
        }
        // Walks up from other and returns true if other or any ancestor shares this metadata. With
        // C extends B extends A, A.isAssignableFrom(C) misses on C, misses on B, then matches A.
        if (((DatabaseClassImpl)other).cmd == cmd) {
            return true;
        }
        for (DatabaseClass superClass = other.getSuperclass(); superClass != null; superClass = superClass.getSuperclass()) {
            if (((DatabaseClassImpl)superClass).cmd == cmd) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isInterface() {
        return false;
    }

    @Override
    public boolean isArray() {
        return false;
    }

    @Override
    public String toString() {
        // Produces text such as "Order extends Base {id: long; items: List<Item>; }", using each
        // field's getTypeName.
        StringBuilder sb = new StringBuilder(getName());
        DatabaseClass superClass = getSuperclass();
        if (superClass != null) {
            sb.append(" extends ");
            sb.append(superClass.getName());
        }
        sb.append(" {");
        DatabaseField[] flds = getDeclaredFields();
        for (int i = 0; i < flds.length; i++) {
            sb.append(flds[i].getName());
            sb.append(": ");
            sb.append(flds[i].getTypeName());
            sb.append("; ");
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        return cmd.hashCode();
    }

    public ClassMetaData getMetaData() {
        return cmd;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof DatabaseClass) {
            // isArray is false on every DatabaseClassImpl, so in practice equality comes down to
            // metadata identity.
            return cmd == ((DatabaseClassImpl) other).cmd && isArray() == ((DatabaseClassImpl) other).isArray();
        }
        return false;
    }

    @Override
    public DatabaseField getDeclaredField(String fieldName) {
        if (fieldName == null) {
            throw new NullPointerException("Passed 'fieldName' was null.");
        }
        DatabaseField[] flds = getDeclaredFields();
        // This is a linear search over the declared fields; an unknown name raises
        // PersistenceException rather than returning null.
        for (DatabaseField field: flds) {
            if (fieldName.equals(field.getName())) {
                return field;
            }
        }
        throw new PersistenceException("'" + fieldName + "' is not a declared field of class '" + getName() + "'");
    }
}
