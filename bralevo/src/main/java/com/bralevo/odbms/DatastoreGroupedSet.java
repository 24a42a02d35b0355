/*
 * Sorts datastore objects into lists keyed by their DatastoreInfo. add files each object under its
 * info and collects objects without one, then throws DATASTORE_UNKNOWN once the whole array has
 * been filed. get, size and the Iterator and Entry wrappers read the groups back as new arrays.
 * DatastoreInfo equality uses only dbid, so objects whose infos share a dbid land in the same
 * group.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.DatastoreObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collection of datastore objects grouped by datastore.
 */
final class DatastoreGroupedSet {

    private static final boolean LOGGING = PackageHelper.isLogging();
    private static final Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME =
            DatastoreGroupedSet.class.getName();

    private static final DatastoreObject[] EMPTY_OBJECT_ARRAY =
            new DatastoreObject[0];

    /**
     * Visible to the package, so same-package code can read the groups directly; each list keeps
     * objects in the order they were added.
     */
    final Map<DatastoreInfo, List<DatastoreObject>> _map =
            new HashMap<DatastoreInfo, List<DatastoreObject>>();

    /**
     * Holds objects whose getDatastoreInfo returned null; add throws whenever this list is
     * non-empty after filing.
     */
    private final List<DatastoreObject> _unknown = new ArrayList<DatastoreObject>();

    public void add(DatastoreObject[] objs) {
        if (LOGGING) LOGGER.entering(LOGNAME, "add");
        // A null array adds nothing but still runs the unknown-object check below; elements must
        // be non-null, since each one is asked for its info.
        if (objs != null) {
            for (int i = 0; i < objs.length; i++) {
                if (objs[i].getDatastoreInfo() == null){
                    _unknown.add(objs[i]);
                }else {
                    List<DatastoreObject> list = _map.get(objs[i].getDatastoreInfo());
                    if (list == null) {
                        list = new ArrayList<DatastoreObject>();
                        _map.put(objs[i].getDatastoreInfo(), list);
                    }
                    list.add(objs[i]);
                }
            }
        }
        // The check comes after the loop, so known objects from this call stay grouped even when
        // it throws.
        if (_unknown.size() != 0){
            String[] strs = new String[_unknown.size()];
            for (int i = 0; i < _unknown.size(); i++) {
                strs[i] = _unknown.get(i).toString();
            }
            throw PackageHelper.logException(LOGNAME, "add",
                    new DatastoreException(DatastoreException.DATASTORE_UNKNOWN,
                            strs));
        } else {
            if (LOGGING) LOGGER.exiting(LOGNAME, "add", new Integer(_map.size()));
        }
    }

    /**
     * Returns a new array, or the shared empty array when there is no group for id, so changing
     * the result leaves the set as it was.
     */
    public DatastoreObject[] get(DatastoreInfo id) {
        List<DatastoreObject> list = _map.get(id);
        return list != null ? list.toArray(new DatastoreObject[list.size()]) : EMPTY_OBJECT_ARRAY;
    }

    public int size() {
        return _map.size();
    }

    public Iterator iterator() {
        return new Iterator(_map.entrySet().iterator());
    }

    /**
     * Thin wrapper over the map's entry iterator; nextEntry fails as java.util.Iterator.next does
     * once no entries remain.
     */
    static class Iterator {

        private final java.util.Iterator<Map.Entry<DatastoreInfo, List<DatastoreObject>>> _iter;

        Iterator(java.util.Iterator<Map.Entry<DatastoreInfo, List<DatastoreObject>>> iter) {
            _iter = iter;
        }

        public boolean hasNext() {
            return _iter.hasNext();
        }

        public Entry nextEntry() {
            return new Entry(_iter.next());
        }

    }

    static class Entry {

        private final Map.Entry<DatastoreInfo, List<DatastoreObject>> _entry;

        Entry(Map.Entry<DatastoreInfo, List<DatastoreObject>> entry) {
            _entry = entry;
        }

        public DatastoreInfo getDatastoreInfo() {
            return _entry.getKey();
        }

        /**
         * Copies the group list into a new array on every call.
         */
        public DatastoreObject[] getObjects() {
            List<DatastoreObject> list = _entry.getValue();
            return list.toArray(new DatastoreObject[list.size()]);
        }
        
    }

}
