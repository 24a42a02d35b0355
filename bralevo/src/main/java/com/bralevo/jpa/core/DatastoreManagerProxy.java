package com.bralevo.jpa.core;

import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreManagerAdapter;
import com.bralevo.odbms.GroupOperationResult;
import com.bralevo.odbms.SchemaChangeException;
import com.bralevo.odbms.TestableDatastoreManager;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.query.DatastoreQuery;

/**
 * JPA DatastoreManager adapter for loose schema handling.
 * Wraps read and query calls to the DatastoreManager so that a schema change
 * failure is reported with a message telling the user to begin an explicit transaction.
 */
public class DatastoreManagerProxy extends DatastoreManagerAdapter {

	public DatastoreManagerProxy(TestableDatastoreManager initialTarget) {
		super(initialTarget);
	}

	/**
	 * Runs the action and rethrows a schema change failure with an explanatory message.
	 * @param action
	 * @return result of the action
	 */
	private <T> T run(Action<T> action) {
		try {
			return action.run();
		} catch (SchemaChangeException e) {
			throw new SchemaChangeException(
				"Loose schema handling is only supported with explicit transactions. Begin a transaction before using this functionality."
			, e);
		}
	}

	@Override
	public boolean readObject(final DatastoreObject obj, final DataStoreLockMode lock, final short options) {
		return run(new Action<Boolean>() {
			@Override
			public Boolean run() {
				// DatastoreManagerProxy.super reaches the adapter's implementation rather than
				// this override, so the call does not recurse.
				return DatastoreManagerProxy.super.readObject(obj, lock, options);
			}
		});
	}

	@Override
	public GroupOperationResult groupReadObjects(final DatastoreObject[] objs, final DataStoreLockMode lock, final short options,
			final boolean byPassCache) {
		return run(new Action<GroupOperationResult>() {
			@Override
			public GroupOperationResult run() {
				return DatastoreManagerProxy.super.groupReadObjects(objs, lock, options, byPassCache);
			}
		});
	}

	@Override
	public Object[] executeQuery(final DatastoreQuery query, final DataStoreLockMode lock, final DataStoreLockMode classLock, final int options) {
		return run(new Action<Object[]>() {
			@Override
			public Object[] run() {
				return DatastoreManagerProxy.super.executeQuery(query, lock, classLock, options);
			}
		});
	}

	@Override
	public Object[] nextCursorQueryBatch(final DatastoreQuery query, final int startPosition) {
		return run(new Action<Object[]>() {
			@Override
			public Object[] run() {
				return DatastoreManagerProxy.super.nextCursorQueryBatch(query, startPosition);
			}
		});
	}

	/**
	 * Unlike Callable, run declares no checked exceptions, so wrapped calls keep their own
	 * signatures.
	 */
	private interface Action<T> {
		T run();
	}
}
