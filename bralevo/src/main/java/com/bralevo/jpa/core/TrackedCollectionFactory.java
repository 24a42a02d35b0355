/*
 * Builds change-tracking wrappers for the collection and map attributes of a managed instance, and
 * builds merged copies of collections, maps and arrays. The get methods pick the wrapper class
 * from the attribute's declared type and pass it the owning state manager and absolute attribute
 * number. The merge methods first copy the source into fresh arrays, wrap or copy dates, and swap
 * referenced instances through the merge mapping. They then call getTrackedCollectionForCollection
 * or getTrackedMapForMap, or return a plain array. A declared type with no wrapper ends in a
 * PersistenceException, and a null source gives null.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.tracked.OptimizedTrackedHashMap;
import com.bralevo.jpa.core.tracked.PlainTrackedHashMap;
import com.bralevo.jpa.core.tracked.TrackedArrayList;
import com.bralevo.jpa.core.tracked.TrackedCollection;
import com.bralevo.jpa.core.tracked.TrackedDateFactory;
import com.bralevo.jpa.core.tracked.TrackedHashSet;
import com.bralevo.jpa.core.tracked.TrackedHashtable;
import com.bralevo.jpa.core.tracked.TrackedLinkedList;
import com.bralevo.jpa.core.tracked.TrackedVector;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.odbms.model.transcriber.DateConverter;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.persistence.PersistenceException;

public class TrackedCollectionFactory {

    public static Object mergeCollection(StateManagerImpl owner, int absAttrNo,
                                         AttributeMetaData amd, Object srcCollection,
                                         HashMap<PersistenceCapable, PersistenceCapable> mergeMapping) {
        if (srcCollection == null) {
            return null;
        }
        // an unresolved source collection is not merged
        if (srcCollection instanceof TrackedCollection &&
            !((TrackedCollection) srcCollection).isResolved()) {
            // Returns null just as for a null source, so a caller can't tell the two cases apart
            // from the result.
            return null;
        }

        // toArray gives an array apart from the source, so the date wrapping and reference swaps
        // below don't write into the source collection.
        Object[] colValues = ((Collection) srcCollection).toArray();
        // Unlike mergeMap, dates are wrapped here even when the source is already tracked.
        if (amd.isDate()) {
            colValues = createTrackedDates(owner, absAttrNo, colValues);
        }
        if (amd.isReference() && mergeMapping != null) {
            mergeReplaceReferencesInArray(colValues, mergeMapping);
        }

        // Arrays.asList wraps the working array without copying, so the builder sees the already
        // swapped values.
        Object resultCollection = getTrackedCollectionForCollection(owner, absAttrNo, amd,
            Arrays.asList(colValues));
        return resultCollection;
    }

    /**
     * Overwrites, in place, each slot whose value is a key of mergeMapping with the mapped
     * instance. Values absent from the mapping stay as they are, and a key mapped to null still
     * writes null, since containsKey is tested rather than get's result.
     */
    private static void mergeReplaceReferencesInArray(Object array,
                                                      HashMap<PersistenceCapable, PersistenceCapable> mergeMapping) {
        for (int i = 0; i < Array.getLength(array); i++) {
            Object source = Array.get(array, i);
            if (mergeMapping.containsKey(source)) {
                PersistenceCapable target = mergeMapping.get(source);
                Array.set(array, i, target);
            }
        }
    }

    public static Object mergeMap(StateManagerImpl owner, int absAttrNo,
                                  AttributeMetaData amd, Object srcMap,
                                  HashMap<PersistenceCapable, PersistenceCapable> mergeMapping) {
        if (srcMap == null) {
            return null;
        }
        // an unresolved source map is not merged
        if (srcMap instanceof TrackedCollection &&
            !((TrackedCollection) srcMap).isResolved()) {
            return null;
        }
        Map map = (Map) srcMap;
        Object keys = null;
        Object values = null;
        // Entries are unpacked into parallel arrays in iteration order, so k[i] and v[i] stay
        // paired through the conversions below.
        Object[] k = new Object[map.size()];
        Object[] v = new Object[map.size()];

        Iterator<Map.Entry> iter = map.entrySet().iterator();

        int n = 0;
        while (iter.hasNext()) {
            Map.Entry entry = iter.next();
            k[n] = entry.getKey();
            v[n] = entry.getValue();
            n++;
        }
        keys = k;
        values = v;
        // isDate governs keys and isDate2 governs values. An untracked source gets new tracked
        // dates, while a tracked source is passed through DateConverter.deepcopy instead.
        if (amd.isDate()) {
            if (!(srcMap instanceof TrackedCollection)) {
                keys = createTrackedDates(owner, absAttrNo, keys);
            } else {
                keys = DateConverter.deepcopy((Object[]) keys);
            }
        }
        if (amd.isDate2()) {
            if (!(srcMap instanceof TrackedCollection)) {
                values = createTrackedDates(owner, absAttrNo, values);
            } else {
                values = DateConverter.deepcopy((Object[]) values);
            }
        }
        // The category decides which side holds references: keys are swapped for
        // MAP_REFERENCE_PRIMITIVE, values for MAP_PRIMITIVE_REFERENCE, and both for
        // MAP_REFERENCE_REFERENCE.
        if (amd.isReference() && mergeMapping != null) {
            if (amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE ||
                amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
                mergeReplaceReferencesInArray(keys, mergeMapping);
            }
            if (amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE ||
                amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
                mergeReplaceReferencesInArray(values, mergeMapping);
            }
        }
        // Rebuilding into a HashMap collapses keys that became equal: with a→x and b→x in the
        // mapping, entries a=1 and b=2 leave one x whose value comes from whichever pair came
        // later in iteration.
        Map tmpMap = new HashMap();
        for (int i = 0; i < Array.getLength(keys); i++) {
            tmpMap.put(Array.get(keys, i), Array.get(values, i));
        }
        return getTrackedMapForMap(owner, absAttrNo, amd, tmpMap);
    }

    /**
     * Builds the wrapper from a raw value array as loaded and passes the attribute category; a
     * date array is replaced by tracked dates in place before wrapping.
     */
    public static Object getTrackedCollection(StateManagerImpl owner, int absAttrNo,
                                              AttributeMetaData amd, Object values) {
        if (values == null) {
            return null;
        }
        if (amd.isDate()) {
            values = createTrackedDates(owner, absAttrNo, values);
        }
        Type attributeType = amd.getType();
        // The type is compared by identity with these Class objects, so only the exact declared
        // types listed match; a field declared as TreeSet or SortedSet reaches the exception.
        if (attributeType == List.class ||
            attributeType == Collection.class ||
            attributeType == ArrayList.class) {
            return new TrackedArrayList(owner, absAttrNo, values, amd.getCategory(),
                GroupReadHelper.theInstance);
        } else if (attributeType == LinkedList.class) {
            return new TrackedLinkedList(owner, absAttrNo, values, amd.getCategory(),
                GroupReadHelper.theInstance);
        } else if (attributeType == Set.class ||
                   attributeType == HashSet.class) {
            // Only the set wrapper receives equalsById.
            return new TrackedHashSet(owner, absAttrNo, values, amd.getCategory(),
                amd.equalsById(), GroupReadHelper.theInstance);
        } else if (attributeType == Vector.class) {
            return new TrackedVector(owner, absAttrNo, values, amd.getCategory(),
                GroupReadHelper.theInstance);
        }
        throw new PersistenceException("unsupported collection type: " +
                                       attributeType);
    }

    /**
     * Needs an Object[]; each slot is overwritten with the tracked date made for that element and
     * the same array is returned, so the caller's array changes too.
     */
    private static Object[] createTrackedDates(StateManagerImpl owner, int absAttrNo,
                                               Object values) {
        Object[] dates = (Object[]) values;
        for (int i = 0; i < dates.length; i++) {
            dates[i] = TrackedDateFactory.getTrackedDate(owner, absAttrNo,
                dates[i]);
        }
        return dates;
    }


    public static Object getTrackedMap(StateManagerImpl owner, int absAttrNo,
                                       AttributeMetaData amd, Object keys,
                                       Object values) {

        if (keys == null) {
            return null;
        }
        if (amd.isDate()) {
            keys = createTrackedDates(owner, absAttrNo, keys);
        }
        if (amd.isDate2()) {
            values = createTrackedDates(owner, absAttrNo, values);
        }
        Type attributeType = amd.getType();
        if (attributeType == Map.class || attributeType == HashMap.class) {
            // equalsById chooses OptimizedTrackedHashMap over PlainTrackedHashMap; a Hashtable
            // attribute gets the same wrapper either way.
            if (amd.equalsById()) {
                return new OptimizedTrackedHashMap(owner, absAttrNo, keys, values,
                    amd.getCategory(), GroupReadHelper.theInstance);
            } else {
                return new PlainTrackedHashMap(owner, absAttrNo, keys, values,
                    amd.getCategory(), GroupReadHelper.theInstance);
            }
        } else if (attributeType == Hashtable.class) {
            return new TrackedHashtable(owner, absAttrNo, keys, values,
                amd.getCategory(), GroupReadHelper.theInstance);
        }
        throw new PersistenceException("unsupported map type: " + attributeType);
    }

    /**
     * Counterpart of getTrackedCollection for an existing Collection. These constructors get
     * neither the category nor equalsById, and no date conversion happens here, so mergeCollection
     * converts dates before calling it.
     */
    public static Object getTrackedCollectionForCollection(StateManagerImpl owner, int absAttrNo,
                                                           AttributeMetaData amd, Collection<?> value) {
        if (value == null) {
            return null;
        }
        Type attributeType = amd.getType();
        if (attributeType == List.class ||
            attributeType == Collection.class ||
            attributeType == ArrayList.class) {
            return new TrackedArrayList(owner, absAttrNo, value, GroupReadHelper.theInstance);
        } else if (attributeType == LinkedList.class) {
            return new TrackedLinkedList(owner, absAttrNo, value, GroupReadHelper.theInstance);
        } else if (attributeType == Set.class ||
                   attributeType == HashSet.class) {
            return new TrackedHashSet(owner, absAttrNo, value, GroupReadHelper.theInstance);
        } else if (attributeType == Vector.class) {
            return new TrackedVector(owner, absAttrNo, value, GroupReadHelper.theInstance);
        }
        throw new PersistenceException("unsupported collection type: " + attributeType);
    }

    /**
     * Counterpart of getTrackedMap for an existing Map, with the same type dispatch and equalsById
     * choice but no date conversion, which mergeMap therefore does first.
     */
    public static Object getTrackedMapForMap(StateManagerImpl owner, int absAttrNo, AttributeMetaData amd,
                                             Map<?, ?> map) {
        if (map == null) {
            return null;
        }
        Type attributeType = amd.getType();
        if (attributeType == Map.class || attributeType == HashMap.class) {
            if (amd.equalsById()) {
                return new OptimizedTrackedHashMap(owner, absAttrNo, map,
                    amd.getCategory(), GroupReadHelper.theInstance);
            } else {
                return new PlainTrackedHashMap(owner, absAttrNo, map,
                    amd.getCategory(), GroupReadHelper.theInstance);
            }
        } else if (attributeType == Hashtable.class) {
            return new TrackedHashtable(owner, absAttrNo, map,
                amd.getCategory(), GroupReadHelper.theInstance);
        }
        throw new PersistenceException("unsupported map type: " + attributeType);
    }

    /**
     * Create a new array of the same size as the srcArray.
     */
    public static Object mergeArray(AttributeMetaData amd, Object srcArray,
                                    HashMap<PersistenceCapable, PersistenceCapable> mergeMapping) {
        if (srcArray == null) {
            return null;
        }
        Object src = srcArray;
        if (amd.isDate()) {
            // For a date attribute, the elements copied below come from DateConverter.deepcopy's
            // result instead of the source array.
            src = DateConverter.deepcopy((Object[]) src);
        }
        int length = Array.getLength(srcArray);
        // The new array keeps the source's component type, so a Foo[] attribute stays Foo[], and
        // arraycopy also works for primitive component types such as int[].
        Object resultArray = Array.newInstance(srcArray.getClass().getComponentType(), length);
        System.arraycopy(src, 0, resultArray, 0, length);
        // Reference swaps go into the new array only, so the source array keeps its original
        // instances.
        if (amd.isReference() && mergeMapping != null) {
            for (int i = 0; i < length; i++) {
                Object source = Array.get(resultArray, i);
                if (mergeMapping.containsKey(source)) {
                    PersistenceCapable target = mergeMapping.get(source);
                    Array.set(resultArray, i, target);
                }
            }
        }
        return resultArray;
    }
}
