/*
 * Builds JPA metadata for entities that exist only as datastore schema classes, with no user Java
 * classes behind them. Named queries and default entity listeners come from the persistence unit's
 * XML, and entity structure comes from the datastore schema repository. When several databases are
 * configured, their schema models must compare equal, and each field of the first model is mapped
 * by LOID to its counterpart in the others. The work runs in four passes that must keep their
 * order: create class metadata, create attributes and transcribers, link superclasses, then derive
 * inherited, cascade, fetch and listener data.
 */
package com.bralevo.jpa.core.generic;

import com.bralevo.jpa.core.config.Configuration;
import com.bralevo.jpa.generic.DatabaseClass;
import com.bralevo.jpa.metadata.AttributeMetaData;
import com.bralevo.jpa.metadata.AttributeMetaDataImpl;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.metadata.EntityListener;
import com.bralevo.jpa.metadata.ExternalListenerMapping;
import com.bralevo.jpa.metadata.LifecycleCallbackFactory;
import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.jpa.metadata.MetaDataImpl;
import com.bralevo.jpa.metadata.MetaDataUtils;
import com.bralevo.jpa.metadata.MetadataManager;
import com.bralevo.jpa.metadata.QueryDefinition;
import com.bralevo.jpa.metadata.reader.api.EntityListenerMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.MetadataRepositoryVisitorAdapter;
import com.bralevo.jpa.metadata.reader.api.NamedQueryMetadataVisitor;
import com.bralevo.jpa.metadata.reader.xml.JpaPersistenceUnitInfoReader;
import com.bralevo.jpa.metadata.reader.xml.SatellitesXmlLoader;
import com.bralevo.jpa.metadata.reader.xml.BralevoPersistenceUnitInfo;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManagerFactory;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaComparer;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.DatastoreSchemaModel;
import com.bralevo.odbms.model.PrimitiveSchemaClass;
import com.bralevo.odbms.model.SchemaClass;
import com.bralevo.odbms.model.SchemaRepository;
import com.bralevo.odbms.model.SystemSchemaClass;
import com.bralevo.odbms.model.UserSchemaClass;
import com.bralevo.odbms.model.UserSchemaField;
import com.bralevo.odbms.model.transcriber.AbstractTranscriber;
import com.bralevo.odbms.model.transcriber.BooleanObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.BooleanPrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.ByteObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.BytePrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.CharacterObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.CharacterPrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.DoubleObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.DoublePrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.FloatObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.FloatPrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.IntegerObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.IntegerPrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.LongObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.LongPrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.ShortObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.ShortPrimitiveArrayTranscriber;
import com.bralevo.odbms.model.transcriber.SqlTimestampObjectArrayTranscriber;
import com.bralevo.odbms.model.transcriber.SqlTimestampTranscriber;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;

public class GenericMetaDataBuilder {

    /**
     * Marks the keys field of a map. A map attribute is stored as two adjacent datastore fields,
     * the keys field followed directly by a field ending in VALUES_SUFFIX.
     */
    public static final String KEYS_SUFFIX = "$keys";
    public static final String VALUES_SUFFIX = "$values";
    /**
     * Auxiliary-info prefix that selects the schema classes treated as entities. It is also passed
     * to the schema comparer when several databases are compared.
     */
    public static final String JPA_PREFIX = "JPA:";

    /**
     * Returns a fully linked MetaDataImpl and registers the named queries with config as a side
     * effect. It throws PersistenceException if the repository holds no schema model or if the
     * models differ, and RuntimeException for field layouts or types it cannot map.
     */
    public static MetaData buildGenericMetaData(BralevoPersistenceUnitInfo info,
            SatellitesXmlLoader loader, DatastoreManagerFactory dmf,
            EntityManagerFactory emf, Configuration config, LifecycleCallbackFactory callbackFactory)
            throws IOException {
        // ==========================
        // read in JPA meta data

        final JpaPersistenceUnitInfoReader reader = new JpaPersistenceUnitInfoReader(info, loader);

        // named queries
        final Map<String, QueryDefinition> namedQueries = new HashMap<String, QueryDefinition>();

        // JPA Listeners
        final List<EntityListener> ormDefaultEntityListeners = new ArrayList<EntityListener>();

        // Only named queries and default (orm-level) listeners are collected. The listener
        // callbacks for single entities and external mappings have empty bodies, so nothing from
        // them reaches the metadata.
        reader.accept(new MetadataRepositoryVisitorAdapter() {
            public NamedQueryMetadataVisitor namedQueries() {
                return new NamedQueryMetadataVisitor() {
                    public void namedQuery(String queryName, String query, LockModeType lockModeType) {
                        // A query name read twice keeps the later definition, because HashMap.put
                        // replaces the value.
                        namedQueries.put(queryName, new QueryDefinition(query, lockModeType));
                    }
                };
            }

            public EntityListenerMetadataVisitor entityListeners() {
                return new EntityListenerMetadataVisitor() {
                    public void listeningEntities(String className, EntityListener listener) {
                    }

                    public void externalListenerMapping(String entityClassName, ExternalListenerMapping mapping) {
                    }

                    public void entityListener(EntityListener listener) {
                        ormDefaultEntityListeners.add(listener);
                    }
                };
            }
        });
        // The queries are registered before any schema is read, so they are in the configuration
        // even if schema processing throws later.
        config.addNamedQueries(namedQueries);

        // =========================
        // read in datastore meta data

        // read schema repository
        SchemaRepository repository = dmf.getSchemaRepository();
        // The repository holds one model per database, and model 0 is the reference that every
        // other model is compared with.
        DatastoreSchemaModel[] models = repository.getAll();
        if (models.length == 0) {
            throw new PersistenceException("internal error, no datastore schema model found");
        }
        // read dataschemas, map loids, check for equality
        Map<Long, Long>[] modelMappings = null;
        // With only one database, modelMappings stays null, and the later code guards each use
        // with models.length > 1. Slot 0 is never filled. For three models, slots 1 and 2 each map
        // a LOID of model 0 to the LOID of the same schema object in that model.
        if (models.length > 1) {
            modelMappings = new Map[models.length];
            for (int i = 1; i < models.length; i++) {
                Map<Long, Long> first2other = new HashMap<Long, Long>();
                DatastoreSchemaComparer.ComparisonResult result = DatastoreSchemaComparer.compare(models[0], models[i], first2other, JPA_PREFIX);
                // Any result other than EQUAL stops the build, because transcribers and user
                // schema fields are later copied across models on the assumption that their
                // structure matches.
                if (DatastoreSchemaComparer.ComparisonResult.EQUAL != result) {
                    throw new PersistenceException("data models of databases 0 and " + i + " are not equal: " + result);
                }
                modelMappings[i] = first2other;
            }
        }

        // All class and attribute metadata is derived from model 0 alone, and the other models are
        // reached only through the LOID mappings.
        DatastoreSchemaModel model = models[0];

        // ===============
        // populate MetaDataImpl

        String[] classes = model.getClassNames();

        final MetaDataImpl metaData = new MetaDataImpl(info.getClassLoader());

        // 1 create ClassMetaDataImpl for each JPA class

        MetadataManager manager = new MetadataManager() {
            Map<String, ClassMetaDataImpl> map = new HashMap<String, ClassMetaDataImpl>();
            public void resolve(ClassMetaDataImpl cm) {
                throw new UnsupportedOperationException();
            }

            public ClassMetaDataImpl metadata(String className) {
                ClassMetaDataImpl cm = map.get(className);
                if (cm == null) {
                    cm = new ClassMetaDataImpl(this, className);
                    map.put(className, cm);
                }
                return cm;
            }

            public boolean isEntity(String className) {
                throw new UnsupportedOperationException();
            }

        };

        for (int i = 0; i < classes.length; i++) {
            DatastoreSchemaClass dsc = model.getSchemaClass(classes[i]);
            // Schema classes without auxiliary info, or whose info lacks the JPA prefix, are
            // skipped here and also in pass 2.
            if (dsc.getAuxiliaryInfo() != null && dsc.getAuxiliaryInfo().startsWith(JPA_PREFIX)) {
                ClassMetaDataImpl cmd = manager.metadata(classes[i]);
                // The DatabaseClassImpl serves both as the class's runtime info and as the type
                // that GenericObjectFactory instantiates. New objects are therefore
                // DatabaseObjectImpl instances bound to this metadata.
                DatabaseClassImpl clazz = new DatabaseClassImpl(cmd, emf);
                cmd.setPersistenceKind(ClassMetaDataImpl.ClassPersistenceKind.ENTITY);
                cmd.setFactory(new GenericObjectFactory(clazz));
                cmd.setEntityName(classes[i]);
                cmd.setRuntimeInfo(clazz);
                // multiple super classes are not supported
                if (dsc.getSuperClasses().length > 1) {
                    throw new RuntimeException("not supported");
                }
                if (dsc.getSuperClasses().length == 1) {
                    cmd.setSuperClass(dsc.getSuperClasses()[0].getName());
                }
                // The user schema class gets one slot per configured database, and it carries the
                // same auxiliary info as the datastore class.
                cmd.setUserSchemaClass(new UserSchemaClass(cmd.getEntityName(), config.getNoOfDatabases()));
                cmd.getUserSchemaClass().setAuxiliaryInfo(dsc.getAuxiliaryInfo());
                metaData.rememberClass(cmd);
            }
        }

        // 2 create default attributes
        for (int i = 0; i < classes.length; i++) {
            DatastoreSchemaClass dsc = model.getSchemaClass(classes[i]);
            if (dsc.getAuxiliaryInfo() != null && dsc.getAuxiliaryInfo().startsWith(JPA_PREFIX)) {
                // Pass 2 looks up the metadata that pass 1 registered under the schema class name.
                ClassMetaDataImpl cmd = metaData.getClassByQualifiedName(classes[i]);
                // Only root classes get the synthetic Long id attribute "selfoid". Subclasses get
                // none here, and pass 4 calls setInheritedAttributes for every class.
                if (dsc.getSuperClasses().length == 0) {
                    AttributeMetaDataImpl idField = cmd.createAttribute("selfoid");
                    idField.setType(Long.class);
                    idField.init();
                    cmd.setIdAttribute(idField);
                }

                DatastoreSchemaField[] flds = dsc.getDeclaredFields();

                // setup value-fields
                for (int j = 0; j < flds.length; j++) {
                    boolean hasNullSyntheticField = flds[j].hasNullSyntheticField();
                    boolean hasNullElementsSyntheticField = flds[j].hasNullElementsSyntheticField();
                    // A field is taken as a map's key half purely because its name ends in
                    // KEYS_SUFFIX.
                    boolean isMap = flds[j].getName().endsWith(KEYS_SUFFIX);

                    AttributeMetaDataImpl amd = cmd.createAttribute(flds[j].getName());

                    // The cardinality and the domain decide the shape. With a non-CHAR domain, -1
                    // is multi-valued; with a CHAR domain, -1 is a single String and -2 is a
                    // collection of Strings. For example, an O_4B field with cardinality -1 and no
                    // null-elements field maps to int and becomes int[], while the same field with
                    // a null-elements field maps to Integer and becomes a List.
                    if (flds[j].getCardinality() == -1 && flds[j].getDomain() != PrimitiveSchemaClass.CHAR
                            || flds[j].getCardinality() == -2 && flds[j].getDomain() == PrimitiveSchemaClass.CHAR) {
                        amd.setValueOrKeyType(mapType(flds[j].getDomain(), hasNullElementsSyntheticField, emf));
                        if (isMap) {
                            // The values field must be the next declared field. If it is missing
                            // or misnamed, the build stops instead of pairing the keys with an
                            // unrelated field.
                            if (j + 1 >= flds.length || !flds[j + 1].getName().endsWith(VALUES_SUFFIX)) {
                                throw new RuntimeException("internal error, no values field found");
                            }
                            amd.setValueType(mapType(flds[j + 1].getDomain(), flds[j + 1].hasNullElementsSyntheticField(), emf));
                            // The suffix is removed from the attribute name, so "prices$keys"
                            // becomes the attribute "prices" of type Map.
                            amd.setName(amd.getName().substring(0, amd.getName().indexOf(KEYS_SUFFIX)));
                            amd.setType(Map.class);
                        } else {
                            if (amd.getValueOrKeyType() instanceof Class && ((Class) amd.getValueOrKeyType()).isPrimitive()) {
                                // Array.newInstance(int.class, 0).getClass() yields int[].class,
                                // so primitive elements give a primitive array type, while
                                // wrapper, String, Timestamp or entity elements give List.
                                amd.setType(Array.newInstance((Class) amd.getValueOrKeyType(), 0).getClass());
                            } else {
                                amd.setType(List.class);
                            }
                        }
                    } else if (flds[j].getCardinality() == 1
                            || flds[j].getCardinality() == -1 && flds[j].getDomain() == PrimitiveSchemaClass.CHAR) {
                        amd.setType(mapType(flds[j].getDomain(), hasNullSyntheticField, emf));
                    } else {
                        // Any other cardinality, such as 0 or below -2, is rejected.
                        throw new RuntimeException("not impl");
                    }

                    // multiple databases: add to user schema
                    amd.setUserSchemaField(createUserSchemaField(model.getDatastoreInfo(), flds[j], models, modelMappings, config));
                    if (isMap) {
                        amd.setUserSchemaField2(createUserSchemaField(model.getDatastoreInfo(), flds[j + 1], models, modelMappings, config));
                    }

                    // The category, isDate and isDate2 values tested below are read only after
                    // these two calls.
                    amd.init();
                    amd.initInterceptOptimized();

                    // Date-Transcoder
                    if (amd.isDate()) {
                        if (amd.getCategory() == AttributeMetaData.Category.PRIMITIVE) {
                            flds[j].setTranscriber(new SqlTimestampTranscriber(false, true));
                        } else if (amd.getCategory() == AttributeMetaData.Category.COLLECTION_PRIMITIVES
                                || amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE
                                || amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE) {
                            flds[j].setTranscriber(new SqlTimestampObjectArrayTranscriber(hasNullSyntheticField,
                                    hasNullElementsSyntheticField, false));
                        } else {
                            throw new RuntimeException("internal error");
                        }
                    }
                    // isDate2 concerns the map's value side, so the transcriber goes on the values
                    // field j+1 and uses that field's own null flags.
                    if (amd.isDate2()) {
                        if (amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE
                                || amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE) {
                            flds[j + 1].setTranscriber(
                                    new SqlTimestampObjectArrayTranscriber(flds[j + 1].hasNullSyntheticField(),
                                            flds[j + 1].hasNullElementsSyntheticField(), false));
                        } else {
                            throw new RuntimeException("internal error");
                        }
                    }

                    // ARRAYS OF PRIMITIVES: Optimized Transcoder
                    if (amd.getCategory() == AttributeMetaData.Category.ARRAY_PRIMITIVES) {
                        if (amd.getValueOrKeyType() == byte.class) {
                            flds[j].setTranscriber(new BytePrimitiveArrayTranscriber(hasNullSyntheticField, false));
                        } else if (amd.getValueOrKeyType() == short.class) {
                            flds[j].setTranscriber(new ShortPrimitiveArrayTranscriber(hasNullSyntheticField, false));
                        } else if (amd.getValueOrKeyType() == int.class) {
                            flds[j].setTranscriber(new IntegerPrimitiveArrayTranscriber(hasNullSyntheticField, false));
                        } else if (amd.getValueOrKeyType() == long.class) {
                            flds[j].setTranscriber(new LongPrimitiveArrayTranscriber(hasNullSyntheticField, false));
                        } else if (amd.getValueOrKeyType() == boolean.class) {
                            flds[j].setTranscriber(new BooleanPrimitiveArrayTranscriber(hasNullSyntheticField, false));
                        } else if (amd.getValueOrKeyType() == char.class) {
                            flds[j].setTranscriber(new CharacterPrimitiveArrayTranscriber(hasNullSyntheticField, false));
                        } else if (amd.getValueOrKeyType() == float.class) {
                            flds[j].setTranscriber(new FloatPrimitiveArrayTranscriber(hasNullSyntheticField, false));
                        } else if (amd.getValueOrKeyType() == double.class) {
                            flds[j].setTranscriber(new DoublePrimitiveArrayTranscriber(hasNullSyntheticField, false));
                        }
                    }

                    // collections and maps with primitive keys: object array transcoders for the wrapper types
                    if ((amd.getCategory() == AttributeMetaData.Category.COLLECTION_PRIMITIVES
                            || amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE
                            || amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE)
                            && amd.getValueOrKeyType() != String.class && amd.getValueOrKeyType() != Timestamp.class) {
                        if (amd.getValueOrKeyType() == Byte.class) {
                            flds[j].setTranscriber(new ByteObjectArrayTranscriber(hasNullSyntheticField,
                                    hasNullElementsSyntheticField, false));
                        } else if (amd.getValueOrKeyType() == Short.class) {
                            flds[j].setTranscriber(new ShortObjectArrayTranscriber(hasNullSyntheticField,
                                    hasNullElementsSyntheticField, false));
                        } else if (amd.getValueOrKeyType() == Integer.class) {
                            flds[j].setTranscriber(new IntegerObjectArrayTranscriber(hasNullSyntheticField,
                                    hasNullElementsSyntheticField, false));
                        } else if (amd.getValueOrKeyType() == Long.class) {
                            flds[j].setTranscriber(new LongObjectArrayTranscriber(hasNullSyntheticField,
                                    hasNullElementsSyntheticField, false));
                        } else if (amd.getValueOrKeyType() == Boolean.class) {
                            flds[j].setTranscriber(new BooleanObjectArrayTranscriber(hasNullSyntheticField,
                                    hasNullElementsSyntheticField, false, PrimitiveSchemaClass.getBooleanDomain()));
                        } else if (amd.getValueOrKeyType() == Character.class) {
                            flds[j].setTranscriber(new CharacterObjectArrayTranscriber(hasNullSyntheticField,
                                    hasNullElementsSyntheticField, false));
                        } else if (amd.getValueOrKeyType() == Float.class) {
                            flds[j].setTranscriber(new FloatObjectArrayTranscriber(hasNullSyntheticField,
                                    hasNullElementsSyntheticField, false));
                        } else if (amd.getValueOrKeyType() == Double.class) {
                            flds[j].setTranscriber(new DoubleObjectArrayTranscriber(hasNullSyntheticField,
                                    hasNullElementsSyntheticField, false));
                        } else {
                            throw new RuntimeException("not impl: " + amd.getValueOrKeyType());
                        }
                    }

                    // The map's value side follows the same rule, applied to the values field j+1.
                    if ((amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE
                            || amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE)
                            && amd.getValueType() != String.class && amd.getValueType() != Timestamp.class) {
                        if (amd.getValueType() == Byte.class) {
                            flds[j + 1].setTranscriber(new ByteObjectArrayTranscriber(flds[j + 1].hasNullSyntheticField(),
                                    flds[j + 1].hasNullElementsSyntheticField(), false));
                        } else if (amd.getValueType() == Short.class) {
                            flds[j + 1].setTranscriber(new ShortObjectArrayTranscriber(flds[j + 1].hasNullSyntheticField(),
                                    flds[j + 1].hasNullElementsSyntheticField(), false));
                        } else if (amd.getValueType() == Integer.class) {
                            flds[j + 1].setTranscriber(new IntegerObjectArrayTranscriber(flds[j + 1].hasNullSyntheticField(),
                                    flds[j + 1].hasNullElementsSyntheticField(), false));
                        } else if (amd.getValueType() == Long.class) {
                            flds[j + 1].setTranscriber(new LongObjectArrayTranscriber(flds[j + 1].hasNullSyntheticField(),
                                    flds[j + 1].hasNullElementsSyntheticField(), false));
                        } else if (amd.getValueType() == Boolean.class) {
                            flds[j + 1].setTranscriber(new BooleanObjectArrayTranscriber(flds[j + 1].hasNullSyntheticField(),
                                    flds[j + 1].hasNullElementsSyntheticField(), false, PrimitiveSchemaClass.getBooleanDomain()));
                        } else if (amd.getValueType() == Character.class) {
                            flds[j + 1].setTranscriber(new CharacterObjectArrayTranscriber(flds[j + 1].hasNullSyntheticField(),
                                    flds[j + 1].hasNullElementsSyntheticField(), false));
                        } else if (amd.getValueType() == Float.class) {
                            flds[j + 1].setTranscriber(new FloatObjectArrayTranscriber(flds[j + 1].hasNullSyntheticField(),
                                    flds[j + 1].hasNullElementsSyntheticField(), false));
                        } else if (amd.getValueType() == Double.class) {
                            flds[j + 1].setTranscriber(new DoubleObjectArrayTranscriber(flds[j + 1].hasNullSyntheticField(),
                                    flds[j + 1].hasNullElementsSyntheticField(), false));
                        } else {
                            throw new RuntimeException("not impl: " + amd.getValueOrKeyType());
                        }
                    }

                    // The field's final transcriber, whether set here or already present, must
                    // agree with the field's own null and null-elements flags whenever it is an
                    // AbstractTranscriber. A mismatch stops the build.
                    if (flds[j].getTranscriber() instanceof AbstractTranscriber) {
                        if (((AbstractTranscriber) flds[j].getTranscriber())._hasNullSyntheticField != hasNullSyntheticField) {
                            throw new RuntimeException("internal error: null-Field");
                        }
                        if (((AbstractTranscriber) flds[j].getTranscriber())._hasNullElementsSyntheticField != hasNullElementsSyntheticField) {
                            throw new RuntimeException("internal error: nulls-Field");
                        }
                    }

                    // Advancing j here together with the loop increment moves past both halves of
                    // the map, so the values field never becomes an attribute of its own.
                    if (isMap) {
                        // skip the values field, it belongs to this map attribute
                        j++;
                    }
                }

                // multiple databases: copy the transcoders to the mapped fields of the other schema models
                if (models.length > 1) {
                    for (int j = 0; j < flds.length; j++) {
                        // copy to other databases
                        for (int k = 1; k < models.length; k++) {
                            models[k].getSchemaField(modelMappings[k].get(flds[j].getLOID())).setTranscriber(flds[j].getTranscriber());
                        }
                    }
                }
            }
        }

        // 3 connect persistent super classes
        for (ClassMetaDataImpl cmd : metaData.getAllClassesUnsorted()) {
            if (cmd.getSuperClassName() != null) {
                ClassMetaDataImpl superCls = metaData.getClassByEntityName(cmd.getSuperClassName());
                if (superCls == null) {
                    throw new PersistenceException("internal error");
                }
                cmd.setPersistentSuperClass(superCls);
            }
        }

        // 4 : create related attributes, listener and other lifecycle methods.
        for (ClassMetaDataImpl cmd : metaData.getAllClassesUnsorted()) {
            MetaDataUtils.setInheritedAttributes(cmd);
            MetaDataUtils.setCascadeAttributes(cmd);
            MetaDataUtils.setCollectionMapAndDateAttributes(cmd);
            MetaDataUtils.setEagerFetchAttributes(cmd);
        }
        // Only the default listeners read from the XML are attached, and the listener classes are
        // loaded through the current thread's context class loader.
        MetaDataUtils.addLifeCycleListener(metaData, ormDefaultEntityListeners, null, null, callbackFactory,
                Thread.currentThread().getContextClassLoader());

        return metaData;
    }

    /**
     * Maps a schema domain to a Java type. When the field has a null synthetic field, the wrapper
     * type is returned, for example O_4B gives Integer, and otherwise the primitive type, for
     * example int. CHAR always gives String and O_TIMESTAMP gives Timestamp. The null domain gives
     * Object, other datastore classes resolve through DatabaseClass.forName, and anything else
     * throws.
     */
    private static Type mapType(SchemaClass schemaClass, boolean hasNullSyntheticField, EntityManagerFactory emf) {
        if (schemaClass == PrimitiveSchemaClass.O_8B) {
            return hasNullSyntheticField ? Long.class : Long.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.O_4B) {
            return hasNullSyntheticField ? Integer.class : Integer.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.O_2B) {
            return hasNullSyntheticField ? Short.class : Short.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.O_1B) {
            return hasNullSyntheticField ? Byte.class : Byte.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.O_DOUBLE) {
            return hasNullSyntheticField ? Double.class : Double.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.O_FLOAT) {
            return hasNullSyntheticField ? Float.class : Float.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.getBooleanDomain()) {
            return hasNullSyntheticField ? Boolean.class : Boolean.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.O_U2B) {
            return hasNullSyntheticField ? Character.class : Character.TYPE;
        } else if (schemaClass == PrimitiveSchemaClass.CHAR) {
            return String.class;
        } else if (schemaClass == PrimitiveSchemaClass.O_TIMESTAMP) {
            return Timestamp.class;
        } else {
            if (schemaClass instanceof DatastoreSchemaClass) {
                if (schemaClass == SystemSchemaClass.NULL_DOMAIN) {
                    return Object.class;
                }
                // This resolves a reference to another stored class. If no class is found, the
                // build throws instead of returning null.
                Type retval = DatabaseClass.forName(schemaClass.getName(), emf);
                if (retval == null) {
                    throw new RuntimeException("could not find: " + schemaClass.getName());
                }
                return retval;
            }
            throw new RuntimeException("not impl " + schemaClass.getName());
        }
    }

    /**
     * Builds a user schema field from model 0 and resolves it once per database, in model order.
     * With a single model the loop never runs, so a null modelMappings is never read. A LOID with
     * no mapping, or a mapped field that is missing, throws PersistenceException.
     */
    private static UserSchemaField createUserSchemaField(DatastoreInfo dInfo, DatastoreSchemaField dsf, DatastoreSchemaModel[] models, Map<Long, Long>[] modelMappings, Configuration config) {
        UserSchemaField fld = new UserSchemaField(dsf.getName(), dsf.getDomain(), dsf.getCardinality(), config.getNoOfDatabases());
        fld.resolve(dInfo, dsf);
        for (int i = 1; i < models.length; i++) {
            if (!modelMappings[i].containsKey(dsf.getLOID())) {
                throw new PersistenceException("internal error: could not map schema objects of different databases");
            }
            DatastoreSchemaField otherDsf = models[i].getSchemaField(modelMappings[i].get(dsf.getLOID()));
            if (otherDsf == null) {
                throw new PersistenceException("internal error: could not map schema objects of different databases (2)");
            }
            fld.resolve(models[i].getDatastoreInfo(), otherDsf);
        }
        return fld;
    }


}
