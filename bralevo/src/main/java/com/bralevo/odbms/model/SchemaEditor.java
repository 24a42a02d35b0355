package com.bralevo.odbms.model;

import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.DatastoreEvent;
import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreListener;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.DatastoreManagerImp;
import com.bralevo.odbms.TransactionListener;
import com.bralevo.odbms.common.Level;
import com.bralevo.odbms.common.Logger;
import com.bralevo.odbms.model.schema.AbstractUpdateIndexEdit;
import com.bralevo.odbms.model.schema.CreateIndexEdit;
import com.bralevo.odbms.model.schema.RemoveFieldEdit;
import com.bralevo.odbms.model.schema.SchemaEdit;
import com.bralevo.odbms.model.schema.SchemaEditCollection;
import com.bralevo.odbms.model.schema.SchemaEditFactory;
import com.bralevo.odbms.model.transcriber.AggregateTranscriber;
import com.bralevo.odbms.model.transcriber.AssociationAdapter;
import com.bralevo.odbms.model.transcriber.TranscriberAdapterFactory;
import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.net.IndexedFieldDescription;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.odbms.query.Expression;
import com.bralevo.odbms.query.Field;
import com.bralevo.odbms.query.Operator;
import com.bralevo.odbms.query.SubExpression;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the SPI for changing schema information. The Class and Field
 * class hierarchy doesn't allow any modifications, hence changes are
 * made with this class.
 * <p>Inheritance changes the position of fields, hence a lot of side effects
 * from seemingly simple schema changes are inferred.
 */
public final class SchemaEditor {

    private final static boolean LOGGING = PackageHelper.isLogging();
    private final static Logger LOGGER = PackageHelper.getLogger();
    private static final String LOGNAME = SchemaEditor.class.getName();

    /**
     * No options.
     */
    public static final int NO_OPTIONS = 0x0000;
    /**
     * Automatically drop and redefine the classes conflicting with the
     * user mapping.
     */
    public static final int DROP_AND_REDEFINE_CLASSES_OPTION = 0x0002;

    /**
     * When dropping classes, do not cascade the drop to all classes
     * containing fields referencing the dropped class; only remove those
     * fields instead.
     */
    public static final int REMOVE_JUST_FIELDS_REFERRING_DROPPED_CLASSES_OPTION = 0x0004;

    /**
     * Add this option to automatically add RenameFieldEdits for validation
     * errors which look like renamed fields. Use with care.
     */
    public static final int RENAME_FIELDS_OPTION = 0x0008;

    /**
     * Add this option to make sure that all indexes which conflict
     * with the mapping get dropped and potentially recreated.
     */
    public static final int DROP_INDEXES_OPTION = 0x0010;

    /**
     * Report datastore subclasses which are not part of the user mapping
     * (orphaned classes) as mismatches.
     */
    public static final int CUT_ORPHANS_OPTION = 0x0020;

    /**
     * Automatically evolve the user schema when updating the user mapping.
     */
    public static final int EVOLVE_USER_SCHEMA = 0x0040;

    private final DatastoreManager _dm;
    private final SchemaRepository _repository;
    private final EditorTransactionListener _transactionListener = new EditorTransactionListener();
    private final EditorDatastoreListener _datastoreListener = new EditorDatastoreListener();
    private final Set/*<DatastoreSchemaClass>*/ _unflushedChanges = new HashSet();
    private final Set/*<DatastoreSchemaClass>*/ _uncommittedChanges = new HashSet();
    private final Set/*<DatastoreSchemaClass>*/ _evolvedChanges = new HashSet();
    private final Set/*<DatastoreSchemaClass>*/ _locked = new HashSet();
    private final List/*<DatastoreSchemaIndex>*/ _indexesToBeRemoved = new ArrayList();
    private final List/*<DatastoreSchemaIndex>*/ _indexesToBeCreated = new ArrayList();
    private boolean _listenersRegistered;

    private Map/*<DatastoreSchemaModel,Map<UserSchemaField,DatastoreSchemaField>>*/ model2cachedCreatedFld =
        new HashMap();

    private boolean _inFlushMethod = false;

    /**
     * Callback used when visiting subclasses.
     */
    private interface VisitorFunction {
        /**
         *
         * @param superclass  the class whose subclass is visited
         * @param subclass
         * @return true to descend to subclasses
         */
        boolean visit(DatastoreSchemaClassImpl superclass, DatastoreSchemaClassImpl subclass);
    }

    /**
     * This class can only be instantiated within the package.
     *
     * @see com.bralevo.odbms.model.SchemaRepository
     */
    SchemaEditor(DatastoreManager dm, SchemaRepository repository) {
        _dm = dm;
        _repository = repository;
    }

    private DatastoreManager getDatastoreManager() {
        return _dm;
    }

    public DatastoreSchemaModel[] getDatastoreSchemaModels() {
        DatastoreSchemaModel[] models = _repository.getAll();
        Arrays.sort(models, new Comparator() {
            public int compare(Object o1, Object o2) {
                DatastoreSchemaModel m1 = (DatastoreSchemaModel) o1;
                DatastoreSchemaModel m2 = (DatastoreSchemaModel) o2;
                int index1 = m1.getDatastoreInfo().getConnectionIndex();
                int index2 = m2.getDatastoreInfo().getConnectionIndex();
                if (index1 > index2) {
                    return 1;
                } else if (index1 < index2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return models;
    }

    public DatastoreSchemaModel getDatastoreSchemaModel(DatastoreInfo info) {
        return _repository.get(info);
    }

    /**
     * Define everything in the supplied model changed in this run. This
     * includes new classes, new fields and new inheritance relations.
     * Returns one <code>SchemaEditCollection</code> per datastore model.
     *
     *
     * @param userModel   The model that was changed by the user. This object
     *               instructs the SchemaEditor what to change in the datastore.
     * @param evolve If set to true then evolve.
     * @param options option for defining the model. See the *_OPTION static fields.
     * @return SchemaEditCollection []
     */
    public SchemaEditCollection[] define(UserSchemaModel userModel, boolean evolve, int options) {
        DatastoreSchemaModel[] models = getDatastoreSchemaModels();
        SchemaEditCollection[] allEdits = new SchemaEditCollection[models.length];

        //Load all schema info in one attempt
        preFetchAllSchemaInfo(models);

        //define the model for each datastore
        for (int k = 0; k < models.length; k++) {

            SchemaEditCollection edits = define(userModel, models[k], options);
            if (evolve || !edits.isEvolutionRequired()) {
                if (edits.getUndefinedClasses().length > 0) {
                    Set/*<UserSchemaClass>*/ classes = findUndefinedClasses(userModel, edits);
                    evolve(userModel, models[k], classes, edits);
                }
            }
            edits.removePlaceholders();
            allEdits[k]=edits;
        }
        //validate the user model with the datastore schema models.
        validateModel(userModel, models, allEdits);
        registerListeners();
        return allEdits;
    }

    /**
     *
     * @param userModel the bralevo mapping is kept in the UserSchemaModel
     * @param model datastore schema model
     * @param options to control define method behavior
     * @return SchemaEditCollection
     */
    public SchemaEditCollection define(UserSchemaModel userModel, DatastoreSchemaModel model, int options) {
        SchemaEditCollection edits;

        UserSchemaMismatchCollection mismatches = new UserSchemaMismatchCollection();
        Set/*<UserSchemaClass>*/ classes = synchronize(userModel, model, mismatches, (options & CUT_ORPHANS_OPTION) != 0, (options & EVOLVE_USER_SCHEMA) != 0);
        if (mismatches.size() > 0) {
            if (LOGGING) {
                LOGGER.log(Level.FINER, "Processing [{0}] mismatches for model", new Integer(mismatches.size()));
            }
            if ((options & SchemaEditor.DROP_AND_REDEFINE_CLASSES_OPTION) != 0) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Dropping [{0}] mismatched class", new Integer(mismatches.getClasses().length));
                }
                edits = new SchemaEditCollection(mismatches);
                UserSchemaClass[] mismatchedClasses = mismatches.getClasses();
                String names[] = new String[mismatchedClasses.length];
                for (int i=0; i<mismatchedClasses.length; i++) {
                    names[i] = mismatchedClasses[i].getName();
                }
                drop(model, names, options, edits);
                classes.addAll(deriveDroppedClasses(userModel, edits));
            }
            else {
                UserSchemaMismatchCollection uncompensatedMismatches =
                    new UserSchemaMismatchCollection();
                // translate editor options into edit factory options
                int editOptions = 0;
                if ((options & RENAME_FIELDS_OPTION) != 0) {
                    editOptions |= SchemaEditFactory.RENAME_FIELDS_OPTION;
                }
                if ((options & DROP_INDEXES_OPTION) != 0) {
                    editOptions |= SchemaEditFactory.DROP_INDEXES_OPTION;
                }
                if ((options & EVOLVE_USER_SCHEMA) != 0) {
                    editOptions |= SchemaEditFactory.EVOLVE_USER_SCHEMA;
                }
                edits = SchemaEditFactory.getSchemaEdits(
                        mismatches, uncompensatedMismatches, editOptions, this);
                if (uncompensatedMismatches.size() > 0) {
                    throw PackageHelper.logException(LOGNAME,"define", new UserSchemaMismatchException(
                        uncompensatedMismatches));
                }
            }
        } else {
            edits = new SchemaEditCollection();
        }
        edits.addUndefinedClasses(classes);
        //Add createIndexEdit for list of Indexes on the undefined class
        for (Iterator clsItr = classes.iterator(); clsItr.hasNext(); ) {
            UserSchemaClass cls = (UserSchemaClass) clsItr.next();
            for (Iterator indexItr = cls.getClassIndexes().iterator(); indexItr.hasNext(); ) {
                SchemaIndex index = (SchemaIndex) indexItr.next();
                edits.addIndexEdit(new CreateIndexEdit(
                    index.getIndexName(),
                    index.getIndexedSchemaClass().getName(),
                    index.getQualifiedFieldNames(),
                    index.getIndexType(),
                    AbstractUpdateIndexEdit.UpdateReason.NEW,
                    ((UserSchemaIndex) index).getIndexApplyMode()));
            }
        }

        return edits;
    }

    /**
     * Derive set of droppedClasses from the editCollection
     * @return Set of dropped UserSchemaClass
     */
    private Set/*UserSchemaClass*/ deriveDroppedClasses(UserSchemaModel userModel, SchemaEditCollection localEdits) {
        Set/*<UserSchemaClass>*/ droppedUserClasses = new HashSet();
        String[] droppedClasses = localEdits.getDroppedClasses();
        for (int i = 0; i < droppedClasses.length; i++) {
            String name = droppedClasses[i];
            UserSchemaClass usc = userModel.getSchemaClass(name);
            if (usc!=null){
                droppedUserClasses.add(usc);
            }
        }
        return droppedUserClasses;
    }

    public void validateModel(UserSchemaModel userModel, DatastoreSchemaModel[] models, SchemaEditCollection[] edits) {
        if (!isModificationRequired(edits)) {
            UserSchemaMismatchCollection[] tempMismatchCollection = new UserSchemaMismatchCollection[edits.length];
            for (int i = 0; i < edits.length; i++) {
                tempMismatchCollection[i] = new UserSchemaMismatchCollection();
            }
            synchronize(userModel, models, tempMismatchCollection, false);
            userModel.validate();
        }
    }

    /**
     * Checks whether any SchemaEditCollection requires evolution or has modified indexes.
     * @param edits Array  of SchemaEditCollection
     * @return true when one or more of the editCollection can be applied,false otherwise
     */
    private boolean isModificationRequired(SchemaEditCollection[] edits) {
        for (int i = 0; i < edits.length; i++) {
            if (edits[i].isEvolutionRequired() || edits[i].hasModifiedIndexes()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get raw schema information for all models in one attempt and builds the schema from it.
     * @param models Array of Datastore Schema Models  .
     */
    public void preFetchAllSchemaInfo(DatastoreSchemaModel[] models){
        DatastoreManager dm = getDatastoreManager();

        // ensure classes (and fields) are reload/fetched from models
        for (int i = 0; i < models.length; ++i) {
            models[i].evictCacheAll();
            models[i].setIsUTF8Database(true);
        }
        dm.preFetchAttributes(models); // pre-load attributes
        DatastoreObject[] dsos = dm.preFetchClasses(models); // ensures cache contains class objects
        dm.preFetchIndexes(models); // ensures cache contains index information.
        createSchema(models, dsos); // construct the schema model.
    }
    /**
     * Creates classes and fields for schema.
     * @param models   arrays of DatastoreSchemaModel
     * @param dsos     array of class DatastoreObjects
     */
    private void createSchema(DatastoreSchemaModel[] models, DatastoreObject[] dsos) {
        for (int i = 0; i < dsos.length; ++i) {
            DatastoreObject dso = dsos[i];
            DatastoreSchemaModel model = models[dso.getDatastoreInfo().getConnectionIndex()];
            if (dso.getLOID() != 0) {
                DatastoreSchemaClass dsc = model.getSchemaClass(dso.getLOID());
                if (dsc == null)  {
                    dsc = createSchemaClass(dso, model);
                }
                if (!shouldBeUTF8Database(dsc)) {
                    model.setIsUTF8Database(false);
                }
            } 
        }
    }

    private boolean shouldBeUTF8Database(DatastoreSchemaClass cls) {
          if (cls.getName().indexOf("<")!=-1 || (cls.getAuxiliaryInfo() != null && cls.getAuxiliaryInfo().length() > 0)) {
            if (cls.getAuxiliaryInfo() == null || cls.getAuxiliaryInfo().length() < 2 ||
                    cls.getAuxiliaryInfo().charAt(0) != 'S' || cls.getAuxiliaryInfo().charAt(1) != '\u0000') {
                DatastoreSchemaField[] flds = cls.getAllFields();
                for (int k=0;k<flds.length;++k) {
                    DatastoreSchemaField fld = flds[k];
                    if (fld.getDomain() == PrimitiveSchemaClass.CHAR && (fld.getCardinality()==-1 || fld.getCardinality()==-2)) {
                        if (!"utf-8".equals(fld.getAuxiliaryInfo())) {
                            return false;
                        }
                    }
                }
            }
          }

          return true;
    }


    public void registerListeners() {
        if ((_unflushedChanges.size()>0 || _indexesToBeCreated.size()>0 || _indexesToBeRemoved.size()>0) && !_listenersRegistered) {
            DatastoreManager dm = getDatastoreManager();
            dm.addTransactionListener(_transactionListener);
            dm.addListener(_datastoreListener);
            _listenersRegistered = true;
        }
    }

    public SchemaEditCollection[] drop(String[] classes, boolean _evolve, int options) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "drop", new Object[]{new Boolean(_evolve), new Integer(options)});
        }
        DatastoreSchemaModel[] models = _repository.getAll();
        SchemaEditCollection[] edits = new SchemaEditCollection[models.length];

        for (int i = 0; i < edits.length; i++) {
            edits[i] = new SchemaEditCollection();
        }

        for (int i = 0; i < models.length; i++) {
            drop(models[i], classes, options, edits[i]);
            if (edits[i].size() > 0) {
                if (!edits[i].isEvolutionRequired() || _evolve) {
                    evolve(null, models[i], null, edits[i]);
                }
            }
            edits[i].removePlaceholders();
        }

        registerListeners();

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "drop");
        }
        return edits;
    }

    public void evolve(UserSchemaModel model, SchemaEditCollection[] edits) {
        DatastoreSchemaModel[] models = getDatastoreSchemaModels();
        for (int k = 0; k < models.length; k++) {
            evolve(model, models[k], edits[k], true);
        }
        registerListeners();
    }

    /**
     * Ensures pre evolution fixes are performed before the evolution task proper.
     * @param userModel
     * @param datastoreSchemaModels
     * @param allEdits
     */
    public void preEvolve(UserSchemaModel userModel, DatastoreSchemaModel[] datastoreSchemaModels, SchemaEditCollection[] allEdits) {
        for (int k = 0; k < datastoreSchemaModels.length; k++) {
          SchemaEditCollection edits = allEdits[k];
          if (!edits.isEvolutionRequired()) {
            if (edits.getUndefinedClasses().length > 0) {
                Set/*<UserSchemaClass>*/ classes = findUndefinedClasses(userModel, edits);
                evolve(userModel, datastoreSchemaModels[k], classes, edits);
            }
          }
          edits.removePlaceholders();
        }
        validateModel(userModel,datastoreSchemaModels,allEdits);
        registerListeners();
    }

    public boolean evolve(UserSchemaModel userModel,DatastoreSchemaModel model, SchemaEditCollection edits, boolean throwOnError) {
        if (edits!=null){
            Set/*<UserSchemaClass>*/ classes = findUndefinedClasses(userModel, edits);
            evolve(userModel,model, classes, edits);
        }
        UserSchemaMismatchCollection mismatches = new UserSchemaMismatchCollection();
        synchronize(userModel, model, mismatches, false, false);
        if (throwOnError && !mismatches.isEmpty()) {
            throw PackageHelper.logException(LOGNAME, "evolve", new UserSchemaMismatchException(mismatches));
        }
        return mismatches.isEmpty();

    }

    /**
     * Compile list of undefined classes using the String name presented in SchemaEditCollection.
     * This is used to relate edits to UserSchemaClass for the creation of classes.
     * @param userModel
     * @param edits               SchemaEditCollection
     * @return  Set of undefined classes
     */
    private Set/*<UserSchemaClass>*/ findUndefinedClasses(UserSchemaModel userModel, SchemaEditCollection edits) {
        Set classes;
        String[] undefinedClasses = edits.getUndefinedClasses();
        classes = new HashSet(undefinedClasses.length);
        for (int i=0;i<undefinedClasses.length;++i) {
          String undefinedClassName = undefinedClasses[i];
          UserSchemaClass usc = userModel.getSchemaClass(undefinedClassName);
          if (usc == null) {
              throw PackageHelper.logException(LOGNAME, "evolve", new ModelException("CLASS_NOT_FOUND",new Object[]{undefinedClassName}));
          } else {
              classes.add(usc);
          }
        }
        return classes;
    }

    /**
     * Applies the drop-class edits of the given classes, creates their datastore classes
     * and then applies the remaining edits.
     */
    private void evolve(UserSchemaModel userModel, DatastoreSchemaModel datastoreModel, Set/*<UserSchemaClass>*/ classes, SchemaEditCollection edits) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "evolve");
        }
        SchemaEdit[] orderedEdits = edits.getOrderedEdits(userModel);

        //apply drop-class edits of the classes to be defined
        if ((classes!=null) && edits.getDroppedClasses().length > 0) {
            for (Iterator classIt =  classes.iterator(); classIt.hasNext(); ) {
                UserSchemaClass usc = (UserSchemaClass)classIt.next();
                for (int j = 0; j < orderedEdits.length; j++) {
                    if (orderedEdits[j] != null && orderedEdits[j].getType().equals("drop-class")) {
                        if (usc.getName().equals(orderedEdits[j].getClassName())) {
                            if (LOGGING) {
                                LOGGER.log(Level.INFO, "Applying edit [{0}] to [{1}]",
                                        new Object[]{orderedEdits[j], datastoreModel.getDatastoreInfo()});
                            }
                            orderedEdits[j].setEditor(this);
                            orderedEdits[j].apply(userModel, datastoreModel);
                            orderedEdits[j] = null;
                        }
                    }
                }
            }
        }
        //create DatastoreSchemaClass for the undefined classes
        if (classes != null) {
          for (Iterator itor = classes.iterator(); itor.hasNext(); ) {
              UserSchemaClass usc = (UserSchemaClass) itor.next();
              if (LOGGING) {
                  LOGGER.log(Level.INFO, "Defining class [{0}] in [{1}]",
                          new Object[]{usc, datastoreModel.getDatastoreInfo()});
              }

              DatastoreManager dm = getDatastoreManager();
              long loid = dm.locateClassObject(usc.getName(), datastoreModel.getDatastoreInfo());
              if (loid == 0) { // then create
                  loid = dm.createClassObject(usc.getName(), datastoreModel.getDatastoreInfo());
              }

              DatastoreSchemaClassImpl datastoreClass = new DatastoreSchemaClassImpl(
                  usc.getName(),
                  loid,
                  usc.getDefaultValue(),
                  0,
                  0,
                  0x800,
                  -1,
                  -1,
                  usc.getAuxiliaryInfo(),
                  usc.getAuxiliaryObject(),
                  null
              );
              datastoreClass.setNew();
              datastoreModel.add(datastoreClass);
          }
        }
        Set defined = new HashSet();
        for (int i = 0; i < orderedEdits.length; i++) {
            if (orderedEdits[i] != null) {
                if (orderedEdits[i].getType().equals("define-class")) {
                    if (LOGGING) {
                      LOGGER.log(Level.INFO, "Creating class [{0}]", orderedEdits[i].getClassName());
                    }
                    createInheritanceRelationshipsForDefinedClasses(datastoreModel, userModel.getSchemaClass(orderedEdits[i].getClassName()), defined);
                } else {
                    if (LOGGING) {
                        LOGGER.log(Level.INFO, "Applying edit [{0}] to [{1}]",
                                new Object[]{orderedEdits[i], datastoreModel.getDatastoreInfo()});
                    }
                    orderedEdits[i].setEditor(this);
                    orderedEdits[i].apply(userModel, datastoreModel);
                }
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "evolve");
        }
    }

    /**
     * checks the field offsets created using two different schema editors.
     * @param editor2
     */
    public static void checkOffsets(UserSchemaModel model, SchemaEditor editor1, SchemaEditor editor2) {
        DatastoreSchemaModel[] primary = editor1._repository.getAll();
        DatastoreSchemaModel[] secondary = editor2._repository.getAll();
        checkOffsets(model, primary, secondary);
    }


    public static void checkOffsets(UserSchemaModel model, DatastoreSchemaModel[] primary, DatastoreSchemaModel[]secondary) {
        Map/*<DatastoreInfo,DatastoreSchemaModel>*/ primaryMap = new HashMap();
        addToMap(primary, primaryMap);
        addToMap(secondary, primaryMap);

        for (Iterator itr = model.getClasses().iterator(); itr.hasNext(); ) {
            UserSchemaClass aClass =  (UserSchemaClass) itr.next();

            DatastoreSchemaClassImpl primaryDsSchemaClass = getDatastoreSchemaClass(primary, aClass);
            DatastoreSchemaClassImpl secondaryDsSchemaClass = getDatastoreSchemaClass(secondary, aClass);
            checkOffsets(primaryDsSchemaClass, secondaryDsSchemaClass);
        }
    }


    private static void addToMap(DatastoreSchemaModel[] primary, Map/*<DatastoreInfo,DatastoreSchemaModel>*/ primaryMap) {
        for (int i=0;i<primary.length;++i) {
            DatastoreSchemaModel datastoreSchemaModel =  primary[i];
            primaryMap.put(datastoreSchemaModel.getDatastoreInfo(), datastoreSchemaModel);
        }
    }

    private static void checkOffsets(DatastoreSchemaClassImpl dsClass1, DatastoreSchemaClassImpl dsClass2) {
         DatastoreSchemaField[] fields = dsClass1.getAllFields();
         for (int i = 0; i < fields.length; i++) {
             DatastoreSchemaField field = fields[i];
             DatastoreSchemaField field2 = (DatastoreSchemaField) dsClass2.getFieldByQualifiedName(field.getQualifiedName());
             if (field2 != null) {

                if (field.getStorageLength() != field2.getStorageLength()) {
                    throw PackageHelper.logException(LOGNAME, "checkOffsets", new RuntimeException("storageLength for field '" + getFieldNameLOID(field) + "'  not the same as '" +  getFieldNameLOID(field2)+ "'"));
                }

                if (field.getStorageOffset() != field2.getStorageOffset()) {
                    throw PackageHelper.logException(LOGNAME, "checkOffs)ets", new RuntimeException("storageOffset for field '" + getFieldNameLOID(field) + "'  not the same as '" +  getFieldNameLOID(field2)+ "'"));
                }
             }
         }

    }

    private static String getFieldNameLOID(DatastoreSchemaField field) {
        return field.getName() + ":" + DatastoreLoid.asString(field.getLOID());
    }


    private static DatastoreSchemaClassImpl getDatastoreSchemaClass(DatastoreSchemaModel[] primary, UserSchemaClass aClass) {
        for (int j = 0; j < primary.length; j++) {
            DatastoreSchemaModel datastoreSchemaModel = primary[j];
            DatastoreSchemaClassImpl primaryDsSchemaClass = datastoreSchemaModel
                .getSchemaClass(aClass.getName());
            if (primaryDsSchemaClass != null) {
                return primaryDsSchemaClass;
            }
        }
        return null;
    }

     /**
     * Creates a list of all indexes created on the DS for the given SchemaClass.
     * @param cls       DatastoreSchemaClass
     * @param model     DatastoreSchemaModel
     * @return          List  of SchemaIndex
     */
    private List/*SchemaIndex*/ findIndexes(DatastoreSchemaClass cls, DatastoreSchemaModel model) {
        return findIndexes(cls,model,false);
    }

    /**
     * Creates a list of all indexes created on the DS for the given SchemaClass.
     * @param cls       DatastoreSchemaClass
     * @param model     DatastoreSchemaModel
     * @param refreshCache   boolean refresh indexes from DS
     * @return          List  of SchemaIndex
     */
    private List/*SchemaIndex*/ findIndexes(DatastoreSchemaClass cls, DatastoreSchemaModel model, boolean refreshCache) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "findIndexes", new Object[]{cls.getName()});
        }
        List indexInfos = null;
        indexInfos = model.getCachedDatastoreIndexes(cls.getLOID());
        if ((indexInfos == null) || refreshCache) {
            indexInfos = new LinkedList();
            try {
                IndexDescription[] infos = getDatastoreManager().getIndexes(new DatastoreLoid(cls.getLOID()), model.getDatastoreInfo());
                indexInfos.addAll(Arrays.asList(infos));
                if (LOGGING) {
                    LOGGER.exiting(LOGNAME, "findIndexes", cls);
                }
                model.cacheIndexes(cls.getLOID(), indexInfos);
            } catch (DatastoreException e) {
                if (e.getErrorCode().equals("DATASTORE_DOES_NOT_SUPPORT_GETINDEXINFO")) {
                    //do nothing, index information stays empty
                } else {
                    throw e;
                }
            }
        }
        if (! (((DatastoreManagerImp) getDatastoreManager()).isCompoundIndexRPCSupported(model.getDatastoreInfo()))) {
            //DS doesn't support compound indexes, so only single-field indexes exist;
            //they are derived from the index flags of the fields.
            return findOldSingleFieldIndexes(cls);
        }
        List<SchemaIndex> indexes = new LinkedList();
        for (Iterator itr = indexInfos.iterator(); itr.hasNext();) {
            IndexDescription indexInfo = (IndexDescription) itr.next();
            int numberOfFields = indexInfo.getFieldDescriptions().length;
            DatastoreSchemaField[] fields = new DatastoreSchemaField[numberOfFields];
            for (int i = 0; i < numberOfFields; i++) {
                IndexedFieldDescription fieldInfos = indexInfo.getFieldDescriptions()[i];
                DatastoreSchemaField field = null;
                DatastoreSchemaField[] fieldsOfClass = cls.getAllFields();
                for (int j = 0; j < fieldsOfClass.length; j++) {
                    if (fieldInfos.getFieldLoid() == fieldsOfClass[j].getLOID()) {
                        field = fieldsOfClass[j];
                        break;
                    }
                }

                if (field == null) {
                    throw PackageHelper.logException(LOGNAME, "findIndexes",
                        new ModelException("FIELD_NOT_FOUND",new Object[]{
                            fieldInfos.getFieldName(),this.toString()}));
                }
                fields[i] = field;
            }
            DatastoreSchemaIndex newIndex = new DatastoreSchemaIndexImpl(
                indexInfo.getIndexLoid(), indexInfo.getIndexName(),
                cls, fields, SchemaIndexType.decodeIndexFlags(indexInfo.getIndexMask()),
                IndexApplyMode.Default);
            if (!indexes.contains(newIndex)) indexes.add(newIndex);
        }
        return indexes;
    }

  /**
   * Finds indexes for single field indexed classes.
   * @param cls   DatastoreSchemaClassImpl
   * @return     List of SchemaIndex
   */
  private List/*<SchemaIndex>*/ findOldSingleFieldIndexes(DatastoreSchemaClass cls) {
    List/*<SchemaIndex>*/ singleFieldIndexes = new LinkedList();
    DatastoreSchemaField[] fields = cls.getFields();
    for (int i = 0; i < fields.length; i++) {
      DatastoreSchemaField field = fields[i];
      if (field.isIndexed()) {
        // create index from the field's index flags
        DatastoreSchemaIndex index =
            new DatastoreSchemaIndexImpl( 0, null, cls, new DatastoreSchemaField[]{field},
                                          SchemaIndexType.decodeIndexFlags(field.getIndex()  ),IndexApplyMode.Default);
        singleFieldIndexes.add(index);
      }
    }
    return singleFieldIndexes;
  }

    public DatastoreSchemaClass findClass(String name, DatastoreInfo id) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "findClass", new Object[]{name, id});
        }
        DatastoreSchemaClass cls = null;
        DatastoreSchemaModel model = _repository.get(id);
        synchronized (model) {
            /* Search in the transaction cache */
            cls = model.getSchemaClass(name);
            if (cls == null) {
                cls = findClass(getDatastoreManager().locateClassObject(name, model.getDatastoreInfo()), model);
            }
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "findClass", cls);
        }
        return cls;
    }

    public DatastoreSchemaClass findClass(long loid, DatastoreInfo id) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "findClass", new Object[]{DatastoreLoid.asString(loid), id});
        }
        DatastoreSchemaClass cls = null;
        DatastoreSchemaModel model = _repository.get(id);
        cls = findClass(loid, model);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "findClass", cls);
        }
        return cls;
    }

    public void addFieldToClass(DatastoreSchemaClass cls, UserSchemaField userField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addFieldToClass", new Object[]{cls, userField});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        refreshClass(datastoreClass, true);
        DatastoreSchemaModel model = datastoreClass.getSchemaModel();
        clearCachedCreatedFields();
        DatastoreSchemaFieldImpl field = createSchemaField(userField, model);
        clearCachedCreatedFields();
        datastoreClass.addField(field);
        _unflushedChanges.add(cls);
        if (!field.isTimestampField()) {
          visitSubClasses(datastoreClass, new AddFieldSubClassVisitor(model, field.getQualifiedName()), true);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addFieldToClass");
        }
    }

    private static int calculatePos(DatastoreSchemaField[] inheritedFlds, DatastoreSchemaField derivedField) {
      if (derivedField.isTimestampField() && inheritedFlds[0].isTimestampField()) {return 0;}
      for (int i=0;i<inheritedFlds.length;i++) {
        if (inheritedFlds[i].getDatastoreBaseField().getLOID() == derivedField.getDatastoreBaseField().getLOID()){
          return i;
        }
      }
      throw new RuntimeException("internal error, field not found in base class: " + derivedField);
    }

    public void reorderInheritedFields(final DatastoreSchemaClass dsc) {
      DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) dsc;
      refreshClass(datastoreClass, true);
      if (dsc.getSuperClasses().length != 1) {
        throw new RuntimeException("internal error, one superclass expected, found: " + dsc.getSuperClasses().length);
      }
      DatastoreSchemaField[] flds = dsc.getAllFields();
      DatastoreSchemaField[] inheritedFlds = dsc.getSuperClasses()[0].getAllFields();
      DatastoreSchemaFieldImpl[] newFlds = new DatastoreSchemaFieldImpl[flds.length];
        for (int i=0;i<inheritedFlds.length;i++) {
          int newPos = calculatePos(inheritedFlds, flds[i]);
          if (newFlds[newPos] != null) {
            throw new RuntimeException("internal error, multiple attributes point to same origin: " + dsc);
          }
          newFlds[newPos] = (DatastoreSchemaFieldImpl)flds[i];
          // keep the original field and mark it as evolved so it is rewritten, not created anew
          newFlds[newPos].setEvolved();
        }
        for (int i=inheritedFlds.length;i<flds.length;i++) {
          newFlds[i] = (DatastoreSchemaFieldImpl)flds[i];
        }
        datastoreClass.setFields(newFlds);
        datastoreClass.recalculateFieldOffsets();
        datastoreClass.setEvolved(); // so it gets updated in flush
        _unflushedChanges.add(dsc);

      visitSubClasses(datastoreClass, new VisitorFunction() {
          public boolean visit(DatastoreSchemaClassImpl superclass, DatastoreSchemaClassImpl subclass) {
              reorderInheritedFields(subclass);
              return true;
          }
      }, true);

    }




    /**
     * userField must (already) be in synch (i.e. be type compatible) with the superclass.
     * @param cls
     * @param superClass
     * @param userField
     */
    public void addInheritedFieldToClass(DatastoreSchemaClass cls, DatastoreSchemaClass superClass, UserSchemaField userField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addInheritedFieldToClass", new Object[]{cls, superClass, userField});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        refreshClass(datastoreClass, true);
        DatastoreSchemaModel model = datastoreClass.getSchemaModel();
        DatastoreSchemaFieldImpl inheritedField = (DatastoreSchemaFieldImpl)superClass.getField(userField.getQualifiedName());
        DatastoreSchemaFieldImpl field = createSchemaField(inheritedField, model, true);
        datastoreClass.addField(field);
        _unflushedChanges.add(cls);
        visitSubClasses(datastoreClass, new AddFieldSubClassVisitor(model, inheritedField.getQualifiedName()), true);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addInheritedFieldToClass");
        }
    }

    public void addSuperClassToInheritanceHierarchy(DatastoreSchemaClass cls, DatastoreSchemaClass superClass, DatastoreSchemaClass pullUpSuperClass) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addSuperClassToInheritanceHierarchy", new Object[]{cls, superClass, pullUpSuperClass});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        DatastoreSchemaClassImpl addedDatastoreSuperClass = (DatastoreSchemaClassImpl) superClass;
        DatastoreSchemaClassImpl removedDatastoreSuperClass = (DatastoreSchemaClassImpl) pullUpSuperClass;
        refreshClass(datastoreClass, true);
        refreshClass(addedDatastoreSuperClass, true);
        if (removedDatastoreSuperClass != null) {
            refreshClass(removedDatastoreSuperClass, true);
            datastoreClass.removeSuperClass(removedDatastoreSuperClass);
        }
        datastoreClass.addSuperClass(addedDatastoreSuperClass);
        _unflushedChanges.add(datastoreClass);
        if (removedDatastoreSuperClass != null) {
            removedDatastoreSuperClass.removeSubClass(datastoreClass.getLOID());
        }
        addedDatastoreSuperClass.addSubClass(datastoreClass.getLOID());
        _unflushedChanges.add(addedDatastoreSuperClass);
        if (removedDatastoreSuperClass != null) _unflushedChanges.add(removedDatastoreSuperClass);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addSuperClassToInheritanceHierarchy");
        }
    }

    public void addSyntheticFieldToClass(DatastoreSchemaClass cls, final DatastoreSchemaField oField, UserSchemaField userField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "addSyntheticFieldToClass", new Object[]{cls, oField, userField});
        }

        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        final DatastoreSchemaFieldImpl owningDatastoreField = (DatastoreSchemaFieldImpl)oField;
        refreshClass(datastoreClass, true);
        final DatastoreSchemaModel model = datastoreClass.getSchemaModel();
        clearCachedCreatedFields();
        final DatastoreSchemaFieldImpl syntheticDatastoreField = createSchemaField(userField, model);
        clearCachedCreatedFields();

        datastoreClass.addField(syntheticDatastoreField);
        owningDatastoreField.setSyntheticField(syntheticDatastoreField);

        _unflushedChanges.add(cls);

        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superclass, DatastoreSchemaClassImpl subclass) {
                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Adding synthetic field to subclass [{0}]", subclass);
                }
                refreshClass(subclass, true);

                DatastoreSchemaFieldImpl inheritedSyntheticField = (DatastoreSchemaFieldImpl)superclass.getField(syntheticDatastoreField.getQualifiedName());
                DatastoreSchemaFieldImpl syntheticSubClassField = createSchemaField(inheritedSyntheticField, model, true);
                subclass.addField(syntheticSubClassField);
                DatastoreSchemaFieldImpl subClassField = (DatastoreSchemaFieldImpl)subclass.getField(owningDatastoreField.getQualifiedName());
                subClassField.setSyntheticField(syntheticSubClassField);
                _unflushedChanges.add(subclass);
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor, true);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "addSyntheticFieldToClass");
        }
    }

    /**
     * Removes the field from the class and its subclasses.
     * @param cls
     * @param field
     * @param stopAtClassNames optional set of subclass names which are neither changed nor descended into; null means process all
     */
    public void removeFieldFromClass(DatastoreSchemaClass cls, DatastoreSchemaField field, final Set<String> stopAtClassNames) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeFieldFromClass", new Object[]{cls, field});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        final DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) field;
        refreshClass(datastoreClass, true);
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superclass, DatastoreSchemaClassImpl subclass) {
                if (stopAtClassNames!=null && stopAtClassNames.contains(subclass.getName())) return false;
                refreshClass(subclass, true);
                DatastoreSchemaFieldImpl subClassField = (DatastoreSchemaFieldImpl) subclass.getField(datastoreField.getQualifiedName());
                if (subClassField != null) {
                    subclass.removeField(subClassField);
                    _unflushedChanges.add(subclass);
                }
                return true;
            }
        };
        if (visitor != null) {
            visitSubClasses(datastoreClass, visitor, true);
        }
        datastoreClass.removeField(datastoreField);
        _unflushedChanges.add(datastoreClass);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeFieldFromClass");
        }
    }

    /**
     * Removes the named field from the user schema class.
     * @param cls                       UserSchemaClass to be modified
     * @param aggregatingFieldName      name of the field to be removed
     */
    public void removeFieldFromClass(UserSchemaClass cls, String aggregatingFieldName) {
      UserSchemaField field = cls.getField(aggregatingFieldName);
      cls.removeField(field);
    }

    public void removeSyntheticFieldFromClass(DatastoreSchemaClass cls, DatastoreSchemaField of, DatastoreSchemaField sf) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeSyntheticFieldFromClass", new Object[]{cls, of, sf});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        final DatastoreSchemaFieldImpl owningDatastoreField = (DatastoreSchemaFieldImpl) of;
        final DatastoreSchemaFieldImpl syntheticDatastoreField = (DatastoreSchemaFieldImpl) sf;

        refreshClass(datastoreClass, true);
        owningDatastoreField.clearSyntheticField(syntheticDatastoreField);
        datastoreClass.removeField(syntheticDatastoreField);
        _unflushedChanges.add(datastoreClass);
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superclass, DatastoreSchemaClassImpl subclass) {
                refreshClass(subclass, true);

                DatastoreSchemaFieldImpl syntheticSubClassField = (DatastoreSchemaFieldImpl) subclass.getField(syntheticDatastoreField.getQualifiedName());
                DatastoreSchemaFieldImpl owningSubClassfield = (DatastoreSchemaFieldImpl)subclass.getField(owningDatastoreField.getQualifiedName());

                owningSubClassfield.clearSyntheticField(syntheticSubClassField);

                subclass.removeField(syntheticSubClassField);
                _unflushedChanges.add(subclass);
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeSyntheticFieldFromClass");
        }
    }

    public void removeSuperClassFromInheritanceHierarchy(DatastoreSchemaClass cls, DatastoreSchemaClass superClass, DatastoreSchemaClass pushDownSuperClass, boolean cutOldSuperClassFromBaseClass, UserSchemaModel uModel) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "removeSuperClassFromInheritanceHierarchy", new Object[]{cls, superClass, pushDownSuperClass});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        DatastoreSchemaClassImpl removedDatastoreSuperClass = (DatastoreSchemaClassImpl) superClass;
        DatastoreSchemaClassImpl addedDatastoreSuperClass = (DatastoreSchemaClassImpl) pushDownSuperClass;
        refreshClass(datastoreClass, true);
        refreshClass(removedDatastoreSuperClass, true);
        if (addedDatastoreSuperClass != null) {
            refreshClass(addedDatastoreSuperClass, true);
        }
        datastoreClass.removeSuperClass(removedDatastoreSuperClass);
        if (addedDatastoreSuperClass != null) {
            datastoreClass.addSuperClass(addedDatastoreSuperClass);
        }
        _unflushedChanges.add(datastoreClass);
        removedDatastoreSuperClass.removeSubClass(cls.getLOID());
        if (addedDatastoreSuperClass != null) {
            addedDatastoreSuperClass.addSubClass(cls.getLOID());
        }
        _unflushedChanges.add(removedDatastoreSuperClass);
        if (addedDatastoreSuperClass != null) _unflushedChanges.add(addedDatastoreSuperClass);
        if (cutOldSuperClassFromBaseClass) {
            addedDatastoreSuperClass.removeSubClass(removedDatastoreSuperClass.getLOID());
            removedDatastoreSuperClass.removeSuperClass(addedDatastoreSuperClass);
        }

        DatastoreSchemaField[] fields = (addedDatastoreSuperClass == null) ? removedDatastoreSuperClass.getFields() : removedDatastoreSuperClass.getDeclaredFields();
        Map/*<AbstractSchemaField oldBaseField,DatastoreSchemaField derivedField>*/ mappingOldToNewBaseFields = new HashMap();
        for (int i = 0; i < fields.length; i++) {
            DatastoreSchemaFieldImpl field = (DatastoreSchemaFieldImpl) datastoreClass.getField(fields[i].getQualifiedName());

            if (field != null) {
                AbstractSchemaField oldBaseField = datastoreClass.pushDownFieldFromSuperClass(field);
                mappingOldToNewBaseFields.put(oldBaseField, field);
            }
        }
        propagateBaseFieldChangesAndUpdateFieldOrder(datastoreClass, mappingOldToNewBaseFields, uModel, false);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "removeSuperClassFromInheritanceHierarchy");
        }
    }


    private void propagateBaseFieldChangesAndUpdateFieldOrder(DatastoreSchemaClassImpl datastoreClass, final Map/*<AbstractSchemaField oldBaseField,DatastoreSchemaField derivedField>*/ mappingOldToNewBaseFields, final UserSchemaModel uModel, final boolean force) {
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superclass, DatastoreSchemaClassImpl subclass) {

                if (force || uModel.getSchemaClass(subclass.getName()) == null) {
                  refreshClass(subclass, true);
                  DatastoreSchemaField[] inheritedFields = subclass.getInheritedFields();
                  for (int i = 0; i < inheritedFields.length; i++) {
                    DatastoreSchemaFieldImpl field = (DatastoreSchemaFieldImpl) inheritedFields[i];
                    DatastoreSchemaFieldImpl newBaseField = (DatastoreSchemaFieldImpl) mappingOldToNewBaseFields.get(field.getBaseField());
                    if (newBaseField != null) {
                      field.setBaseField(newBaseField);
                    }
                    subclass.adjustFieldPos(field);
                  }
                  subclass.setEvolved(); // needs to be marked as evolved as the offsets have changed
                  _unflushedChanges.add(subclass);
                }
                subclass.rebuildFieldMap();
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor, true);
    }

    public void pushDownFieldFromSuperClass(final DatastoreSchemaClass cls, DatastoreSchemaClass superClass, DatastoreSchemaField inheritedField, UserSchemaModel uModel, boolean keepInBaseClass) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "pushDownFieldFromSuperClass", new Object[]{cls, superClass, inheritedField});
        }
        DatastoreSchemaClassImpl datastoreSuperClass = (DatastoreSchemaClassImpl) superClass;
        DatastoreSchemaFieldImpl datastoreInheritedField = (DatastoreSchemaFieldImpl) inheritedField;
        DatastoreSchemaModel model = datastoreSuperClass.getSchemaModel();
        long[] subclassLoids = datastoreSuperClass.getSubClasses();
        for (int i = 0; i < subclassLoids.length; i++) {
            long loid = subclassLoids[i];
            DatastoreSchemaClassImpl dsc = (DatastoreSchemaClassImpl) model.getSchemaClass(loid);
            DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) dsc.getField(inheritedField.getQualifiedName());

            refreshClass(dsc, true);

            if (dsc == cls) {
              refreshClass(dsc, true);
                AbstractSchemaField oldBaseField = dsc.pushDownFieldFromSuperClass(datastoreField);
                Map/*<AbstractSchemaField oldBaseField,DatastoreSchemaField derivedField>*/ oldToNewBaseFields = new HashMap();
                oldToNewBaseFields.put(oldBaseField, datastoreField);
                propagateBaseFieldChangesAndUpdateFieldOrder(dsc, oldToNewBaseFields, uModel, true);

            } else {

              UserSchemaClass uClass = uModel.getSchemaClass(dsc.getName());
              UserSchemaField uField = uClass.getDeclaredField(inheritedField.getName());

                // skip fields declared locally in the user mapping
                if (uField != null && !uField.isInherited()) {
                    continue;
                }
                // remove the field where it is inherited or based on the pushed down field
                if (datastoreField.isInherited() || datastoreField.getBaseField().equals(inheritedField)) {
                    removeFieldFromClass(dsc, datastoreField, null);
                }
            }

            _unflushedChanges.add(dsc);
        }
        // now remove the field from the base class unless it is to be kept there
        refreshClass(datastoreSuperClass, true);
        if (!keepInBaseClass) {
            datastoreSuperClass.removeField(datastoreInheritedField);
            _unflushedChanges.add(datastoreSuperClass);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "pushDownFieldFromSuperClass");
        }
    }

    public void pullUpFieldToSuperClass(DatastoreSchemaClass cls, DatastoreSchemaClass superClass, DatastoreSchemaField field, UserSchemaField userField) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "pullUpFieldToSuperClass", new Object[]{cls, superClass, field});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        DatastoreSchemaClassImpl datastoreSuperClass = (DatastoreSchemaClassImpl) superClass;
        DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) field;
        DatastoreSchemaModel model = datastoreClass.getSchemaModel();
        refreshClass(datastoreSuperClass, true);
        DatastoreSchemaFieldImpl inheritedField = createSchemaField(datastoreField, model, false);
        datastoreSuperClass.addField(inheritedField);
        _unflushedChanges.add(datastoreSuperClass);
        long[] subclassLoids = datastoreSuperClass.getSubClasses();
        for (int i = 0; i < subclassLoids.length; i++) {
            long loid = subclassLoids[i];
            DatastoreSchemaClassImpl dsc = (DatastoreSchemaClassImpl) model.getSchemaClass(loid);
            if (dsc == cls) {
              refreshClass(dsc, true);
              dsc.pullUpFieldToSuperClass(datastoreField, inheritedField);
            } else {
              addInheritedFieldToClass(dsc, datastoreSuperClass, userField);
            }
            Map/*<AbstractSchemaField oldBaseField,DatastoreSchemaField derivedField>*/ mappingOldToNewBaseFields = new HashMap();
            mappingOldToNewBaseFields.put(datastoreField, inheritedField);
            propagateBaseFieldChangesAndUpdateFieldOrder(dsc, mappingOldToNewBaseFields, null, true);
            _unflushedChanges.add(dsc);
        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "pullUpFieldToSuperClass");
        }
    }

    public void updateClassAuxInfo(DatastoreSchemaClass cls, String name) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "updateClassAuxInfo", new Object[]{cls, name});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        refreshClass(datastoreClass, true);
        datastoreClass.setAuxiliaryInfo(name);
        _unflushedChanges.add(datastoreClass);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "updateClassAuxInfo");
        }
    }

    public void updateFieldAuxInfo(final DatastoreSchemaClass cls, DatastoreSchemaField field, final String name) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "updateFieldAuxInfo", new Object[]{cls, field, name});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        final DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) field;
        datastoreField.setAuxiliaryInfo(name);
        _unflushedChanges.add(datastoreClass);
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superclass, DatastoreSchemaClassImpl subclass) {
                DatastoreSchemaFieldImpl subClassField = (DatastoreSchemaFieldImpl) subclass.getField(datastoreField.getQualifiedName());
                subClassField.setAuxiliaryInfo(name);
                _unflushedChanges.add(subclass);
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "updateFieldAuxInfo");
        }
    }

    /**
     * Sets indexed flag in the schema field status, and marks  parent class as unflushed.
     * @param cls         DataStoreSchemaClass
     * @param field       Property mapped to the index
     * @param type        SchemaIndex Type
     * @param drop        boolean if the field index is dropped
     */
    private void updateSchemaFieldIndexFlags(DatastoreSchemaClass cls, DatastoreSchemaField field, SchemaIndexType type, boolean drop) {
        DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl)field;
        if (!drop) {
            datastoreField.setStatus((datastoreField.getStatus() & 0xFF00) | (SchemaIndexType.encodeIndexFlags(type)));
        } else {
            datastoreField.setStatus(datastoreField.getStatus() & 0xFF00);
        }
        _unflushedChanges.add(cls);
    }

    /**
     * Create index on the specified fields and schema class.
     * Also updates the Index status inside SchemaField and marks the schema as unflushed.
     * Add index to the Schema Class hierarchy.
     * @param indexName      index name; if null and several fields are given, a name is generated.
     * @param cls            DatastoreSchemaClass
     * @param fields         list of properties to be indexed.
     * @param type           SchemaIndexType
     * @param indexApplyMode IndexApplyMode
     */
    public void createIndex(String indexName, DatastoreSchemaClass cls, DatastoreSchemaField[] fields, SchemaIndexType type, IndexApplyMode indexApplyMode) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createIndex", new Object[]{cls, fields, type});
        }
        DatastoreManagerImp manager = (DatastoreManagerImp) getDatastoreManager();
        if (indexName == null && fields.length > 1) {
            indexName = generateIndexName(cls);
        }
        DatastoreSchemaModel model = ((DatastoreSchemaClassImpl) cls).getSchemaModel();
        if (!manager.isCompoundIndexRPCSupported(model.getDatastoreInfo()) && fields.length == 1) {
            updateSchemaFieldIndexFlags(cls, fields[0], type, false);
        }

        DatastoreSchemaIndexImpl index = new DatastoreSchemaIndexImpl(0,indexName,cls, fields, type, indexApplyMode);
        ((DatastoreSchemaClassImpl)cls).addIndex(index);
        _indexesToBeCreated.add(index);
        if (LOGGING){
          LOGGER.exiting(LOGNAME,"updateIndex");
        }
        registerListeners();
    }

    /**
     * Drops an Index from the collection of SchemaIndexes associated with the Schema Class.
     * The index is removed from the datastore on flush.
     * @param index DatastoreSchemaIndex to be removed
     */
    public void dropIndex(DatastoreSchemaIndex index) {
        if (LOGGING){
          LOGGER.entering(LOGNAME,"dropIndex",index);
        }
        DatastoreManagerImp manager = (DatastoreManagerImp) getDatastoreManager();
        DatastoreSchemaModel model = ((DatastoreSchemaClassImpl) index.getIndexedSchemaClass()).getSchemaModel();
        if (!manager.isCompoundIndexRPCSupported(model.getDatastoreInfo())) {
            DatastoreSchemaField firstField = (DatastoreSchemaField) index.getIndexedSchemaFields().get(0);
            updateSchemaFieldIndexFlags((DatastoreSchemaClass) index.getIndexedSchemaClass(), firstField, index.getIndexType(), true);
        }
        _indexesToBeRemoved.add(index);
        DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl)index.getIndexedSchemaClass();
        cls.removeIndex(index);
        registerListeners();
    }

    /**
     * Updates field initial value
     * @param field DatastoreSchemaField to be updated
     * @param val initial value to be set.
     */
    public void updateFieldInitVal(final DatastoreSchemaClass cls,DatastoreSchemaField field, final byte[] val) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "updateFieldInitVal", new Object[]{cls, field});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl)cls;
        final DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) field;
        datastoreField.setInitialValue(val);
        _unflushedChanges.add(datastoreClass);
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superclass, DatastoreSchemaClassImpl subclass) {
                DatastoreSchemaFieldImpl subClassField = (DatastoreSchemaFieldImpl) subclass.getField(datastoreField.getQualifiedName());
                subClassField.setInitialValue(val);
                _unflushedChanges.add(subclass);
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "updateFieldInitVal");
        }
    }

    public void updateFieldAttrId(DatastoreSchemaClass cls, DatastoreSchemaClass superClass, DatastoreSchemaField field) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "updateFieldAttrId", new Object[]{cls, superClass, field});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl)cls;
        DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) field;
        DatastoreSchemaFieldImpl inheritedField = (DatastoreSchemaFieldImpl)superClass.getField(datastoreField.getQualifiedName());
        datastoreField.setBaseField(inheritedField);

        _unflushedChanges.add(datastoreClass);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "updateFieldAttrId");
        }
    }

    public void renameClass(DatastoreSchemaClass cls, String name) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "renameClass", new Object[]{cls, name});
        }

        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl)cls;

        refreshClass(datastoreClass, true);

        DatastoreSchemaModel model = datastoreClass.getSchemaModel();

        DatastoreManager dm = getDatastoreManager();
        dm.deleteClassObject(datastoreClass.getName(), datastoreClass.getLOID(), model.getDatastoreInfo());
        dm.insertClassObject(name, datastoreClass.getLOID(), model.getDatastoreInfo());

        String oldName = cls.getName();
        datastoreClass.setName(name);
        model.updateClass(cls, oldName);
        _unflushedChanges.add(datastoreClass);
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superclass, DatastoreSchemaClassImpl subclass) {
                subclass.rebuildFieldMap();
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "renameClass");
        }
    }

    /**
     * Renames field in the class and all it's subclasses.
     * @param cls  schema class which declares the field or any superclass
     * @param field   field to be renamed
     * @param name
     */
    public void renameField(final DatastoreSchemaClass cls, DatastoreSchemaField field, final String name) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "renameField", new Object[]{cls, field, name});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        final DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) field;
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superclass, DatastoreSchemaClassImpl subclass) {
                DatastoreSchemaFieldImpl subClassField = (DatastoreSchemaFieldImpl) subclass.getField(datastoreField.getQualifiedName());
                subclass.renameField(subClassField, name);
                _unflushedChanges.add(subclass);
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor);
        datastoreClass.renameField(datastoreField, name);
        _unflushedChanges.add(datastoreClass);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "renameField");
        }
    }

    /**
     * Sets the domain of the field in the class and all its subclasses.
     * @param cls
     * @param field
     * @param domain
     */
    public void updateDomain(final DatastoreSchemaClass cls, DatastoreSchemaField field, final DatastoreSchemaClass domain) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "updateDomain", new Object[]{cls, field, domain});
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl) cls;
        final DatastoreSchemaFieldImpl datastoreField = (DatastoreSchemaFieldImpl) field;
        VisitorFunction visitor = new VisitorFunction() {
            public boolean visit(DatastoreSchemaClassImpl superclass, DatastoreSchemaClassImpl subclass) {
                DatastoreSchemaFieldImpl subClassField = (DatastoreSchemaFieldImpl) subclass.getField(datastoreField.getQualifiedName());
                subClassField.setDomain(domain);
                _unflushedChanges.add(subclass);
                return true;
            }
        };
        visitSubClasses(datastoreClass, visitor);
        datastoreField.setDomain(domain);
        _unflushedChanges.add(datastoreClass);
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "updateDomain");
        }
    }

    public void deleteClass(DatastoreSchemaClass cls, final DatastoreSchemaModel model) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "deleteClass", cls);
        }
        DatastoreSchemaClassImpl datastoreClass = (DatastoreSchemaClassImpl)cls;
        if (!datastoreClass.isDeleted()) {
            VisitorFunction visitor = new VisitorFunction() {
                public boolean visit(DatastoreSchemaClassImpl superclass, DatastoreSchemaClassImpl subclass) {
                    deleteClass(subclass, model);
                    return true;
                }
            };
            visitSubClasses(datastoreClass, visitor);
            if (!datastoreClass.isNew()) {
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Deleting class [{0}] from [{1}]", new Object[]{cls, model.getDatastoreInfo()});
                }
                refreshClass(datastoreClass, true);
                datastoreClass.setDeleted();
                _unflushedChanges.add(cls);
            } else {
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Removing new class [{0}] from unflushed changes", new Object[]{cls, model.getDatastoreInfo()});
                }
                datastoreClass.setDeleted();
                _unflushedChanges.remove(cls);
                datastoreClass.triggerListeners(1);
                model.remove(datastoreClass);
            }
            getDatastoreManager().deleteClassObject(cls.getName(), cls.getLOID(), model.getDatastoreInfo());
            DatastoreSchemaClass[] superclasses = datastoreClass.getSuperClasses();
            for (int i = 0; i < superclasses.length; i++) {
                DatastoreSchemaClassImpl superclass = (DatastoreSchemaClassImpl) superclasses[i];
                refreshClass(superclass, true);
                superclass.removeSubClass(cls.getLOID());
                _unflushedChanges.add(superclass);
            }
            synchronized (model) {
                model.remove(datastoreClass);
            }

        }
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "deleteClass");
        }
    }

    /**
     * Finds mismatches between userschemaModel and dataStoreModels.
     * @param userSchemaModel
     * @param models
     * @param allMismatches
     * @param findOrphans optionally report orphaned classes
     */
    private void synchronize(UserSchemaModel userSchemaModel, DatastoreSchemaModel[] models, UserSchemaMismatchCollection[] allMismatches, boolean findOrphans) {
        for (int i = 0; i < models.length; i++) {
            synchronize(userSchemaModel, models[i], allMismatches[i],findOrphans,false);
        }
    }

    /**
     * Synchronizes each class of the user mapping with the datastore model, collecting mismatches.
     * @param userSchemaModel
     * @param model
     * @param mismatches to collect the mismatches found
     * @param findOrphans optionally report orphaned classes
     * @param looseSchema
     * @return Set of classes which are not present in the Datastore
     */
    private Set/*<UserSchemaClass>*/ synchronize(UserSchemaModel userSchemaModel, DatastoreSchemaModel model, UserSchemaMismatchCollection mismatches, boolean findOrphans, boolean looseSchema) {
        Set/*<UserSchemaClass>*/ undefined = new HashSet();
        for (Iterator itor = userSchemaModel.getClasses().iterator(); itor.hasNext(); ) {
            UserSchemaClass userSchemaClass = (UserSchemaClass)itor.next();
            //synchronize Class properties and field properties
            DatastoreSchemaClass datastoreSchemaClass = getSchemaClass(userSchemaClass, model, mismatches);

            if (datastoreSchemaClass == null) {
                if (LOGGING) {
                    LOGGER.log(Level.INFO, "Class [{0}] undefined in [{1}]", new Object[]{userSchemaClass, model.getDatastoreInfo()});
                }
                // with a loose schema, leaf and top level classes stay undefined
                if (looseSchema && (userSchemaClass.isLeafClass() || userSchemaClass.isTopLevelSuperclass())) {
                    userSchemaClass.setSynchronized(model.getDatastoreInfo());
                    //keep the virtual class in the user model.
                    userSchemaClass.markAsVirtual(model.getDatastoreInfo());
                } else {
                    undefined.add(userSchemaClass);
                }
            }
            else {
                if (findOrphans) {
                    findOrphanedDataStoreClasses(datastoreSchemaClass, userSchemaClass, model, userSchemaModel, mismatches);
                }
                // Check that both user and datastore field offsets point to the same thing
                searchInheritedFieldOrderMismatches(datastoreSchemaClass, userSchemaClass, mismatches);
            }
        }
        return undefined;
    }

  /**
   * Creates field order mismatches if an inherited field offset in the datastore doesn't point
   * to the same field as in the base class.
   * @param dsc
   * @param usc
   * @param mismatches
   */
  private static void searchInheritedFieldOrderMismatches(DatastoreSchemaClass dsc, UserSchemaClass usc, UserSchemaMismatchCollection mismatches) {
    if (dsc.getSuperClasses().length == 1) {
      DatastoreSchemaClass baseDsc = dsc.getSuperClasses()[0];
      DatastoreSchemaField[] baseFlds = baseDsc.getAllFields();
      DatastoreSchemaField[] derivedFlds = dsc.getAllFields();
      for (int i=0;i<baseFlds.length;i++) {
        if (baseFlds[i].isTimestampField() && i == 0) {
          continue;
        }
        DatastoreSchemaField origBaseField = baseFlds[i].getDatastoreBaseField();
        if (origBaseField == null) {
          continue;
        }
        if (origBaseField.getLOID() != derivedFlds[i].getDatastoreBaseField().getLOID()) {
          mismatches.add(new UserSchemaClassMismatch(UserSchemaClassMismatch.DATASTORE_CLASS_INHERITED_FIELD_ORDER_MISMATCH, dsc, usc, null));
        }
      }
    }
  }

    /**
     * Finds sub classes defined in the datastore but not in the user mapping.
     */
    private void findOrphanedDataStoreClasses(DatastoreSchemaClass datastoreSchemaClass, UserSchemaClass userSchemaClass, DatastoreSchemaModel dataStoreModel, UserSchemaModel userSchemaModel, UserSchemaMismatchCollection mismatches) {
        DatastoreSchemaClass subclass;
        long[] loids = datastoreSchemaClass.getSubClasses();
        userSchemaClass.getSubClasses();
        if (loids != null && loids.length > 0) {
            Map/*<String,DatastoreSchemaClass> */ dsClasses = new HashMap();
            for (int k = 0; k < loids.length; ++k) {
                long loid = loids[k];
                DatastoreSchemaClass dsc = findClass(loid, dataStoreModel);
                dsClasses.put(dsc.getName(), dsc);
            }
            Set/*<String>*/ dsClassNames = new HashSet(dsClasses.keySet());
            for (Iterator itr = dsClassNames.iterator(); itr.hasNext(); ) {
                String dsClassName = (String) itr.next();
                UserSchemaClass usc = userSchemaModel.getSchemaClass(dsClassName);
                if (usc != null) {
                    dsClasses.remove(dsClassName);
                }
            }
            for (Iterator itr = dsClasses.values().iterator(); itr.hasNext(); ) {
                boolean createMismatch = true;
                subclass = (DatastoreSchemaClass)itr.next();
                long[] loidsSubsubclasses = subclass.getSubClasses();
                if (loidsSubsubclasses == null) {loidsSubsubclasses=new long[0];}
                for (int i=0;i<loidsSubsubclasses.length;++i) {
                  DatastoreSchemaClass dsc = findClass(loidsSubsubclasses[i],dataStoreModel);
                  UserSchemaClass usc = userSchemaModel.getSchemaClass(dsc.getName());
                  // no mismatch if a subclass of the orphan is part of the user mapping
                  if (usc != null) {createMismatch=false;}
                }
                if (createMismatch) {
                  mismatches.add(new UserSchemaClassMismatch(UserSchemaClassMismatch.USER_CLASS_MISSING_SUBCLASS_MISMATCH, datastoreSchemaClass, userSchemaClass, subclass));
                }
            }
        }
    }


    /**
     * Returns the edit collection for a given datastore model
     * <p/>
     * The set of classes to be dropped is composed of those specified, their
     * subclasses and, unless REMOVE_JUST_FIELDS_REFERRING_DROPPED_CLASSES_OPTION
     * is set, the classes referencing them.
     */
    private SchemaEditCollection drop(DatastoreSchemaModel model, String[] classes, int options, SchemaEditCollection edits) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "drop", new Object[]{new Integer(options)});
        }

        Set/*<DatastoreSchemaClass>*/ closure = new HashSet();
        for (int j = 0; j < classes.length; ++j) {

            DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl) findClass(classes[j], model.getDatastoreInfo());
            if (cls != null) {
                if (!closure.contains(cls)) {
                    this.refreshClass(cls, true);
                    closure.add(cls);
                    getSubClasses(cls, model, closure);
                    if ((options & REMOVE_JUST_FIELDS_REFERRING_DROPPED_CLASSES_OPTION) == 0) {
                        getReferencingClasses(cls, model, closure);
                    }
                }
            }
        }

        for (Iterator itor = closure.iterator(); itor.hasNext(); ) {
            DatastoreSchemaClass cls = (DatastoreSchemaClass) itor.next();
            if ((options & REMOVE_JUST_FIELDS_REFERRING_DROPPED_CLASSES_OPTION) != 0) {
                getEditsForReferencesToDroppedClasses(cls, model, edits, closure);
            }
        }

        if (closure.size() > 0) {
            for (Iterator itor = closure.iterator(); itor.hasNext(); ) {                  
                DatastoreSchemaClass cls = (DatastoreSchemaClass) itor.next();
                edits.addDroppedClass(cls.getName());
            }
        }
        
        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "drop");
        }
        return edits;
    }

    private void getReferencingClasses(DatastoreSchemaClassImpl cls, DatastoreSchemaModel model, Set/*<DatastoreSchemaClass>*/ closure) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getReferencingClasses", cls);
        }

        Expression expr = new Expression(new SubExpression(new Field("domain")), Operator.EQUALS,
            new SubExpression(new DatastoreObject(cls.getLOID())));
        DatastoreQuery query = new DatastoreQuery("attribute").setDatastores(model.getDatastoreInfo()).setExpression(expr);
        DatastoreManager dm = getDatastoreManager();
        Object[] loids = dm.executeQuery(query, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);

        if (LOGGING) {
            LOGGER.log(Level.FINER, "Found [{0}] referencing fields for class [{1}]", new Object[]{new Integer(loids.length), cls});
        }

        if (loids.length != 0) {

            DatastoreObject[] result = dm.getLoidsAsDSO(loids);
            dm.groupReadObjects(result, DataStoreLockMode.RLOCK, (short) 1, false);

            for (int i = 0; i < result.length; ++i) {

                DatastoreObject obj = result[i];

                if (LOGGING) {
                    LOGGER.log(Level.FINEST, "Field [{0}] found", obj);
                }

                long loid = obj.readLOID(SystemSchemaClass.ATTRIBUTE.getField("attribute::classid"));
                DatastoreSchemaClassImpl ref = (DatastoreSchemaClassImpl) findClass(loid, model.getDatastoreInfo());
                if (!closure.contains(ref)) {
                    if (LOGGING) {
                        LOGGER.log(Level.FINEST, "Adding referencing class [{0}] to closure", ref);
                    }
                    this.refreshClass(ref, true);
                    closure.add(ref);
                    getSubClasses(ref, model, closure);
                    getReferencingClasses(ref, model, closure);
                }

            }

        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getReferencingClasses");
        }

    }

    /**
     * Get edits removing the fields that reference the given class from classes outside the closure.
     */
    private void getEditsForReferencesToDroppedClasses(DatastoreSchemaClass cls, DatastoreSchemaModel model, SchemaEditCollection edits, Set/*<DatastoreSchemaClass>*/ closure) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getEditsForReferencesToDroppedClasses", cls);
        }

        Expression expr = new Expression(new SubExpression(new Field("domain")), Operator.EQUALS,
            new SubExpression(new DatastoreObject(cls.getLOID())));
        DatastoreQuery query = new DatastoreQuery("attribute").setDatastores(model.getDatastoreInfo()).setExpression(expr);
        DatastoreManager dm = getDatastoreManager();
        Object[] loids = dm.executeQuery(query, DataStoreLockMode.NOLOCK, DataStoreLockMode.NOLOCK, 0);

        if (LOGGING) {
            LOGGER.log(Level.FINER, "Found [{0}] referencing fields for class [{1}]", new Object[]{new Integer(loids.length), cls});
        }

        if (loids.length != 0) {

            DatastoreObject[] result = dm.getLoidsAsDSO(loids);
            dm.groupReadObjects(result, DataStoreLockMode.RLOCK, (short) 1, false);

            for (int i = 0; i < result.length; ++i) {

                DatastoreObject obj = result[i];
                String name = obj.readString(0, false, true);
                long loid = obj.readLOID(SystemSchemaClass.ATTRIBUTE.getField("attribute::classid"));
                DatastoreSchemaClassImpl ref = (DatastoreSchemaClassImpl) findClass(loid, model.getDatastoreInfo());

                if (!closure.contains(ref)) {
                    if (cls.getLOID() != ref.getLOID()) {
                        if (LOGGING) {
                            LOGGER.log(Level.FINER, "Adding remove field edit for field [{0}] of class [{1}]", new Object[]{name, ref});
                        }
                        edits.add(new RemoveFieldEdit(ref.getName(), name));
                    }
                }

            }

        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getEditsForReferencesToDroppedClasses");
        }

    }

    /**
     * Put all subclasses of the supplied class and their subclasses into the closure.
     */
    private void getSubClasses(DatastoreSchemaClassImpl cls, DatastoreSchemaModel model, Set/*<DatastoreSchemaClass>*/ closure) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getSubClasses", cls);
        }

        long[] loids = cls.getSubClasses();
        for (int i = 0; i < loids.length; ++i) {
            DatastoreSchemaClassImpl subclass = (DatastoreSchemaClassImpl) findClass(loids[i], model);
            if (subclass != null && !closure.contains(subclass)) {
                this.refreshClass(subclass, true);
                closure.add(subclass);
                getSubClasses(subclass, model, closure);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getSubClasses");
        }

    }

    /**
     * Returns the DatastoreSchemaClass for a given User Schema Class
     */
    private DatastoreSchemaClassImpl getSchemaClass(UserSchemaClass userClass, DatastoreSchemaModel model, UserSchemaMismatchCollection mismatches) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getSchemaClass", userClass);
        }

        DatastoreSchemaClassImpl datastoreClass = model.getSchemaClass(userClass.getName());
        if (datastoreClass == null) {
            long loid = getDatastoreManager().locateClassObject(userClass.getName(), model.getDatastoreInfo());
            if (loid != 0) {
                DatastoreSchemaClass cls = findClass(loid, model);
                if (cls != null) {
                    datastoreClass = (DatastoreSchemaClassImpl) cls;
                }
            }
        }

        if (datastoreClass != null && !datastoreClass.isNew()) {
            if (!userClass.isSynchronized(model.getDatastoreInfo())) {
                UserSchemaSynchronizer synchronizer = new UserSchemaSynchronizer(datastoreClass, userClass);
                if (!synchronizer.synchronize()) {
                    if (LOGGING) {
                        LOGGER.log(Level.FINEST, "Mismatches for class [{0}]", new Object[]{datastoreClass});
                    }
                    mismatches.addAll(synchronizer.getMismatches());
                } else {
                    userClass.setSynchronized(datastoreClass);
                }
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getSchemaClass", datastoreClass);
        }

        return datastoreClass;

    }

    private void clearCachedCreatedFields() {
        model2cachedCreatedFld = new HashMap();
    }

    private void addCachedCreatedField(DatastoreSchemaModel model, UserSchemaField userField, DatastoreSchemaFieldImpl dsField) {
        Map/*<UserSchemaField userField,DatastoreSchemaField dsField>*/ userFld2dsFld = (Map) model2cachedCreatedFld.get(model);
        if (userFld2dsFld == null){
            userFld2dsFld = new HashMap();
            model2cachedCreatedFld.put(model, userFld2dsFld);
        }
        userFld2dsFld.put(userField, dsField);
    }


    private DatastoreSchemaFieldImpl getCachedCreatedDatastoreField(DatastoreSchemaModel model, UserSchemaField userField) {
        Map/*<UserSchemaField userField,DatastoreSchemaField dsField>*/ userFld2dsFld =  (Map) model2cachedCreatedFld.get(model);
        if (userFld2dsFld == null) return null;
        return (DatastoreSchemaFieldImpl)userFld2dsFld.get(userField);
    }

    private DatastoreSchemaFieldImpl createSchemaField(UserSchemaField userField, DatastoreSchemaModel model) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createSchemaField", userField);
        }

        int status = userField.isInherited() ? 0x100 : 0;
        status |= userField.isAtomic() ? 0x200 : 0;
        DatastoreSchemaFieldImpl datastoreField = getCachedCreatedDatastoreField(model, userField);
        if (datastoreField != null) {
            if (datastoreField.getStatus() != status) {throw new RuntimeException("unexpected status");}
            if (!datastoreField._qualifiedName.equals(userField._qualifiedName)) {throw new RuntimeException("unexpected qualified name");}
        }  else {
            datastoreField = new DatastoreSchemaFieldImpl(
                                              userField.getName(),
                                              getDatastoreManager().getNewLoid(model.getDatastoreInfo()),
                                              userField.getCardinality(),
                                              userField.getMemoryLength(),
                                              userField.getStorageLength(),
                                              userField.getInitialValue(),
                                              status,
                                              userField.getAuxiliaryInfo(),
                                              userField.getAuxiliaryObject());
            datastoreField.setNew();
            datastoreField._qualifiedName = userField._qualifiedName;
        }

        if (userField._baseField != userField) {
            DatastoreSchemaClassImpl baseFieldClass = model.getSchemaClass(userField._baseField.getSchemaClass().getName());
            datastoreField._baseField = (AbstractSchemaField)baseFieldClass.getField(userField._baseField.getQualifiedName());
        } else {
            datastoreField._baseField = datastoreField;
        }
        if (userField._domain instanceof UserSchemaClass) {
          datastoreField._domain = model.getSchemaClass(userField._domain.getName());
        } else {
          datastoreField._domain = userField._domain;
        }
        datastoreField._nullValueTreatment = userField._nullValueTreatment;

        if (userField._syntheticFields != null) {
            for (int i = 0; i < userField._syntheticFields.length; i++) {
                if (userField._syntheticFields[i] != null) {
                    DatastoreSchemaFieldImpl synthetic =
                        createSchemaField((UserSchemaField)userField._syntheticFields[i], model);
                    datastoreField.setSyntheticField(synthetic);
                }
            }
        }

        if (userField._aggregateFields != null) {
            for (Iterator iter = userField._aggregateFields.iterator(); iter.hasNext(); ) {
                DatastoreSchemaFieldImpl aggregate =
                    createSchemaField((UserSchemaField)iter.next(), model);
                datastoreField.setAggregateField(aggregate);
            }
        }

        setTranscriberForField(datastoreField);

        model.add(datastoreField);

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createSchemaField", datastoreField);
        }

        userField.resolve(model.getDatastoreInfo(), datastoreField);
        addCachedCreatedField(model, userField,datastoreField);

        // use the transcriber of the user field
        datastoreField._transcriber = userField._transcriber;
        return datastoreField;
    }

    public DatastoreSchemaClass findClass(long loid, DatastoreSchemaModel model) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "findClass", DatastoreLoid.asString(loid));
        }

        DatastoreSchemaClass cls = null;

        if (loid != 0) {
            cls = model.getSchemaClass(loid);

            if (cls == null) {
                DatastoreObject obj = model.getCachedDatastoreObject(loid);
                if (obj != null) {
                    cls = createSchemaClass(obj, model);
                } else {
                    obj = new DatastoreObject(loid, SystemSchemaClass.CLASS, model.getDatastoreInfo());
                    if (getDatastoreManager().readObject(obj, DataStoreLockMode.IRLOCK, (short) 1)) {
                        cls = createSchemaClass(obj, model);
                    }
                }
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "findClass", cls);
        }

        return cls;

    }

    private DatastoreSchemaFieldImpl findField(long loid, DatastoreSchemaModel model) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "findField", DatastoreLoid.asString(loid));
        }

        DatastoreSchemaFieldImpl field = model.getSchemaField(loid);
        if (field == null) {
            DatastoreObject obj = model.getCachedDatastoreObject(loid);
            if (obj != null) {
                field = createSchemaField(obj, model);
            } else {
                obj = new DatastoreObject(loid, SystemSchemaClass.ATTRIBUTE, model.getDatastoreInfo());
                if (getDatastoreManager().readObject(obj, DataStoreLockMode.RLOCK, (short) 1)) {
                    field = createSchemaField(obj, model);
                }
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "findField", field);
        }

        return field;

    }

    public void loadSchema() {
        DatastoreSchemaModel[] models = getDatastoreSchemaModels();
        DatastoreInfo[] infos = new DatastoreInfo[models.length];
        for (int i = 0; i < models.length; i++) {
            infos[i] = models[i].getDatastoreInfo();
            _repository.releaseModel(models[i]);
        }

        for (int i = 0; i < infos.length; i++) {
            _repository.allocateModel(infos[i]);
        }

        preFetchAllSchemaInfo(getDatastoreSchemaModels());

    }

    /**
     * Evicts class from model cache using its fields, then reloads
     * the class from the database.
     *
     * @param cls the DatastoreSchemaClass to be evicted
     * @return the reloaded SchemaClass
     */
    public DatastoreSchemaClass reloadClass(DatastoreSchemaClass cls) {
        DatastoreSchemaClassImpl clazz = (DatastoreSchemaClassImpl) cls;
        List dsojs = new ArrayList();
        DatastoreSchemaField[] fields = clazz.getAllFields();
        for (int i = 0; i < fields.length; i++) {
            DatastoreSchemaFieldImpl field = (DatastoreSchemaFieldImpl) fields[i];
            dsojs.add(field.toDatastoreObject());
        }
        dsojs.add(clazz.toDatastoreObject());
        DatastoreSchemaModel model = clazz.getSchemaModel();
        Iterator iter = dsojs.iterator();
        while (iter.hasNext()) {
            model.releaseCached((DatastoreObject) iter.next());
        }

        cls = findClass(clazz.getLOID(), model.getDatastoreInfo()); // not just using the old class

        return cls;
    }

    public boolean refreshClass(DatastoreSchemaClass cls) {
        DatastoreSchemaClassImpl clazz = (DatastoreSchemaClassImpl) cls;
        boolean result = refreshClass(clazz, false);
        if (result) {
            boolean refresh = true;
            clazz.setIndexes(findIndexes(clazz, clazz.getSchemaModel(),refresh));
        }
        return result;
    }

    private boolean refreshClass(DatastoreSchemaClassImpl cls, boolean lock) {

        boolean result = false;

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "refreshClass", new Object[]{cls, new Boolean(lock)});
        }

        if (!cls.isNew() && !_locked.contains(cls)) {
            DatastoreObject obj = new DatastoreObject(cls.getLOID(), cls.getSchemaModel().getDatastoreInfo());
            DatastoreManager dm = getDatastoreManager();
            if (dm.readObject(obj, lock ? DataStoreLockMode.WLOCK : DataStoreLockMode.IRLOCK, lock ? (short) 0 : (short) 1)) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "[{0}] defined in datastore", cls);
                }
                long[] loids = obj.readDynamicType(28).asLongArray();
                DatastoreObject[] fields = new DatastoreObject[loids.length];
                if (loids.length > 0) {
                    if (LOGGING) {
                        LOGGER.log(Level.FINER, "[{0}] has [{1}] fields", new Object[]{cls, new Integer(loids.length)});
                    }
                    for (int i = 0; i < loids.length; ++i) {
                        fields[i] = new DatastoreObject(loids[i], obj.getDatastoreInfo());
                    }
                    if (dm.groupReadObjects(fields, DataStoreLockMode.NOLOCK, (short) 0, false) != null) {
                        throw PackageHelper.logException(LOGNAME, "refreshClass", new ModelException("FATAL_SCHEMA_INVALID",
                            new Object[]{
                                cls.toString(),
                                "attr"
                            }));
                    }
                }
                DatastoreSchemaSynchronizer synchronizer = new DatastoreSchemaSynchronizer(cls, obj, fields);
                if (!synchronizer.synchronize()) {
                    throw PackageHelper.logException(LOGNAME, "refreshClass", new ModelException("FATAL_SCHEMA_MISMATCH",
                        new Object[]{
                            cls.toString(),
                            cls.getSchemaModel().getDatastoreInfo().toString()
                        }));
                }
                if (lock) {
                    _locked.add(cls);
                }
                result = true;
            }
        } else {
            if (LOGGING) {
                LOGGER.log(Level.FINER, "Class [{0}] not refreshed", cls);
            }
        }

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "refreshClass", new Boolean(result));
        }

        return result;

    }

    private void createInheritanceRelationshipsForDefinedClasses(DatastoreSchemaModel model, UserSchemaClass userClass, Set/*<DatastoreSchemaClass>*/ defined) {
      DatastoreSchemaClassImpl datastoreClass = model.getSchemaClass(userClass.getName());
      if (!defined.contains(datastoreClass)) {
        if (datastoreClass.isNew()) {
          if (!userClass._superClasses.isEmpty()) {
            Iterator iter = userClass._superClasses.iterator();
            DatastoreSchemaClassImpl[] superclasses = new DatastoreSchemaClassImpl[userClass._superClasses.size()];
            for (int j = 0; j < superclasses.length; j++) {
              UserSchemaClass userSuperClass = (UserSchemaClass) iter.next();
              superclasses[j] = model.getSchemaClass(userSuperClass.getName());
              refreshClass(superclasses[j], true);
              superclasses[j].addSubClass(datastoreClass.getLOID());
              if (!superclasses[j].isNew()) {
                _unflushedChanges.add(superclasses[j]);
              }
              createInheritanceRelationshipsForDefinedClasses(model, userSuperClass, defined);
            }
            datastoreClass.setSuperClasses(superclasses);
          }
          defined.add(datastoreClass);
          _unflushedChanges.add(datastoreClass);
          userClass.setSynchronized(datastoreClass);
        }
      }
    }

    public DatastoreSchemaClassImpl createSchemaClass( DatastoreObject obj, DatastoreSchemaModel model) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createSchemaClass", DatastoreLoid.asString(obj.getLOID()));
        }

        long[] superclassLOIDs = obj.readDynamicType(8).asLongArray();
        long[] fieldLOIDs = obj.readDynamicType(28).asLongArray();
        byte[] defaultValue = obj.readDynamicType(48).asByteArray();
        String auxInfo = obj.readString(76, false, true);

        if (auxInfo != null) {
            auxInfo = auxInfo.intern();
        }

        DatastoreSchemaClassImpl cls =
            new DatastoreSchemaClassImpl(
                obj.readString(0, false, true).intern(),
                obj.getSmLoid(),
                (defaultValue.length != 0 ? defaultValue : null),
                obj.readInt(56),
                obj.readInt(60),
                obj.readInt(64),
                obj.readInt(68),
                obj.readInt(72),
                (auxInfo!=null && auxInfo.length() != 0) ? auxInfo : null,
                obj.readLOID(84),
                obj.readDynamicType(16).asLongArray());
        model.add(cls);

        if (superclassLOIDs.length > 0) {
            DatastoreSchemaClassImpl[] superclasses = new DatastoreSchemaClassImpl[superclassLOIDs.length];
            for (int i = 0; i < superclassLOIDs.length; ++i) {
                superclasses[i] = (DatastoreSchemaClassImpl) findClass(superclassLOIDs[i], model);
                if (superclasses[i] == null) {
                    throw PackageHelper.logException(LOGNAME, "createSchemaClass", new ModelException("FATAL_SCHEMA_INVALID",
                        new Object[]{
                            "superclses[" + i + "]",
                            cls.toString()
                        }));
                }
            }
            cls.setSuperClasses(superclasses);
        }

        if (fieldLOIDs.length > 0) {
            DatastoreSchemaFieldImpl[] fields = new DatastoreSchemaFieldImpl[fieldLOIDs.length];
            for (int i = 0; i < fieldLOIDs.length; ++i) {
                fields[i] = findField(fieldLOIDs[i], model);
                if (fields[i] == null) {
                    throw PackageHelper.logException(LOGNAME, "createSchemaClass", new ModelException("FATAL_SCHEMA_INVALID",
                        new Object[]{
                            "attrs[" + i + "]",
                            cls.toString()
                        }));
                }
            }
            cls.setFields(fields);
        }

        cls.setIndexes(this.findIndexes(cls, model));

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "createSchemaClass", cls);
        }

        return cls;

    }

    public DatastoreSchemaFieldImpl createSchemaField( DatastoreObject obj, DatastoreSchemaModel model) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createSchemaField", DatastoreLoid.asString(obj.getLOID()));
        }

        byte[] initialValue = obj.readDynamicType(44).asByteArray();
        String auxInfo = obj.readString(60, false, true);
        if (auxInfo != null) {
            auxInfo = auxInfo.intern();
        }

        DatastoreSchemaFieldImpl field = new DatastoreSchemaFieldImpl(
            obj.readString(0, false, true).intern(),
            obj.getSmLoid(),
            obj.readInt(32),
            obj.readInt(36),
            obj.readInt(40),
            (initialValue.length != 0 ? initialValue : null),
            obj.readInt(52),
            (auxInfo!=null && auxInfo.length() != 0) ? auxInfo : null,
            obj.readLOID(68));

        field.setMemoryOffset(obj.readInt(56));
        model.add(field);

        field.setSchemaClass((AbstractSchemaClass) findClass(obj.readLOID(16), model));
        if (field.getSchemaClass() == null) {
            throw PackageHelper.logException(LOGNAME, "createSchemaField", new ModelException("FATAL_SCHEMA_INVALID",
                new Object[]{
                    "classid",
                    field.toString()
                }));
        }


        field._baseField = findField(obj.readLOID(8), model);
        if (field.getBaseField() == null) {
            throw PackageHelper.logException(LOGNAME, "createSchemaField", new ModelException("FATAL_SCHEMA_INVALID",
                new Object[]{
                    "attrid",
                    field.toString()
                }));
        }

        long domainLOID = obj.readLOID(24);
        if (domainLOID == 0) {
            field.setDomain(SystemSchemaClass.NULL_DOMAIN);
        } else {
            DatastoreSchemaClass domain = findClass(domainLOID, model);
            if (domain == null) {
                throw PackageHelper.logException(LOGNAME, "createSchemaField", new ModelException("FATAL_SCHEMA_INVALID",
                    new Object[]{
                        "domain",
                        field.toString()
                    }));
            } else {
                field.setDomain(domain);
            }
        }

        if (field.isSyntheticField()) {
            DatastoreSchemaFieldImpl owner = findField(field.getAuxiliaryObject(), model);
            if (owner == null) {
                throw PackageHelper.logException(LOGNAME, "createSchemaField", new ModelException("FATAL_SCHEMA_INVALID",
                    new Object[]{
                        "auxobj",
                        field.toString()
                    }));
            }
            owner.setSyntheticField(field);
            if (field.isAggregateField() && owner.getAuxiliaryObject() != 0) {
                DatastoreSchemaFieldImpl aggregate = findField(owner.getAuxiliaryObject(), model);
                if (aggregate == null) {
                    throw PackageHelper.logException(LOGNAME, "createSchemaField", new ModelException("FATAL_SCHEMA_INVALID",
                        new Object[]{
                            "auxobj",
                            owner.toString()
                        }));
                }
                aggregate.setAggregateField(field);
            }
            setTranscriberForField(owner);
        } else if (field.isAggregateField() && field.getAuxiliaryObject() != 0) {
            DatastoreSchemaFieldImpl owner = findField(field.getAuxiliaryObject(), model);
            if (owner == null) {
                throw PackageHelper.logException(LOGNAME, "createSchemaField", new ModelException("FATAL_SCHEMA_INVALID",
                    new Object[]{
                        "auxobj",
                        field.toString()
                    }));
            }
            owner.setAggregateField(field);
            if (!(field._transcriber instanceof AggregateTranscriber)) {
                setTranscriberForField(owner);
            }
        }
        setTranscriberForField(field);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "createSchemaField", field);
        }

        return field;

    }

    void setTranscriberForField(DatastoreSchemaFieldImpl field) {
        if (field.isAggregation()) {
            field._transcriber = new AggregateTranscriber(
                field.getSyntheticField(1) != null, true);
        } else if (field.getDomain().isPrimitive()) {
            field._transcriber =
                TranscriberAdapterFactory.getSystemAdapter((PrimitiveSchemaClass)field.getDomain()).
                newTranscriber((PrimitiveSchemaClass)field.getDomain(),
                                field._cardinality,
                                field.getSyntheticField(1) != null,
                                field.getSyntheticField(3) != null,
                                true);

        } else {
            field._transcriber = AssociationAdapter.getAdapter().newTranscriber(
                SystemSchemaClass.NULL_DOMAIN,
                field._cardinality,
                field.getSyntheticField(1) != null,
                field.getSyntheticField(3) != null,
                true);
        }
    }



    /**
     * Used only for creating mirror copies of a field for planning schema
     * changes. Returns the new field.
     */
    private DatastoreSchemaFieldImpl createSchemaField(DatastoreSchemaFieldImpl field, DatastoreSchemaModel model, boolean inherited) {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createSchemaField", field);
        }
        int status = field.getStatus();
        if (inherited) {
            status |= 0x100;
            status &= 0xff00; // clear the low flag bits, including the index flags
        } else {
            status &= ~0x100;
        }
        DatastoreSchemaFieldImpl datastoreField = new DatastoreSchemaFieldImpl(
            field.getName(),
            getDatastoreManager().getNewLoid(model.getDatastoreInfo()),
            field.getCardinality(),
            field.getMemoryLength(),
            field.getStorageLength(),
            field.getInitialValue(),
            status,
            field.getAuxiliaryInfo(),
            field.getAuxiliaryObject());
        datastoreField.setMemoryOffset(field.getMemoryOffset());
        datastoreField.setNew();
        datastoreField._baseField = inherited ? field.getBaseField() : datastoreField; // has to assume same model here
        datastoreField._qualifiedName = field._qualifiedName;
        datastoreField._domain = field._domain;

        datastoreField._nullValueTreatment = field._nullValueTreatment;
        datastoreField._transcriber = field._transcriber;


        if (field._syntheticFields != null) {
            for (int i = 0; i < field._syntheticFields.length; i++) {
                if (field._syntheticFields[i] != null) {
                    DatastoreSchemaFieldImpl synthetic =
                        createSchemaField((DatastoreSchemaFieldImpl)field._syntheticFields[i], model, inherited);
                    synthetic._auxiliaryObject = 0;
                    datastoreField.setSyntheticField(synthetic);
              }
            }
        }

        if (field._aggregateFields != null) {
            for (Iterator iter = field._aggregateFields.iterator(); iter.hasNext(); ) {
                DatastoreSchemaFieldImpl aggregate =
                    createSchemaField((DatastoreSchemaFieldImpl)iter.next(), model, inherited);
                aggregate._auxiliaryObject = 0;
                datastoreField.setAggregateField(aggregate);
            }
        }

        model.add(datastoreField);

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "createSchemaField", datastoreField);
        }
        return datastoreField;
    }

    /**
     * visit subclasses postfix, starting at given cls
     * @param cls
     * @param visitor
     */
    private void visitSubClasses(DatastoreSchemaClassImpl cls, VisitorFunction visitor) {
        visitSubClasses(cls, visitor, false);
    }
    /**
     *
     * @param cls
     * @param visitor
     * @param prefix  if true visit in prefix order from root (ie parent first). Root is supplied at start
     */
    private void visitSubClasses(DatastoreSchemaClassImpl cls, VisitorFunction visitor, boolean prefix) {
        long[] subclasses = null;
        if (cls != null) {
          subclasses = cls.getSubClasses();
        }
        DatastoreSchemaModel model = null;
        if (cls != null) {
            model = cls.getSchemaModel();
        }

        if (subclasses != null) {
            for (int i = 0; i < subclasses.length; ++i) {
                DatastoreSchemaClassImpl subclass = (DatastoreSchemaClassImpl) findClass(subclasses[i], model);
                boolean doDescend = true;
                if (prefix) {
                    if (subclass == null) {
                        // if prefix and can't load subclass, we can't just skip.
                        throw PackageHelper.logException(LOGNAME, "define", new ModelException("CLASS_NOT_FOUND",new Object[]{DatastoreLoid.asString(subclasses[i])}));
                    }
                    doDescend = visitor.visit(cls, subclass);
                }
                if (doDescend) {
                    visitSubClasses(subclass, visitor, prefix);
                }
                if (!prefix && cls != null && subclass != null) { // only if postfix and both exist
                    visitor.visit(cls, subclass);
                }
            }
        }
    }

    private void flush() {
        if (LOGGING) {
            LOGGER.entering(LOGNAME, "flush");
        }
        if (!_inFlushMethod && (_unflushedChanges.size() > 0 || _indexesToBeCreated.size() > 0 || _indexesToBeRemoved.size() > 0)) {
            try {
                _inFlushMethod = true;
                DatastoreManager dm = getDatastoreManager();
                // first remove all indexes
                if (_indexesToBeRemoved.size() > 0) {
                    Iterator iter = _indexesToBeRemoved.iterator();
                    while (iter.hasNext()) {
                        DatastoreSchemaIndexImpl indexRemove = (DatastoreSchemaIndexImpl) iter.next();
                        DatastoreSchemaModel model = ((DatastoreSchemaClassImpl) indexRemove.getIndexedSchemaClass()).getSchemaModel();
                        getDatastoreManager().removeClassIndex(indexRemove.toIndexDescription(false), model.getDatastoreInfo());
                    }
                    _indexesToBeRemoved.clear();
                }
                if (_unflushedChanges.size()>0) {
                    List objs = new ArrayList();
                    for (Iterator itor = _unflushedChanges.iterator(); itor.hasNext(); ) {
                        DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl)itor.next();

                        // strip utf-8 annotations of char fields when the database is not UTF-8
                        if (!cls.getSchemaModel().isUTF8Database()) {
                            DatastoreSchemaField[] flds = cls.getAllFields();
                            for (int k=0;k<flds.length;++k) {
                                DatastoreSchemaFieldImpl fld = (DatastoreSchemaFieldImpl) flds[k];
                                if (fld.getDomain() == PrimitiveSchemaClass.CHAR && (fld.getCardinality()==-1 || fld.getCardinality()==-2)) {
                                    if ("utf-8".equals(fld.getAuxiliaryInfo())) {
                                        fld.setAuxiliaryInfo(null);
                                    }
                                }
                            }
                        }

                        if (cls.isNew()) {
                            if (LOGGING) {
                                LOGGER.log(Level.FINER, "Flushing new class [{0}] to datastore [{1}]",
                                    new Object[]{cls, cls.getSchemaModel().getDatastoreInfo()});
                            }
                            for (Iterator fields = cls._fields.iterator(); fields.hasNext(); ) {
                                DatastoreSchemaFieldImpl field = (DatastoreSchemaFieldImpl)fields.next();
                                objs.add(field.toDatastoreObject());
                            }
                            objs.add(cls.toDatastoreObject());
                        } else {
                            if (cls.isEvolved()) {
                                if (LOGGING) {
                                    LOGGER.log(Level.FINER, "Flushing evolved class [{0}] to datastore [{1}]",
                                        new Object[]{cls, cls.getSchemaModel().getDatastoreInfo()});
                                }
                                objs.add(cls.toDatastoreObject());
                                for (Iterator fields = cls._fields.iterator(); fields.hasNext(); ) {
                                    DatastoreSchemaFieldImpl field = (DatastoreSchemaFieldImpl)fields.next();

                                    if (field.isNew() || field.isEvolved()) {
                                        objs.add(field.toDatastoreObject());
                                    }
                                }
                                _evolvedChanges.add(cls);
                            } else {
                                if (cls.isDeleted()) {
                                    if (LOGGING) {
                                        LOGGER.log(Level.FINER, "Deleting class [{0}] from datastore [{1}]",
                                            new Object[]{cls, cls.getSchemaModel().getDatastoreInfo()});
                                    }
                                    objs.add(cls.toDatastoreObject());
                                    _evolvedChanges.add(cls);
                                }
                                else {
                                    for (Iterator fields = cls._fields.iterator(); fields.hasNext(); ) {
                                        DatastoreSchemaFieldImpl field = (DatastoreSchemaFieldImpl)fields.next();
                                        if (field.isNew() || field.isEvolved()) {
                                            objs.add(field.toDatastoreObject());
                                        }
                                    }
                                    _evolvedChanges.add(cls);
                                }
                            }
                        }
                    }

                    _uncommittedChanges.addAll(_unflushedChanges);
                    _unflushedChanges.clear();

                    if (LOGGING) {
                        LOGGER.log(Level.FINE, "[{0}] schema objects to flush",
                            new Integer(objs.size()));
                    }

                    if (objs.size() > 0) {
                        dm.groupWriteObjects((DatastoreObject[])objs.toArray(new DatastoreObject[objs.size()]), (short) 0);
                    }

                }
                // finally create all indexes
                if (_indexesToBeCreated.size() > 0) {
                    Iterator iter = _indexesToBeCreated.iterator();
                    while (iter.hasNext()) {
                        DatastoreSchemaIndexImpl index = (DatastoreSchemaIndexImpl) iter.next();
                        DatastoreSchemaModel model = ((DatastoreSchemaClassImpl) index.getIndexedSchemaClass()).getSchemaModel();
                        long indexLoid = dm.createClassIndex(index.toIndexDescription(false), model.getDatastoreInfo(), false);
                        index.setLoid(indexLoid);
                    }
                    _indexesToBeCreated.clear();
                }
            } finally {
                _inFlushMethod = false;
            }
        }


        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "flush");
        }
    }

    /**
     * Flushes pending changes before transaction completion. After completion
     * discards (on rollback) or publishes (on commit) the tracked changes and
     * removes the listeners.
     */
    private final class EditorTransactionListener implements TransactionListener {
        public void beforeCompletion() {
            flush();
        }

        public void afterCompletion(int status) {

            if (LOGGING) {
                LOGGER.entering(EditorTransactionListener.class.getName(), "afterCompletion", new Integer(status));
            }

            if (status == 2) {
                if (LOGGING) {
                    LOGGER.log(Level.FINER, "Changes rolled back");
                }
                _uncommittedChanges.addAll(_unflushedChanges);
                _unflushedChanges.clear();
                for (Iterator itor = _uncommittedChanges.iterator(); itor.hasNext(); ) {
                    DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl) itor.next();
                    if (LOGGING) {
                        LOGGER.log(Level.FINER, "Undoing changes to [{0}] in [{1}]",
                            new Object[]{cls, cls.getSchemaModel().getDatastoreInfo()});
                    }
                    cls.triggerListeners(1);
                    synchronized (cls.getSchemaModel()) {
                        cls.getSchemaModel().remove(cls);
                    }

                }

                for (Iterator itor = _indexesToBeCreated.iterator(); itor.hasNext(); ) {
                    DatastoreSchemaIndex index = (DatastoreSchemaIndex) itor.next();
                    DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl) index.getIndexedSchemaClass();
                    cls.removeIndex(index);
                }

                for (Iterator itor = _indexesToBeRemoved.iterator(); itor.hasNext(); ) {
                    DatastoreSchemaIndex index = (DatastoreSchemaIndex) itor.next();
                    DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl) index.getIndexedSchemaClass();
                    cls.addIndex(index);
                }
            }

            else {
                if (status == 1) {
                    if (LOGGING) {
                        LOGGER.log(Level.FINER, "Changes commited");
                    }
                    for (Iterator itor = _evolvedChanges.iterator(); itor.hasNext(); ) {
                        DatastoreSchemaClassImpl cls = (DatastoreSchemaClassImpl) itor.next();
                        if (cls.isDeleted()) {
                            if (LOGGING) {
                                LOGGER.log(Level.FINER, "Class [{0}] in [{1}] has been deleted",
                                    new Object[]{cls, cls.getSchemaModel().getDatastoreInfo()});
                            }
                            if (cls.getSchemaModel()!=null) {
                              cls.triggerListeners(1);
                              synchronized (cls.getSchemaModel()) {
                                cls.getSchemaModel().remove(cls);
                              }
                            }
                        }
                        else {
                            cls.triggerListeners(2);
                        }
                    }
                }

            }

            _unflushedChanges.clear();
            _indexesToBeCreated.clear();
            _indexesToBeRemoved.clear();
            _uncommittedChanges.clear();
            _evolvedChanges.clear();
            _locked.clear();

            DatastoreManager dm = getDatastoreManager();

            dm.removeTransactionListener(_transactionListener);
            dm.removeListener(_datastoreListener);
            _listenersRegistered = false;

            dm.updateSchemaVersionNumbers();

            if (LOGGING) {
                LOGGER.exiting(EditorTransactionListener.class.getName(), "afterCompletion");
            }

        }
    }

    /**
     * Flushes pending changes when a datastore event of type 1 occurs.
     */
    private final class EditorDatastoreListener implements DatastoreListener {
        public void actionPerformed(DatastoreEvent event) {
            switch (event.getEventType()) {
                case 1:
                    flush();
                    break;
            }
        }
    }

    /**
     * Visit subclasses of the current class and add the inherited fields to
     * that class.
     */
    private class AddFieldSubClassVisitor implements VisitorFunction {
        private final DatastoreSchemaModel _model;
        private final String _name;


        public AddFieldSubClassVisitor(DatastoreSchemaModel model, String name) {
            _model = model;
            _name = name;
        }

        public boolean visit(DatastoreSchemaClassImpl superclass, DatastoreSchemaClassImpl subclass) {

            if (LOGGING) {
                LOGGER.log(Level.FINEST, "Adding field to subclass [{0}]", new Object[]{subclass});
            }

            refreshClass(subclass, true);

            DatastoreSchemaFieldImpl superClassField = (DatastoreSchemaFieldImpl) superclass.getField(_name);
            DatastoreSchemaFieldImpl subClassField = (DatastoreSchemaFieldImpl) subclass.getField(_name);
            if (subClassField != null) {
                if (subClassField.getBaseField() != superClassField.getBaseField()) {
                    throw PackageHelper.logException(LOGNAME, "evolve", new ModelException("FIELD_ALREADY_EXISTS", new Object[]{subClassField}));
                }
            } else {
                subClassField = createSchemaField(superClassField, _model, true);
                subclass.addField(subClassField);
                _unflushedChanges.add(subclass);
            }
            return true;
        }
    }

    public void dumpSchema (PrintWriter to) {

        if (LOGGING) {
            LOGGER.entering(LOGNAME, "getAllModels");
        }

        DatastoreSchemaModel[] models = getDatastoreSchemaModels();
        preFetchAllSchemaInfo(models);

        if (LOGGING) {
            LOGGER.exiting(LOGNAME, "getAllModels");
        }

        to.println("<database backend='bralevo' url='" + getDatastoreManager().getPrimaryDatastoreInfo().getDatabase().getNormalizedURL() + "' models='" + models.length + "'>");
        for (int m=0;m<models.length;++m) {
          to.println("  <model num='" + m + "'>");
          String[] names = models[m].getClassNames();
          for (int i=0;i<names.length;++i) {
            DatastoreSchemaClass clz =models[m].getSchemaClass(names[i]);
            if ((clz instanceof DatastoreSchemaClassImpl) && (((DatastoreSchemaClassImpl)clz).getStatus() & 0x800) == 0) {continue;}
            DatastoreSchemaClass[] supi = clz.getSuperClasses();
            DatastoreSchemaField[] decl = clz.getDeclaredFields();
            to.print("    <class name='" + names[i] + "' super='" + supi.length + "' fields='" + decl.length + "'");
            if ( (clz.getLOID() >>>48) == 0) {
              to.print(" system='true'");
            }
            if (clz.getAuxiliaryInfo() != null) {
                to.print(" auxiliary='" + clz.getAuxiliaryInfo() + "'");
            }
            to.println(">");
            for (int s=0;s<supi.length;++s) {
              to.println("      <super name='" + supi[s].getName() + "'/>");
            }

            for (int d=0;d<decl.length;++d) {
                to.print("        <field name='" + decl[d].getName() + "'");
                if (decl[d].getDomain().isPrimitive()) {
                    to.print(" domain='" + decl[d].getDomain().getName() + "'");
                } else {
                    to.print(" type='" + decl[d].getDomain().getName() + "'");
                }

                if (decl[d].getDeclaringSchemaClass() != clz) {
                  to.print(" inherited='" + decl[d].getDeclaringSchemaClass().getName() +"'");
                }

                String card;
                switch(decl[d].getCardinality()) {
                  case -2:card = "list";break;
                  case -1:card = "dynamic";break;
                  case 1:card = "single";break;
                  default:card=Integer.toString(decl[d].getCardinality());break;
                }
                to.print(" cardinality='" + card +"'");
                if (decl[d].isTimestampField()) {
                  to.print(" timestamp='true'");
                }
                if (decl[d].isSyntheticField()) {
                    to.print(" synthetic='true'");
                }
                int nv = decl[d].getNullValueTreatment();
                if ((nv & 1)==1 ) {
                    to.print(" nullable='true'");
                }
                if ((nv & 2)==2 ) {
                    to.print(" null-elements='true'");
                }
                if (decl[d].isIndexed()) {
                    to.print(" indexed='true'");
                }
                if (decl[d].getAuxiliaryInfo() != null) {
                    to.print(" auxiliary='" + decl[d].getAuxiliaryInfo() + "'");
                }
                to.println("/>");
            }

            to.println("    </class>");
          }
          to.println("  </model>");
        }
        to.println("</database>");

  }

 /**
   *  Generate an unique  indexName.
   * @param cls SchemaClass
   * @return   String   a computer generated unique indexName
   */
  private String generateIndexName(DatastoreSchemaClass cls) {
    String indexName = null;
    Set/*<String>*/ existingIndexNames = new HashSet();
    for ( Iterator indexItr = ((DatastoreSchemaClassImpl) cls).getClassIndexes().iterator() ; indexItr.hasNext();) {
      SchemaIndex index = (SchemaIndex) indexItr.next();
      if (index.getIndexName() != null) {
        existingIndexNames.add(index.getIndexName());
      }
    }
    boolean collision = true;
    for (int i = 0; collision; i++) {
      indexName = "Index_"+ i;
      collision = existingIndexNames.contains(indexName);
    }
    return indexName;
  }
}
