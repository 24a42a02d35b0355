package com.bralevo.jpa.core;

import com.bralevo.jpa.core.tracked.ResolveHelper;
import com.bralevo.jpa.core.tracked.TrackedCollection;
import com.bralevo.jpa.foundation.LongToObjectMap;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.spi.InternalEntityManager;
import com.bralevo.jpa.spi.LoidToObjectMap;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.util.LockModeUtil;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.GroupOperationResult;
import com.bralevo.odbms.model.DatastoreObject;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

/**
 * Stateless singleton; readResolve keeps it single across serialization.
 */
public class GroupReadHelper implements ResolveHelper, Serializable {

	private GroupReadHelper() {
	}

	public static final GroupReadHelper theInstance = new GroupReadHelper();

	static private short readOptions = 8;

	public PersistenceCapable[] read(long[] loids,
			InternalEntityManager entityManager, boolean ignoreNotFoundObjects,
			LockModeType lockMode) {
		return read(loids, entityManager, PersistenceCapable.class,
				ignoreNotFoundObjects, lockMode);
	}

	/**
	 * Holds the objects just read strongly while eagerFetching pre-reads collections. Keyed per
	 * entity manager, so a second call on the same manager replaces and then removes the entry.
	 */
	private static Hashtable<InternalEntityManager, Object> gcPrevention = new Hashtable<InternalEntityManager, Object>();

	/**
	 * Find and fetch all eager fetched attributes for the given objects with
	 * the given lock mode. This collects the loids of all unresolved eager
	 * fetched references and reads them. Eager fetched collections and maps
	 * found are resolved with the same lock mode.
	 */
	public static void eagerFetching(Object[] pcs,
			InternalEntityManager entityManager, LockModeType lockMode) {

		ArrayList<Long> loids = new ArrayList<Long>();
		ArrayList<TrackedCollection> toResolve = new ArrayList<TrackedCollection>();
		collectLoids(pcs, loids, toResolve, entityManager.getCache());

		long[] loidsToBeRead = new long[loids.size()];
		for (int i = 0; i < loidsToBeRead.length; i++) {
			loidsToBeRead[i] = loids.get(i);
		}

		// Read all plain objects according to the lockmode
		PersistenceCapable[] readObjs = (PersistenceCapable[]) read(
				loidsToBeRead, entityManager, PersistenceCapable.class, false,
				lockMode);

		gcPrevention.put(entityManager, readObjs);

		try {
			// Read all collections
			for (TrackedCollection tc : toResolve) {
				tc.preRead(lockMode);
			}
		} finally {
			// Release all objects to be gc
			gcPrevention.remove(entityManager);
		}
	}

	private static void collectLoids(Object[] pcs, List<Long> loids,
			List<TrackedCollection> toResolve, LoidToObjectMap cache) {

		// Iterate through the objects and collect all unresolved EAGER loids &
		// collections
		for (int i = 0; i < pcs.length; i++) {
			if (pcs[i] != null) {
				StateManagerImpl sm = (StateManagerImpl) ((PersistenceCapable) pcs[i])._vjpaGetStateManager();

				AttributeMetaData[] amds = sm.getClassMetaData().getEagerFetchAttributes();

				// go through all eager fetched attributes of the object
				for (int j = 0; j < amds.length; j++) {

					// dont handle lob attributes
					if (amds[j].isLob()) {
						continue;
					}

					int absAttrNo = amds[j].getAbsAttributeNo();
					switch (amds[j].getCategory()) {

					case SINGLE_REFERENCE:
						if (!sm.isResolved(absAttrNo)) {
							long loid = sm.getLoidForAttribute(absAttrNo);
							if (loid != 0) {
								loids.add(loid);
							}
							// Queued even when the loid is 0, so preRead still resolves the
							// attribute once the targets are in the cache.
							toResolve
									.add(new PseudoTrackedCollection(sm, absAttrNo));
						}
						break;

					case ARRAY_REFERENCES:
						if (!sm.isResolved(absAttrNo)) {
							long[] l = sm.getLoidsForAttribute(absAttrNo);
							if (l != null) {
								for (int k = 0; k < l.length; k++) {
									loids.add(l[k]);
								}
							}
							toResolve
									.add(new PseudoTrackedCollection(sm, absAttrNo));
						}
						break;

					case COLLECTION_REFERENCES:
					case MAP_PRIMITIVE_REFERENCE:
					case MAP_REFERENCE_PRIMITIVE:
					case MAP_REFERENCE_REFERENCE:

						Object col;
						try {
							// Get the collection and check if it is resolved...
							col = sm.getPersistenceCapable()
									._vjpaGetAttribute(absAttrNo);
						} catch (RuntimeException exc) {
							sm.getEntityManager()
									.setRollbackOnlyIfTransactionActive();
							throw new PersistenceException(exc);
						}
						if (col instanceof TrackedCollection) {
							TrackedCollection tCol = (TrackedCollection) col;
							long[] unresolvedLoids = tCol.getUnresolvedLoids();
							// Only collections that still have unresolved loids are queued for
							// preRead.
							if (unresolvedLoids != null) {
								for (int k = 0; k < unresolvedLoids.length; k++) {
									loids.add(unresolvedLoids[k]);
								}
								toResolve.add(tCol);
							}
						}
						break;

					default:
						break;
					}
				}
			}
		}

		// remove all loids of already cached Objects
		Iterator<Long> iter = loids.iterator();
		while (iter.hasNext()) {
			Long l = iter.next();
			PersistenceCapable pc;
			if ((pc = cache.get(l)) != null) {
				if (!pc._vjpaGetStateManager().isHollow()) {
					iter.remove();
				}
			}
		}
	}

	/*
	 * Read a group of entities
	 * 
	 * @param loids the loids of the objects which should be read
	 * 
	 * @param entityManager the entityManager which holds the cache
	 * 
	 * @param type the class for the return type
	 * 
	 * @param ignoreNotFoundObjects the error handling
	 * 
	 * @param lockMode the lock mode. LockModeType.NONE if you don't want
	 * to lock
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] read(long[] loids,
			InternalEntityManager entityManager, Type type,
			boolean ignoreNotFoundObjects, LockModeType lockMode) {
		
		// A null input gives null; an empty input gives an empty array.
		if (loids == null)
			return null;

		DataStoreLockMode dsLock = LockModeUtil
				.mapLockMode(lockMode);
		LoidToObjectMap cache = entityManager.getCache();
		DatastoreManager dm = entityManager.getDatastoreManager();

		// Collect all datastore objects be read
		List<StateManagerImpl> cachedObjectsToLock = new ArrayList<StateManagerImpl>();

		// The result array has the requested class as its component type, so eagerFetching can
		// cast it to PersistenceCapable[]; any other Type gives Object[].
		Object[] pcs = (Object[]) Array.newInstance(
				(type instanceof Class) ? (Class<?>) type : Object.class,
				loids.length);
		List<DatastoreObject> toBeLocked = new ArrayList<DatastoreObject>();
		HashSet<DatastoreObject> toBeRead = new HashSet<DatastoreObject>();
		HashMap<DatastoreObject, StateManagerImpl> hollows = new HashMap<DatastoreObject, StateManagerImpl>();

		for (int i = 0; i < loids.length; i++) {
			long loid = loids[i];
			// A zero loid is skipped and its slot stays empty.
			if (loid == 0)
				continue;

			// check if the object is already in cache. If so get the object and
			// add it to the return objects. Otherwise if it is in cache and it
			// is a hollow object get it anyways but add it to the objects be
			// read via groupReadObject operation
			PersistenceCapable pc = cache.get(loid);
			pcs[i] = pc;

			if (pc == null) {
				// Object is not in the cache
				toBeRead.add(new DatastoreObject(loid));
			} else {
				// Object is in cache
				StateManagerImpl sm = (StateManagerImpl) pc
						._vjpaGetStateManager();

				DatastoreObject dso = sm.getDatastoreObject();
				// Cached objects are relocked only when a lock is requested and their current mode
				// differs.
				if (lockMode != LockModeType.NONE
						&& sm.getLockMode() != lockMode) {
					// Objects which are locked but the lockmode differs
					toBeLocked.add(dso);
					cachedObjectsToLock.add(sm);
				}

				if (sm.isHollow()) {
					toBeRead.add(dso);
					hollows.put(dso, sm);
				}
			}
		}

		// Lock all already read objects which have not the desired LockMode
		if (!cachedObjectsToLock.isEmpty()) {
			// All relocks go out in one group call, and only afterwards is the new mode recorded
			// in the state managers.
			dm.groupLockObjects(toBeLocked
					.toArray(new DatastoreObject[toBeLocked.size()]), dsLock,
					(short) 0);

			// Update the lock mode
			for (StateManagerImpl sm : cachedObjectsToLock) {
				sm.changeLockMode(lockMode, true);
			}
		}

		LongToObjectMap<PersistenceCapable> readObjects = new LongToObjectMap<PersistenceCapable>();
		// Local buffer to hold the collected loids
		ArrayList<Long> collectedLoids = new ArrayList<Long>();
		ArrayList<TrackedCollection> toResolve = new ArrayList<TrackedCollection>();

		// Try to resolve all objects
		/*
		 * Collect new objects to be read and resolve until no new objects are
		 * refered to
		 */
		while (toBeRead.size() > 0) {

			DatastoreObject[] dsos = toBeRead
					.toArray(new DatastoreObject[toBeRead.size()]);
			// The set is cleared here because it is refilled with the next batch further down.
			toBeRead.clear();

			// group Read the objects
			GroupOperationResult result = dm.groupReadObjects(dsos, dsLock,
					readOptions, false);
			// Missing objects are tolerated only in the first round, which holds the caller's
			// loids. Unreadable ones are dropped, so their result slots stay null. Objects missing
			// in later rounds, reached through references, raise an error.
			if (ignoreNotFoundObjects) {
				if (result != null) {
					ArrayList<DatastoreObject> newDsos = new ArrayList<DatastoreObject>();
					for (int i = 0; i < dsos.length; i++) {
						if (dsos[i].isReadable())
							newDsos.add(dsos[i]);
					}
					dsos = newDsos
							.toArray(new DatastoreObject[newDsos.size()]);
				}
				ignoreNotFoundObjects = false;
			} else {
				handleGroupReadError(result);
			}

			// Register PC instances in entity cache if not already
			PersistenceCapable[] readPcs = new PersistenceCapable[dsos.length];
			for (int i = 0; i < dsos.length; i++) {

				// Hollow cached objects are filled in place so their identity is kept; all others
				// are created and registered in the cache.
				StateManagerImpl sm = hollows.get(dsos[i]);
				if (sm != null) {
					/*
					 * (a) if the instance was previously present and hollow
					 * then its StateManagerImpl is initialized with the read
					 * state.
					 */
					readPcs[i] = sm.getPersistenceCapable();
					sm.fillEntity();
				} else {
					/*
					 * (b) otherwise a new instance of the PC is instantiated.
					 * StateManagerImpl is initialized with the read state.
					 */
					readPcs[i] = entityManager.createObjectAndAddToCache(
							dsos[i], lockMode);
				}
				readObjects.put(dsos[i].getLOID(), readPcs[i]);
			}

			// Preread the collected collections
			for (TrackedCollection tc : toResolve) {
				tc.preRead(lockMode);
			}

			hollows.clear();
			collectedLoids.clear();
			toResolve.clear();
			collectLoids(readPcs, collectedLoids, toResolve, cache);

			// collect loids for toBeRead and prepare the next round
			for (Long l : collectedLoids) {
				long _l = l;

				// Array and collection loids are not filtered for zero in collectLoids, so that
				// happens here.
				if (_l == 0)
					continue;

				// Investigate the loid.
				PersistenceCapable p = cache.get(_l);

				// If not in the cache add it to toBeRead array
				if (p == null) {
					DatastoreObject dso = new DatastoreObject(_l);
					toBeRead.add(dso);
				} else {
					// cached objects left here are hollow and are read again
					StateManagerImpl sm = (StateManagerImpl) p
							._vjpaGetStateManager();
					toBeRead.add(sm.getDatastoreObject());
					hollows.put(sm.getDatastoreObject(), sm);
				}
			}
		}

		// Preread the collected collections
		for (TrackedCollection tc : toResolve) {
			tc.preRead(lockMode);
		}

		// Merge all objects in correct order
		for (int i = 0; i < pcs.length; i++) {
			if (pcs[i] == null) {
				pcs[i] = readObjects.get(loids[i]);
			}
		}

		return (T[]) pcs;
	}

	/**
	 * Handles the group operation result of failure.
	 * 
	 * @param result
	 * @throws PersistenceException if the result is not null
	 */
	public static void handleGroupReadError(GroupOperationResult result) {
		// A null result means the whole group read succeeded.
		if (result != null) {
			StringBuilder sb = new StringBuilder();
			sb.append("An error occurred during the group-read operation:\n");
			if (result.objectsNotFound != null
					&& result.objectsNotFound.length > 0) {
				sb
						.append("The following object(s) could not be found: ");
				for (int i = 0; i < result.objectsNotFound.length; i++) {
					sb.append(DatastoreLoid.asString(result.objectsNotFound[i]))
							.append(',');
				}
				// Drops the trailing comma.
				sb.deleteCharAt(sb.length() - 1);
			} else {
				sb.append("<unknown cause>");
			}
			throw new PersistenceException(sb.toString());
		}
	}

	/**
	 * Prevents deserialization from creating new instances of the
	 * singleton.
	 */
	private Object readResolve() throws ObjectStreamException {
		return theInstance;
	}

	/**
	 * Adapter that lets single and array reference attributes be resolved through the same preRead
	 * loop as tracked collections. It reports no loids of its own, is never resolved and has no
	 * iterator.
	 */
	private static class PseudoTrackedCollection implements TrackedCollection {

		private final StateManagerImpl sm;
		private final int absAttrNo;

		PseudoTrackedCollection(StateManagerImpl sm, int absAttrNo) {
			this.sm = sm;
			this.absAttrNo = absAttrNo;
		}

		public long[] getUnresolvedLoids() {
			return null;
		}

		public boolean isResolved() {
			return false;
		}

		public void preRead(LockModeType lockMode) {
			sm.resolve(absAttrNo, false, lockMode);
		}

		public void preWrite() {
		}

		public void disconnect(boolean resolve, boolean makeReadOnly) {
		}

		public Iterator iterator() {
			return null;
		}

	}
}
