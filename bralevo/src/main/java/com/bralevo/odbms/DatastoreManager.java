/*
 * Declares the command set that a session uses against one or more datastores. It covers
 * connecting, transactions, loids and class objects, single and group reads, writes, deletes and
 * locks, queries and cursor batches, schema and index work, activity information and XA resources.
 * connect returns the DatastoreInfo handle that per-datastore methods take as their dbid or
 * datastoreInfo argument, and getPrimaryDatastoreInfo and getAllDatastoreInfo hand out the same
 * kind of handle. Group operations take arrays of DatastoreObject and report through
 * GroupOperationResult, except groupLockObjects, which returns nothing.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.info.DBActivityInfo;
import com.bralevo.odbms.info.DBConnectInfo;
import com.bralevo.odbms.info.DBLockInfo;
import com.bralevo.odbms.info.DBTransactionInfo;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.query.DatastoreQuery;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.transaction.xa.XAResource;

/**
 * Database command interface for storing and retrieving objects.
 *
 */
public interface DatastoreManager {
    public void setTxName(String txName);

    public void close();

    /**
     * Returns the DatastoreInfo handle for the new connection, which disconnect later takes back.
     */
    public DatastoreInfo connect(ConnectionInfo connectionInfo,
            ConnectionProperties cp);

    public void disconnect(DatastoreInfo dbid);

    public void addTransactionListener(TransactionListener tl);

    public void removeTransactionListener(TransactionListener tl);

    public void addListener(DatastoreListener listener);

    public void removeListener(DatastoreListener listener);

    public ConnectionStatistics[] getConnectionStatistics();

    /**
     * Begin a new transaction.
     */
    public void beginTransaction();

	/**
	 * Begin a new transaction for a given database.
	 * @param dbid db id
	 */
	public void beginTransaction(DatastoreInfo dbid);

    /**
     * Begin a new transaction.
     *
     * @param readOnly true for read-only=true
     */
    public void beginTransaction(boolean readOnly);

    /**
     * Commit the current transaction.
     */
    public void commitTransaction();

    /**
     * Commit the current transaction.
     * @param rollbackOnly Indicates if the transaction should only be used to
     * rollback.
     */
    public void commitTransaction(boolean rollbackOnly);

    /**
     * Rollback the current transaction.
     */
    public void rollbackTransaction();

    /**
     * Loids here are plain longs scoped by the DatastoreInfo passed alongside them:
     * createClassObject and locateClassObject return one, while insertClassObject and
     * deleteClassObject take one.
     */
    public long getNewLoid(DatastoreInfo dbid);

    public void insertClassObject(String className, long loid,
            DatastoreInfo dbid);

    public long createClassObject(String className, DatastoreInfo dbid);

    public long locateClassObject(String className, DatastoreInfo dbid);

    public void deleteClassObject(String className, long loid,
            DatastoreInfo dbid);

    /**
     * The per-datastore form returns bare long loids; locateAllDSOSForClasses takes no
     * DatastoreInfo and returns DatastoreLoid values instead.
     */
    public long[] locateAllClasses(DatastoreInfo dbid,
                                   boolean includeSubClasses);

    public List<DatastoreLoid> locateAllDSOSForClasses(boolean includeSubClasses);

    /**
     * The three prefetch methods each take an array of DatastoreSchemaModel, and only
     * preFetchClasses returns objects.
     */
    public void preFetchAttributes(DatastoreSchemaModel[] models);

    public DatastoreObject[] preFetchClasses(DatastoreSchemaModel[] models);

    public void preFetchIndexes(DatastoreSchemaModel[] models);

    public long createClassIndex(IndexDescription index, DatastoreInfo datastoreInfo, boolean isNew);

    public void removeClassIndex(IndexDescription index, DatastoreInfo datastoreInfo);

    /**
     * readObject and deleteObject report their outcome as a boolean, while lockObject has no
     * return value to report it.
     */
    public boolean readObject(DatastoreObject datastoreObject, DataStoreLockMode lockMode,
                              short connectionPausingLevel);

    public void lockObject(DatastoreObject datastoreObject, DataStoreLockMode lockMode,
                        short connectionPausingLevel);

    public boolean deleteObject(DatastoreObject datastoreObject);

    public Object[] executeQuery(DatastoreQuery datastoreQuery,
            DataStoreLockMode queryLockMode, DataStoreLockMode resultLockMode,
            int batchCount);

    /**
     * Only the group read takes the partial flag and a lock mode; the group write and delete forms
     * take just the objects and a connectionPausingLevel.
     */
    public GroupOperationResult groupReadObjects(DatastoreObject[] datastoreObjects, DataStoreLockMode lockMode,
            short connectionPausingLevel, boolean partial);

    public GroupOperationResult groupWriteObjects(DatastoreObject[] datastoreObjects,
            short connectionPausingLevel);

    public GroupOperationResult groupDeleteObjects(DatastoreObject[] datastoreObjects,
            short connectionPausingLevel);

    public GroupOperationResult groupCheckTimestamps(DatastoreObject[] datastoreLoids,
            DataStoreLockMode lockMode);

    public void groupLockObjects(DatastoreObject[] datastoreObjects,
            DataStoreLockMode lockMode, short connectionPausingLevel);

    public SchemaEditor getSchemaEditor();

    public DatastoreInfo getPrimaryDatastoreInfo();

    public DatastoreInfo[] getAllDatastoreInfo();

    public boolean isClosed();

    public boolean isTransactionActive();

    public int getGroupReadBufferSize();

    public int getGroupWriteBufferSize();

    public void setGroupReadBufferSize(int groupReadBufferSize);

    public void setGroupWriteBufferSize(int groupWriteBufferSize);

    public void setSessionName(String sessionName);

    public String getSessionName();

    /**
     * Two overloads turn either an Object array or a list of DatastoreLoid into DatastoreObject
     * arrays.
     */
    public DatastoreObject[] getLoidsAsDSO(Object[] objects);

    public DatastoreObject[] getLoidsAsDSO(List<DatastoreLoid> list);

    public DBActivityInfo getActivityInfo(DBLockInfo[] lockInfoReuse,
            DBTransactionInfo[] transactionInfoReuse,
            DBConnectInfo[] connectInfoReuse, DatastoreInfo datastoreInfo);

    public void setDbParameter(String name, String value, boolean needRestart, DatastoreInfo datastoreInfo);

    public IndexDescription[] getIndexes(DatastoreLoid loid, DatastoreInfo datastoreInfo);

    public void closeCursorQuery(DatastoreQuery query);

    public Object[] nextCursorQueryBatch(DatastoreQuery query, int batch);

    public ExecutorService getExecutor(boolean forDatastore);

    public void updateSchemaVersionNumbers();

    /**
     * The XA resources are handled as whole arrays: read them, replace them all at once, or close
     * them.
     */
    public XAResource[] getXAResources();

    public void replaceXAResources(XAResource[] resources);

    public void closeXAResources();

    public void setJTAListener(JTAListener listener);

    public void setSchemaChangeListener(SchemaChangeListener schemaChangeListener);

    public long getCurrentTxnId();

}
