/*
 * Carries out a client session against one or more object datastores. Most operations check the
 * closed flag and often whether the coordinator has a transaction open. They then build an
 * IRequest on a Connection taken from the Coordinator, run it, and turn datastore error codes or
 * IOExceptions into DatastoreException. A non-distributed coordinator sends all work to the
 * primary datastore. A distributed one fans requests out with one _coordinator.send, gathers each
 * reply's errors and throws them together after every reply has been looked at. Outside a
 * transaction, reads and queries borrow non-transactional connections and hand them back
 * afterwards. For distributed reads, the factory's _dbidIndicator maps LOIDs to the connection
 * indexes learned from earlier queries, reads and writes, so the likely datastores can be asked
 * first.
 */
package com.bralevo.odbms;

import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.info.DBActivityInfo;
import com.bralevo.odbms.info.DBConnectInfo;
import com.bralevo.odbms.info.DBLockInfo;
import com.bralevo.odbms.info.DBTransactionInfo;
import com.bralevo.odbms.jmx.SessionMBean;
import com.bralevo.odbms.jmx.TransactionInfo;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.SchemaRepository;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.net.CompiledQuery;
import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.net.NetObject;
import com.bralevo.odbms.net.NetStatistics;
import com.bralevo.odbms.net.RPC_OBJ_DELETE;
import com.bralevo.odbms.net.RPC_OBJ_GLOCK;
import com.bralevo.odbms.net.RPC_OBJ_GREAD;
import com.bralevo.odbms.net.RPC_OBJ_GWRITE;
import com.bralevo.odbms.net.RPC_OBJ_RD;
import com.bralevo.odbms.net.RPC_QRY_EXECUTE;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.odbms.query.FieldNode;
import com.bralevo.odbms.query.OrderByExpression;
import com.bralevo.odbms.query.Projection;
import com.bralevo.odbms.query.SubExpression;
import com.bralevo.odbms.query.Variable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.transaction.xa.XAResource;

/**
 * The application uses an DatastoreManager to manage the interaction with the datastore.
 * Access to an instance of DatastoreManager is provided through DatastoreManagerFactory.
 */
public class DatastoreManagerImp implements TestableDatastoreManager, SessionMBean {

  /**
   * Passed to the PooledConnectionFactory built by the standalone constructor. It is also the
   * bound below which a LOID in database id 0 counts as a system class in locateAllClasses and
   * locateAllDSOSForClasses: LOID 1023 in dbid 0 is filtered out, while 1024 is kept.
   */
  private static final int DEFAULT_LOID_BATCH_SIZE = 1024;

  /**
   * Read once when the class loads, so the logging guards throughout test a constant instead of
   * asking PackageHelper again on each call.
   */
  private static final boolean LOGGING = PackageHelper.isLogging();
  private static final Logger LOGGER = PackageHelper.getLogger();
  /**
   * Log entries are recorded under the DatastoreManager type's name, not under
   * DatastoreManagerImp.
   */
  private static final String LOGNAME = DatastoreManager.class.getName();

	/**
	 * An instance field because the event's source is this manager. The same event object goes to
	 * every DatastoreListener at the start of each public groupWriteObjects call.
	 */
	private final DatastoreEvent FLUSH_EVENT = new DatastoreEvent(this, 1);

  /**
   * Selectors for notifyTransactionListeners: 1 calls beforeCompletion, 2 calls afterCompletion(1)
   * and 3 calls afterCompletion(2).
   */
  private static final int BEFORE_COMPLETION_EVENT = 1;
  private static final int SUCCESSFUL_COMPLETION_EVENT = 2;
  private static final int FAILED_COMPLETION_EVENT = 3;
  
  /**
   * Handed to every request factory method on Connection. The standalone constructor leaves it
   * null unless the statistics system property is present. setStatistics can replace it at any
   * time.
   */
  private NetStatistics _statistics; 

  /**
   * Held in HashSets, so adding the same listener twice registers it once, and the order of
   * notification is not defined.
   */
  final Set<TransactionListener> _transactionListeners = new HashSet<TransactionListener>();
	final Set<DatastoreListener> _listeners = new HashSet<DatastoreListener>();
	
  /**
   * Null for a manager built by the standalone constructor. connect, disconnect and
   * getConnectionStatistics are allowed only in that case. close uses this field to choose between
   * cleanupAfterTestCase and telling the factory.
   */
  final DatastoreManagerFactory _dmf;
  /**
   * Not final because setCoordinator can swap it. Transaction state, connections and datastore
   * lists all live in the coordinator, and this class asks it on every call.
   */
  Coordinator _coordinator;
  final SchemaRepository _repository;
  final SchemaEditor _editor;
  /**
   * Set once by close and never cleared. It is tested at the start of most public operations, but
   * not by the read, query, write and lock entry points.
   */
  boolean _isClosed;
	/**
	 * Sizes handed to every group read and group write request. They change only through the
	 * setters, which accept any int.
	 */
	int _groupReadBufferSize    = 16384;
	int _groupWriteBufferSize   = 16384;
  
  /**
   * Filled by addRecoveredTransactions only while collection is enabled. clearStats empties it and
   * getRecoveredTransactions copies it out.
   */
  private List<TransactionInfo> recoveredTransactions = new ArrayList<TransactionInfo>();
  
  /** Whether recovered transactions are recorded. */
  private boolean collectRecoveryTransactionInformation = false;

  /**
   * Constructor used by a DatastoreManagerFactory.
   */
  DatastoreManagerImp(DatastoreManagerFactory dmf, boolean isXA) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "DatastoreManager");

    _dmf = dmf;

    // The coordinator receives a fresh array built from the factory's connection list, so later
    // additions to that list are not seen here. isXA selects the XA coordinator, and both
    // coordinators get the factory's connection factory, statistics and schema sync timeout.
    if (isXA)
      _coordinator = new XACoordinator(this, dmf._connections.toArray(new ConnectionInfo[dmf._connections.size()]),
      		_dmf._connectionFactory, dmf._statistics, dmf._schemaSyncTimeout);
    else
      _coordinator = new DefaultCoordinator(this, dmf._connections.toArray(new ConnectionInfo[dmf._connections.size()]),
      		_dmf._connectionFactory, dmf._statistics, dmf._schemaSyncTimeout);

    // Repository and statistics come from the factory rather than being created here. The schema
    // editor is requested from that repository for this manager.
    _repository = dmf._repository;
    _editor = _repository.getSchemaEditor(this);
    _statistics = dmf._statistics;

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "DatastoreManager");
  }


  /**
   * Standalone constructor for one datastore. It creates its own pooled connection factory and
   * schema model, which close later releases itself through cleanupAfterTestCase because _dmf
   * stays null.
   */
  DatastoreManagerImp(ConnectionInfo info, ConnectionProperties properties,
      SchemaRepository repository, boolean xa) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "DatastoreManager", new Object[] { info,
          properties });

    _dmf = null;
    
    // Without a repository from the caller, a private SchemaRepository is created for this
    // manager.
    _repository = (repository != null) ? repository : new SchemaRepository();
    PooledConnectionFactory factory = new PooledConnectionFactory(null, DEFAULT_LOID_BATCH_SIZE);
    // configure produces the DatastoreInfo whose normalized URL labels the statistics and whose
    // model is allocated below.
    DatastoreInfo dInfo = factory.configure(info, properties);

    // Statistics are collected only when the system property bralevo.statistics is set, whatever
    // its value.
    if(System.getProperty("bralevo.statistics")!=null) {
      _statistics = new NetStatistics(dInfo.getDatabase().getNormalizedURL());
    } else 
      _statistics = null;
    // The single datastore gets connection index 0, the index used to pick its schema model out of
    // the models arrays in the prefetch methods.
    dInfo.setConnectionIndex(0);
    _repository.allocateModel(dInfo);
    _editor = _repository.getSchemaEditor(this);

    // The XA coordinator takes an array holding the one ConnectionInfo, while the default
    // coordinator takes it directly. Both use the factory built above, the statistics chosen above
    // and a sync timeout of 0.
    _coordinator = (xa) 
		? (Coordinator)new XACoordinator(this, new ConnectionInfo[] {info}, factory, _statistics, 0L) 
		: (Coordinator)new DefaultCoordinator(this, info, factory, _statistics, 0L);

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "DatastoreManager");
  }

  /**
	 * Set the name of the current transaction.
   * 
   * @param name new name for current transaction
   */
  public void setTxName(String name) {
    _coordinator.setTxName(name);
  }
  
  /**
   * Will rollback any active transaction and mark this DatastoreManager closed. <BR>
   * If DatastoreManager was not created by a factory, its schema models are
   * released and its connection factory is closed.
   */
  public void close() {
    close(true);
  }

  /**
   * A second call does nothing because the body is guarded by _isClosed. An open transaction is
   * rolled back first. A DatastoreException from that rollback is only logged, so closing still
   * goes on. Passing false skips telling the factory.
   */
  void close(boolean deregisterFromDMF) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "close");

    if (!_isClosed) {
      if (LOGGING)
        LOGGER.info("Closing DatastoreManager");

      if (_coordinator.isActive()) {
        try {
          rollbackTransaction();
        } catch (DatastoreException e) {
          if (LOGGING)
            LOGGER.log(Level.SEVERE, "Can't rollback transaction on close",
                e.getMessage());
        }
      }

      // A standalone manager owns its models and connection factory and releases them here. A
      // manager made by a factory instead reports itself with _dmf.closed when asked to.
      if (_dmf == null) {
        cleanupAfterTestCase();
      } else if (deregisterFromDMF) {
        _dmf.closed(this);
      }

      // Set only after cleanup, so if cleanup throws, the manager is still open and close can run
      // again.
      _isClosed = true;
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "close");
  }

  /**
   * Releases the schema model of each datastore the coordinator knows about, then closes the
   * coordinator's connection factory.
   */
  private void cleanupAfterTestCase() {
    DatastoreInfo[] infos = _coordinator.getAllDatastoreInfo();
    for (int i = 0; i < infos.length; i++) {
      _repository.releaseModel(_repository.get(infos[i]));
    }
    _coordinator.getConnectionFactory().close();
  }

  /**
   * Open a connection to a single database. <BR>
   * Only valid for DatastoreManagers not created from factories.
   * 
   * @param cinfo
   *          ConnectionInfo representing the database to open
   * @param properties
   *          ConnectionProperties used to configure this connection
   * @return DatastoreInfo representing this database
   */
  public DatastoreInfo connect(ConnectionInfo cinfo, ConnectionProperties properties) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "connect", cinfo);

    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "connect", new DatastoreException("ALREADY_CLOSED"));
    if (_dmf != null)
      throw PackageHelper.logException(LOGNAME, "connect", new DatastoreException("CREATED_BY_FACTORY"));
    
    if (LOGGING)
	    LOGGER.log(Level.INFO, "Connecting to [{0}]", cinfo);

    // Configuration comes first because it yields the DatastoreInfo. The coordinator then opens
    // the connection, and only after that is a schema model allocated, so a failed connect leaves
    // no model behind.
    DatastoreInfo dinfo = _coordinator.getConnectionFactory().configure(cinfo, properties);
    _coordinator.connect(cinfo);
    _repository.allocateModel(dinfo);


    if (LOGGING)
      LOGGER.exiting(LOGNAME, "connect", dinfo);

    return dinfo;

  }
  
  /**
   * Disconnect from a database.
   */
	public void disconnect(DatastoreInfo info) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "disconnect", info);

    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "disconnect", new DatastoreException("ALREADY_CLOSED"));
    if (_dmf != null)
      throw PackageHelper.logException(LOGNAME, "disconnect", new DatastoreException("CREATED_BY_FACTORY"));
		// A datastore cannot be dropped while a transaction is open on the coordinator.
		if (_coordinator.isActive()) 
      throw PackageHelper.logException(LOGNAME, "disconnect",
                new DatastoreException("TRANSACTION_ACTIVE"));
    
    if (LOGGING)
      LOGGER.log(Level.INFO, "Disconnecting from datastore [{0}]", info);

		// The coordinator returns the ConnectionInfo it removed, or null when that datastore was
		// not connected, which is reported as DATASTORE_NOT_CONNECTED.
		ConnectionInfo cinfo = _coordinator.disconnect(info);
    if (cinfo == null)
			throw PackageHelper.logException(LOGNAME, "disconnect", new DatastoreException("DATASTORE_NOT_CONNECTED", new Object[] { info.toString() }));

    if (_dmf != null) 
      _dmf._connectionFactory.close(cinfo, false);
    
    if (LOGGING)
      LOGGER.exiting(LOGNAME, "disconnect");

  }


  /**
   * {@inheritDoc}
   */
  public void addTransactionListener(TransactionListener listener) {
    if(LOGGING) LOGGER.entering(LOGNAME, "addTransactionListener");
    // Adding a listener that is already present leaves the set, and the count logged on exit,
    // unchanged.
    _transactionListeners.add(listener);
    if(LOGGING) LOGGER.exiting(LOGNAME, "addTransactionListener", new Integer(_transactionListeners.size()));
  }

  /**
   * {@inheritDoc}
   */
  public void removeTransactionListener(TransactionListener listener) {
    if(LOGGING) LOGGER.entering(LOGNAME, "removeTransactionListener");
      _transactionListeners.remove(listener);
    if(LOGGING) LOGGER.exiting(LOGNAME, "removeTransactionListener", new Integer(_transactionListeners.size()));
  }

  /**
   * {@inheritDoc}
   */
	public void addListener(DatastoreListener listener) {

    if (LOGGING) 
      LOGGER.entering(LOGNAME, "addListener");

		_listeners.add(listener);

    if (LOGGING) 
      LOGGER.exiting(LOGNAME, "addListener", new Integer(_listeners.size()));

  }


  /**
   * {@inheritDoc}
   */
	public void removeListener(DatastoreListener listener) {

    if (LOGGING) 
      LOGGER.entering(LOGNAME, "removeListener");

		_listeners.remove(listener);

    if (LOGGING) 
      LOGGER.exiting(LOGNAME, "removeListener", new Integer(_listeners.size()));

  }


  /**
   * Get the statistics of the connections managed by the ConnectionFactory
   * used by this DatastoreManager.
   * <BR>
   * Only valid for DatastoreManagers not created from factories.
   * 
   */
  public ConnectionStatistics[] getConnectionStatistics() {
    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "getConnectionStatistics",
          new DatastoreException("ALREADY_CLOSED"));
    if (_dmf != null)
      throw PackageHelper.logException(LOGNAME, "getConnectionStatistics",
          new DatastoreException("CREATED_BY_FACTORY"));
    // The statistics come from the coordinator's connection factory, which for a standalone
    // manager is the one its constructor built.
    return _coordinator.getConnectionFactory().getConnectionStatistics();
  }

  /**
   * Open a transaction without specifying the coordinator database.
   */
  public void beginTransaction() {
    beginTransaction((DatastoreInfo)null,false);
  }
  
  /**
   * For internal use only!!
   *
   * Open a possibly forced transaction without specifying the coordinator
   * database.
   * @param force if true, transaction is reopened even if already open
   */
  public void beginTransaction(boolean force) {
    beginTransaction((DatastoreInfo)null,force);
  }

  /**
   * Open a transaction using the given datastore as coordinator database.
   */
	public void beginTransaction(DatastoreInfo newCoordinatorDb) {
    beginTransaction(newCoordinatorDb,false);
	}

  /**
   * Open a possibly forced transaction with an optional coordinator database.
   * @param force if true, transaction is reopened even if already open
   */
	private void beginTransaction(DatastoreInfo newCoordinatorDb, boolean force) {

		if (LOGGING)
			LOGGER.entering(LOGNAME, "beginTransaction");

		if (_isClosed)
			throw PackageHelper.logException(LOGNAME, "beginTransaction",
          new DatastoreException("ALREADY_CLOSED"));

		// Without force, an already open transaction is an error. With force, beginForced is
		// called whether or not one is open, and newCoordinatorDb is not used.
		if (!force && _coordinator.isActive())
			throw PackageHelper.logException(LOGNAME, "beginTransaction",
          new DatastoreException("TRANSACTION_ACTIVE"));

		if (LOGGING)
			LOGGER.info("Beginning transaction");

    // A null newCoordinatorDb, as the public overloads pass, leaves the choice of coordinator
    // database to the coordinator.
    if (force) _coordinator.beginForced(); 
    else 
      _coordinator.begin(newCoordinatorDb);

		if (LOGGING)
			LOGGER.exiting(LOGNAME, "beginTransaction");

  }


  /**
   * Commit any active transaction.
   */
  public void commitTransaction() {
    commitTransaction((TransactionCallbacks) null);
  }

  /**
   * For internal use only. 
   * If force is true the coordinator's forced commit is invoked.
   * Otherwise it's just like calling commitTransaction().
   */
  public void commitTransaction(boolean force) {
    // force goes straight to commitForced. That skips the closed check, the commit-validity check
    // and the transaction listener events that commitTransaction(TransactionCallbacks) performs.
    if (force) _coordinator.commitForced();
    else 
      commitTransaction((TransactionCallbacks) null);
  }

  /**
   * Rollback any active transaction.
   */
  public void rollbackTransaction() {
    rollbackTransaction(null);
  }

  /**
   * Get a new LOID from a datastore.
   */
  public long getNewLoid(DatastoreInfo info) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "getNewLoid(dbid)", info);

    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "getNewLoid", new DatastoreException("ALREADY_CLOSED"));

    if (!_coordinator.isActive())
      throw PackageHelper.logException(LOGNAME, "getNewLoid",
          new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.log(Level.INFO, "Getting new LOID from datastore [{0}]", info);

		// The LOID comes from the transaction's connection for that datastore, which is why an
		// active transaction is required above.
		Connection connection = _coordinator.getConnection(info);
    long loid = connection.getNewLoid(_statistics);

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "getNewLoid(dbid)", DatastoreLoid.asString(loid));

    return loid;

  }

  /**
   * Insert a new class object into the class hierarchy.
   */
  public void insertClassObject(String name, long loid, DatastoreInfo info) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "insertClassObject", new Object[] {name, info});

    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "insertClassObject",
          new DatastoreException("ALREADY_CLOSED"));

    if (!_coordinator.isActive())
      throw PackageHelper.logException(LOGNAME, "insertClassObject",
          new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.log(Level.INFO, "Inserting new class object [{0}] in datastore [{1}]", new Object[] {name, info});

		Connection connection = _coordinator.getConnection(info);
    try {
      // The connection is marked with setParticipant before the schema insert is sent.
      // throwIfDatastoreError raises the request's datastore error as a DatastoreException. An
      // IOException is wrapped with the connection's description.
      connection.setParticipant();
      IRequest request = connection.getSchemaInsertClassRequest(name, loid, _statistics);
      request.execute();
			PackageHelper.throwIfDatastoreError(LOGNAME, "insertClassObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "insertClassObject", new DatastoreException(e, connection.getConnectionInfo().toString()));
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "insertClassObject", DatastoreLoid.asString(loid));

  }

  /**
   * Create a new class object at the end of a class hierarchy.
   */
  public long createClassObject(String name, DatastoreInfo info) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "createClassObject", new Object[] {name, info});

    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "createClassObject",
          new DatastoreException("ALREADY_CLOSED"));

    if (!_coordinator.isActive())
      throw PackageHelper.logException(LOGNAME, "createClassObject",
          new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.log(Level.INFO, "Creating new class object [{0}] in datastore [{1}]", new Object[] {name, info});

    // Unlike insertClassObject, the LOID is drawn here from the same connection and returned. If
    // the insert fails, the method throws and the drawn LOID is never returned.
    long loid = 0;
		Connection connection = _coordinator.getConnection(info);
    try {
      loid = connection.getNewLoid(_statistics);
      connection.setParticipant();
      IRequest request = connection.getSchemaInsertClassRequest(name, loid, _statistics);
      request.execute();
			PackageHelper.throwIfDatastoreError(LOGNAME, "createClassObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "createClassObject", new DatastoreException(e, connection.getConnectionInfo().toString()));
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "createClassObject", DatastoreLoid.asString(loid));

    return loid;
  }

  /**
   * Do a lookup of a class object in the class hierarchy for the given name
   * and return its LOID.
   */
  public long locateClassObject(String name, DatastoreInfo info) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "locateClassObject", new Object[] {name, info});

    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "locateClassObject",
          new DatastoreException("ALREADY_CLOSED"));

		Connection connection = null;
		boolean isNonTransactionalConnection = false;
    // Works without a transaction by borrowing a non-transactional connection. The finally block
    // hands it back even when the request throws.
    if (!_coordinator.isActive()) {
			connection = getNonTransactionalConnection(info);
			isNonTransactionalConnection = true;
    } else
			connection = _coordinator.getConnection(info);

		if (LOGGING)
      LOGGER.log(Level.INFO, "Locating class object [{0}] in datastore [{1}]", new Object[] {name, info});

    long loid = 0;
    try {
      IRequest request = connection.getSchemaGetClassRequest(name, _statistics);
      int error = request.execute();
      // A missing class is not an error: SM_E_KEY_NOT_FOUND leaves loid at 0, so callers get 0 for
      // an unknown name. Any other non-zero code is raised.
      if (error == 0)
        loid = request.getLOID();
      else if (error != DatastoreErrorCodes.SM_E_KEY_NOT_FOUND.getCode()) 
        PackageHelper.throwIfDatastoreError(LOGNAME, "locateClassObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "locateClassObject", new DatastoreException(e, connection.getConnectionInfo().toString()));
		} finally {
			if (isNonTransactionalConnection)
				_coordinator.releaseNonTransactionalConnection(connection);
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "locateClassObject", DatastoreLoid.asString(loid));

    return loid;
  }

  /**
   * Delete a class object from the class hierarchy using its name.
   */
  public void deleteClassObject(String name, long loid, DatastoreInfo info) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "deleteClassObject", new Object[] {name, new Long(loid), info});

    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "deleteClassObject", new DatastoreException("ALREADY_CLOSED"));

    if (!_coordinator.isActive())
      throw PackageHelper.logException(LOGNAME, "deleteClassObject",
          new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.log(Level.INFO, "Deleting class object [{0}] in datastore [{1}]", new Object[] {name, info});

		Connection connection = _coordinator.getConnection(info);
    try {
      // As with the other schema changes, the connection is marked with setParticipant before the
      // delete request is sent.
      connection.setParticipant();
      IRequest request = connection.getSchemaDelClassRequest(name, loid, _statistics);
      request.execute();
			PackageHelper.throwIfDatastoreError(LOGNAME, "deleteClassObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());

    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "deleteClassObject", new DatastoreException(e, connection.getConnectionInfo().toString()));
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "deleteClassObject");
  }

  /**
   * Use a query on the class hierarchy to get an array of LOIDs of all
   * classes. The system classes (the small LOIDs in
   * dbid 0) can optionally be excluded.
   */
  public long[] locateAllClasses(DatastoreInfo info, boolean system) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "locateAllClasses", info);

    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "locateAllClasses",
          new DatastoreException("ALREADY_CLOSED"));

    // Queries the "class" extent of exactly one datastore, without subclasses and without locks.
    // It goes to the private executeQuery, so no transaction is needed and no LOID hints are
    // recorded.
    DatastoreQuery query = new DatastoreQuery("class");
    query.setDatastores(info);
    query.setSubClasses(false);
    Object[] objs = executeQuery(info, query, DataStoreLockMode.NOLOCK,
        DataStoreLockMode.NOLOCK, 0);

    // System classes are nulled out in place and counted, then the rest are copied into an array
    // of the right size. For example, five results of which two have dbid 0 and LOIDs below 1024
    // give an array of three LOID values.
    int numSystemClasses = 0;
    if (!system) {
      for (int i = 0; i < objs.length; i++) {
        DatastoreLoid loid = (DatastoreLoid) objs[i];
        if (loid.getDatabaseId() == 0 && loid.value() < DEFAULT_LOID_BATCH_SIZE) {
          numSystemClasses++;
          objs[i] = null;
        }
      }
    }
    long loids[] = new long[objs.length - numSystemClasses];
    for (int i = 0, j = 0; i < objs.length; i++) {
      if (objs[i] != null)
        loids[j++] = ((DatastoreLoid) objs[i]).value();
    }
    return loids;
  }
  
  /**
   * Same system-class filter as locateAllClasses, but it keeps the DatastoreLoid objects with
   * their datastore and goes through the public executeQuery. With no datastores set, a
   * distributed non-cursor run covers all connections.
   */
  public List<DatastoreLoid> locateAllDSOSForClasses(boolean loadSystemClasses) {
    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "locateAllDSOS", new DatastoreException("ALREADY_CLOSED"));

    DatastoreQuery query = new DatastoreQuery("class").setSubClasses(false);
    Object[] objs = executeQuery(query, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
    List<DatastoreLoid> list = new ArrayList<DatastoreLoid>(objs.length);
    for (int i = 0; i < objs.length; i++) {
      DatastoreLoid loid = (DatastoreLoid) objs[i];
      // A LOID is kept when system classes are wanted, or when it lies outside dbid 0, or when it
      // is at least 1024.
      if(loadSystemClasses || (loid.getDatabaseId() != 0 || loid.value() >= DEFAULT_LOID_BATCH_SIZE))
        list.add(loid);
    }
    return list;
  }
  

  /**
   * Pre-fetch the attributes of the datastore.
   * @param models The models to be modified to cache the attributes read.
   */
  public void preFetchAttributes(DatastoreSchemaModel[] models) {
    // Reads every object of the "attribute" query with read locks. Option 1 lets groupReadObjects
    // run even without an active transaction.
    DatastoreQuery query = new DatastoreQuery("attribute");
    Object[] result = executeQuery(query, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);
    if (result.length != 0) {
      // Each object is cached in the model at its datastore's connection index, so models must
      // have an entry for every index that appears. A non-null read result, meaning some object
      // was not found, aborts with a RuntimeException before anything is cached.
      DatastoreObject[] dsos = getLoidsAsDSO(result);
      GroupOperationResult goResult = groupReadObjects(dsos, DataStoreLockMode.RLOCK, (short) 1, false);
      if (goResult != null)
        throw new RuntimeException();
      for (DatastoreObject dso : dsos) 
        models[dso.getDatastoreInfo().getConnectionIndex()].cacheDSO(dso);
    }
  }

  /**
   * Pre-fetch the classes of the datastore.
   * @param models The models to be modified to cache the classes read.
   */
	public DatastoreObject[] preFetchClasses(DatastoreSchemaModel[] models) {
    // Uses the non-system class LOIDs and an IRLOCK read. When there are none, it returns an empty
    // array without reading anything. The read objects are both cached and returned.
    List<DatastoreLoid> loids = locateAllDSOSForClasses(false);
    DatastoreObject[] dsos;
    if(loids.isEmpty()) {
      dsos = new DatastoreObject[0];
    } else {
      dsos = getLoidsAsDSO(loids);
      GroupOperationResult result = groupReadObjects(dsos, DataStoreLockMode.IRLOCK, (short) 1, false);
      if(result != null) throw new RuntimeException();
  		for (DatastoreObject dso : dsos) 
  			models[dso.getDatastoreInfo().getConnectionIndex()].cacheDSO(dso);
    }
		return dsos;
  }


  /**
   * Pre-fetch the indexes of the datastore.
   * @param models The models to be modified to cache the indexes read.
   */
  public void preFetchIndexes(DatastoreSchemaModel[] models) {
    // One index-description request per connection, all passed to the coordinator in a single
    // send. Each uses LOID 0, the same value getIndexes sends when given no class.
    Connection[] connections = getConnections();
    IRequest[] requests = new IRequest[connections.length];
		for (int i = 0; i < requests.length; i++)
			requests[i] = connections[i].getIndexDescriptionRequest(0, _statistics);

    _coordinator.send(requests, true);

    IndexDescription[][] indexInfos = new IndexDescription[requests.length][];
		for (int i = 0; i < requests.length; i++)
			indexInfos[i] = requests[i].getIndexesAndClear();

    // Index lists are matched to models by each connection's connection index. Outside a
    // transaction, the connections borrowed by getConnections are handed back here, one per loop
    // pass.
    for (int j = 0; j < connections.length; j++) {
			DatastoreSchemaModel model = models[connections[j].getDatastoreInfo().getConnectionIndex()];
      for (IndexDescription indexInfo :  indexInfos[j]) {
        model.cacheIndex(indexInfo.getIndexedClassLoid(), indexInfo);
      }
      if (!_coordinator.isActive()) {
        _coordinator.releaseNonTransactionalConnection(connections[j]);
    	}
    }
  }


  /**
   * Outside a transaction, borrows one non-transactional connection per configured ConnectionInfo,
   * and the caller must release them. Inside one, it returns the transaction's connections.
   */
  private Connection[] getConnections() {
    Connection[] connections = null;
    if (!_coordinator.isActive()) {
    	ConnectionInfo[] info = _coordinator.getAllConnectionInfo();
      connections = new Connection[info.length];
			for (int i = 0; i < info.length; i++)
				connections[i] = _coordinator.getNonTransactionalConnection(info[i]);
    } else {
      connections = _coordinator.getAllConnections();
    }
    return connections;
  }


  /**
   * Inform the datastore to create a new index.
   */
	public long createClassIndex(IndexDescription index, DatastoreInfo info, boolean propagateToDerivedClasses) {
    long indexLoid = 0L;

    if (LOGGING)
      LOGGER.entering(LOGNAME, "createClassIndex");

    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "createClassIndex", new DatastoreException("ALREADY_CLOSED"));

    if (!_coordinator.isActive())
      throw PackageHelper.logException(LOGNAME, "createClassIndex",
          new DatastoreException("TRANSACTION_INACTIVE"));

		Connection connection = _coordinator.getConnection(info);
    try {
      // The index LOID is drawn first and stored in the description before the create request is
      // built, so the request carries it. The same LOID is returned.
      indexLoid = connection.getNewLoid(_statistics);
      index.setIndexLoid(indexLoid);

      if (LOGGING)
        LOGGER.log(Level.INFO, "creating a new index [{0}] in datastore [{1}]", new Object[] {index, info});

      connection.setParticipant();
      IRequest request = connection.getCreateIndexRequest(index, _statistics);
      request.execute();
			PackageHelper.throwIfDatastoreError(LOGNAME, "createClassIndex", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "createClassIndex", new DatastoreException(e, connection.getConnectionInfo().toString()));
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "createClassIndex");

    return indexLoid;
  }

  /**
   * Inform the datastore to remove an index.
   */
	public void removeClassIndex(IndexDescription index, DatastoreInfo info) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "removeClassIndex", new Object[] {index, info});

    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "removeClassIndex",
          new DatastoreException("ALREADY_CLOSED"));

    if (!_coordinator.isActive())
      throw PackageHelper.logException(LOGNAME, "removeClassIndex",
          new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.log(Level.INFO, "Removing and index [{0}] in datastore [{1}]", new Object[] {index, info});

		Connection connection = _coordinator.getConnection(info);
    try {
      // The connection is marked with setParticipant before the remove request, as for the other
      // schema changes.
      connection.setParticipant();
      IRequest request = connection.getRemoveIndexRequest(index, _statistics);
      request.execute();
			PackageHelper.throwIfDatastoreError(LOGNAME, "removeClassIndex", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "removeClassIndex", new DatastoreException(e, connection.getConnectionInfo().toString()));
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "removeClassIndex");

  }

  /**
   * Read an object from the datastore.
   * @return true if the object was found
   */
  public boolean readObject(DatastoreObject obj, DataStoreLockMode lock, short options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "readObject", obj);

    // A transaction is needed only for a locking read: NOLOCK or option bit 1 allows running
    // without one. For example, RLOCK with options 0 throws TRANSACTION_INACTIVE, while RLOCK with
    // options 1 goes ahead.
    if (!_coordinator.isActive() && lock != DataStoreLockMode.NOLOCK && (options & 1) == 0)
      throw PackageHelper.logException(LOGNAME, "readObject",
          new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.info("Reading object");

    boolean found = false;
    // Single-datastore setups read from the primary. Distributed setups go through
    // distributedSelectiveReadObject, which tries the object's own datastore and then the LOID
    // hints.
    if (!_coordinator.isDistributed())
      found = readObject(_coordinator.getPrimaryDatastoreInfo(), obj, lock,
          options);
    else
      found = distributedSelectiveReadObject(obj, lock, options);

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "readObject", new Boolean(found));

    return found;
  }

  /**
   * Lock an object in the datastore it belongs to.
   */
  public void lockObject(DatastoreObject obj, DataStoreLockMode lock, short options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "lockObject", obj);

    if (!_coordinator.isActive())
      throw PackageHelper.logException(LOGNAME, "lockObject",
          new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.info("Locking object");

		// The object must already carry its DatastoreInfo. An object without one is rejected as
		// DATASTORE_UNKNOWN rather than looked for on each datastore.
		DatastoreInfo info = obj.getDatastoreInfo();
    if (info != null) {
			lockObject(info, obj, lock, options);
      if (LOGGING)
        LOGGER.exiting(LOGNAME, "lockObject");

      return;
    }

		throw PackageHelper.logException(LOGNAME, "lockObjects", new DatastoreException("DATASTORE_UNKNOWN", new Object[] { obj }));

  }

  /**
   * Delete an object from the datastore.
   * @param obj the object to delete
   * @return true if the object was found and deleted
   */
  public boolean deleteObject(DatastoreObject obj) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "deleteObject");

    if (!_coordinator.isActive())
      throw PackageHelper.logException(LOGNAME, "deleteObject", new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.info("Deleting object");

    boolean found = false;
    if (!_coordinator.isDistributed())
      found = deleteObject(_coordinator.getPrimaryDatastoreInfo(), obj);
    else {
      // In a distributed setup, the object's known datastore is tried first. The delete goes to
      // every transaction connection only when that finds nothing or the datastore is unknown.
      DatastoreInfo info = obj.getDatastoreInfo();
      if(info != null) 
        found = deleteObject(info, obj);
      if (!found) 
        found = distributedDeleteObject(obj);
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "deleteObject", new Boolean(found));

    return found;
  }

  /**
   * Execute a query in the datastore(s) of the query.
   */
  public Object[] executeQuery(DatastoreQuery query, DataStoreLockMode lock, 
      DataStoreLockMode classLock, int options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "executeQuery(query, lock, classLockMode, options)",
						new Object[] { query, lock, classLock, new Integer(options) });

    // Same transaction rule as readObject: an unlocked query, or option bit 1, may run without an
    // open transaction.
    if (!_coordinator.isActive() && lock != DataStoreLockMode.NOLOCK && (options & 1) == 0)
      throw PackageHelper.logException(LOGNAME, "executeQuery", new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.log(Level.INFO, "Executing query [{0}]", query);

		Object[] result = null;
    DatastoreInfo[] datastores = query.getDatastores();
    if (!_coordinator.isDistributed()) {
      // Forces the primary datastore whatever datastores the caller set, and nextDatastore then
      // hands it back for the single run.
      query.setDatastores(_coordinator.getPrimaryDatastoreInfo());
			result = executeQuery(query.nextDatastore(), query, lock, classLock, options);
    } else {
      // A distributed query limited to one datastore runs there directly, with no aggregation. A
      // query with no datastores or several takes the paths below.
      if (datastores.length == 1) {
        result = executeQuery(datastores[0], query, lock, classLock, options);
      } else {
				// Cursor queries are answered from one datastore at a time. Lock, class lock and
				// options are stored in the query so that nextCursorQueryBatch can open later
				// datastores with the same settings.
				if (query.isCursorQuery()) {
					// An empty datastore list is widened to all of the coordinator's datastores.
					if (datastores.length == 0)
						query.setDatastores(_coordinator.getAllDatastoreInfo());

					query.setLock(lock);
					query.setClassLock(classLock);
					query.setOptions(options);

					DatastoreInfo info = query.nextDatastore();
					result = executeQuery(info, query, lock, classLock, options);
					query.increaseNumFetched(result.length);

					// While the batch is short, the cursor on the used-up datastore is closed and
					// the next one is asked only for the rest. For example, batch size 100 with 40
					// rows from the first datastore asks the second for 60. The finally block
					// restores the configured batch size even if the query throws.
					while (result.length < query.getBatchSize()) {
						closeCursorQuery(query);
						info = query.nextDatastore();
						if (info == null)
							break;

						int oldBatchSize = query.getBatchSize();
						try {
							query.setBatchSize(oldBatchSize - result.length);
							Object[] nextPart = executeQuery(info, query, lock, classLock, options);
							query.increaseNumFetched(nextPart.length);
							if (nextPart.length > 0) {
								Object[] newResult = new Object[result.length + nextPart.length];
								System.arraycopy(result, 0, newResult, 0, result.length);
								System.arraycopy(nextPart, 0, newResult, result.length, nextPart.length);
								result = newResult;
							}
						} finally {
							query.setBatchSize(oldBatchSize);
						}
					}
				} else {
					// Non-cursor queries go to all target datastores in one send and are merged by
					// a ResultAggregator.
					result = distributedExecuteQuery(query, lock, classLock, options);
				}
      }
    }
    // Each object result's LOID is recorded against its datastore's connection index, for later
    // distributed reads. Projection results hold rows rather than DatastoreLoids, so they are
    // skipped.
    if (_coordinator.isDistributed() && !query.isProjectionQuery()) {
      for (Object o : result) {
                DatastoreLoid dbloid = (DatastoreLoid) o;
                _dmf._dbidIndicator.add(dbloid.value(), dbloid.getDatastoreInfo().getConnectionIndex());
    }
    }


    if (LOGGING)
      LOGGER.exiting(LOGNAME, "executeQuery", new Integer(result.length));

    return result;
  }

  /**
   * Read an array of DatastoreObjects.
   */
  public GroupOperationResult groupReadObjects(DatastoreObject[] objs, DataStoreLockMode lock,
      short options, boolean byPassCache) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "groupReadObjects");

    if (!_coordinator.isActive() && lock != DataStoreLockMode.NOLOCK && (options & 1) == 0)
      throw PackageHelper.logException(LOGNAME, "groupReadObjects", new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.info("Group reading objects");

    GroupOperationResult result = null;

    // Distributed reads route each object by its datastore or LOID hint. Other setups read
    // everything from the primary. A null result means every object was found.
    if (_coordinator.isDistributed()) {
      result = distributedSelectiveGroupReadObjects(objs, lock, options);
    } else
      result = groupReadObjects(_coordinator.getPrimaryDatastoreInfo(), objs, lock, options);
    if (LOGGING)
      LOGGER.exiting(LOGNAME, "groupReadObjects");
    return result;

  }


  /**
   * Write an array of DatastoreObjects
   */
  public GroupOperationResult groupWriteObjects(DatastoreObject[] objs, short options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "groupWriteObjects");

    if (!_coordinator.isActive())
      throw PackageHelper.logException(LOGNAME, "groupWriteObjects",
          new DatastoreException("TRANSACTION_INACTIVE"));

    GroupOperationResult result = null;
		// DatastoreListeners hear the flush event before anything is written, and only after the
		// transaction check has passed.
		notifyListeners(FLUSH_EVENT);
    if (!_coordinator.isDistributed()) {
			result = groupWriteObjects(_coordinator.getPrimaryDatastoreInfo(), objs, (short) 1, DataStoreLockMode.WLOCK, options);
    } else {
			// Objects are grouped by datastore. A single group is written with one request, and
			// several groups are written through distributedGroupWriteObjects with one send.
			DatastoreGroupedSet group = new DatastoreGroupedSet();
			group.add(objs);
      if (group.size() == 1) {
        DatastoreGroupedSet.Entry entry = group.iterator().nextEntry();
				result = groupWriteObjects(entry.getDatastoreInfo(), objs, (short) 1, DataStoreLockMode.WLOCK, options);
      } else {
				result = distributedGroupWriteObjects(group, (short) 1, DataStoreLockMode.WLOCK, options);
      }
      // LOID hints for new objects are recorded only after a fully successful write, which is a
      // null result. _dmf is tested because a standalone manager has no indicator.
      if (result == null) {
        for (DatastoreObject o : objs) {
          if (o.isNew() && _dmf != null) {
            _dmf._dbidIndicator.add(o.getLOID(), o.getDatastoreInfo().getConnectionIndex());
      }
    }
    }
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "groupWriteObjects");

    return result;

  }

  /**
   * Delete an array of DatastoreObjects
   */
  public GroupOperationResult groupDeleteObjects(DatastoreObject[] objs, short options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "groupDeleteObjects");

    if (!_coordinator.isActive())
      throw PackageHelper.logException(LOGNAME, "groupWriteObjects",
          new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.info("Group deleting objects");

    GroupOperationResult result = null;
    if (!_coordinator.isDistributed()) {
			// Deletion uses the group write path with operation 2. Unlike groupWriteObjects, it
			// fires no flush event and records no hints.
			result = groupWriteObjects(_coordinator.getPrimaryDatastoreInfo(), objs, (short) 2, DataStoreLockMode.WLOCK, options);
    } else {
      DatastoreGroupedSet group = new DatastoreGroupedSet();
      group.add(objs);
      if (group.size() == 1) {
        DatastoreGroupedSet.Entry entry = group.iterator().nextEntry();
        result = groupWriteObjects(entry.getDatastoreInfo(), objs, (short) 2, DataStoreLockMode.WLOCK, options);
      } else {
        result = distributedGroupWriteObjects(group, (short) 2, DataStoreLockMode.WLOCK, options);
      }
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "groupDeleteObjects");

    return result;
  }

  /**
   * Check the timestamp on and obtain a lock for an array of DatastoreObjects
   */
  public GroupOperationResult groupCheckTimestamps(DatastoreObject[] objs, DataStoreLockMode lock) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "groupCheckTimestamps");

    if (!_coordinator.isActive())
      throw PackageHelper.logException(LOGNAME, "groupCheckTimestamps",
          new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.info("Checking timestamps");

    GroupOperationResult result = null;
    if (!_coordinator.isDistributed()) {
			// Operation 3 with the caller's lock and options forced to 0, sent through the same
			// group write path as writes and deletes.
			result = groupWriteObjects(_coordinator.getPrimaryDatastoreInfo(), objs, (short) 3, lock, (short)0);
    } else {
      DatastoreGroupedSet group = new DatastoreGroupedSet();
      group.add(objs);
      if (group.size() == 1) {
        DatastoreGroupedSet.Entry entry = group.iterator().nextEntry();
				result = groupWriteObjects(entry.getDatastoreInfo(), objs, (short) 3, lock, (short)0);
      } else {
				result = distributedGroupWriteObjects(group, (short) 3, lock, (short)0);
      }
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "groupCheckTimestamps");

    return result;
  }

  /**
   * Lock an array of DatastoreObjects
   */
  public void groupLockObjects(DatastoreObject[] objs, DataStoreLockMode lock, short options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "groupLockObjects");

    if (!_coordinator.isActive())
      throw PackageHelper.logException(LOGNAME, "groupLockObjects",
          new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.info("Group locking objects");

    if (!_coordinator.isDistributed()) {
			groupLockObjects(_coordinator.getPrimaryDatastoreInfo(), objs, lock, options);
    } else {
			DatastoreGroupedSet group = new DatastoreGroupedSet();
			group.add(objs);
			// In a distributed setup, an empty array yields no groups, so no request is sent at
			// all.
			if (group.size() == 1) {
      	DatastoreGroupedSet.Entry entry = group.iterator().nextEntry();
      	groupLockObjects(entry.getDatastoreInfo(), objs, lock, options);
    	} else if(group.size() > 1) {
    		distributedGroupLockObjects(group, lock, options);
    }
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "groupLockObjects");
  }


  /**
   * Get the SchemaEditor for the SchemaRepository managed by this DatastoreManager.
   */
  public SchemaEditor getSchemaEditor() {
    return _editor;
  }

  /**
   * Returns the DatastoreInfo of the primary datastore.
   */
  public DatastoreInfo getPrimaryDatastoreInfo() {
    return _coordinator.getPrimaryDatastoreInfo();
  }

  /**
   * Testing method that returns the Connection of the primary datastore.
   */
  public Connection getPrimaryConnection_testingOnly() {
    // Uses the transaction connection of the primary datastore, as the coordinator gives it.
    return _coordinator.getConnection(_coordinator.getPrimaryDatastoreInfo());
  }

  /**
   * Returns an array of all datastores associated with this
   * DatastoreManager
   */
  public DatastoreInfo[] getAllDatastoreInfo() {
    return _coordinator.getAllDatastoreInfo();
  }

  /**
   * Has this DatastoreManager been closed?
   */
  public boolean isClosed() {
    if (LOGGING)
      LOGGER.log(Level.FINER, "isClosed[{0}]", new Boolean(_isClosed));
    return _isClosed;
  }

  /**
   * Has a transaction for this DatastoreManager been started?
   */
  public boolean isTransactionActive() {
    return _coordinator.isActive();
  }

  public int getGroupReadBufferSize()
  {
    if(LOGGING) LOGGER.log(Level.FINER, "getGroupReadBufferSize[{0}]", new Integer(_groupReadBufferSize));
	return _groupReadBufferSize;
  }

  public int getGroupWriteBufferSize()
  {
    if(LOGGING) LOGGER.log(Level.FINER, "getGroupWriteBufferSize[{0}]", new Integer(_groupWriteBufferSize));
	return _groupWriteBufferSize;
  }

  public void setGroupReadBufferSize(int size)
  {
    if(LOGGING) LOGGER.log(Level.FINER, "setGroupReadBufferSize([{0}])", new Integer(size));
	_groupReadBufferSize = size;
  }

  public void setGroupWriteBufferSize(int size)
  {
    if(LOGGING) LOGGER.log(Level.FINER, "setGroupWriteBufferSize([{0}])", new Integer(size));
	_groupWriteBufferSize = size;
  }
  
  /**
   * Describes the manager by the normalized URL of the primary datastore's database.
   */
  public String toString() {
    return _coordinator.getPrimaryDatastoreInfo().getDatabase().getNormalizedURL();
  }
  
  void commitTransaction(TransactionCallbacks callbacks) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "commitTransaction");

    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "commitTransaction", new DatastoreException("ALREADY_CLOSED"));

    // isCommitValid, not isActive, decides whether a commit may go ahead.
    if (!_coordinator.isCommitValid())
      throw PackageHelper.logException(LOGNAME, "commitTransaction",
          new DatastoreException("TRANSACTION_INACTIVE"));

    if (LOGGING)
      LOGGER.info("Committing transaction");

    // Listeners hear beforeCompletion before the coordinator commits, and afterCompletion(1) only
    // if the commit returns normally. If it throws, no completion event is sent from here.
    notifyTransactionListeners(BEFORE_COMPLETION_EVENT);

    _coordinator.commit(callbacks);

    notifyTransactionListeners(SUCCESSFUL_COMPLETION_EVENT);
    
    if (LOGGING)
      LOGGER.exiting(LOGNAME, "commitTransaction");
  }

  void rollbackTransaction(TransactionCallbacks callbacks) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "rollbackTransaction");
    if (_isClosed)
      throw PackageHelper.logException(LOGNAME, "rollbackTransaction",
          new DatastoreException("ALREADY_CLOSED"));
    if (LOGGING)
      LOGGER.info("Rolling back transaction");
    // No active-transaction check is made. Listeners receive afterCompletion(2) once the
    // coordinator's rollback returns, which close relies on when it rolls back an open
    // transaction.
    _coordinator.rollback(callbacks);
    notifyTransactionListeners(FAILED_COMPLETION_EVENT);
    if (LOGGING)
      LOGGER.exiting(LOGNAME, "rollbackTransaction");
  }

  /**
   * Reads one object from a given datastore. When no transaction is open, it borrows a
   * non-transactional connection and hands it back in finally.
   */
  private boolean readObject(DatastoreInfo info, DatastoreObject obj,
      DataStoreLockMode lock, short options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "readObject", new Object[] {info, obj});

    boolean found = false;
		Connection connection = null;
		boolean isNonTransactionalConnection = false;
    if (!_coordinator.isActive()) {
			connection = getNonTransactionalConnection(info);
			isNonTransactionalConnection = true;
    } else
      connection = _coordinator.getConnection(info);

    if (LOGGING)
      LOGGER.log(Level.INFO, "Reading object [{0}] from datastore [{1}]", new Object[] {obj, connection.getDatastoreInfo()});

    // Option bits are swapped for the RPC: bit 1 becomes RPC bit 2 and bit 2 becomes RPC bit 1.
    // For example, options 1 give rpcOptions 2, options 3 give 3, and higher bits are dropped.
    short rpcOptions = 0;
    if ((options & 1) != 0)
      rpcOptions |= 2;
    if ((options & 2) != 0)
      rpcOptions |= 1;

    try {
      IRequest request = connection.getObjectReadRequest(obj, lock.LOCK,
          rpcOptions, _statistics);
      int error = request.execute();
			// A missing object, SM_E_NO_SUCH_OBJECT or SCH_OBJ_NOT_FOUND, returns false instead of
			// throwing. Any other error is raised. On success, the object is bound to this manager
			// and to the info argument.
			if (error != DatastoreErrorCodes.SM_E_NO_SUCH_OBJECT.getCode()
					&& error != DatastoreErrorCodes.SCH_OBJ_NOT_FOUND.getCode()) {
				PackageHelper.throwIfDatastoreError(LOGNAME, "readObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
				obj.connectAndInitTimestampFromBytes(this, info);
        found = true;
      }
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "readObject", new DatastoreException(e, connection.getConnectionInfo().getName()));
		} finally {
			if (isNonTransactionalConnection)
				_coordinator.releaseNonTransactionalConnection(connection);
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "readObject", new Boolean(found));

    return found;
  }

  /**
   * Asks every given connection for the object in one send and reports found if any reply held it.
   * Not-found codes are ignored, while other errors and IOExceptions are collected and thrown
   * together once all replies are checked. When several replies hold it, the last of them in array
   * order sets the object's datastore.
   */
  private boolean distributedReadObject(DatastoreObject obj,
      Connection[] connections, DataStoreLockMode lock, short options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "distributedReadObject", obj);

    short rpcOptions = 0;
    if ((options & 1) != 0)
      rpcOptions |= 2;
    if ((options & 2) != 0)
      rpcOptions |= 1;

    IRequest[] requests = new IRequest[connections.length];
    for (int i = 0; i < requests.length; i++) {
			requests[i] = connections[i].getObjectReadRequest(obj, lock.LOCK, rpcOptions, _statistics);
		}
    _coordinator.send(requests, true);

		List<DatastoreException> exceptions = new ArrayList<DatastoreException>();
    boolean found = false;
    for (int i = 0; i < requests.length; i++) {
			Connection connection = (Connection)requests[i].getRequestOwner();
      requests[i].getNetObject();
      int error = requests[i].getError();
      if (error != 0) {
				if (error != DatastoreErrorCodes.SM_E_NO_SUCH_OBJECT.getCode()
						&& error != DatastoreErrorCodes.SCH_OBJ_NOT_FOUND.getCode()) {
          if (LOGGING)
            LOGGER.log(Level.FINER, "Datastore error [{0}] during read", new Integer(error));

					exceptions.add(new DatastoreException(error, RPC_OBJ_RD.class.getName(), connection.getConnectionInfo().getName(), connection.getDatastoreInfo(), requests[i].getErrorStack()));
        }
      } else if (requests[i].getException() != null) {
        if (LOGGING)
          LOGGER.log(Level.FINER, "I/O error [{0}] during read", requests[i].getException().getMessage());

				exceptions.add(new DatastoreException(requests[i].getException(),connection.getConnectionInfo().getName()));
      } else {
				obj.connectAndInitTimestampFromBytes(this, connection.getDatastoreInfo());
        found = true;
      }
    }
		PackageHelper.throwIfNestedExceptions(LOGNAME, "distributedReadObject", exceptions);

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "distributedReadObject", new Boolean(found));

    return found;
  }

  private void lockObject(DatastoreInfo info, DatastoreObject obj,
      DataStoreLockMode lock, short options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "lockObject", new Object[] {info, obj, lock, new Short(options)});

		Connection connection = _coordinator.getConnection(info);
    if (LOGGING)
            LOGGER.log(Level.INFO, "Locking object in datastore [{0}]", info);

    // Same option bit swap as readObject, applied before the lock request is built.
    short rpcOptions = 0;
    if ((options & 1) != 0)
      rpcOptions |= 2;
    if ((options & 2) != 0)
      rpcOptions |= 1;

    try {
      IRequest request = connection.getObjectLockRequest(obj, lock.LOCK,
          rpcOptions, _statistics);
      request.execute();
			PackageHelper.throwIfDatastoreError(LOGNAME, "lockObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "lockObject", new DatastoreException(e, connection.getConnectionInfo().getName()));
    }
    if (LOGGING)
      LOGGER.exiting(LOGNAME, "lockObject");
  }

  private boolean deleteObject(DatastoreInfo info, DatastoreObject obj) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "deleteObject", new Object[] {info, obj});

    boolean found = false;
		Connection connection = _coordinator.getConnection(info);
    if (LOGGING)
      LOGGER.log(Level.INFO, "Deleting object [{0}] from datastore [{1}]", new Object[] {obj, info});

    try {
      IRequest request = connection.getObjectDeleteRequest(obj, _statistics);
      int error = request.execute();
			// Not-found codes mean nothing was deleted and return false. Only a real delete marks
			// the connection with setParticipant, and here that happens after the request rather
			// than before.
			if (error != DatastoreErrorCodes.SM_E_NO_SUCH_OBJECT.getCode()
					&& error != DatastoreErrorCodes.SM_E_KEY_NOT_FOUND.getCode()) {
				PackageHelper.throwIfDatastoreError(LOGNAME, "deleteObject", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        found = true;
				connection.setParticipant();
      }
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "deleteObject", new DatastoreException(e, connection.getConnectionInfo().getName()));
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "deleteObject", new Boolean(found));

    return found;
  }

  private boolean distributedDeleteObject(DatastoreObject obj) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "distributedDeleteObject", obj);

    // Sends the delete to every transaction connection in one send and reports found if any of
    // them deleted it. Each connection that deleted is marked with setParticipant. Other errors
    // are thrown together at the end.
    Connection[] connections = _coordinator.getAllConnections();
    IRequest[] requests = new IRequest[connections.length];
    for (int i = 0; i < requests.length; i++) {
			requests[i] = connections[i].getObjectDeleteRequest(obj, _statistics);
		}
    _coordinator.send(requests, true);

    List<DatastoreException> exceptions = new ArrayList<DatastoreException>();
    boolean found = false;
    for (int i = 0; i < requests.length; i++) {
			Connection connection = (Connection)requests[i].getRequestOwner();
      int error = requests[i].getError();
      if (error != 0) {
				if (error != DatastoreErrorCodes.SM_E_NO_SUCH_OBJECT.getCode()
						&& error != DatastoreErrorCodes.SM_E_KEY_NOT_FOUND.getCode()) {
          if (LOGGING)
            LOGGER.log(Level.FINER, "Datastore error [{0}] during delete", new Integer(error));

					exceptions.add(new DatastoreException(error, RPC_OBJ_DELETE.class.getName(), connection.getConnectionInfo().getName(), connection.getDatastoreInfo(), requests[i].getErrorStack()));
        }
      } else if (requests[i].getException() != null) {
        if (LOGGING)
          LOGGER.log(Level.FINER, "I/O error [{0}] during delete", requests[i].getException().getMessage());

				exceptions.add(new DatastoreException(requests[i].getException(), connection.getConnectionInfo().getName()));
      } else {
        found = true;
				connection.setParticipant();
      }
    }

		PackageHelper.throwIfNestedExceptions(LOGNAME, "distributedDeleteObject", exceptions);

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "distributedDeleteObject", new Boolean(found));

    return found;
  }

	/**
	 * Runs a query on one datastore and turns the reply into either DatastoreLoid objects or
	 * projection rows. It also stores the result id, column metadata and projection classes on the
	 * query for later cursor fetches and for callers.
	 */
	private Object[] executeQuery(DatastoreInfo info, DatastoreQuery query, DataStoreLockMode lock, 
			DataStoreLockMode classLock, int options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "executeQuery", info);

		Connection connection = null;
    boolean isNontransactionalConnection = false;

    if (!_coordinator.isActive()) {
			connection = getNonTransactionalConnection(info);
			isNontransactionalConnection = true;
    } else
      connection = _coordinator.getConnection(info);

    short rpcOptions = 0;
		Object[] result = null;
    SchemaEditor editor = getSchemaEditor();

    try {
      // The query is compiled against this datastore's schema. Its UTF-8 setting is copied onto
      // the query because later cursor fetch requests read it from there.
      CompiledQuery compiledQuery = query.compile(editor, info);
      query.setUTF8(compiledQuery.isUTF8());
      if (LOGGING) {
        LOGGER.log(Level.FINER, "Executing query on datastore [{0}]", new Object[] {connection.getDatastoreInfo()});
      }

			IRequest request = connection.getQueryExecuteRequest(compiledQuery, lock.LOCK, classLock.LOCK, rpcOptions, _statistics, compiledQuery.isUTF8());
      request.execute();
      // For cursor queries, the connection status and instance lock are noted before the error
      // check. Connection status 2 marks the query as executed on a secondary.
      if(query.isCursorQuery()) {
        if(connection.getStatus() == 2) {
          query.setExecutedOnSecondary();
      }
        query.setInstanceLock(lock.LOCK);
    }
      PackageHelper.throwIfDatastoreError(LOGNAME, "executeQuery", request, connection.getConnectionInfo(), connection.getDatastoreInfo());

			query.setResultId(request.getResultId());
      query.setProperties(request.getProperties());
			query.setRepFactors(request.getRepFactors());
			query.setTypeIds(request.getTypeIds());
      query.setNumColumns(request.getNumOfColumns());
      int[] columnDescriptions = request.getColumnDescriptions();
      int[] repFactors = request.getRepFactors();
      long[] loids = request.getResultObjects();
      Object[] projectionResults = request.getProjectionResults();
      // The reply counts as plain objects when there is no column description, or a single column
      // with description 10 and repFactors 1. The class of that column, if any, becomes the
      // query's only projection class.
      if (columnDescriptions == null
					|| (columnDescriptions.length == 1 && columnDescriptions[0] == 10 && repFactors[0] == 1)) {
				DatastoreSchemaClass cls = null;
        if (columnDescriptions != null) {
					cls = editor.findClass(query.getColumnClass(0), info);
        }
        query.setProjectionClasses(new UserSchemaClass[] { (cls != null) ? cls.getUserSchemaClass() : null });
        if (LOGGING) {
          LOGGER.log(Level.INFO, "Query on datastore [{0}] returned [{1}] objects", new Object[] {connection.getDatastoreInfo(), new Integer(loids.length)});
        }
        result = new Object[loids.length];
				// Cursor results keep every LOID as returned, so the result length equals the
				// server's row count.
				if (query.isCursorQuery()) {// Do not check for duplicates for cursor queries.  
					for (int i = 0; i < loids.length; i++) {
						result[i] = new DatastoreLoid(loids[i], info);
					}
				} else {
					// Non-cursor results drop repeated LOIDs and keep the first of each. For
					// example, LOIDs 7, 7, 9 give the two-element result 7, 9. The array is
					// trimmed only when something was dropped.
					int numDistinct = 0;
					Set<DatastoreLoid> loidSet = new HashSet<DatastoreLoid>(loids.length);
					for (int i = 0; i < loids.length; i++) {
						DatastoreLoid obj = new DatastoreLoid(loids[i], info);
						if (loidSet.add(obj)) {
							result[numDistinct] = obj;
							numDistinct++;
						}
					}
					loidSet = null;
					if (loids.length - numDistinct > 0) {
						Object[] _result = new Object[numDistinct];
						System.arraycopy(result, 0, _result, 0, numDistinct);
						result = _result;
					}
				}
      } 
      else 
      {
        // Projection replies: columns with description 10 get their class looked up, others stay
        // null. LOID cells inside the rows are then wrapped in DatastoreLoid in place.
        UserSchemaClass[] columnClasses = new UserSchemaClass[columnDescriptions.length];
        for (int column = 0; column < columnDescriptions.length; column++) {
          if (columnDescriptions[column] == 10) {
						DatastoreSchemaClass dsc = editor.findClass(query.getColumnClass(column), info);
						columnClasses[column] = (dsc != null) ? dsc.getUserSchemaClass() : null;
          }
        }
        query.setProjectionClasses(columnClasses);
        result = projectionResults;
        if (LOGGING) {
          LOGGER.log(Level.INFO, "Query on datastore [{0}] returned [{1}] columns", new Object[] {connection.getDatastoreInfo(), new Integer(projectionResults.length)});
        }
        replaceLoidsInProjectionResults(info, projectionResults, columnDescriptions, repFactors);
      }
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "executeQuery", new DatastoreException(e, connection.getConnectionInfo().getName()));
		} finally {
			// Borrowed connections go back to the coordinator whether the query succeeded or
			// threw.
			if (isNontransactionalConnection)
				_coordinator.releaseNonTransactionalConnection(connection);
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "executeQuery", new Integer(result.length));

    return result;

  }

  /**
   * Runs a non-cursor query, or a cursor query with no datastores or several, on several
   * datastores in one send and merges the separate results through a ResultAggregator.
   */
  private Object[] distributedExecuteQuery(DatastoreQuery query, DataStoreLockMode lock, DataStoreLockMode classLock, int options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "distributedExecuteQuery");

    Connection[] connections = null;
    boolean isNontransactionalConnection = false;
    // Connections are the query's datastores or, when it names none, every configured one. Outside
    // a transaction they are borrowed, then released after the replies are handled.
    if (!_coordinator.isActive()) {
      DatastoreInfo[] datastores = query.getDatastores();
      if (datastores.length == 0) {
				ConnectionInfo[] info = _coordinator.getAllConnectionInfo();
        connections = new Connection[info.length];
				for (int i = 0; i < info.length; i++)
					connections[i] = _coordinator.getNonTransactionalConnection(info[i]);
      } else {
        connections = new Connection[datastores.length];
				for (int i = 0; i < datastores.length; i++)
					connections[i] = _coordinator.getNonTransactionalConnection(_coordinator.getConnectionInfo(datastores[i]));
      }
      isNontransactionalConnection = true;
    } else {
      DatastoreInfo[] datastores = query.getDatastores();
      if (datastores.length == 0) {
				connections = _coordinator.getAllConnections();
      } else {
        connections = new Connection[datastores.length];
				for (int i = 0; i < datastores.length; i++)
					connections[i] = _coordinator.getConnection(datastores[i]);
      }
    }

		ResultAggregator resultAggregator = createDistributedResultAggregator(connections.length, query);
		List<DatastoreException> exceptions = new ArrayList<DatastoreException>();

    short rpcOptions = 0;
    // The caller's projection is saved because order-by queries get extra projection columns for
    // the sort fields before compiling. It is put back after the replies are read.
    Projection[] originalProjection = query.getProjection();
    if (query.isOrderByQuery())
      createOrderByProjectionColumns(query);

    IRequest[] requests = new IRequest[connections.length];
    for (int requestIdx = 0; requestIdx < requests.length; requestIdx++) {
      // The query is compiled separately for each connection's datastore, and one request is built
      // per connection.
      CompiledQuery compiledQuery = query.compile(getSchemaEditor(), connections[requestIdx].getDatastoreInfo());
      if (LOGGING)
        LOGGER.log(Level.FINER, "Executing query on datastore [{0}]", new Object[] {connections[requestIdx].getDatastoreInfo()});

      requests[requestIdx] = connections[requestIdx].getQueryExecuteRequest(compiledQuery, lock.LOCK, classLock.LOCK, rpcOptions, _statistics, compiledQuery.isUTF8());
    }

    _coordinator.send(requests, true);

    // A merged result has no single server-side result id, so it is cleared. Properties,
    // repFactors, type ids, column count and column descriptions are taken from the first reply
    // alone.
    query.setResultId(null);
    query.setProperties(requests[0].getProperties());
    query.setRepFactors(requests[0].getRepFactors());
    query.setTypeIds(requests[0].getTypeIds());
    query.setNumColumns(requests[0].getNumOfColumns());
    int[] columnDescriptions = requests[0].getColumnDescriptions();
    int[] repFactors = requests[0].getRepFactors();
    // Projection or not is decided once from the first reply, by the same rule as the
    // single-datastore path: anything other than one column with description 10 and repFactors 1.
    boolean isProjection = columnDescriptions != null && (columnDescriptions.length != 1 || columnDescriptions[0] != 10 || repFactors[0] != 1);
		for (int requestIdx = 0; requestIdx < requests.length; requestIdx++) {
			IRequest request = requests[requestIdx];
			Connection connection = (Connection)request.getRequestOwner();
			DatastoreInfo info = connection.getDatastoreInfo();
      int error = request.getError();
      // Each reply feeds the aggregator at its own index. A failed reply adds an exception and
      // leaves its source unset. Non-cursor LOID lists are deduplicated per datastore with a
      // LinkedHashSet, which keeps first-seen order.
      if (error != 0) {
        if (LOGGING)
          LOGGER.log(Level.FINER, "Datastore error [{0}] during execute query", new Integer(error));

				exceptions.add(new DatastoreException(error, RPC_QRY_EXECUTE.class.getName(),
						connection.getConnectionInfo().getName(), info, request.getErrorStack()));
      } else if (request.getException() != null) {
        if (LOGGING)
          LOGGER.log(Level.FINER, "I/O error [{0}] during execute query", request.getException().getMessage());

				exceptions.add(new DatastoreException(request.getException(), connection.getConnectionInfo().getName()));
      } else if (isProjection) {
				Object[] projectionResults = request.getProjectionResults();
        replaceLoidsInProjectionResults(info, projectionResults, columnDescriptions, repFactors);
				resultAggregator.setSource(requestIdx, projectionResults);
      } else {
        long[] loids = request.getResultObjects();
        if (query.isCursorQuery()) {
          if (LOGGING) {
            LOGGER.log(Level.INFO, "Query on datastore [{0}] returned [{1}] objects", new Object[] { info, new Integer(loids.length)});
          }
          Object[] datastoreLoids = new Object[loids.length];
          for (int i = 0; i < loids.length; i++) {
            datastoreLoids[i] = new DatastoreLoid(loids[i], info); 
          }
          resultAggregator.setSource(requestIdx, datastoreLoids);
        } else {
          Set<DatastoreLoid> loidSet = new LinkedHashSet<DatastoreLoid>(loids.length);
          for (int i = 0; i < loids.length; i++) {
            loidSet.add(new DatastoreLoid(loids[i], info));
          }
          resultAggregator.setSource(requestIdx, loidSet.toArray());
        }
      }
		}

		// After the original projection is restored, an order-by query that had none counts as an
		// object query again. With its column descriptions cleared, its single projection class is
		// left null below.
		if (isProjection && query.isOrderByQuery()) {
			query.setProjection(originalProjection);
			if (originalProjection == null || originalProjection.length == 0) {
				isProjection = false;
        columnDescriptions = null;
			}
		}

    DatastoreSchemaClass cls = null;
		SchemaEditor editor = getSchemaEditor();
		
    if (isProjection) {
			UserSchemaClass[] columnClasses = new UserSchemaClass[columnDescriptions.length];
			for (int column = 0; column < columnDescriptions.length; column++) {
				if (columnDescriptions[column] == 10) {
					// Column classes are looked up in the first connection's datastore only.
					cls = editor.findClass(query.getColumnClass(column), connections[0].getDatastoreInfo());
					columnClasses[column] = (cls != null) ? cls.getUserSchemaClass() : null;
        }
			}
			query.setProjectionClasses(columnClasses);
    } else {
      if (columnDescriptions != null) {
				cls = editor.findClass(query.getColumnClass(0), connections[0].getDatastoreInfo());
      }
      query.setProjectionClasses(new UserSchemaClass[] { (cls != null) ? cls.getUserSchemaClass() : null });
    }

    // Borrowed connections are handed back before the collected exceptions are thrown, so failures
    // do not keep them.
    if (isNontransactionalConnection) {
			for (int i = 0; i < connections.length; i++) {
        _coordinator.releaseNonTransactionalConnection(connections[i]);
      }
		}
		PackageHelper.throwIfNestedExceptions(LOGNAME, "distributedExecuteQuery", exceptions);

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "distributedExecuteQuery");

		return resultAggregator.aggregate();
	}

	/**
	 * Order-by queries are merged by their order-by expressions. Others use the interleaved
	 * aggregator when the query asks for interleaving, and the simple one otherwise.
	 */
	private static final ResultAggregator createDistributedResultAggregator(int sourceCount, DatastoreQuery query) {
		if (query.isOrderByQuery())
			return new OrderByResultAggregator(sourceCount, query.getOrderByExpression());

		return query.getInterleaveResult() 
         ?  new ResultAggregator.InterleavedResultAggregator(sourceCount) 
         :  new ResultAggregator.SimpleResultAggregator(sourceCount);
	}
	
  /**
   * Appends a projection column for each order-by field; a query without
   * projection first gets the candidate object itself as projection column.
   * 
   * @param query
   */
  public static final void createOrderByProjectionColumns(DatastoreQuery query) {
    OrderByExpression[] orderByExpressions = query.getOrderByExpression();
    Projection[] orderByProjections = new Projection[orderByExpressions.length];
    for (int i = 0; i < orderByExpressions.length; i++) {
      // Each order-by expression must be a FieldNode, or the cast throws ClassCastException. Its
      // field becomes a new projection column.
      FieldNode fieldNode = (FieldNode) orderByExpressions[i].getExpressionNode();
      SubExpression subExp = new SubExpression(fieldNode.getField());
      orderByProjections[i] = new Projection(subExp);
    }
    // For example, an object query on candidate class Person ordered by age and name ends with
    // projections this, age, name. A projection query keeps its own columns first and then the
    // sort fields.
    Projection[] originalProjections = query.isProjectionQuery() ? query.getProjection() :  new Projection[] {new Projection(new SubExpression(new Variable("this", query.getCandidateClassName()), true))};
    Projection[] newProjections = new Projection[originalProjections.length + orderByExpressions.length];
    System.arraycopy(originalProjections, 0, newProjections, 0, originalProjections.length);
    System.arraycopy(orderByProjections, 0, newProjections, originalProjections.length, orderByProjections.length);
    query.setProjection(newProjections);
  }  

  /**
   * Wraps the raw Long LOIDs of columns with description 10 as DatastoreLoid for the given
   * datastore, changing the row arrays in place and returning the same array. With repFactors 1
   * the cell is row[column]. Otherwise the cell is itself an array, which is the whole row when
   * there is only one column. For example, row x, [3, 4] with column 1 at repFactors 2 becomes x,
   * [loid 3, loid 4].
   */
  private static final Object[] replaceLoidsInProjectionResults(DatastoreInfo info, Object[] projectionResults, int[] columnDescriptions, int[] repFactors) {
    for (int column = 0; column < columnDescriptions.length; column++) {
      if (columnDescriptions[column] == 10) {
        if (repFactors[column] == 1) {
          for (int row = 0; row < projectionResults.length; row++) {
            replaceLoid(info, (Object[]) projectionResults[row], column);
          }
        }
        else {
          for (int row = 0; row < projectionResults.length; row++) {
            Object[] cell = columnDescriptions.length == 1 ? (Object[]) projectionResults[row] : (Object[])((Object[]) projectionResults[row])[column];
            for (int element = 0; element < cell.length; element++) {
              replaceLoid(info, cell, element);
            }
          }
        }
      }
    }
    return projectionResults;
  }

  /**
   * The element must be a Long. It is replaced inside the same array.
   */
  private static final void replaceLoid(DatastoreInfo info, Object[] arr, int element) {
    arr[element] = new DatastoreLoid(((Long)arr[element]).longValue(), info);
  }


  private GroupOperationResult groupReadObjects(DatastoreInfo info,
      DatastoreObject[] objs, DataStoreLockMode lock, short options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "groupReadObjects", info);

		Connection connection = null;
    boolean isNontransactionalConnection = false;
    if (!_coordinator.isActive()) {
			connection = getNonTransactionalConnection(info);
			isNontransactionalConnection = true;
    } else
      connection = _coordinator.getConnection(info);

    if (LOGGING)
      LOGGER.log(Level.INFO, "Group reading objects from datastore [{0}]", connection.getDatastoreInfo());

    try {
      // Objects are cleared first, so that isReadable afterwards reflects only this read.
      clearObjectsForReading(objs);

      IRequest request = connection.getGroupReadRequest(objs, lock.LOCK,
					options, _groupReadBufferSize, _statistics);
      request.execute();
			PackageHelper.throwIfDatastoreError(LOGNAME, "groupReadObjects", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "readObject", new DatastoreException(e, connection.getConnectionInfo().toString()));
		} finally {
			// The connection is handed back before the readable objects are bound to the
			// datastore, since that step needs no connection.
			if (isNontransactionalConnection)
				_coordinator.releaseNonTransactionalConnection(connection);
    }

    int objectsFound = 0;
    for (int i = 0; i < objs.length; i++) {
      if (objs[i].isReadable()) {
				objs[i].connectAndInitTimestampFromBytes(this, info);
        objectsFound++;
      } else {
        if (LOGGING)
          LOGGER.log(Level.FINEST, "Object [{0}] not found", objs[i]);
      }
    }
    GroupOperationResult result = null;
    // Unreadable objects' LOIDs are collected in input order into the not-found list. For example,
    // four objects of which one did not come back give a result holding one LOID. A complete read
    // returns null.
    if (objectsFound < objs.length) {
      long[] loids = new long[objs.length - objectsFound];
      for (int i = 0, j = 0; i < objs.length; i++)
        if (!objs[i].isReadable())
          loids[j++] = objs[i].getLOID();

      result = new GroupOperationResult(null, loids, null);
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "groupReadObjects");

    return result;
  }


  private GroupOperationResult distributedSelectiveGroupReadObjects(
      DatastoreObject[] objs, DataStoreLockMode lock, short options) {
    clearObjectsForReading(objs);

    // Builds one row per connection index plus a last row, at index numCons, for objects with
    // neither a datastore nor a LOID hint. Objects with a known datastore go to their own row, and
    // hinted objects go to every row their hint marks.
    int numCons = _coordinator.getNumDatabases();
    int counts[] = new int[numCons+1];
    boolean[] dbidHint = new boolean[objs.length];
    DatastoreObject[][] dsos = new DatastoreObject[numCons+1][objs.length];
    for (int i = 0; i < objs.length; i++) {
      if (objs[i].getDatastoreInfo() == null) {
        boolean[] hints = _dmf._dbidIndicator.get(objs[i].getLOID());
        if (hints != null) {
          for (int idx = 0; idx < numCons; idx++) {
            if (hints[idx]) {
              dsos[idx][counts[idx]++] = objs[i];
            }
          }
          dbidHint[i] = true;
        } else {
          int idx = numCons;
          dsos[idx][counts[idx]++] = objs[i];
        }
      } else {
				int idx = objs[i].getDatastoreInfo().getConnectionIndex();
        dsos[idx][counts[idx]++] = objs[i];
      }
    }

    int numNotHinted = counts[numCons];
    // With no datastore and no hint for any object, each row is the full array, so every datastore
    // is asked for everything. Objects found that way are recorded as hints.
    if (numNotHinted == objs.length) {
      for (int i = 0; i <= numCons; i++) {
        dsos[i] = objs;
      }
			GroupOperationResult result = distributedGroupReadObjects(dsos, lock, options);
      for (DatastoreObject o : objs) {
        if (o.isReadable() && o.getDatastoreInfo() != null) {
          _dmf._dbidIndicator.add(o.getLOID(), o.getDatastoreInfo().getConnectionIndex());
        }
      }
      return result;
    } else {
      // Otherwise the unhinted objects are appended to each connection row. For example, with two
      // datastores, A known on index 0, B hinted to index 1 and C unknown give row 0 = A, C and
      // row 1 = B, C.
      for (int i = 0; i < numCons; i++) {
        DatastoreObject[] arr = new DatastoreObject[counts[i] + numNotHinted];
        System.arraycopy(dsos[i], 0, arr, 0, counts[i]);
        System.arraycopy(dsos[numCons], 0, arr, counts[i], numNotHinted);
        dsos[i] = arr;
      }
    }

    DatastoreObject[] dsosNotHinted = dsos[numCons];
    // The last row is replaced by the full input because distributedGroupReadObjects builds its
    // not-found list from that row.
    dsos[numCons] = objs;
    GroupOperationResult result = distributedGroupReadObjects(dsos, lock, options);
    if (result != null) {
      List<DatastoreObject> tryAgainList = new ArrayList<DatastoreObject>();
      List<DatastoreObject> failedList = new ArrayList<DatastoreObject>();
      // An unreadable object is retried on all datastores if it had a datastore, which is cleared
      // first, or a hint. Objects that were already sent to every datastore fail at once.
      for (int i = 0; i < objs.length; i++) {
        if (!objs[i].isReadable()) {
          if (objs[i].getDatastoreInfo() != null) {
            objs[i].setDatastoreInfo(null);
            tryAgainList.add(objs[i]);
          } else if (dbidHint[i]) {
            tryAgainList.add(objs[i]);
          } else {
            failedList.add(objs[i]);
          }
        }
      }
      if (tryAgainList.size() > 0) {
        objs = tryAgainList.toArray(new DatastoreObject[tryAgainList.size()]);
      for (int i = 0; i <= numCons; i++) {
        dsos[i] = objs;
      }
      GroupOperationResult retryResult = distributedGroupReadObjects(dsos, lock, options);
      // The final not-found list holds the objects that failed at once, followed by those the
      // retry still missed. It is null when empty.
      long[] loids = new long[(retryResult == null ? 0 : retryResult.objectsNotFound.length) + failedList.size()];
      for (int i = 0; i < failedList.size(); i++) {
        loids[i] = failedList.get(i).getLOID();
      }
      if (retryResult != null) {
        System.arraycopy(retryResult.objectsNotFound, 0, loids, failedList.size(), retryResult.objectsNotFound.length);
      }
      if (loids.length > 0) {
				result = new GroupOperationResult(null, loids, null);
      } else {
				result = null;
      }
        for (DatastoreObject o : objs) {
          if (o != null && o.isReadable() && o.getDatastoreInfo() != null) {
            _dmf._dbidIndicator.add(o.getLOID(), o.getDatastoreInfo().getConnectionIndex());
          }
    }
    }
		}
    // Unhinted objects found in the first round are now recorded as hints for their datastore.
    for (DatastoreObject o : dsosNotHinted) {
      if (o != null && o.isReadable() && o.getDatastoreInfo() != null) {
        _dmf._dbidIndicator.add(o.getLOID(), o.getDatastoreInfo().getConnectionIndex());
      }
    }
    return result;
  }

  /**
   * Search order is the object's own datastore, then the connections its LOID hint marks, then the
   * rest; with no hint, all connections are asked. For example, three connections with hints true,
   * false, false ask connection 0 first, and 1 and 2 only if it misses. The hint array is cloned
   * so indicator updates cannot change the indexes used here.
   */
  private boolean distributedSelectiveReadObject(DatastoreObject obj, DataStoreLockMode lock, short options) {
		Connection[] allConnections = null;
    boolean isNontransactionalConnection = false;
    if (!_coordinator.isActive()) {
			ConnectionInfo[] info = _coordinator.getAllConnectionInfo();
			allConnections = new Connection[info.length];
			for (int i = 0; i < info.length; i++)
				allConnections[i] = _coordinator.getNonTransactionalConnection(info[i]);

      isNontransactionalConnection = true;
    } else {
			allConnections = _coordinator.getAllConnections();
      
		}

    boolean found = false;
    boolean noHintAvailable = false;
		DatastoreInfo info = obj.getDatastoreInfo();
    if(info != null) 
      found = readObject(info, obj, lock, options);
    if(!found) {
      boolean[] hints = _dmf._dbidIndicator.get(obj.getLOID());
      if(hints != null) {
        hints = hints.clone();
        int hintNum = 0;
  	    for (boolean hint : hints) {
          if (hint) hintNum++;
        }
        Connection[] connections = new Connection[hintNum];
        int hintCnt = 0;
  			for (int idx = 0; idx < allConnections.length; idx++) {
          if(hints[idx]) {
            connections[hintCnt++] = allConnections[idx];
          }
        }
        found = distributedReadObject(obj, connections, lock, options);
        if (!found && hintNum != allConnections.length) {
          int noHintNum = allConnections.length - connections.length;
          connections = new Connection[noHintNum];
          int noHintCnt = 0;
          for (int idx = 0; idx < allConnections.length; idx++) {
            if (!hints[idx]) {
              connections[noHintCnt++] = allConnections[idx];
            }
          }
          found = distributedReadObject(obj, connections, lock, options);
          noHintAvailable = true;
        }
      } else {
        found = distributedReadObject(obj, allConnections, lock, options);
        noHintAvailable = true;
      }
    }
    // Borrowed connections are released only after all search rounds, since later rounds reuse the
    // same array.
    if (isNontransactionalConnection) {
			for (int i = 0; i < allConnections.length; i++)
				_coordinator.releaseNonTransactionalConnection(allConnections[i]);
    }
    // A hint is recorded only when the object was found by a round not led by a hint.
    if(found && noHintAvailable) {
      _dmf._dbidIndicator.add(obj.getLOID(), obj.getDatastoreInfo().getConnectionIndex());
    }
    return found;
  }

  /**
   * Sends row i of objs to connection i in one send. Objects not named in a reply's not-found set
   * are bound to that datastore and counted. The row at index getNumDatabases() is the full list,
   * and its unreadable objects make up the not-found result.
   */
  private GroupOperationResult distributedGroupReadObjects(
      DatastoreObject[][] objs, DataStoreLockMode lock, short options) {

    if (LOGGING)
      LOGGER.entering(LOGNAME, "distributedGroupReadObjects");

		Connection[] connections = null;
    boolean isNontransactionalConnection = false;
		if (!_coordinator.isActive()) {
			ConnectionInfo[] info = _coordinator.getAllConnectionInfo();
			connections = new Connection[info.length];
			for (int i = 0; i < info.length; i++)
				connections[i] = _coordinator.getNonTransactionalConnection(info[i]);

      isNontransactionalConnection = true;
    } else
			connections = _coordinator.getAllConnections();
			
    IRequest[] requests = new IRequest[connections.length];
    for (int i = 0; i < requests.length; i++) {
      if (LOGGING)
        LOGGER.log(Level.INFO, "Group reading objects from datastore [{0}]", connections[i].getDatastoreInfo());
			requests[i] = connections[i].getGroupReadRequest(objs[i], lock.LOCK, options, _groupReadBufferSize, _statistics);
    }
    _coordinator.send(requests, true);

    List<DatastoreException> exceptions = new ArrayList<DatastoreException>();
    int numObjsFound = 0;
    for (int requestIdx = 0; requestIdx < requests.length; requestIdx++) {
			Connection connection = (Connection)requests[requestIdx].getRequestOwner();
      int error = requests[requestIdx].getError();
      if (error != 0) {
        if (LOGGING)
          LOGGER.log(Level.FINER, "Datastore error [{0}] during group read", new Integer(error));

				exceptions.add(new DatastoreException(error, RPC_OBJ_GREAD.class.getName(), connection.getConnectionInfo().getName(), connection.getDatastoreInfo(), requests[requestIdx].getErrorStack()));
      } else if (requests[requestIdx].getException() != null) {
        if (LOGGING)
          LOGGER.log(Level.FINER, "I/O error [{0}] during group read", requests[requestIdx].getException().getMessage());

				exceptions.add(new DatastoreException(requests[requestIdx].getException(), connection.getConnectionInfo().getName()));
      } else {
				Set<NetObject> objectsNotFound = requests[requestIdx].getObjectsNotFound();
        for (int i = 0; i < objs[requestIdx].length; i++) {
					if (!objectsNotFound.contains(objs[requestIdx][i])) {
						objs[requestIdx][i].connectAndInitTimestampFromBytes(this, connection.getDatastoreInfo());
            numObjsFound++;
          }
        }
      }
			// Each borrowed connection is released as its reply is handled, including replies that
			// failed.
			if (isNontransactionalConnection)
				_coordinator.releaseNonTransactionalConnection(connection);
		}
		PackageHelper.throwIfNestedExceptions(LOGNAME, "distributedGroupReadObjects", exceptions);

    GroupOperationResult result = null;
    int numCons = _coordinator.getNumDatabases();
    if (numObjsFound < objs[numCons].length) {
      long[] loids = new long[objs[numCons].length - numObjsFound];
      for (int i = 0, j = 0; i < objs[numCons].length; i++)
        if (!objs[numCons][i].isReadable())
          loids[j++] = objs[numCons][i].getLOID();

      result = new GroupOperationResult(null, loids, null);
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "distributedGroupReadObjects");

    return result;
  }

  /**
   * Shared by write (operation 1), delete (2) and timestamp check (3). The connection is marked
   * with setParticipant before the request, and option bit 4 becomes RPC bit 1. A result is
   * returned only when the reply lists failed, not-found or unique-index-violating LOIDs;
   * otherwise it is null.
   */
  private GroupOperationResult groupWriteObjects(DatastoreInfo info,
          DatastoreObject[] objs, short operation, DataStoreLockMode lock, short options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "groupWriteObjects", info);

    Connection connection = _coordinator.getConnection(info);
		connection.setParticipant();

    if (LOGGING)
      LOGGER.log(Level.INFO, "Group writing objects to datastore [{0}]", connection.getDatastoreInfo());

    short rpcOptions = 0;
    if ((options & 4) != 0)
      rpcOptions |= 1;

    GroupOperationResult result = null;
    try {
      IRequest request = connection.getGroupWriteRequest(objs, operation,
					lock.LOCK, rpcOptions, _groupWriteBufferSize, _statistics);
      request.execute();
			PackageHelper.throwIfDatastoreError(LOGNAME, "groupWriteObjects", request, connection.getConnectionInfo(), connection.getDatastoreInfo());

			if (request.getFailedObjects() != null
					|| request.getObjectsNotFoundLoids() != null
					|| request.getUniqueIndexViolations() != null) {
        result = new GroupOperationResult(request.getFailedObjects(),
						request.getObjectsNotFoundLoids(),
						request.getUniqueIndexViolations());
      }
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "groupWriteObjects", new DatastoreException(e, connection.getConnectionInfo().getName()));
		}

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "groupWriteObjects");

    return result;
  }

  private GroupOperationResult distributedGroupWriteObjects(DatastoreGroupedSet group,
          short operation, DataStoreLockMode lock, short options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "distributedGroupWriteObjects");

    short rpcOptions = 0;
    if ((options & 4) != 0)
      rpcOptions |= 1;

    // One request per datastore group, built in the group iterator's order. Each connection is
    // marked with setParticipant before its request is built.
    IRequest[] requests = new IRequest[group.size()];
    DatastoreGroupedSet.Iterator iter = group.iterator();
    for (int i=0; iter.hasNext(); i++) {
      DatastoreGroupedSet.Entry entry = iter.nextEntry();
			Connection connection = _coordinator.getConnection(entry.getDatastoreInfo());
      
      if (LOGGING)
        LOGGER.log(Level.INFO, "Group writing [{0}] objects to datastore [{1}]", new Object[] {new Integer(entry.getObjects().length), connection.getDatastoreInfo()});
			connection.setParticipant();
      requests[i] = connection.getGroupWriteRequest(entry.getObjects(), operation,
							lock.LOCK, rpcOptions, _groupWriteBufferSize, _statistics);
    }

    _coordinator.send(requests, true);

		List<DatastoreException> exceptions2 = new ArrayList<DatastoreException>();
    List<long[]> failedObjects = new ArrayList<long[]>();
    List<long[]> objectsNotFound = new ArrayList<long[]>();
		List<long[]> uniqueIndexViolations = new ArrayList<long[]>();
    int failedObjectsCount = 0;
    int objectsNotFoundCount = 0;
    int uniqueIndexViolationsCount = 0;
    // Datastore errors and IOExceptions from any reply are thrown together before anything is
    // merged, so partial LOID lists are not returned.
    for (int i = 0; i < requests.length; i++) {
			Connection connection = (Connection)requests[i].getRequestOwner();
      int error = requests[i].getError();
      if (error != 0) {
        if (LOGGING)
          LOGGER.log(Level.FINER, "Datastore error [{0}] during group write", new Integer(error));

				exceptions2.add(new DatastoreException(error, RPC_OBJ_GWRITE.class.getName(), connection.getConnectionInfo().getName(), connection.getDatastoreInfo(), requests[i].getErrorStack()));
      } else if (requests[i].getException() != null) {
        if (LOGGING)
          LOGGER.log(Level.FINER, "I/O error [{0}] during group write", requests[i].getException().getMessage());

				exceptions2.add(new DatastoreException(requests[i].getException(), connection.getConnectionInfo().getName()));
      } else {
        if (requests[i].getFailedObjects() != null) {
          long[] loids = requests[i].getFailedObjects();
          failedObjects.add(loids);
          failedObjectsCount += loids.length;
        }
        if (requests[i].getObjectsNotFoundLoids() != null) {
          long[] loids = requests[i].getObjectsNotFoundLoids();
          objectsNotFound.add(loids);
          objectsNotFoundCount += loids.length;
        }
				if (requests[i].getUniqueIndexViolations() != null) {
					long[] loids = requests[i].getUniqueIndexViolations();
					uniqueIndexViolations.add(loids);
					uniqueIndexViolationsCount += loids.length;
				}
      }
    }

		PackageHelper.throwIfNestedExceptions(LOGNAME, "distributedGroupWriteObjects", exceptions2);

    GroupOperationResult result = null;
		// LOID lists of each category are joined in reply order. For example, failed [5] from one
		// datastore and [8, 9] from another give failed [5, 8, 9]. Categories with no entries stay
		// null, and the result is null when all are empty.
		if (failedObjectsCount != 0 || objectsNotFoundCount != 0 || uniqueIndexViolationsCount != 0) {
      long[] failedLoids = null;
      if (failedObjectsCount > 0) {
        if (LOGGING)
          LOGGER.log(Level.FINEST, "There are [{0}] failed objects", new Integer(failedObjectsCount));
        failedLoids = new long[failedObjectsCount];
        for (int i = 0, idx = 0; i < failedObjects.size(); i++) {
          long[] loids = failedObjects.get(i);
          System.arraycopy(loids, 0, failedLoids, idx, loids.length);
          idx += loids.length;
        }
      }

      long[] loidsNotFound = null;
      if (objectsNotFoundCount > 0) {
              if (LOGGING)
          LOGGER.log(Level.FINEST, "There are [{0}] objects not found", new Integer(objectsNotFoundCount));
              loidsNotFound = new long[objectsNotFoundCount];
              for (int i = 0, idx = 0; i < objectsNotFound.size(); i++) {
          long[] loids = objectsNotFound.get(i);
          System.arraycopy(loids, 0, loidsNotFound, idx, loids.length);
          idx += loids.length;
        }
      }

			long[] loidsUniqueIndexViolations = null;
			if (uniqueIndexViolationsCount > 0) {
        if (LOGGING)
					LOGGER.log(Level.FINEST, "There are [{0}] objects have unique index violations", new Integer(uniqueIndexViolationsCount));

				loidsUniqueIndexViolations = new long[uniqueIndexViolationsCount];
				for (int i = 0, idx = 0; i < uniqueIndexViolations.size(); i++) {
					long[] loids = uniqueIndexViolations.get(i);
					System.arraycopy(loids, 0, loidsUniqueIndexViolations, idx, loids.length);
					idx += loids.length;
				}
			}

			result = new GroupOperationResult(failedLoids, loidsNotFound, loidsUniqueIndexViolations);
    }

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "distributedGroupWriteObjects");

    return result;
  }

	private void groupLockObjects(DatastoreInfo info, DatastoreObject[] objs, DataStoreLockMode lock, short options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "groupLockObjects", info);

    Connection connection = _coordinator.getConnection(info);

    if (LOGGING)
      LOGGER.log(Level.INFO, "Group locking objects in datastore [{0}]", connection.getDatastoreInfo());

    try {
			// Unlike the read paths, the caller's options go to the lock request unchanged.
			IRequest request = connection.getGroupLockRequest(objs, lock.LOCK, options, _statistics);
      request.execute();
			PackageHelper.throwIfDatastoreError(LOGNAME, "groupLockObjects", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "groupLockObjects", new DatastoreException(e, connection.getConnectionInfo().getName()));
		}

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "groupLockObjects");
  }

	/**
	 * Sends each group's objects to its datastore in one send, then copies the lock from each
	 * returned NetObject onto the group's objects by position. The order from group.get must
	 * therefore match the objects sent in the request.
	 */
	private void distributedGroupLockObjects(DatastoreGroupedSet group, DataStoreLockMode lock, short options) {
    if (LOGGING)
      LOGGER.entering(LOGNAME, "distributedGroupLockObjects");
    
		IRequest[] requests = new IRequest[group.size()];
		DatastoreGroupedSet.Iterator iter = group.iterator();
		for (int i = 0; iter.hasNext(); i++) {
			DatastoreGroupedSet.Entry entry = iter.nextEntry();
			Connection connection = _coordinator.getConnection(entry.getDatastoreInfo());

      if (LOGGING)
        LOGGER.log(Level.INFO, "Group locking objects in datastore [{0}]", connection.getDatastoreInfo());
			requests[i] = connection.getGroupLockRequest(entry.getObjects(), lock.LOCK, options, _statistics);
    }

    _coordinator.send(requests, true);


		List<DatastoreException> exceptions2 = new ArrayList<DatastoreException>();
		for (int requestIdx = 0; requestIdx < requests.length; requestIdx++) {
			Connection connection = (Connection)requests[requestIdx].getRequestOwner();
      int error = requests[requestIdx].getError();
      if (error != 0) {
        if (LOGGING)
          LOGGER.log(Level.FINER, "Datastore error [{0}] during group lock", new Integer(error));

				exceptions2.add(new DatastoreException(error, RPC_OBJ_GLOCK.class.getName(), connection.getConnectionInfo().getName(), connection.getDatastoreInfo(), requests[requestIdx].getErrorStack()));
      } else if (requests[requestIdx].getException() != null) {
        if (LOGGING)
          LOGGER.log(Level.FINER, "I/O error [{0}] during group write", requests[requestIdx].getException().getMessage());

				exceptions2.add(new DatastoreException(requests[requestIdx].getException(), connection.getConnectionInfo().getName()));
      } else {
				DatastoreObject[] objs = group.get(connection.getDatastoreInfo());
				NetObject[] rawObjects = requests[requestIdx].getNetObjects();
        for (int objIdx = 0; objIdx < objs.length; objIdx++) {
          objs[objIdx].setLock(rawObjects[objIdx].getLock());
        }
      }
    }

		PackageHelper.throwIfNestedExceptions(LOGNAME, "distributedGroupLockObjects", exceptions2);

    if (LOGGING)
      LOGGER.exiting(LOGNAME, "distributedGroupLockObjects");
  }
  
  /**
   * Calls each registered DatastoreListener on the live set, in HashSet order.
   */
  private void notifyListeners(DatastoreEvent event) {

		Iterator<DatastoreListener> i = _listeners.iterator();
    while (i.hasNext()) {
      DatastoreListener listener = i.next();
      listener.actionPerformed(event);
    }
  }

  /**
   * Iterates a copy, so a listener may add or remove listeners during a callback without
   * disturbing the loop. An exception from one listener stops the remaining ones.
   */
  private void notifyTransactionListeners(int state) {
    if (_transactionListeners.size() > 0) {
      Set<TransactionListener> listeners = new HashSet<TransactionListener>(_transactionListeners);
      for (TransactionListener listener : listeners) {
        switch (state) {
        case BEFORE_COMPLETION_EVENT: {
          listener.beforeCompletion();
          break;
        }
        case SUCCESSFUL_COMPLETION_EVENT: {
          listener.afterCompletion(1);
          break;
        }
        case FAILED_COMPLETION_EVENT: {
          listener.afterCompletion(2);
        }
        }
      }
    }
  }
  
  public void setSessionName(String sessionName) {
    
    // During a transaction, a changed name is sent on the primary connection and stored in its
    // ConnectionInfo only after the datastore accepts it. Otherwise, including when the name is
    // unchanged, the coordinator is given the name. Objects.equals treats two null names as equal.
    if(_coordinator.isActive() && !Objects.equals(_coordinator.getConnectionInfo(_coordinator.getPrimaryDatastoreInfo()).getSessionName(), sessionName)) {

        Connection connection = _coordinator.getConnection(_coordinator.getPrimaryDatastoreInfo());
        try {
          IRequest request = connection.getSessionNameRequest(sessionName, _statistics);
          request.execute();
          PackageHelper.throwIfDatastoreError(LOGNAME, "set session name", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
          connection.getConnectionInfo().setSessionName(sessionName);
        } catch (IOException e) {
          throw PackageHelper.logException(LOGNAME, "set session name", new DatastoreException(e, connection.getConnectionInfo().getName()));
        }

        if (LOGGING)
          LOGGER.exiting(LOGNAME, "set session name");
        
    } else {
      _coordinator.setSessionName(sessionName);
    }
  }


  public String getSessionName() {
    return _coordinator.getSessionName();
    
  }


  /**
   * Each element must be a DatastoreLoid, or the cast throws. Each becomes a new DatastoreObject
   * carrying that LOID.
   */
  public DatastoreObject[] getLoidsAsDSO(Object[] loids) {
    DatastoreObject[] dsos = new DatastoreObject[loids.length];
    for (int i = 0; i < loids.length; i++) {
      dsos[i] = new DatastoreObject((DatastoreLoid)loids[i]);
    }
    return dsos;
  }

  public DatastoreObject[] getLoidsAsDSO(List<DatastoreLoid> loids) {
    DatastoreObject[] dsos = new DatastoreObject[loids.size()];
    for (int i = 0; i < loids.size(); i++) {
      dsos[i] = new DatastoreObject(loids.get(i));
    }
    return dsos;
  }

	/**
	 * Outside a transaction, the answer comes from a borrowed connection that is released right
	 * afterwards.
	 */
	public boolean isCompoundIndexRPCSupported(DatastoreInfo database) {
		Connection connection = null;
    boolean isNonTransactionalConnection = false;

    if (!_coordinator.isActive()) {
			connection = getNonTransactionalConnection(database);
      isNonTransactionalConnection = true;
    } else
			connection = _coordinator.getConnection(database);

		boolean supportsCompoundIndexes = connection.isCompoundIndexRPCSupported();
    if (isNonTransactionalConnection)
			_coordinator.releaseNonTransactionalConnection(connection);

    return supportsCompoundIndexes;
	}

	/**
	 * Same borrow-and-release pattern as isCompoundIndexRPCSupported, returning the connection's
	 * layout version.
	 */
	public int getDatabaseLayoutVersion(DatastoreInfo database) {
		Connection connection = null;
		boolean isNonTransactionalConnection = false;

		if (!_coordinator.isActive()) {
			connection = getNonTransactionalConnection(database);
			isNonTransactionalConnection = true;
		} else
			connection = _coordinator.getConnection(database);

		int version = connection.getDatabaseLayoutVersion();
		if (isNonTransactionalConnection)
			_coordinator.releaseNonTransactionalConnection(connection);

		return version;
	}

  /**
   * Returns a nontransactional connection to the datastore configured
   * by the info argument. If not such a datastore has been configured
   * with this DatastoreManager then DATASTORE_NOT_CONNECTED exception
	 * is thrown.
   * @param info the datastore configuration
   * @return connection to the specified datasore
	 * @throws com.bralevo.odbms.DatastoreException if this DatastoreManager
	 * has no such datastore configured
   */
	private Connection getNonTransactionalConnection(DatastoreInfo info) {
		ConnectionInfo cinfo = _coordinator.getConnectionInfo(info);
		if (cinfo == null)
			throw PackageHelper.logException(LOGNAME, "locateClassObject", new DatastoreException("DATASTORE_NOT_CONNECTED", new Object[] { info }));

		return _coordinator.getNonTransactionalConnection(cinfo);
  }

  public IndexDescription[] getIndexes(DatastoreLoid clsLoid, DatastoreInfo database) {
    IndexDescription[] indexDescription = new IndexDescription[0];

		Connection connection = null;
    boolean isNonTransactionalConnection = false;
    if (!_coordinator.isActive()) {
			connection = getNonTransactionalConnection(database);
      isNonTransactionalConnection = true;
    } else
			connection = _coordinator.getConnection(database);

		// A null class LOID is sent as 0, the same value preFetchIndexes uses.
		long loid = (clsLoid != null) ? clsLoid.value() : 0L;
    try {
      IRequest request = connection.getIndexDescriptionRequest(loid, _statistics);
      // FTS connections send through the coordinator, and others run the request directly. The
      // indexes are taken from the request before its error is checked.
      if (connection.isFTS())
				_coordinator.send(new IRequest[] { request }, true);
      else
        request.execute();

      indexDescription = request.getIndexesAndClear();
			PackageHelper.throwIfDatastoreError(LOGNAME, "get index description", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "get index description", new DatastoreException(e, connection.getConnectionInfo().getName()));
		} finally {
			if (isNonTransactionalConnection)
				_coordinator.releaseNonTransactionalConnection(connection);
    }
    return indexDescription;
  }

  /**
   * Collect activity information from the given datastore.
   * @return the activity information, or null if no transaction is active
   */
	public DBActivityInfo getActivityInfo(DBLockInfo[] lockInfo, DBTransactionInfo[] transactionInfo, DBConnectInfo[] connectInfo, DatastoreInfo database) {
    // Returns null without contacting the datastore when no transaction is active.
    DBActivityInfo activityinfo = null;
    if (_coordinator.isActive()) {
			Connection connection = _coordinator.getConnection(database);
      try {
        IRequest request = connection.getActivityInfoRequest(lockInfo, transactionInfo, connectInfo, null, _statistics);
        request.execute();
        activityinfo = request.getActivityInfo();
				PackageHelper.throwIfDatastoreError(LOGNAME, "get activity info", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
      } catch (IOException e) {
				throw PackageHelper.logException(LOGNAME, "get activity info", new DatastoreException(e, connection.getConnectionInfo().getName()));
      }
    }
    return activityinfo;
  }

  /**
   * Set a database parameter; requires an active transaction.
   */
  public void setDbParameter(String paramName, String paramValue, boolean effectiveImmediately, DatastoreInfo database) {
    // The request runs on the transaction's connection for that datastore. Without an active
    // transaction, an internal-error exception is thrown instead.
    if (_coordinator.isActive()) {
			Connection connection = _coordinator.getConnection(database);
      try {
				IRequest request = connection.getSetDbParameterRequest(paramName, paramValue, effectiveImmediately, _statistics);
        request.execute();
				PackageHelper.throwIfDatastoreError(LOGNAME, "get activity info", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
      } catch (IOException e) {
				throw PackageHelper.logException(LOGNAME, "set DB parameter", new DatastoreException(e, connection.getConnectionInfo().getName()));
      }
    }
    else throw PackageHelper.logException(LOGNAME, "set DB parameter", new DatastoreException("internal error: txn must be active"));
  }


  /**
   * Continues a cursor query. The position is made relative to the current datastore by
   * subtracting what the query counted from other databases; for example, position 150 with 100
   * fetched elsewhere asks for 50. Short batches are then filled from later datastores as in
   * executeQuery, with the lock, class lock and options stored at the start.
   */
  public Object[] nextCursorQueryBatch(DatastoreQuery query, int startPosition) {

		Object[] result = getNextCursorQueryBatch(query, startPosition - query.getNumFetchedOtherDatabases());
		query.increaseNumFetched(result.length);

		while (result.length < query.getBatchSize()) {
			closeCursorQuery(query);
			DatastoreInfo info = query.nextDatastore();
			if (info == null)
				break;

			int oldBatchSize = query.getBatchSize();
			try {
				query.setBatchSize(oldBatchSize - result.length);
				Object[] nextPart = executeQuery(info, query, query.getLock(), query.getClassLock(),query.getOptions());
				query.increaseNumFetched(nextPart.length);
				if (nextPart.length > 0) {
					Object[] newResult = new Object[result.length + nextPart.length];
					System.arraycopy(result, 0, newResult, 0, result.length);
					System.arraycopy(nextPart, 0, newResult, result.length, nextPart.length);
					result = newResult;
				}
			} finally {
				query.setBatchSize(oldBatchSize);
			}
		}

		return result;
	}
  
	/**
	 * Fetches the next rows from the query's current datastore, and returns an empty array when
	 * none is left. An open transaction is required.
	 */
	private Object[] getNextCursorQueryBatch(DatastoreQuery query, int startPosition) {
        if (LOGGING)
            LOGGER.entering(LOGNAME, "nextCursorQueryBatch(query)", new Object[] { query });

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "nextCursorQueryBatch", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "nextCursorQueryBatch for query [{0}]", query);
        }

		DatastoreInfo info = query.currentDatastore();
		if (info == null)
			return new Object[0];

		Connection connection = _coordinator.getConnection(info);

        Object[] result = null;
        try {
			IRequest request = connection.getCursorQueryFetchRequest(query, startPosition, _statistics, query.isUTF8());
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "nextCursorQueryBatch", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
            // Type ids take the role of column descriptions here. An empty array also counts as an
            // object result.
            int[] columnDescriptions = request.getTypeIds();
            int[] repFactors = request.getRepFactors();
			if (columnDescriptions == null || columnDescriptions.length == 0
					|| (columnDescriptions.length == 1 && columnDescriptions[0] == 10 && repFactors[0] == 1)) {
                long[] loids = request.getResultObjects();
				result = new Object[loids.length];
				// LOID results drop repeats and keep first occurrences, as non-cursor results in
				// executeQuery do.
				int numDistinct = 0;
				Set<DatastoreLoid> loidSet = new HashSet<DatastoreLoid>(loids.length);
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Query on datastore [{0}] returned [{1}] objects", new Object[] { connection.getDatastoreInfo(), new Integer(loids.length) });
                }
                for (int i = 0; i < loids.length; i++) {
                    DatastoreLoid obj = new DatastoreLoid(loids[i], info);
                    if (loidSet.add(obj)) {
                        result[numDistinct] = obj;
						numDistinct++;
                    }
                }
				loidSet = null;
				if (loids.length - numDistinct > 0) {
					Object[] _result = new Object[numDistinct];
					System.arraycopy(result, 0, _result, 0, numDistinct);
					result = _result;
				}
            } else {
				Object[] projectionResults = request.getProjectionResults();
				result = replaceLoidsInProjectionResults(info, projectionResults, columnDescriptions, repFactors);
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Query on datastore [{0}] returned [{1}] columns", new Object[] { connection.getDatastoreInfo(), new Integer(result.length) });
                }
            }
        } catch (IOException e) {
          throw PackageHelper.logException(LOGNAME, "nextCursorQueryBatch", new DatastoreException(e, connection.getConnectionInfo().getName()));
        } finally {
          if (!_coordinator.isActive()) {
            _coordinator.releaseNonTransactionalConnection(connection);
          }
        }
        if (LOGGING)
            LOGGER.exiting(LOGNAME, "nextCursorQueryBatch", new Integer(result.length));
        return result;
    }

	/**
	 * Does nothing, even outside a transaction, when the query has no result id or no current
	 * datastore. Otherwise an open transaction is required.
	 */
	public void closeCursorQuery(DatastoreQuery query) {
		if (!query.hasResultId())
        return;

        if (LOGGING)
            LOGGER.entering(LOGNAME, "close CursorQuery(query)", new Object[] { query });

        if (!_coordinator.isActive()) {
            throw PackageHelper.logException(LOGNAME, "closeCursorQuery", new DatastoreException("TRANSACTION_INACTIVE"));
        }

        if (LOGGING) {
            LOGGER.log(Level.INFO, "close cursor query [{0}]", query);
        }
		DatastoreInfo currentDatastore = query.currentDatastore();
		if (currentDatastore == null)
			return;
		
		Connection connection = _coordinator.getConnection(currentDatastore);
        try {
			IRequest request = connection.getCloseCursorQuery(query, _statistics);
            request.execute();
            PackageHelper.throwIfDatastoreError(LOGNAME, "closeCursorQuery", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
        } catch (IOException e) {
          throw PackageHelper.logException(LOGNAME, "closeCursorQuery", new DatastoreException(e, connection.getConnectionInfo().getName()));
        } finally {
          if (!_coordinator.isActive()) {
            _coordinator.releaseNonTransactionalConnection(connection);
          }
        }
    }
  
	/**
	 * Standalone managers have no executors. With a factory, primary chooses between its two
	 * executors.
	 */
	public ExecutorService getExecutor(boolean primary) {
      if (_dmf == null) {
          return null;
      }
      return primary ? _dmf.executor : _dmf.secondExecutor;
  }

	/**
	 * Clears each object so that later isReadable checks reflect only the read that follows.
	 */
	private static void clearObjectsForReading(DatastoreObject[] dsos) {
		for (int i = 0; i < dsos.length; i++) {
			dsos[i].clear();
		}
	}
  
  /**
   * A null database means the primary; any other is looked up through the factory. Returns the
   * connection's status, the value the private executeQuery compares with 2.
   */
  public int getFTSState(Database url) {
    DatastoreInfo info;
    
    if (url == null)
      info = _coordinator.getPrimaryDatastoreInfo();
    else 
      info = _dmf.getDatastoreInfoForDatabase(url);
    
    if(_coordinator.isActive()) {
      Connection connection = _coordinator.getConnection(info);
      return connection.getStatus();
    } else {
      throw PackageHelper.logException(LOGNAME, "getFTSState", new DatastoreException("TRANSACTION_INACTIVE"));
    }
  }


	public ConnectionInfo getDefaultConnectionInfo_testingOnly() {
    if(_coordinator.isActive()) {
      return  _coordinator.getConnectionInfo(_coordinator.getPrimaryDatastoreInfo());
    } else {
      throw PackageHelper.logException(LOGNAME, "getDefaultConnectionInfo", new DatastoreException("TRANSACTION_INACTIVE"));
    }  
  }


	/**
	 * idx must be a valid index into the coordinator's ConnectionInfo array, or the array access
	 * throws.
	 */
	public ConnectionInfo getConnectionInfo_testingOnly(int idx) {
    if(_coordinator.isActive()) {
      return  _coordinator.getAllConnectionInfo()[idx];
    } else {
      throw PackageHelper.logException(LOGNAME, "getDefaultConnectionInfo", new DatastoreException("TRANSACTION_INACTIVE"));
    }  
  }


  /**
   * A null info runs the test on the primary datastore's transaction connection.
   */
  public void utTest(DatastoreInfo info, int who, int location, int count, int options) {
    if(info == null) {
      info = _coordinator.getPrimaryDatastoreInfo();
    }
    if (LOGGING)
      LOGGER.entering(LOGNAME, "utTest", info);

		Connection connection = _coordinator.getConnection(info);
    try {
      IRequest request = connection.getUtTestRequest(who, location, count, options, _statistics);
      request.execute();
			PackageHelper.throwIfDatastoreError(LOGNAME, "utTest", request, connection.getConnectionInfo(), connection.getDatastoreInfo());
    } catch (IOException e) {
			throw PackageHelper.logException(LOGNAME, "utTest", new DatastoreException(e, connection.getConnectionInfo().getName()));
    }
    if (LOGGING)
      LOGGER.exiting(LOGNAME, "utTest");
  }


  /**
   * For each configured connection, takes a pooled connection and calls setSchemaVersion(0, 0,
   * false) and setSchemaVersion(1, 0, false) on its holder. It then opens and closes a second
   * Connection sharing that holder, and afterwards gives the pooled one back to the factory.
   */
  public void updateSchemaVersionNumbers() {
    ConnectionInfo[] cons = _coordinator.getAllConnectionInfo();
	for (int i = 0; i < cons.length; i++) {
		Connection con = _coordinator.getConnectionFactory().allocateConnection(cons[i]);
		con.getSchemaVersionHolder().setSchemaVersion(0, 0, false);
		con.getSchemaVersionHolder().setSchemaVersion(1, 0, false);
		Connection con2 = new Connection(cons[i], con.getConnectionFactory(), con.getSchemaVersionHolder()); 
			con2.open(0, 0);
		con2.close();
		_coordinator.getConnectionFactory().releaseConnection(con);
	}
  }

  public DatastoreManagerFactory getFactory() {
    return _dmf;
  }

  
  /*
   * JTA related methods
   */
  
  /* (non-Javadoc)
   * @see com.bralevo.odbms.TestableDatastoreManager#getXAResources()
   */
	public XAResource[] getXAResources() {
		return _coordinator.getXAResources();
	}


  /* (non-Javadoc)
   * @see com.bralevo.odbms.TestableDatastoreManager#replaceXAResources(javax.transaction.xa.XAResource[])
   */
	public void replaceXAResources(XAResource[] toBeReusedXAResources) {
		// The array must be an XAResourceImpl[] at runtime, or the cast throws ClassCastException.
		_coordinator.replaceXAResources((XAResourceImpl[]) toBeReusedXAResources);
	}
  /* (non-Javadoc)
   * @see com.bralevo.odbms.TestableDatastoreManager#closeXAResources()
   */
	public void closeXAResources() {
		_coordinator.closeXAResources();
	}


  /* (non-Javadoc)
   * @see com.bralevo.odbms.TestableDatastoreManager#setJTAListener(com.bralevo.odbms.JTAListener)
   */
  public void setJTAListener(JTAListener listener) {
		_coordinator.setJTAListener(listener);
  }

  /* (non-Javadoc)
   * @see com.bralevo.odbms.TestableDatastoreManager#setSchemaChangeListener(com.bralevo.odbms.SchemaChangeListener)
   */
  public void setSchemaChangeListener(SchemaChangeListener listener) {
		_coordinator.setSchemaChangeListener(listener);
	}

  
  public void setStatistics(NetStatistics _statistics) {
    this._statistics = _statistics;
  }

  public NetStatistics getStatistics() {
    return _statistics;
  }

  /**
   * Replaces the coordinator for every later call. Nothing here ends a transaction open on the
   * previous one.
   */
  public void setCoordinator(Coordinator _coordinator) {
    this._coordinator = _coordinator;
  }

  public Coordinator getCoordinator() {
    return _coordinator;
  }
  
  public void enableInformationCollection() {
    collectRecoveryTransactionInformation = true;
  }

  /**
   * Records only after enableInformationCollection. Nothing here turns collection back off, and
   * clearStats empties the list.
   */
  void addRecoveredTransactions(Database db, long txnId , TransactionInfo.State state, boolean isXA) {
    if(collectRecoveryTransactionInformation) {
      recoveredTransactions.add(new TransactionInfo(db, txnId, state, isXA));
    }
  }
  
  public void clearStats() {
    recoveredTransactions.clear();
  }
  
  public TransactionInfo[] getRecoveredTransactions() {
    // Returns a copy, so callers cannot change the recorded list through it.
    return recoveredTransactions.toArray(new TransactionInfo[recoveredTransactions.size()]);
  }

  /**
   * Transaction id of the primary datastore's connection, or 0 when the coordinator returns no
   * connection.
   */
  public long getCurrentTxnId() {
	Coordinator coord = getCoordinator();
	Connection conn = coord.getConnection( coord.getPrimaryDatastoreInfo() );
	return (conn==null)?0:conn.getTransactionId();
  }

}
