package com.bralevo.odbms.model;

import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The top-level class for accessing and managing the datastore schemata.
 */
public final class SchemaRepository {
    
    private final static boolean LOGGING = PackageHelper.isLogging();
	private final static Logger LOGGER = PackageHelper.getLogger();
	private final static String LOGNAME =
			SchemaRepository.class.getName();

	/**
	 * Models are referenced for the DatastoreInfo (i.e. project/database)
	 * they are constructed from.
	 */
    private final Map<DatastoreInfo, DatastoreSchemaModel> _models =
			new HashMap<>(5);

    /**
     * Creates and returns a schema editor for making structural changes to
     * the datastore schemata.
     * @return a schema editor for this Datastore.
     */
    public SchemaEditor getSchemaEditor(DatastoreManager datastore) {
        // Each call builds a new editor bound to this repository.
        return new SchemaEditor(datastore, this);
    }


	/**
	 * Returns the model for the given datastore info, or null if none has
	 * been allocated.
	 */
    public DatastoreSchemaModel get(DatastoreInfo datastoreInfo) {
        // Returns null if the info was never allocated or its model has already been released.
        DatastoreSchemaModel result;
        synchronized(_models) {
            result = _models.get(datastoreInfo);
        }
        return result;
    }

	/**
	 * Allocates the model for the given datastore info, creating it if it
	 * does not exist yet, and increments its reference count.
	 *
	 * Models are not removed while they are still referenced (i.e. failure
	 * to release a model means it will not be cleared and garbage collected).
	 */
	public void allocateModel(DatastoreInfo dsInfo) {
		if (LOGGING) LOGGER.entering(LOGNAME, "allocateModel", dsInfo);

		// Lookup, creation and increment happen under one lock. Two threads allocating the same
		// info therefore share one model and both are counted.
		synchronized(_models) {
			DatastoreSchemaModel model = _models.get(dsInfo);
			if (model == null) {
				if (LOGGING) LOGGER.log(Level.INFO, "Creating model for [{0}]", dsInfo);
				model = new DatastoreSchemaModel(dsInfo);
				_models.put(dsInfo, model);
			}
			// Each allocateModel call must be matched by one releaseModel call, or the model stays
			// in the map.
			model.incrementReferenceCount();
		}

		if (LOGGING) LOGGER.exiting(LOGNAME, "allocateModel");
	}

	/**	
	 * Releases a reference to a model and removes it from the schema
	 * repository once it is no longer referenced.
	 * 
	 * @param model the model to release
	 */
	public void releaseModel(DatastoreSchemaModel model) {
		if (LOGGING) LOGGER.entering(LOGNAME, "releaseModel");

		synchronized(_models) {
			// The model is removed only when decrementReferenceCount reports true. Doing this
			// under the same lock as allocateModel means a concurrent allocate either increments
			// this model first or creates a new one afterwards.
			if (model.decrementReferenceCount()) {
				if (LOGGING) LOGGER.log(Level.INFO, "Removing model for [{0}]",
						model.getDatastoreInfo());

				// Removed by the model's own DatastoreInfo, so it must equal the key used in
				// allocateModel.
				_models.remove(model.getDatastoreInfo());
			}
		}

		if (LOGGING) LOGGER.exiting(LOGNAME, "releaseModel");
	}

	/**
     * Return an array containing all the current <code>DatastoreSchemaModel</code>
     * objects for this <code>SchemaRepository</code>.
     *
	 * @return the array of <code>DatastoreSchemaModel</code>s.
	 */
	public DatastoreSchemaModel[] getAll() {
		// The result is a new array, so later allocations and releases do not change it.
		DatastoreSchemaModel[] result;
		synchronized(_models) {
			result = _models.values().
					toArray(new DatastoreSchemaModel[_models.size()]);
		}
		return result;
	}

}
