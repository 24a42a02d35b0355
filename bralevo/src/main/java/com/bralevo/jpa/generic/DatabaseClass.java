package com.bralevo.jpa.generic;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.persistence.EntityManagerFactory;

/**
 * Generic abstract DatabaseClass.
 */
public abstract class DatabaseClass implements Type {
    /**
     * Registry of classes per EntityManagerFactory. The weak keys let a factory's entry go once
     * the factory is no longer strongly reachable elsewhere. WeakHashMap is not thread-safe, so
     * every access here synchronizes on this map.
     */
    private static Map<EntityManagerFactory, Map<String, DatabaseClass>> allClassesByName = new WeakHashMap<EntityManagerFactory, Map<String, DatabaseClass>>();

    /**
     * Registers a class scoped to its EntityManagerFactory.
     * Allows name lookup.
     * The EntityManagerFactory scope MUST not be null (not nullsafe).
     *
     * @param emf        The EntityManagerFactory scope.
     * @param name       The name of the class.
     * @param dbCLass    The DatabaseClass to register for the key.
     */
    protected static void addClassMapping(EntityManagerFactory emf, String name, DatabaseClass dbCLass) {
        // The lock makes the get-then-put atomic. Without it, two first registrations for one
        // factory could each create a scope map, and one of them would be lost.
        synchronized (allClassesByName) {
            // A later registration under the same name replaces the earlier class. HashMap also
            // accepts a null name as a key.
            Map<String, DatabaseClass> scopedMap = allClassesByName.get(emf);
            if (scopedMap == null) {
                scopedMap = new HashMap<String, DatabaseClass>();
                allClassesByName.put(emf, scopedMap);
            }
            // put mapping
            scopedMap.put(name, dbCLass);
        }
    }

    /**
     * All class mappings by name for a given EntityManagerFactory. The
     * EntityManagerFactory is the scope and is assumed to not be null (not nullsafe).
     *
     * @param emf        The EntityManagerFactory that scopes the returned map.
     *
     * @return A map of name&lt;-&gt;DatabaseClass mappings for a EntityManagerFactory, or null if none.
     */
    protected static Map<String, DatabaseClass> getClassMapping(EntityManagerFactory emf) {
        // Returns a copy of the scope map taken under this lock. Registrations made after this
        // call do not show up in it, so callers can read it outside this lock.
        synchronized (allClassesByName) {
            Map<String, DatabaseClass> scopedMap = allClassesByName.get(emf);
            return (scopedMap == null) ? null : new HashMap<String, DatabaseClass>(scopedMap);
        }
    }

    /**
     * Get all the DatabaseClass instances available for a EntityManagerFactory scope.
     *
     * @param scope        The scope of the call, an EntityManagerFactory.
     * 
     * @return An array of {@link DatabaseClass} instances for the EntityManagerFactory scope.
     */
    public static DatabaseClass[] getAllClasses(EntityManagerFactory scope) {
        // WeakHashMap accepts a null key, so without this check a null scope would quietly look up
        // a null-keyed entry.
        if (scope == null) {
            throw new IllegalArgumentException("'scope' must not be null");
        }
        final Map<String, DatabaseClass> scopedMap = getClassMapping(scope);
        // An unknown scope gives an empty array, never null.
        if (scopedMap == null) {
            return new DatabaseClass[0];
        } else {
            // The array follows HashMap iteration order, which is neither sorted nor registration
            // order.
            return scopedMap.values().toArray(new DatabaseClass[scopedMap.size()]);
        }
    }

    /**
     * Get the DatabaseClass registered under the given name in a scope.
     *
     * @param name  The registered name of the class.
     * @param scope The EntityManagerFactory scope; must not be null.
     * @return The DatabaseClass, or null if not found.
     */
    public static DatabaseClass forName(String name, EntityManagerFactory scope) {
        if (scope == null) {
            throw new IllegalArgumentException("'scope' must not be null");
        }
        Map<String, DatabaseClass> scopedMap = getClassMapping(scope);
        if (scopedMap == null) {
            // An unknown scope and an unknown name both return null, so callers cannot tell them
            // apart.
            return null;
        } else {
            return scopedMap.get(name);
        }
    }

    /**
     * Get all the DatabaseClass instances given a scope and a package name.
     * Classes whose fully qualified name starts with the package name are returned.
     * Neither the package name nor the scope may be null.
     *
     * @param packageName The name of a package.
     * @param scope       The EntityManagerFactory scope.
     *
     * @return The matching classes.
     */
    public static DatabaseClass[] forPackage(String packageName, EntityManagerFactory scope) {
        if (scope == null) {
            throw new IllegalArgumentException("'scope' must not be null");
        }
        // trim() is used only for the blank check. Matching uses the name as given, including any
        // surrounding spaces.
        if ((packageName == null) || (packageName.trim().length() == 0))  {
            throw new IllegalArgumentException("'packageName' must not be null or empty");
        }
        final ArrayList<DatabaseClass> result = new ArrayList<DatabaseClass>();
        // The trailing dot keeps "com.foo" from matching "com.foobar.Baz" while it still matches
        // "com.foo.Bar". Sub-packages also match, e.g. "com.foo.sub.Baz".
        if (!packageName.endsWith(".")) {
            packageName += ".";
        }
        final Map<String, DatabaseClass> classes = getClassMapping(scope);
        // The arguments are validated first, so invalid input throws even for a scope with no
        // classes.
        if (classes == null) {
            return new DatabaseClass[0];
        } else {
            for (DatabaseClass clazz : classes.values()) {
                if (clazz.getFullyQualifiedName().startsWith(packageName)) {
                    result.add(clazz);
                }
            }        
        }
        return result.toArray(new DatabaseClass[result.size()]);
    }

    /**
     * Get an array of DatabaseClasses that have declared field names that match the 
     * incoming fieldName reference.
     *
     * @param fieldName The field name to look for.
     * @param scope     The EntityManagerFactory scope.
     *
     * @return The matching classes.
     */
    public static DatabaseClass[] forDeclaredField(String fieldName, EntityManagerFactory scope) {
        if (scope == null) {
            throw new IllegalArgumentException("'scope' must not be null");
        }
        if ((fieldName == null) || (fieldName.trim().length() == 0))  {
            throw new IllegalArgumentException("'fieldName' must not be null or empty");
        }
        final ArrayList<DatabaseClass> result = new ArrayList<DatabaseClass>();
        final Map<String, DatabaseClass> classes = getClassMapping(scope);
        if (classes == null) {
            return new DatabaseClass[0];
        } else {
            for (DatabaseClass clazz : classes.values()) {
                // Only getDeclaredFields() is searched; fields of getSuperclass() are not checked
                // here. The break adds each class at most once.
                for (DatabaseField fld : clazz.getDeclaredFields()) {
                    // Exact, case-sensitive comparison against the untrimmed fieldName.
                    if (fld.getName().equals(fieldName)) {
                        result.add(clazz);
                        break;
                    }
                }
            }
        }
        return result.toArray(new DatabaseClass[result.size()]);
    }
    
    /**
     * Get the name of the class.
     *
     * @return The name of this class.
     */
    public abstract String getName();

    /**
     * Get the fully qualified name of the class.
     *
     * @return Fully qualified name.
     */
    public abstract String getFullyQualifiedName();

    /**
     * Get the superclass of the class.
     * @return The superclass.
     */
    public abstract DatabaseClass getSuperclass();

    /**
     * Get any subclasses that are supported in the schema.
     * @return Subclasses.
     */
    public abstract DatabaseClass[] getSubclasses();

    /**
     * Returns an array of DatabaseClass classes that are used within
     * the object model of this instance.
     * 
     * @return    An array of DatabaseClass instances.
     */
    public abstract DatabaseClass[] getUsedBy();

    /**
     * Get the DatabaseField declared in the class.
     *
     * @return An array of DatabaseField instances.
     *
     * @see {@link DatabaseField}.
     */
    public abstract DatabaseField[] getDeclaredFields();

    /**
     * Create a {@link DatabaseObject} instance from the class metadata.
     *
     * @return DatabaseObject instance.
     *
     * @see {@link DatabaseObject}.
     */
    public abstract DatabaseObject newInstance();

    /**
     * Returns true if this class object represents a class or interface 
     * that is the same type as, or a super-type of, the class represented 
     * by the specified parameter.
     * 
     * @param type2
     * @return True if an assignable type.
     */
    public abstract boolean isAssignableFrom(DatabaseClass type2);

    public abstract boolean isInterface();

    public abstract boolean isArray();

    /**
     * Gets the DatabaseField specified by the given name in this DatabaseClass.
     *
     * @param fieldName The name of the field.
     * 
     * @return DatabaseField if found.
     *
     * @see {@link DatabaseField}.
     */
    public abstract DatabaseField getDeclaredField(String fieldName);
}
