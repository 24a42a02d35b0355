/*
 * Holds user schema classes by name, plus a separate map from arbitrary keys to classes. add
 * registers a class and then recursively pulls in its superclasses and the user classes used as
 * field domains, so the model closes over those references. validate fails with one ModelException
 * listing each class not yet synchronized.
 */
package com.bralevo.odbms.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class UserSchemaModel {

    private static final String LOGNAME = UserSchemaModel.class.getName();

    /**
     * Hashtable rejects null keys and values, so a class with a null name cannot be stored.
     */
    private final Map<String, UserSchemaClass> _classes = new Hashtable<String, UserSchemaClass>();
    private final Map<Object, UserSchemaClass> _associations = new Hashtable<Object, UserSchemaClass>();

    public Collection<UserSchemaClass> getClasses() {
        return _classes.values();
    }

    public UserSchemaClass getSchemaClass(String name) {
		return _classes.get(name);
    }

    public void validate() {

        Set<UserSchemaClass> unsynched = new HashSet<UserSchemaClass>();
        for (UserSchemaClass usc : _classes.values()) {
            if (!usc.isSynchronized()) {
                unsynched.add(usc);
            }
        }
        if (!unsynched.isEmpty()) {
            StringBuilder sb = new StringBuilder("The following classes were not synchronized:");
            for (UserSchemaClass userSchemaClass : unsynched) {
                sb.append("\n").append(userSchemaClass.getName());
            }
            // All unsynchronized names are gathered first so that a single exception reports them
            // together, one per line.
            throw PackageHelper.logException(LOGNAME, "validate", new ModelException("FATAL_SCHEMA_INVALID", new Object[]{sb.toString()}));
        }
    }

    public void associateSchemaClass(Object key, UserSchemaClass cls) {
        _associations.put(key, cls);
    }

    public UserSchemaClass getAssociatedSchemaClass(Object key) {
        return _associations.get(key);
    }

    public int size() {
		return _classes.size();
	}

	boolean contains(UserSchemaClass cls) {
		return _classes.containsKey(cls.getName());
	}

	void add(UserSchemaClass cls) {

		if (_classes.containsKey(cls.getName())) {
            throw PackageHelper.logException(LOGNAME, "add", new ModelException("CLASS_EXISTS", new Object[]{cls.getName()}));
		} else {
			// The class is stored before its references are followed, so a cycle, such as a field
			// whose domain is its own class, stops at the containsKey check instead of recursing
			// forever.
			_classes.put(cls.getName(), cls);

			for (SchemaClass superclass : cls._superClasses) {
				if (!_classes.containsKey(superclass.getName())) {
					// Only names not yet present are added, so the recursion never trips the
					// CLASS_EXISTS check; each superclass must be a UserSchemaClass or the cast
					// fails.
					add((UserSchemaClass)superclass);
				}
			}

			for (Iterator fieldIterator = cls._fields.iterator(); fieldIterator.hasNext();) {
				AbstractSchemaField field = (AbstractSchemaField)fieldIterator.next();
				if ((field.getDomain() instanceof UserSchemaClass) && !_classes.containsKey(field.getDomain().getName())) {
					add((UserSchemaClass)field.getDomain());
				}
			}
		}
	}

}
