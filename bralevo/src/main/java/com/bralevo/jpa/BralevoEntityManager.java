package com.bralevo.jpa;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;

/**
 * Database is not imported here, so it resolves to com.bralevo.jpa.Database, not the
 * com.bralevo.odbms class. The interface adds loid lookup, per-database operations and bulk
 * refresh to the standard EntityManager.
 */
public interface BralevoEntityManager extends EntityManager {

	/**
	 * Finds entities by a list of loids. Raw List types mean element types are not checked at
	 * compile time.
	 */
	List find(List loids);

	/**
	 * Same as find(List), but applies the given lock mode to the loaded entities.
	 */
	List find(List loids, LockModeType lockMode);

	/**
	 * <b>BRALEVO EXTENSION</b>
	 *
	 * Marks an entity as dirty.
	 *
	 * @param entity The entity to mark as updated.
	 */
	void markDirty(Object entity);

	/**
	 * <b>BRALEVO EXTENSION</b>
     *
     * Merge the state of the given entity into the
     * current persistence context.
     */
    <T> T merge(T entity, MergeMode mode);

	/**
	 * <b>BRALEVO EXTENSION</b>
	 *
	 * Merge the state of the given entity into the
	 * current persistence context using a particular {@link Database}.
	 */
	<T> T merge(Database db, T entity);

    /**
	 * <b>BRALEVO EXTENSION</b>
	 *
     * Merge the state of the given entity into the
     * current persistence context using the provided
     * merge mode using a particular {@link Database}.
     */
    <T> T merge(Database db, T entity, MergeMode mode);

	/**
	 * <b>BRALEVO EXTENSION</b>
	 *
	 * Get the flush threshold for a persistence context.
	 */
	int getFlushThreshold();

	/**
	 * <b>BRALEVO EXTENSION</b>
	 *
	 * Set the flush threshold for a persistence context.
	 */
	void setFlushThreshold(int threshold);

	/**
	 * Set which defined database to use if no hint is given for an operation.
	 * @param database db to use.
	 */
	void setDefaultDatabase(Database database);

	/**
	 * <b>BRALEVO EXTENSION</b>
	 *
	 * Persists an instance of this object to a particular database.
	 *
	 * @param db database
	 * @see #setDefaultDatabase(Database)
	 */
	void persist(Database db, Object obj);


    /**
     * Return the database for an operation.
     */
	Database getDatabase(Object obj);

	/**
	 * <b>BRALEVO EXTENSION</b>
	 *
	 * Return the default database for an operation.
	 */
	Database getDefaultDatabase();


	/**
	 * <b>BRALEVO EXTENSION</b>
	 * <p/>
	 * Gets a list of databases used to perform query operations
	 *
	 * @return list of database
	 * @see #setDefaultQueryDatabases(Database[])
	 * @see com.bralevo.jpa.BralevoQuery#getResultList(Database[])
	 */
	Database[] getDefaultQueryDatabases();

	/**
	 * <b>BRALEVO EXTENSION</b>
	 *
	 * Set the default databases to use for query operations.
	 *
	 * @param databases the list of databases to search
	 */
	void setDefaultQueryDatabases(Database[] databases);

	/**
	 * <b>BRALEVO EXTENSION</b>
	 * <p/>
	 * Refresh the state of the instances from the database, overwriting
	 * changes made to the entities, if any.
	 *
	 * @param entities entities to refresh.
	 */
	<T> void refresh(Collection<T> entities);

	/**
	 * <b>BRALEVO EXTENSION</b>
	 * <p/>
	 * Refresh the state of the instances from the database, overwriting
	 * changes made to the entities, if any.
	 *
	 * @param entities entities to refresh.
	 * @param lockMode lockmode to apply.
	 */
	<T> void refresh(Collection<T> entities, LockModeType lockMode);
}
