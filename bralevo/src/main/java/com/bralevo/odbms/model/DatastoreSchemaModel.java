package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.net.IndexDescription;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the schema metadata (classes, fields and indexes) of the datastore
 * identified by a DatastoreInfo, together with caches of the datastore
 * objects and index descriptions read for it.
 */
public final class DatastoreSchemaModel {
    /**
     * Runtime controlled logging constants.
     */
    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = DatastoreSchemaModel.class.getName();

    /* A global mapping for name -> class */
    private final Map<String, DatastoreSchemaClass> _classes = new HashMap<String, DatastoreSchemaClass>();

    /* A global mapping for loid -> class | field */
    private final Map<Long, Object> _loids = new HashMap<Long, Object>();

    /* Index map for all indexes in this datastore */
    private final Set<SchemaIndex> _indexes = new HashSet<SchemaIndex>();

    /*
     * A global mapping for loid to databaseobject for user classes and fields
     */
    private Map<Long, DatastoreObject> loidsToDatastoreObjectCache = new HashMap<Long, DatastoreObject>();

    private Map<DatastoreLoid, List<IndexDescription>> indexesCache = new HashMap<DatastoreLoid, List<IndexDescription>>();

    /*
     * A unique identifier for this model.
     */
    private final DatastoreInfo _id;

    /**
     * A reference count for this model
     */
    private volatile int _referenceCount;
    private boolean _isUTF8Database = true;

    /**
     * Constructs a new, empty global schema model for a given database.
     */
    public DatastoreSchemaModel(DatastoreInfo id) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "DatastoreSchemaModel", id);
        _id = id;

        /*
         * Populate the global loid store with core classes.
         */
        for (int i = 0; i < SystemSchemaClass.CLASSES.length; i++) {
            // The core system and primitive classes go only into the LOID map, not into _classes.
            // getSchemaClass(long) and contains find them, but getSchemaClass(String) and
            // getClassNames do not.
            _loids.put(new Long(SystemSchemaClass.CLASSES[i].getLOID()),
                    SystemSchemaClass.CLASSES[i]);
        }
        for (int i = 0; i < PrimitiveSchemaClass.CLASSES.length; i++) {
            _loids.put(new Long(PrimitiveSchemaClass.CLASSES[i].getLOID()),
                    PrimitiveSchemaClass.CLASSES[i]);
        }

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "DatastoreSchemaModel");
    }

    /* Refresh the cache with latest values */
    public void cacheDSOS(DatastoreObject[] dsos) {
        for (int i = 0; i < dsos.length; i++) {
            DatastoreObject dso = dsos[i];
            // A later object with the same LOID replaces the earlier one. A null element throws
            // NullPointerException, and the elements before it stay cached.
            loidsToDatastoreObjectCache.put(new Long(dso.getLOID()), dso);
        }

    }

    public void cacheDSO(DatastoreObject dso) {
        loidsToDatastoreObjectCache.put(new Long(dso.getLOID()), dso);
    }

    public void cacheIndex(long clsLoid, IndexDescription indexInfo) {
        // The lookup and the insert build separate DatastoreLoid keys, so a hit depends on
        // DatastoreLoid comparing by value.
        List<IndexDescription> indexesForClass = indexesCache.get(new DatastoreLoid(clsLoid));

        if (indexesForClass == null) {
            indexesForClass = new LinkedList<IndexDescription>();
            // Index lists only grow, with no duplicate check. Caching the same description twice
            // for one class stores it twice.
            indexesForClass.add(indexInfo);
            indexesCache.put(new DatastoreLoid(clsLoid), indexesForClass);
        } else
            indexesForClass.add(indexInfo);
    }

    public void cacheIndexes(long clsLoid, List<IndexDescription> indexInfos) {
        // A null list throws NullPointerException. An empty list caches nothing, so the class
        // still has no entry in indexesCache.
        for (IndexDescription info : indexInfos)
            cacheIndex(clsLoid, info);
    }

    public DatastoreInfo getDatastoreInfo() {
        return _id;
    }

    /**
     * @return The number of references to this model
     */
    public int getReferenceCount() {
        return _referenceCount;
    }

    /**
     * Increments the reference count on the model.
     */
    public void incrementReferenceCount() {
        _referenceCount++;
    }

    /**
     * Decrements the reference count on the model.
     *
     * @return True if the reference count is 0.
     */
    public boolean decrementReferenceCount() {
        // Returns true only when this call brings the count to exactly zero. A further decrement
        // makes the count negative and returns false.
        _referenceCount--;
        return _referenceCount == 0;
    }

    /**
     * @return The schema for the supplied class.
     */
    public DatastoreSchemaClassImpl getSchemaClass(String name) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "getSchemaClass", name);
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "getSchemaClass");
        // Returns null for unknown names and for the seeded core classes, which are keyed only by
        // LOID.
        return (DatastoreSchemaClassImpl) _classes.get(name);
    }

    /**
     * @return The DatastoreSchemaClass instance associated with the supplied
     * loid.
     */
    public DatastoreSchemaClass getSchemaClass(long loid) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "getSchemaClass", DatastoreLoid.asString(loid));
        // _loids holds both classes and fields. A LOID that maps to a field returns null. An
        // unknown LOID returns null.
        Object obj = _loids.get(new Long(loid));
        if (obj != null && !(obj instanceof DatastoreSchemaClass)) {
            obj = null;
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "getSchemaClass", obj);
        return (DatastoreSchemaClass) obj;
    }

    /**
     * @return The field associated with the supplied loid, or null if there
     * is none.
     */
    public DatastoreSchemaFieldImpl getSchemaField(long loid) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "getSchemaField", DatastoreLoid.asString(loid));
        Object obj = _loids.get(new Long(loid));
        // A class LOID yields null here rather than an exception.
        if ((obj != null) && (obj instanceof DatastoreSchemaFieldImpl)) {
            return (DatastoreSchemaFieldImpl) obj;
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "getSchemaField");
        return null;
    }

    public boolean contains(long loid) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "contains", DatastoreLoid.asString(loid));
        // True for field LOIDs as well as class LOIDs, including the core classes seeded by the
        // constructor.
        boolean result = _loids.containsKey(new Long(loid));
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "contains", new Boolean(result));
        return result;
    }

    /**
     * Adds all the classes in the supplied array to this model.
     */
    public void addAll(DatastoreSchemaClassImpl[] classes) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "addAll");
        for (int i = 0; i < classes.length; i++) {
            add(classes[i]);
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "addAll");
    }

    /**
     * Adds the supplied class to this model.
     */
    public void add(DatastoreSchemaClassImpl cls) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "addClass");
        // Classes are deduplicated by name, so a second class with the same name is ignored even
        // if its LOID differs. The early check also ends the recursion when a field's class or
        // domain leads back to a class already added.
        if (!_classes.containsKey(cls._name)) {  // do nothing if class already in model
            _classes.put(cls._name, cls);
            _loids.put(new Long(cls.getLOID()), cls);
            cls.setSchemaModel(this);

            /* Add all superclasses of this class */
            Iterator<SchemaClass> iter = cls._superClasses.iterator();
            while (iter.hasNext()) {
                // Superclasses must be DatastoreSchemaClassImpl, or the cast throws
                // ClassCastException.
                add(((DatastoreSchemaClassImpl) iter.next()));
            }

            /* Finally add all the fields of this class */
            Iterator<AbstractSchemaField> fieldIter = cls._fields.iterator();
            while (fieldIter.hasNext()) {
                // Each field add also pulls in the field's base field, its owning class and its
                // domain class.
                add(((DatastoreSchemaFieldImpl) fieldIter.next()));
            }
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "addClass");
    }

    /**
     * Removes the supplied class from this model.
     */
    public void remove(DatastoreSchemaClassImpl cls) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "removeClass", cls);
        if (_classes.containsKey(cls._name)) {
            _classes.remove(cls._name);
            // Fields and subclasses are removed with the class. Superclasses, base fields and
            // domain classes stay in the model.
            _loids.remove(new Long(cls.getLOID()));

            /* Remove all the fields of this class */
            Iterator<AbstractSchemaField> iter = cls._fields.iterator();
            while (iter.hasNext()) {
                remove(((DatastoreSchemaFieldImpl) iter.next()));
            }

            /* Remove all subclasses of this class too! */
            long[] subclasses = cls.getSubClasses();
            for (int i = 0; i < subclasses.length; i++) {
                // Subclasses are looked up by LOID, and any not in the model are skipped. This
                // also stops the recursion once a subclass has already been removed.
                DatastoreSchemaClassImpl subclass = (DatastoreSchemaClassImpl) _loids.get(new Long(subclasses[i]));
                if (subclass != null)
                    remove(subclass);
            }
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "removeClass");
    }

    /**
     * Adds the supplied field to this model.
     */
    public void add(DatastoreSchemaFieldImpl field) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "addField", field);
        // Fields are deduplicated by LOID. The entry is put before the recursion, so cycles
        // through the base field, class or domain end here.
        if (!_loids.containsKey(new Long(field.getLOID()))) {
            _loids.put(new Long(field.getLOID()), field);
            if ((field._baseField != null) && (field._baseField != field))
                add((DatastoreSchemaFieldImpl) field._baseField);
            if (field._class != null)
                add((DatastoreSchemaClassImpl) field._class);
            if (field._domain != null) {
                // Only domains that are DatastoreSchemaClassImpl are added to the model.
                if (field._domain instanceof DatastoreSchemaClassImpl) {
                    add((DatastoreSchemaClassImpl) field._domain);
                }
            }
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "addField");
    }

    /**
     * Removes the supplied field from this model.
     */
    void remove(DatastoreSchemaFieldImpl field) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "removeField", field);
        // An unknown LOID is a no-op. The owning class keeps the field in its own list.
        if (_loids.containsKey(new Long(field.getLOID()))) {
            _loids.remove(new Long(field.getLOID()));
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "removeField");
    }

    /**
     * Updates the class in the global model and map
     *
     * @param cls     The new class
     * @param oldName The old name of the class
     */
    void updateClass(DatastoreSchemaClass cls, String oldName) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "updateClass", new Object[]{cls, oldName});

        /* Remove old class name and enter new one */
        _classes.remove(oldName);
        // Only the name key changes. The LOID entry still points at the object stored earlier for
        // that LOID.
        _classes.put(cls.getName(), cls);

        if (LOGGING)
            LOGGER.exiting(LOGNAME, "updateClass");

    }

    /**
     * Returns the cached DatastoreObject for a given LOID
     *
     * @return the cached DatastoreObject or null if none associated with that
     * LOID
     */
    public DatastoreObject getCachedDatastoreObject(long loid) {
        return loidsToDatastoreObjectCache.get(new Long(loid));
    }

    /**
     * Returns the cached Indexes for a given ClassLoid
     *
     * @param clsLoid the loid of the class for which to find indexes
     * @return the cached Indexes or null if none associated with that
     * Class LOID
     */
    public List<IndexDescription> getCachedDatastoreIndexes(long clsLoid) {
        List<IndexDescription> indexesForClass = indexesCache.get(new DatastoreLoid(clsLoid));
        /*
         * null has two meanings: Class does not exist, which can only be found out by our caller
         * Class exists, but there are no indexes
         * If the class exists, create an empty List so our invoker knows its a 'no indexes' result
         */
        if ((indexesForClass == null) && (getCachedDatastoreObject(clsLoid) != null))
            indexesForClass = new LinkedList<IndexDescription>();

        // A class that is cached but has no indexes gets a fresh empty list on each call. Adding
        // to that list does not reach the cache.
        return indexesForClass;
    }

    /**
     * Evict a cached DatastoreObject for a given Object
     */
    public void releaseCached(DatastoreObject obj) {
        loidsToDatastoreObjectCache.remove(new Long(obj.getLOID()));
        // Evicting an object also drops any index list cached under the same LOID.
        indexesCache.remove(new DatastoreLoid(obj.getLOID()));
    }

    /**
     * Removes all objects from cache
     */
    public void evictCacheAll() {
        // The maps are replaced, not cleared. Lists already returned by getCachedDatastoreIndexes
        // stay with their holders. The schema maps and _indexes are not affected.
        loidsToDatastoreObjectCache = new HashMap<Long, DatastoreObject>();
        indexesCache = new HashMap<DatastoreLoid, List<IndexDescription>>();
    }

    /**
     * @return An array containing the names of all the classes in this
     * model.
     */
    public String[] getClassNames() {
        // The order follows HashMap iteration, not insertion order.
        String[] n = new String[_classes.size()];
        int i = 0;
        for (Iterator<String> iter = _classes.keySet().iterator(); iter.hasNext();) {
            n[i++] = iter.next();
        }
        return n;
    }

    public boolean isUTF8Database() {
        return _isUTF8Database;
    }

    public void setIsUTF8Database(boolean b) {
        this._isUTF8Database = b;
    }

    /**
     * Gives all indexes available to this Datastore
     *
     * @return A collection of all indexes available
     */
    public Collection<SchemaIndex> getAllIndexes() {
        // This is the live set, so changes made through it change this model's indexes.
        return _indexes;
    }

    /**
     * Add an index that is available in this Datastore
     *
     * @param index The index to add(a {@link SchemaIndex} object)
     * @return <tt>true</tt> if this Datastore did not already share
     * the specified index
     */
    public boolean addIndex(SchemaIndex index) {
        // Duplicates are detected through SchemaIndex equals and hashCode.
        return _indexes.add(index);
    }

    /**
     * Add all the indexes that are available in this Datastore
     *
     * @param indexes A collection of indexes to add(a collection of {@link SchemaIndex} objects)
     * @return <tt>true</tt> if any of the specified indexes was added
     */
    public boolean addIndexes(Collection<SchemaIndex> indexes) {
        return _indexes.addAll(indexes);
    }

    /**
     * Remove an index that is available in this Datastore
     *
     * @param index The index to remove(a {@link SchemaIndex} object)
     * @return <tt>true</tt> if this Datastore shared the specified index
     */
    public boolean removeIndex(SchemaIndex index) {
        return _indexes.remove(index);
    }

    /**
     * Remove all the indexes that are available in this Datastore
     *
     * @param indexes A collection of indexes to remove(a collection of {@link SchemaIndex} objects)
     * @return <tt>true</tt> if any of the specified indexes was removed
     */
    public boolean removeIndexes(Collection<SchemaIndex> indexes) {
        return _indexes.removeAll(indexes);
    }

    /**
     * @return The server protocol version for this datastore.
     */
    public int getServerProtocolVersion() {
        return _id.getServerProtocolVersion();
    }

}
