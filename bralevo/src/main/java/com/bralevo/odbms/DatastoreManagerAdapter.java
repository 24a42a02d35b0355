/*
 * Wraps another TestableDatastoreManager and forwards every call to it, passing arguments through
 * unchanged and returning its result as is. The adapter keeps no state of its own beyond the
 * wrapped reference. Transactions, listeners, buffer sizes, session names, statistics and
 * coordinators therefore all live in the delegate, and any required call order is whatever the
 * delegate enforces. The class and its methods are not final, so a subclass can override a chosen
 * subset of calls and let the rest fall through to the wrapped manager.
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
import com.bralevo.odbms.net.NetStatistics;
import com.bralevo.odbms.query.DatastoreQuery;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.transaction.xa.XAResource;

public class DatastoreManagerAdapter implements TestableDatastoreManager{
    /**
     * The only state held; it is set once in the constructor and never replaced, so every
     * forwarded call reaches the same underlying manager for the adapter's whole life.
     */
    private final TestableDatastoreManager delegate;
    /**
     * The argument is stored without a null check, so a null delegate is accepted here and
     * surfaces as a NullPointerException on the first forwarded call.
     */
    public DatastoreManagerAdapter(TestableDatastoreManager delegate) {
        this.delegate = delegate;
    }
    public void setTxName(String txName) {
        delegate.setTxName(txName);
    }
    /**
     * Closing the adapter closes the delegate itself, so any other holder of the same delegate
     * sees it closed too; isClosed below reports the delegate's state, not a flag of the adapter's
     * own.
     */
    public void close() {
        delegate.close();
    }
    /**
     * Returns the delegate's DatastoreInfo for the new connection; the adapter keeps no copy, so
     * callers hold on to it for the later calls that take a DatastoreInfo.
     */
    public DatastoreInfo connect(ConnectionInfo cinfo, ConnectionProperties conProps) {
        return delegate.connect(cinfo, conProps);
    }
    public void disconnect(DatastoreInfo database) {
        delegate.disconnect(database);
    }
    /**
     * Listener registration goes straight to the delegate, so listeners end up registered there,
     * and removing one here removes it from the delegate.
     */
    public void addTransactionListener(TransactionListener tl) {
        delegate.addTransactionListener(tl);
    }
    public void removeTransactionListener(TransactionListener tl) {
        delegate.removeTransactionListener(tl);
    }
    public void addListener(DatastoreListener l) {
        delegate.addListener(l);
    }
    public void removeListener(DatastoreListener l) {
        delegate.removeListener(l);
    }
    public ConnectionStatistics[] getConnectionStatistics() {
        return delegate.getConnectionStatistics();
    }
    /**
     * The three beginTransaction overloads map one-to-one onto the delegate's overloads; which
     * variant runs is fixed at compile time by the argument type, and no defaulting happens here.
     */
    public void beginTransaction() {
        delegate.beginTransaction();
    }

    public void beginTransaction(DatastoreInfo newCoordinatorDb) {
        delegate.beginTransaction(newCoordinatorDb);
    }

    public void beginTransaction(boolean xa) {
        delegate.beginTransaction(xa);
    }

    /**
     * Both commit overloads, and rollback below, act on whatever transaction the delegate
     * currently has open; isTransactionActive reports that same delegate state.
     */
    public void commitTransaction() {
        delegate.commitTransaction();
    }

    public void commitTransaction(boolean sameDatabase) {
        delegate.commitTransaction(sameDatabase);
    }

    public void rollbackTransaction() {
        delegate.rollbackTransaction();
    }

    /**
     * Loid allocation and the class-object calls that follow are scoped by the DatastoreInfo
     * argument, which is handed over untouched.
     */
    public long getNewLoid(DatastoreInfo database) {
        return delegate.getNewLoid(database);
    }

    public void insertClassObject(String className, long loid, DatastoreInfo database) {
        delegate.insertClassObject(className, loid, database);
    }

    public long createClassObject(String className, DatastoreInfo database) {
        return delegate.createClassObject(className, database);
    }

    public long locateClassObject(String className, DatastoreInfo database) {
        return delegate.locateClassObject(className, database);
    }

    public void deleteClassObject(String className, long loid, DatastoreInfo database) {
        delegate.deleteClassObject(className, loid, database);
    }

    public long[] locateAllClasses(DatastoreInfo database, boolean failIfClassNotMapped) {
        return delegate.locateAllClasses(database, failIfClassNotMapped);
    }

    public List<DatastoreLoid> locateAllDSOSForClasses(boolean standardDatabase) {
        return delegate.locateAllDSOSForClasses(standardDatabase);
    }

    /**
     * The three preFetch calls take the same array of schema models and forward it as given; the
     * adapter does not copy or filter it.
     */
    public void preFetchAttributes(DatastoreSchemaModel[] classModels) {
        delegate.preFetchAttributes(classModels);
    }

    public DatastoreObject[] preFetchClasses(DatastoreSchemaModel[] classModels) {
        return delegate.preFetchClasses(classModels);
    }

    public void preFetchIndexes(DatastoreSchemaModel[] classModels) {
        delegate.preFetchIndexes(classModels);
    }

    public long createClassIndex(IndexDescription index, DatastoreInfo database, boolean doZapIfDuplicate) {
        return delegate.createClassIndex(index, database, doZapIfDuplicate);
    }

    public void removeClassIndex(IndexDescription index, DatastoreInfo database) {
        delegate.removeClassIndex(index, database);
    }

    /**
     * Single-object read, lock and delete forward the caller's own DatastoreObject reference
     * rather than a copy, along with the lock mode and option bits.
     */
    public boolean readObject(DatastoreObject obj, DataStoreLockMode lockMode, short readOptions) {
        return delegate.readObject(obj, lockMode, readOptions);
    }

    public void lockObject(DatastoreObject obj, DataStoreLockMode lockMode, short readOptions) {
        delegate.lockObject(obj, lockMode, readOptions);
    }

    public boolean deleteObject(DatastoreObject obj) {
        return delegate.deleteObject(obj);
    }

    /**
     * maxResults and both lock modes reach the delegate unchanged; the adapter applies no limit or
     * default of its own.
     */
    public Object[] executeQuery(DatastoreQuery query, DataStoreLockMode classLockMode, DataStoreLockMode instanceLockMode, int maxResults) {
        return delegate.executeQuery(query, classLockMode, instanceLockMode, maxResults);
    }

    /**
     * Group operations return the delegate's GroupOperationResult directly; ignoreFailure and the
     * short option values are not interpreted here.
     */
    public GroupOperationResult groupReadObjects(DatastoreObject[] dsos, DataStoreLockMode lockMode, short readOptions, boolean ignoreFailure) {
        return delegate.groupReadObjects(dsos, lockMode, readOptions, ignoreFailure);
    }

    public GroupOperationResult groupWriteObjects(DatastoreObject[] dsos, short writeOptions) {
        return delegate.groupWriteObjects(dsos, writeOptions);
    }

    public GroupOperationResult groupDeleteObjects(DatastoreObject[] dsos, short deleteOptions) {
        return delegate.groupDeleteObjects(dsos, deleteOptions);
    }

    public GroupOperationResult groupCheckTimestamps(DatastoreObject[] dsos, DataStoreLockMode lockOptions) {
        return delegate.groupCheckTimestamps(dsos, lockOptions);
    }

    public void groupLockObjects(DatastoreObject[] dsos, DataStoreLockMode lockMode, short lockOptions) {
        delegate.groupLockObjects(dsos, lockMode, lockOptions);
    }

    public SchemaEditor getSchemaEditor() {
        return delegate.getSchemaEditor();
    }

    public DatastoreInfo getPrimaryDatastoreInfo() {
        return delegate.getPrimaryDatastoreInfo();
    }

    public DatastoreInfo[] getAllDatastoreInfo() {
        return delegate.getAllDatastoreInfo();
    }

    public boolean isClosed() {
        return delegate.isClosed();
    }

    public boolean isTransactionActive() {
        return delegate.isTransactionActive();
    }

    /**
     * Buffer-size getters and setters round-trip through the delegate, so a value set here is read
     * back from there with no range check in between.
     */
    public int getGroupReadBufferSize() {
        return delegate.getGroupReadBufferSize();
    }

    public int getGroupWriteBufferSize() {
        return delegate.getGroupWriteBufferSize();
    }

    public void setGroupReadBufferSize(int bufSize) {
        delegate.setGroupReadBufferSize(bufSize);
    }

    public void setGroupWriteBufferSize(int bufSize) {
        delegate.setGroupWriteBufferSize(bufSize);
    }

    public void setSessionName(String name) {
        delegate.setSessionName(name);
    }

    public String getSessionName() {
        return delegate.getSessionName();
    }

    /**
     * There are two overloads: an Object[] argument selects this one and a List<DatastoreLoid>
     * selects the next, chosen by static type at compile time.
     */
    public DatastoreObject[] getLoidsAsDSO(Object[] loidsAsObjects) {
        return delegate.getLoidsAsDSO(loidsAsObjects);
    }

    public DatastoreObject[] getLoidsAsDSO(List<DatastoreLoid> loids) {
        return delegate.getLoidsAsDSO(loids);
    }

    public DBActivityInfo getActivityInfo(DBLockInfo[] lockInfo, DBTransactionInfo[] transInfo, DBConnectInfo[] connInfo, DatastoreInfo database) {
        return delegate.getActivityInfo(lockInfo, transInfo, connInfo, database);
    }

    public void setDbParameter(String paramName, String paramValue, boolean doFlush, DatastoreInfo database) {
        delegate.setDbParameter(paramName, paramValue, doFlush, database);
    }

    public IndexDescription[] getIndexes(DatastoreLoid classLoid, DatastoreInfo database) {
        return delegate.getIndexes(classLoid, database);
    }

    /**
     * Both cursor calls pass the caller's DatastoreQuery reference through unchanged, together
     * with the batch size for nextCursorQueryBatch.
     */
    public void closeCursorQuery(DatastoreQuery cQuery) {
        delegate.closeCursorQuery(cQuery);
    }

    public Object[] nextCursorQueryBatch(DatastoreQuery cQuery, int howMany) {
        return delegate.nextCursorQueryBatch(cQuery, howMany);
    }

    public ExecutorService getExecutor(boolean primary) {
        return delegate.getExecutor(primary);
    }

    public void updateSchemaVersionNumbers() {
        delegate.updateSchemaVersionNumbers();
    }

    /**
     * The XA resource methods forward arrays as given, including an array obtained earlier from
     * getXAResources and handed back to replaceXAResources.
     */
    public XAResource[] getXAResources() {
        return delegate.getXAResources();
    }

    public void closeXAResources() {
        delegate.closeXAResources();
    }

    public void setJTAListener(JTAListener jtaListener) {
        delegate.setJTAListener(jtaListener);
    }

    /**
     * Methods with the _testingOnly suffix, and utTest, forward like all the rest; nothing here
     * restricts when they may be called.
     */
    public Connection getPrimaryConnection_testingOnly() {
        return delegate.getPrimaryConnection_testingOnly();
    }

    public ConnectionInfo getDefaultConnectionInfo_testingOnly() {
        return delegate.getDefaultConnectionInfo_testingOnly();
    }

    public ConnectionInfo getConnectionInfo_testingOnly(int idx) {
        return delegate.getConnectionInfo_testingOnly(idx);
    }

    /**
     * The statistics and coordinator setters replace state inside the delegate, and the matching
     * getters return whatever the delegate currently holds.
     */
    public void setStatistics(NetStatistics statistics) {
        delegate.setStatistics(statistics);
    }
    public NetStatistics getStatistics() {
        return delegate.getStatistics();
    }

    public void setCoordinator(Coordinator coordinator) {
        delegate.setCoordinator(coordinator);
    }

    public Coordinator getCoordinator() {
        return delegate.getCoordinator();
    }

    public DatastoreManagerFactory getFactory() {
        return delegate.getFactory();
    }

    public void utTest(DatastoreInfo db, int who, int sClassIdx, int machineIdx, int threadIdx) {
        delegate.utTest(db, who, sClassIdx, machineIdx, threadIdx);
    }

    public void setSchemaChangeListener(SchemaChangeListener schemaChangeListener) {
        delegate.setSchemaChangeListener(schemaChangeListener);
    }

    public void replaceXAResources(XAResource[] toBeReusedXAResources) {
        delegate.replaceXAResources(toBeReusedXAResources);
    }

    /**
     * Returns the delegate's current transaction id as is.
     */
    public long getCurrentTxnId() {
        return delegate.getCurrentTxnId();
    }
}
