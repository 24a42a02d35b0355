/*
 * Builds one schema edit collection per datastore, running the work in parallel on a daemon thread
 * pool when isMultiDB() holds, then evolves or validates the user schema inside one datastore
 * transaction. preLoad creates the pool and postLoad shuts it down, and the multi-DB branch of
 * createEdits uses that pool, so preLoad has to run before it. verifyAndUpdateSchema gets the
 * datastore schema models, builds the edits, lets the editor reconcile them across DBs, and then
 * either evolves or validates. It commits and evicts the model caches; any failure is wrapped, and
 * the finally block rolls back and closes the manager.
 */
package com.bralevo.jpa.core;

import com.bralevo.jpa.core.config.Configuration;
import com.bralevo.jpa.core.exceptions.Exceptions;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.model.UserSchemaModel;
import com.bralevo.odbms.model.schema.SchemaEditCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Version of BaseSchemaLoader that leverages an ExecutorService
 * to create the schema edits for multiple DBs in parallel.
 */
class ConcurrentSchemaLoader extends BaseSchemaLoader {

	private ThreadPoolExecutor executorService;

	public ConcurrentSchemaLoader(MetadataController controller) throws Exception {
		super(controller);
	}

	@Override
	protected void preLoad() {
		if (isMultiDB()) {
			// The pool has one thread per available processor. The cast to ThreadPoolExecutor is
			// needed for the keep-alive and core-timeout calls below.
			executorService = (ThreadPoolExecutor)Executors.newFixedThreadPool(
					Runtime.getRuntime().availableProcessors(), new DaemonThreadFactory());
			executorService.setKeepAliveTime(100, TimeUnit.MILLISECONDS);
			// Core threads also expire after 100 ms idle, so the pool does not hold idle threads
			// between jobs.
			executorService.allowCoreThreadTimeOut(true);
		}
	}
	
	@Override
	protected void postLoad() {
		if (executorService != null) {
			executorService.shutdown();
			// Clearing the field makes a repeated postLoad a no-op, because of the null check
			// above.
			executorService = null;
		}
	}

	/**
	 * Validate and/or update the user schema against the datastore.
	 */
	@Override
	protected void verifyAndUpdateSchema(DatastoreManagerFactory dmf, UserSchemaModel userSchemaModel, Configuration config) {
		DatastoreManager dm = null;
		try {
			dm = dmf.getDatastoreManager();
			dm.beginTransaction();

			SchemaEditor schemaEditor = dm.getSchemaEditor();
			final DatastoreSchemaModel[] datastoreSchemaModels = schemaEditor.getDatastoreSchemaModels();

			// 64: loose schema mapping option
			final SchemaEditCollection[] allEdits = createEdits(userSchemaModel, datastoreSchemaModels, schemaEditor, config.getLooseSchemaMode().enabled() ? 64 : 0);

			// Allow SchemaEditor to reconcile schema edits between different DBs
			schemaEditor.preEvolve(userSchemaModel, datastoreSchemaModels, allEdits);

			// Evolution runs if any DB's edits need it and the options allow it; otherwise the
			// user schema is only validated.
			boolean schemaEvolve = isEvolveNeeded(userSchemaModel, config, allEdits);

			if (schemaEvolve) {
				schemaEditor.evolve(userSchemaModel, allEdits);
			} else {
				userSchemaModel.validate();
			}

			dm.commitTransaction();

			// The caches are evicted only after a successful commit; an exception before this
			// point skips eviction.
			for (DatastoreSchemaModel model : datastoreSchemaModels) {
				model.evictCacheAll();
			}
		} catch (Exception x) {
			throw Exceptions.wrap(x);
		} finally {
			if (dm != null) {
				// The transaction is still active only if commit was not reached. Rollback errors
				// are swallowed so that close still runs and the original exception propagates.
				if (dm.isTransactionActive()) {
					try {
						dm.rollbackTransaction();
					} catch (Exception e) {
						// ignore
					}
				}
				dm.close();
			}
		}
	}

	private boolean isEvolveNeeded(UserSchemaModel userSchemaModel, Configuration config, final SchemaEditCollection[] allEdits) {
		// aggregate the results - evolution is attempted if any DB needs it
		boolean schemaEvolve = false;

		for (SchemaEditCollection edits : allEdits) {
			// check if user has set options that don't allow us to
			// update the schema
			schemaEvolve |= checkIfSchemaEvolveIsAllowedAndNeeded(userSchemaModel, edits, config);
		}
		return schemaEvolve;
	}

	private SchemaEditCollection[] createEdits(final UserSchemaModel userSchemaModel, final DatastoreSchemaModel[] datastoreSchemaModels, final SchemaEditor schemaEditor, int options) {
		// PERF cache all info across
		schemaEditor.preFetchAllSchemaInfo(datastoreSchemaModels);

		SchemaEditCollection[] edits = new SchemaEditCollection[datastoreSchemaModels.length];

		if (isMultiDB()) {
			List<Callable<Result>> jobs = new ArrayList<Callable<Result>>(datastoreSchemaModels.length);
			int index = 0;

			for (DatastoreSchemaModel model : datastoreSchemaModels) {
				jobs.add(new EditPerDBCreator(index, schemaEditor, userSchemaModel, model, options));
				index++;
			}
			try {
				// invokeAll blocks until every job has finished. Each Result carries its own
				// index, so each collection lands at its DB's position, for example job 2 fills
				// edits[2].
				List<Future<Result>> results = executorService.invokeAll(jobs);
				for (Future<Result> future : results) {
					Result result = future.get();
					edits[result.index] = result.edits;
				}
			} catch (ExecutionException ee) {
				// The job's own exception is unwrapped from the ExecutionException before it is
				// wrapped, so the caller sees the real cause.
				throw Exceptions.wrap(ee.getCause());
			} catch (Exception e) {
				throw Exceptions.wrap(e);
			}
		} else {
			// optimise for single DB case
			edits[0] = schemaEditor.define(userSchemaModel, datastoreSchemaModels[0], options);
		}
		return edits;
	}

	/**
	 * Each job defines the edits for one datastore model, and every job shares the same schema
	 * editor.
	 */
	private final class EditPerDBCreator implements Callable<Result> {

		private SchemaEditor editor;
		private UserSchemaModel userSchemaModel;
		private DatastoreSchemaModel datastoreSchemaModel;
		private int options;
		private int db_index;

		public EditPerDBCreator(int index, SchemaEditor editor, UserSchemaModel userSchemaModel, DatastoreSchemaModel datastoreSchemaModel, int options) {
			this.db_index = index;
			this.editor = editor;
			this.userSchemaModel = userSchemaModel;
			this.datastoreSchemaModel = datastoreSchemaModel;
			this.options = options;
		}

		@Override
		public Result call() throws Exception {
			SchemaEditCollection edits = editor.define(userSchemaModel, datastoreSchemaModel, options);
			return new Result(db_index, edits);
		}

	}

	private final class Result {
		int index;
		SchemaEditCollection edits;

		public Result(int index, SchemaEditCollection edits) {
			this.index = index;
			this.edits = edits;
		}
	}
	
	private static class DaemonThreadFactory implements ThreadFactory {
		
		private final ThreadFactory del = Executors.defaultThreadFactory();
		
		@Override
		public Thread newThread(Runnable r) {
			Thread trd = del.newThread(r);
			// Threads are named with the prefix "SchemaLoader-" and marked as daemons, so they
			// never keep the JVM alive.
			trd.setName("SchemaLoader-" + trd.getName());
			trd.setDaemon(true);
			return trd;
		}
	}
}
