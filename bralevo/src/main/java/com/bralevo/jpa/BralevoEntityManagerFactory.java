package com.bralevo.jpa;

import javax.persistence.EntityManagerFactory;

/**
 * Database here is the same-package com.bralevo.jpa.Database. The loid batch size is kept per
 * database, so each database is read or set on its own.
 */
public interface BralevoEntityManagerFactory extends EntityManagerFactory {

	/**
	 * <b>BRALEVO EXTENSION</b>
	 * <p/>
	 * Returns all databases that have been found by datastore.
	 *
	 * @return array of databases own by datastore.
	 */
	Database[] getAllDatabases();


	/**
	 * <b>BRALEVO EXTENSION</b>
	 * <p/>
	 * Get the loid batchsize.
	 *
	 * @param database database the loids are requested from
	 * @return the loid batchsize.
	 * @see #setLoidBatchSize(Database, int)
	 */
	int getLoidBatchSize(Database database);

	/**
	 * <b>BRALEVO EXTENSION</b>
	 * </p>
	 * Set the loid batchsize.
	 *
	 * @param database database the loids are requested from
	 * @param batchSize number of loids to request per batch
	 * @see #getLoidBatchSize(Database)
	 */
	void setLoidBatchSize(Database database, int batchSize);
}
