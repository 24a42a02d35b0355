package com.bralevo.jpa.metadata;

import com.bralevo.jpa.core.exceptions.IndexOnEmptyAttributeSetException;
import com.bralevo.jpa.core.exceptions.IndexOnIdAttributeException;
import com.bralevo.jpa.core.exceptions.IndexOnVersionAttributeException;
import com.bralevo.jpa.core.exceptions.IndexedAttributeNotFoundException;
import com.bralevo.jpa.core.exceptions.InvalidIndexNameException;
import com.bralevo.jpa.core.exceptions.RuntimeEnhancerException;
import com.bralevo.jpa.spi.EntityReflector;
import com.bralevo.jpa.spi.FailedEnhancement;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.util.SerializationUtil;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Embeddable;
import javax.persistence.EntityListeners;
import javax.persistence.ExcludeDefaultListeners;
import javax.persistence.ExcludeSuperclassListeners;
import javax.persistence.PersistenceException;
import javax.persistence.PostLoad;
import javax.persistence.PostPersist;
import javax.persistence.PostRemove;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;

public class MetaDataUtils {
    
    /**
     * The seven lifecycle events, used as keys of the per-event callback maps.
     */
    private enum Event {
        PREPERSIST, POSTPERSIST,
        PREREMOVE, POSTREMOVE,
        PREUPDATE, POSTUPDATE,
        POSTLOAD
    }

    /**
     * The filter values for matchingType. INTERNAL selects callbacks whose isExternal is false,
     * EXTERNAL those whose isExternal is true.
     */
    private enum CallbackType {
        INTERNAL, EXTERNAL
    }
    
    /**
     * Prepends default listeners defined in the orm.xml to the list of listeners.
     * If exclude default listeners is forced either by the orm.xml or 
     * ExcludeDefaultListeners, then default listeners are not added.
     * 
     * @param cmd
     * @param defaultListeners
     * @param ormEntityListenerMappings
     */
    private static void addDefaultListenersToClass(ClassMetaDataImpl cmd, Map<Event, List<LifecycleCallback>> defaultListeners,
            Map<String, ExternalListenerMapping> ormEntityListenerMappings) {

        ClassMetaDataImpl scmd = cmd.getPersistentSuperClass();
        // A subclass of a class that excludes default listeners is excluded as well, whatever its
        // own mapping or annotations say. This relies on the superclass having been handled
        // earlier in the same pass.
        if (scmd != null && scmd.excludeDefaultListeners) {
            cmd.excludeDefaultListeners = true;
        } else {
            // check orm.xml
            if (ormEntityListenerMappings != null) {
                // The map may be null here. Only the xml entry for this exact class name is
                // consulted.
                ExternalListenerMapping mapping = ormEntityListenerMappings.get(cmd.getQualifiedName());
                if (mapping != null && mapping.isExcludeDefaultListeners()) {
                    cmd.excludeDefaultListeners = true;
                }
            }

            // check annotations
            if (!cmd.excludeDefaultListeners) {
                // Only annotations declared directly on this class are seen. Exclusion passes to
                // subclasses through the superclass flag above.
                if (null != getClassAnnotation(cmd.getRuntimeClass(), ExcludeDefaultListeners.class)) {
                    cmd.excludeDefaultListeners = true;
                }
            }
        }

        // The default map always holds a list for every event, so none of these calls receives
        // null.
        if (!cmd.excludeDefaultListeners) {
            cmd.prependPrePersistCallbacks(defaultListeners.get(Event.PREPERSIST));
            cmd.prependPostPersistCallbacks(defaultListeners.get(Event.POSTPERSIST));
            cmd.prependPreRemoveCallbacks(defaultListeners.get(Event.PREREMOVE));
            cmd.prependPostRemoveCallbacks(defaultListeners.get(Event.POSTREMOVE));
            cmd.prependPreUpdateCallbacks(defaultListeners.get(Event.PREUPDATE));
            cmd.prependPostUpdateCallbacks(defaultListeners.get(Event.POSTUPDATE));
            cmd.prependPostLoadCallbacks(defaultListeners.get(Event.POSTLOAD));
        }
    }

    /**
     * Used to check for annotations in classes
     * @param runtimeClass Class to check
     * @param annotationClass Standard JPA class annotation
     * @return Annotation type found in defined class
     */
    private static Annotation getClassAnnotation(Type runtimeClass, Class<? extends Annotation> annotationClass) {
        // Any Type that is not a Class, such as a parameterized type, yields null. Only declared
        // annotations are scanned, so an annotation on a superclass is never found here, even one
        // marked as inherited.
        if (runtimeClass instanceof Class) {
            Annotation[] annotations = ((Class<?>) runtimeClass).getDeclaredAnnotations();
            for (Annotation annotation : annotations) {
                Class<?> type = annotation.annotationType();
                // Annotation types are compared by identity, so the type must be loaded by the
                // same class loader as the one referenced here.
                if (type == annotationClass) {
                    return annotation;
                }
            }
        }
        return null;
    }

    
    /**
     * Creates and adds external listener callbacks from the list of listeners defined
     * in the orm.xml and in EntityListeners annotation.
     * 
     * @param metaData
     * @param cmd
     * @param ormEntityListenerMappings
     * @param factory
     * @param loader
     */
    private static void addEntityListenersToClass(MetaDataImpl metaData, ClassMetaDataImpl cmd, 
            Map<String, ExternalListenerMapping> ormEntityListenerMappings, LifecycleCallbackFactory factory, ClassLoader loader) {

        // The local lists gather callbacks per event, then each list is prepended as a block,
        // keeping its relative order.
        List<LifecycleCallback> prePersist = new ArrayList<LifecycleCallback>();
        List<LifecycleCallback> postPersist = new ArrayList<LifecycleCallback>();
        List<LifecycleCallback> preRemove = new ArrayList<LifecycleCallback>();
        List<LifecycleCallback> postRemove = new ArrayList<LifecycleCallback>();
        List<LifecycleCallback> preUpdate = new ArrayList<LifecycleCallback>();
        List<LifecycleCallback> postUpdate = new ArrayList<LifecycleCallback>();
        List<LifecycleCallback> postLoad = new ArrayList<LifecycleCallback>();

        // Inherited external callbacks go into the local lists. The declared ones are prepended to
        // the class directly inside the next call, so prepending these lists afterwards puts
        // inherited listeners ahead of declared ones.
        filterAndAddSuperclassExternalEntityListenerCallbacksToLists(cmd, ormEntityListenerMappings.get(cmd.getQualifiedName()), 
                prePersist, postPersist, preRemove, postRemove, preUpdate, postUpdate, postLoad);

        createAndAddDeclaredExternalEntityListenerCallbacksToLists(cmd, ormEntityListenerMappings.get(cmd.getQualifiedName()), 
                factory, prePersist, postPersist, preRemove, postRemove, preUpdate, postUpdate, postLoad, loader);

        cmd.prependPrePersistCallbacks(prePersist);
        cmd.prependPostPersistCallbacks(postPersist);
        cmd.prependPreRemoveCallbacks(preRemove);
        cmd.prependPostRemoveCallbacks(postRemove);
        cmd.prependPreUpdateCallbacks(preUpdate);
        cmd.prependPostUpdateCallbacks(postUpdate);
        cmd.prependPostLoadCallbacks(postLoad);
    }
    
    /**
     * Adds life cycle listeners from orm.xml and from current annotations
     * @param metaData
     * @param ormDefaultEntityListeners
     * @param ormListeningEntitiesMappings
     * @param ormEntityListenerMappings
     * @param factory
     * @param loader
     */
    public static void addLifeCycleListener(MetaDataImpl metaData, 
            List<EntityListener> ormDefaultEntityListeners, Map<String, EntityListener> ormListeningEntitiesMappings,
            Map<String, ExternalListenerMapping> ormEntityListenerMappings, LifecycleCallbackFactory factory,
            ClassLoader loader) {

        // create map with default listeners to be added to each entity
        Map<Event, List<LifecycleCallback>> defaultListeners = null;
        // A null or empty list leaves defaultListeners null, and the default pass is then skipped.
        if (ormDefaultEntityListeners != null) {
            defaultListeners = prepareDefaultEntityListeners(metaData, ormDefaultEntityListeners, factory, loader);
        }
        // Each pass prepends to what earlier passes left, so the pass that runs last ends up
        // first. For each event the final order is: default listeners, then external listeners,
        // then entity callbacks. Example: default D, external E and entity callback C give D, E,
        // C.
        addLifeCycleListenersToClasses(metaData, defaultListeners, ormListeningEntitiesMappings, ormEntityListenerMappings, 
                factory, loader);
    }

    /**
     * Adds entity callbacks, external listener callbacks and default listener callbacks to all classes.
     * 
     * @param metaData
     * @param defaultListeners
     * @param ormListeningEntitiesMappings
     * @param ormEntityListenerMappings
     * @param factory
     * @param loader
     */
    private static void addLifeCycleListenersToClasses(MetaDataImpl metaData,
            Map<Event, List<LifecycleCallback>> defaultListeners, 
            Map<String, EntityListener> ormListeningEntitiesMappings,
            Map<String, ExternalListenerMapping> ormEntityListenerMappings, LifecycleCallbackFactory factory, 
            ClassLoader loader) {

        // The passes below read each class's persistent superclass callbacks and flags. This list
        // must therefore put every superclass ahead of its subclasses, or a subclass would inherit
        // an incomplete set.
        List<ClassMetaDataImpl> md = metaData.getAllClassesSorted();

        // Add callbacks declared on the entity classes themselves
        if (ormListeningEntitiesMappings != null) {
            // Annotated entity callbacks are also only collected when this map is non-null. An
            // empty map is enough to trigger the scan.
            for (ClassMetaDataImpl cmd : md) {
                addListeningEntitiesToClass(cmd, ormListeningEntitiesMappings, factory);
            }
        }
        
        // Add external listeners defined in the xml or with the EntityListeners annotation of each class
        if (ormEntityListenerMappings != null) {
            // This pass is skipped entirely when the map is null, so in that case the
            // EntityListeners annotation is never read either.
            for (ClassMetaDataImpl cmd : md) {
                addEntityListenersToClass(metaData, cmd, ormEntityListenerMappings, factory, loader);
            }
        }

        // Add default listeners (defined in orm.xml)
        if (defaultListeners != null) {
            // Default listeners are added in a separate, final pass. While the external pass runs,
            // no superclass callback is a default one yet. Default callbacks are built with the
            // same factory method as external listener callbacks, so adding them earlier could let
            // a subclass pick them up a second time through its superclass.
            for (ClassMetaDataImpl cmd : md) {
                addDefaultListenersToClass(cmd, defaultListeners, ormEntityListenerMappings);
            }
        }
    }

    /**
     * Adds the callbacks declared on the entity class itself, either mapped in the xml
     * or annotated, together with the inherited entity callbacks that are not overridden.
     * 
     * @param cmd
     * @param ormListeningEntitiesMappings
     * @param factory
     */
    private static void addListeningEntitiesToClass(ClassMetaDataImpl cmd, Map<String, EntityListener> ormListeningEntitiesMappings, 
            LifecycleCallbackFactory factory) {

        List<LifecycleCallback> prePersist = new ArrayList<LifecycleCallback>();
        List<LifecycleCallback> postPersist = new ArrayList<LifecycleCallback>();
        List<LifecycleCallback> preRemove = new ArrayList<LifecycleCallback>();
        List<LifecycleCallback> postRemove = new ArrayList<LifecycleCallback>();
        List<LifecycleCallback> preUpdate = new ArrayList<LifecycleCallback>();
        List<LifecycleCallback> postUpdate = new ArrayList<LifecycleCallback>();
        List<LifecycleCallback> postLoad = new ArrayList<LifecycleCallback>();

        // Inherited callbacks are added before declared ones, so in each event list a superclass
        // callback comes before the subclass's own.
        filterAndAddSuperclassEntityCallbacksToLists(cmd, prePersist, postPersist, preRemove, postRemove, preUpdate, postUpdate, postLoad);

        createAndAddDeclaredEntityCallbacksToLists(cmd, ormListeningEntitiesMappings.get(cmd.getQualifiedName()), factory, 
                prePersist, postPersist, preRemove, postRemove, preUpdate, postUpdate, postLoad);

        cmd.prependPrePersistCallbacks(prePersist);
        cmd.prependPostPersistCallbacks(postPersist);
        cmd.prependPreRemoveCallbacks(preRemove);
        cmd.prependPostRemoveCallbacks(postRemove);
        cmd.prependPreUpdateCallbacks(preUpdate);
        cmd.prependPostUpdateCallbacks(postUpdate);
        cmd.prependPostLoadCallbacks(postLoad);
    }

    /**
     * Throws an exception if the entity callback method does not confirm to the requirements
     * of the JPA specification. The method must comply to the following:
     * <ul>
     * <li>The method must be public, private, protected or package-private and must 
     * not be ({@link Modifier#isStatic static}) or ({@link Modifier#isFinal final}).</li>
     * <li>The method must return {@code void}.</li>
     * <li>The method must not have a {@code throws} clause.</li>
     * </ul>
     * @param method Entity event handling method (callback) to check.
     */
    private static void checkEntityListenerCallbackMethod(Method method) {
        checkModifiers(method);
        checkReturnType(method);
        checkThrowsClause(method);
    }

    /**
     * Throws an exception if the lifecycle callback method does not confirm to the requirements
     * of the JPA specification for non internally declared callbacks.
     * @param clazz Entity class to check against
     * @param callback Lifecycle callback method description
     */
    private static void checkEntityListenerCallbackMethod(Class<?> clazz, EntityListener.CallbackDesc callback) {
        Method method = null;
        try {
            // The security exception is wrapped, so callers only see PersistenceException.
            method = getOneArgumentCallbackMethod(clazz, callback.getMethodName());
        } catch (SecurityException e) {
            throw new PersistenceException(e);
        }
        if (method == null) {
            throw new PersistenceException("Callback method '" + callback.getMethodName() + "' with one non-primitive argument " +
                    "is not declared on class '" + clazz.getName() + "'.");
        }
        checkEntityListenerCallbackMethod(method);
    }

    /**
     * Throws an exception if multiple callback methods are defined internally
     * for the same event.
     * @param clazz Entity class to be checked against
     * @param alreadyFound Defines if callback was already discovered internally
     * @param eventType Type of event to check for
     */
    private static void checkMultipleDefinitions(Class<?> clazz, boolean alreadyFound, Event eventType) {
        // Only annotated methods are counted. An xml mapping for the same event does not count as
        // a second definition.
        if (alreadyFound) {
            throw new PersistenceException("Multiple lifecycle callback methods for the event '" + eventType + "' declared on class '" + clazz.getName() + "'. " + 
                    "A single class must not have more than one lifecycle callback method " +
                    "for the same lifecycle event."
            );
        }
    }

    /**
     * Creates and adds entity callbacks to entity life cycle event lists.
     * @param cmd
     * @param listeningEntityAsEntityListener
     * @param factory
     * @param prePersist
     * @param postPersist
     * @param preRemove
     * @param postRemove
     * @param preUpdate
     * @param postUpdate
     * @param postLoad
     */
    private static void createAndAddDeclaredEntityCallbacksToLists(ClassMetaDataImpl cmd, EntityListener listeningEntityAsEntityListener, 
            LifecycleCallbackFactory factory, 
            List<LifecycleCallback> prePersist, List<LifecycleCallback> postPersist, 
            List<LifecycleCallback> preRemove, List<LifecycleCallback> postRemove, List<LifecycleCallback> preUpdate, 
            List<LifecycleCallback> postUpdate, List<LifecycleCallback> postLoad) {
        
        Class<?> clazz = (Class<?>)cmd.getRuntimeClass();
        // These flags record xml mappings, so that an annotated method for the same event is
        // ignored further down.
        boolean prePersistMappingFound = false;
        boolean postPersistMappingFound = false;
        boolean preRemoveMappingFound = false;
        boolean postRemoveMappingFound = false;
        boolean preUpdateMappingFound = false;
        boolean postUpdateMappingFound = false;
        boolean postLoadMappingFound = false;

        // Create listeners based on entity class meta data
        if (listeningEntityAsEntityListener != null) {
            EntityListener.CallbackDesc prePersistCallback = listeningEntityAsEntityListener.getPrePersist();
            if (prePersistCallback != null) {
                // The xml-named method must be declared on this class itself and take no
                // arguments; otherwise a PersistenceException is thrown.
                checkEntityCallbackMethod(clazz, prePersistCallback);
                prePersist.add(factory.createEntityCallback(clazz, prePersistCallback.getMethodName()));
                prePersistMappingFound = true;
            }

            EntityListener.CallbackDesc postPersistCallback = listeningEntityAsEntityListener.getPostPersist();
            if (postPersistCallback != null) {
                checkEntityCallbackMethod(clazz, postPersistCallback);
                postPersist.add(factory.createEntityCallback(clazz, postPersistCallback.getMethodName()));
                postPersistMappingFound = true;
            }

            EntityListener.CallbackDesc preRemoveCallback = listeningEntityAsEntityListener.getPreRemove();
            if (preRemoveCallback != null) {
                checkEntityCallbackMethod(clazz, preRemoveCallback);
                preRemove.add(factory.createEntityCallback(clazz, preRemoveCallback.getMethodName()));
                preRemoveMappingFound = true;
            }

            EntityListener.CallbackDesc postRemoveCallback = listeningEntityAsEntityListener.getPostRemove();
            if (postRemoveCallback != null) {
                checkEntityCallbackMethod(clazz, postRemoveCallback);
                postRemove.add(factory.createEntityCallback(clazz, postRemoveCallback.getMethodName()));
                postRemoveMappingFound = true;
            }

            EntityListener.CallbackDesc preUpdateCallback = listeningEntityAsEntityListener.getPreUpdate();
            if (preUpdateCallback != null) {
                checkEntityCallbackMethod(clazz, preUpdateCallback);
                preUpdate.add(factory.createEntityCallback(clazz, preUpdateCallback.getMethodName()));
                preUpdateMappingFound = true;
            }

            EntityListener.CallbackDesc postUpdateCallback = listeningEntityAsEntityListener.getPostUpdate();
            if (postUpdateCallback != null) {
                checkEntityCallbackMethod(clazz, postUpdateCallback);
                postUpdate.add(factory.createEntityCallback(clazz, postUpdateCallback.getMethodName()));
                postUpdateMappingFound = true;
            }

            EntityListener.CallbackDesc postLoadCallback = listeningEntityAsEntityListener.getPostLoad();
            if (postLoadCallback != null) {
                checkEntityCallbackMethod(clazz, postLoadCallback);
                postLoad.add(factory.createEntityCallback(clazz, postLoadCallback.getMethodName()));
                postLoadMappingFound = true;
            }
        }

        // Create listeners based on methods annotated with the events annotations
        // Note that there can only be on method for each event annotations
        Method[] methods = clazz.getDeclaredMethods();
        boolean prePersistAnnotationFound = false;
        boolean postPersistAnnotationFound = false;
        boolean preRemoveAnnotationFound = false;
        boolean postRemoveAnnotationFound = false;
        boolean preUpdateAnnotationFound = false;
        boolean postUpdateAnnotationFound = false;
        boolean postLoadAnnotationFound = false;

        // A single method may carry several event annotations, and each is handled on its own.
        // Inherited methods are not scanned here; they arrive through the superclass lists.
        for (Method method : methods) {
            Annotation[] annotations = method.getDeclaredAnnotations();
            for (Annotation annotation : annotations) {
                Class<?> type = annotation.annotationType();
                if (type == PrePersist.class) {
                    checkEntityCallbackMethod(method);
                    // Annotated methods are validated and checked for duplicates even when the xml
                    // mapping wins. Two annotated methods for one event fail whatever the xml
                    // says.
                    checkMultipleDefinitions(clazz, prePersistAnnotationFound, Event.PREPERSIST);
                    // A callback mapped in the xml takes precedence over an annotated method for the same event
                    if (!prePersistMappingFound) {
                        prePersist.add(factory.createEntityCallback(clazz, method.getName()));
                    }
                    prePersistAnnotationFound = true;
                } else if (type == PostPersist.class) {
                    checkEntityCallbackMethod(method);
                    checkMultipleDefinitions(clazz, postPersistAnnotationFound, Event.POSTPERSIST);
                    if (!postPersistMappingFound) {
                        postPersist.add(factory.createEntityCallback(clazz, method.getName()));
                    }
                    postPersistAnnotationFound = true;
                } else if (type == PreRemove.class) {
                    checkEntityCallbackMethod(method);
                    checkMultipleDefinitions(clazz, preRemoveAnnotationFound, Event.PREREMOVE);
                    if (!preRemoveMappingFound) {
                        preRemove.add(factory.createEntityCallback(clazz, method.getName()));
                    }
                    preRemoveAnnotationFound = true;
                } else if (type == PostRemove.class) {
                    checkEntityCallbackMethod(method);
                    checkMultipleDefinitions(clazz, postRemoveAnnotationFound, Event.POSTREMOVE);
                    if (!postRemoveMappingFound) {
                        postRemove.add(factory.createEntityCallback(clazz, method.getName()));
                    }
                    postRemoveAnnotationFound = true;
                } else if (type == PreUpdate.class) {
                    checkEntityCallbackMethod(method);
                    checkMultipleDefinitions(clazz, preUpdateAnnotationFound, Event.PREUPDATE);
                    if (!preUpdateMappingFound) {
                        preUpdate.add(factory.createEntityCallback(clazz, method.getName()));
                    }
                    preUpdateAnnotationFound = true;
                } else if (type == PostUpdate.class) {
                    checkEntityCallbackMethod(method);
                    checkMultipleDefinitions(clazz, postUpdateAnnotationFound, Event.POSTUPDATE);
                    if (!postUpdateMappingFound) {
                        postUpdate.add(factory.createEntityCallback(clazz, method.getName()));
                    }
                    postUpdateAnnotationFound = true;
                } else if (type == PostLoad.class) {
                    checkEntityCallbackMethod(method);
                    checkMultipleDefinitions(clazz, postLoadAnnotationFound, Event.POSTLOAD);
                    if (!postLoadMappingFound) {
                        postLoad.add(factory.createEntityCallback(clazz, method.getName()));
                    }
                    postLoadAnnotationFound = true;
                }
            }
        }
    }

    /**
     * Adds external listener callbacks from the list of listeners defined
     * in the orm.xml and in the EntityListeners annotation of each entity.
     * External listeners defined in xml have priority over those annotated.
     * 
     * @param cmd Entity metadata
     * @param externalListenerMapping Listeners defined in the xml
     * @param factory Listener callbacks factory
     * @param prePersist List of pre persist listener callbacks
     * @param postPersist List of post persist listener callbacks
     * @param preRemove List of pre remove listener callbacks
     * @param postRemove List of post remove listener callbacks
     * @param preUpdate List of pre update listener callbacks
     * @param postUpdate List of post update listener callbacks
     * @param postLoad List of post load callbacks
     * @param loader Class loader used to find listener classes defined in xml
     */
    private static void createAndAddDeclaredExternalEntityListenerCallbacksToLists(ClassMetaDataImpl cmd, 
            ExternalListenerMapping externalListenerMapping, LifecycleCallbackFactory factory, 
            List<LifecycleCallback> prePersist, List<LifecycleCallback> postPersist, List<LifecycleCallback> preRemove, 
            List<LifecycleCallback> postRemove, List<LifecycleCallback> preUpdate, List<LifecycleCallback> postUpdate, 
            List<LifecycleCallback> postLoad, ClassLoader loader) {

        List<EntityListener> listeners;
        // Listeners from the xml fully replace those of the EntityListeners annotation. The
        // annotation is read only when the xml supplies none.
        if (externalListenerMapping != null) {
            listeners = externalListenerMapping.getExternalListeners();
        } else {
            listeners = new ArrayList<EntityListener>();
        }
        
        // Add external listeners defined with the EntityListener(s) annotations
        if (listeners.size() == 0) {
            Annotation annotation = getClassAnnotation(cmd.getRuntimeClass(), EntityListeners.class);
            if (annotation != null) {
                EntityListeners elAnnotation = (EntityListeners)annotation;
                for (Class<?> elClass : elAnnotation.value()) {
                    // A listener built from the annotation carries only a class name and no
                    // callback descriptions. Its callbacks therefore come solely from annotated
                    // methods of the listener class.
                    EntityListener el = new EntityListener();
                    el.setClassName(elClass.getName());
                    listeners.add(el);
                }
            }
        }

        // With no listeners from either source, the class keeps its callbacks unchanged.
        if (listeners.size() == 0) {
            return;
        }
        
        Map<Event, List<LifecycleCallback>> mapping = createEmptyMapping();

        // Callbacks are grouped by event in listener order, so for each event the first listener
        // listed comes first.
        for (EntityListener el : listeners) {
            prepareEntityListener(factory, mapping, el, loader);
        }

        // Add listeners to entity
        if (!cmd.excludeDefaultListeners) {
            cmd.prependPrePersistCallbacks(mapping.get(Event.PREPERSIST));
            cmd.prependPostPersistCallbacks(mapping.get(Event.POSTPERSIST));
            cmd.prependPreRemoveCallbacks(mapping.get(Event.PREREMOVE));
            cmd.prependPostRemoveCallbacks(mapping.get(Event.POSTREMOVE));
            cmd.prependPreUpdateCallbacks(mapping.get(Event.PREUPDATE));
            cmd.prependPostUpdateCallbacks(mapping.get(Event.POSTUPDATE));
            cmd.prependPostLoadCallbacks(mapping.get(Event.POSTLOAD));
        }
    }

    /**
     * Filter inherited entity callback methods that have been overridden by subclasses
     * and add the remaining ones to the appropriate lists for each entity life cycle event.
     * @param cmd Entity metadata
     * @param prePersist List of pre persist listener callbacks
     * @param postPersist List of post persist listener callbacks
     * @param preRemove List of pre remove listener callbacks
     * @param postRemove List of post remove listener callbacks
     * @param preUpdate List of pre update listener callbacks
     * @param postUpdate List of post update listener callbacks
     * @param postLoad List of post load callbacks
     */
    private static void filterAndAddSuperclassEntityCallbacksToLists(ClassMetaDataImpl cmd, List<LifecycleCallback> prePersist, 
            List<LifecycleCallback> postPersist, List<LifecycleCallback> preRemove, 
            List<LifecycleCallback> postRemove, List<LifecycleCallback> preUpdate, List<LifecycleCallback> postUpdate,
            List<LifecycleCallback> postLoad) {

        // Without a persistent superclass nothing is inherited. The superclass arrays already hold
        // what that class inherited, so one level of lookup covers the whole chain.
        ClassMetaDataImpl scmd = cmd.getPersistentSuperClass();
        if (scmd != null) {
            Class<?> clazz = (Class<?>)cmd.getRuntimeClass();
            // Only methods declared on this class can hide an inherited callback. The hiding
            // method does not need to be annotated itself.
            Method[] methods = clazz.getDeclaredMethods();
            filterAndAddSuperclassEntityCallbacksToList(methods, scmd.getPrePersistCallbacks(), prePersist);
            filterAndAddSuperclassEntityCallbacksToList(methods, scmd.getPostPersistCallbacks(), postPersist);
            filterAndAddSuperclassEntityCallbacksToList(methods, scmd.getPreRemoveCallbacks(), preRemove);
            filterAndAddSuperclassEntityCallbacksToList(methods, scmd.getPostRemoveCallbacks(), postRemove);
            filterAndAddSuperclassEntityCallbacksToList(methods, scmd.getPreUpdateCallbacks(), preUpdate);
            filterAndAddSuperclassEntityCallbacksToList(methods, scmd.getPostUpdateCallbacks(), postUpdate);
            filterAndAddSuperclassEntityCallbacksToList(methods, scmd.getPostLoadCallbacks(), postLoad);
        }
    }

    /**
     * Adds the inherited external listener callbacks to the corresponding entity life cycle
     * event lists, unless superclass listeners are excluded by the xml or by the
     * {@code ExcludeSuperclassListeners} annotation.
     * @param cmd Entity metadata
     * @param externalListenerMapping External listeners definitions provided by the xml
     * @param prePersist List of pre persist listener callbacks
     * @param postPersist List of post persist listener callbacks
     * @param preRemove List of pre remove listener callbacks
     * @param postRemove List of post remove listener callbacks
     * @param preUpdate List of pre update listener callbacks
     * @param postUpdate List of post update listener callbacks
     * @param postLoad List of post load callbacks
     */
    private static void filterAndAddSuperclassExternalEntityListenerCallbacksToLists(ClassMetaDataImpl cmd, 
            ExternalListenerMapping externalListenerMapping, List<LifecycleCallback> prePersist, List<LifecycleCallback> postPersist, 
            List<LifecycleCallback> preRemove, List<LifecycleCallback> postRemove, List<LifecycleCallback> preUpdate, List<LifecycleCallback> postUpdate, 
            List<LifecycleCallback> postLoad) {
        
        ClassMetaDataImpl scmd = cmd.getPersistentSuperClass();
        // Without a persistent superclass the lists stay empty.
        if (scmd == null) {
            return;
        }
        
        boolean excludeSuperclassListeners = false;
        
        // The xml flag is checked first. The annotation is consulted only when the xml does not
        // exclude. Exclusion affects only external listeners of superclasses; inherited entity
        // callbacks are handled in the entity pass.
        if (externalListenerMapping != null && externalListenerMapping.isExcludeSuperclassListeners()) {
            excludeSuperclassListeners = true;
        } else {
            if (null != getClassAnnotation(cmd.getRuntimeClass(), ExcludeSuperclassListeners.class)) {
                excludeSuperclassListeners = true;
            }
        }
        
        if (!excludeSuperclassListeners) {
            filterAndAddSuperclassExternalEntityListenerCallbacksToList(scmd.getPrePersistCallbacks(), prePersist);
            filterAndAddSuperclassExternalEntityListenerCallbacksToList(scmd.getPostPersistCallbacks(), postPersist);
            filterAndAddSuperclassExternalEntityListenerCallbacksToList(scmd.getPreRemoveCallbacks(), preRemove);
            filterAndAddSuperclassExternalEntityListenerCallbacksToList(scmd.getPostRemoveCallbacks(), postRemove);
            filterAndAddSuperclassExternalEntityListenerCallbacksToList(scmd.getPreUpdateCallbacks(), preUpdate);
            filterAndAddSuperclassExternalEntityListenerCallbacksToList(scmd.getPostUpdateCallbacks(), postUpdate);
            filterAndAddSuperclassExternalEntityListenerCallbacksToList(scmd.getPostLoadCallbacks(), postLoad);
        }
    }

    public static void setCascadeAttributes(ClassMetaDataImpl cmd) {
        int cascBits = 0;
        // This reads the full array, so inherited attributes are included only once
        // setInheritedAttributes has filled it. The same holds for the collection, date and
        // eager-fetch lists.
        AttributeMetaDataImpl[] allAttributes = cmd.getAllAttributesArray();
        ArrayList<AttributeMetaDataImpl> persistList = new ArrayList<AttributeMetaDataImpl>();
        ArrayList<AttributeMetaDataImpl> removeList = new ArrayList<AttributeMetaDataImpl>();
        ArrayList<AttributeMetaDataImpl> detachList = new ArrayList<AttributeMetaDataImpl>();
        ArrayList<AttributeMetaDataImpl> refreshList = new ArrayList<AttributeMetaDataImpl>();
        ArrayList<AttributeMetaDataImpl> mergeList = new ArrayList<AttributeMetaDataImpl>();
        for (AttributeMetaDataImpl amd : allAttributes) {
            // cascBits is the union of all bitmaps. Example: an attribute with 1|16 = 17 and
            // another with 2 give 19, and the first attribute lands in both the persist and merge
            // lists.
            cascBits |= amd.getCascadeBitmap();
            // cascade bits: persist 1, remove 2, refresh 4, detach 8, merge 16
            if (amd.isCascade(1)) {
                persistList.add(amd);
            }
            if (amd.isCascade(2)) {
                removeList.add(amd);
            }
            if (amd.isCascade(8)) {
                detachList.add(amd);
            }
            if (amd.isCascade(4)) {
                refreshList.add(amd);
            }
            if (amd.isCascade(16)) {
                mergeList.add(amd);
            }
        }
        cmd.setExistingCascadeTypes(cascBits);
        cmd.setCascadePersistAttributes(persistList.toArray(new AttributeMetaDataImpl[persistList.size()]));
        cmd.setCascadeRemoveAttributes(removeList.toArray(new AttributeMetaDataImpl[removeList.size()]));
        cmd.setCascadeDetachAttributes(detachList.toArray(new AttributeMetaDataImpl[detachList.size()]));
        cmd.setCascadeRefreshAttributes(refreshList.toArray(new AttributeMetaDataImpl[refreshList.size()]));
        cmd.setCascadeMergeAttributes(mergeList.toArray(new AttributeMetaDataImpl[mergeList.size()]));
    }

    public static void setCollectionMapAndDateAttributes(ClassMetaDataImpl cmd) {
        AttributeMetaDataImpl[] allAttributes = cmd.getAllAttributesArray();
        ArrayList<AttributeMetaDataImpl> collectionAttributes = new ArrayList<AttributeMetaDataImpl>();
        ArrayList<AttributeMetaDataImpl> mapAttributes= new ArrayList<AttributeMetaDataImpl>();
        ArrayList<AttributeMetaDataImpl> dateAttributes = new ArrayList<AttributeMetaDataImpl>();
        for (AttributeMetaDataImpl amd : allAttributes) {
            if (amd.getCategory() == AttributeMetaData.Category.COLLECTION_REFERENCES 
                    || amd.getCategory() == AttributeMetaData.Category.COLLECTION_PRIMITIVES) {
                collectionAttributes.add(amd);
            } else if (amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_PRIMITIVE
                    || amd.getCategory() == AttributeMetaData.Category.MAP_PRIMITIVE_REFERENCE
                    || amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_PRIMITIVE
                    || amd.getCategory() == AttributeMetaData.Category.MAP_REFERENCE_REFERENCE) {
                mapAttributes.add(amd);
            } else if (amd.getCategory() == AttributeMetaData.Category.PRIMITIVE
                    || amd.getCategory() == AttributeMetaData.Category.ARRAY_PRIMITIVES) {
                if (amd.isDate()) {
                    dateAttributes.add(amd);
                }
            }
        }
        cmd.setCollectionAttributes(collectionAttributes.toArray(new AttributeMetaDataImpl[collectionAttributes.size()]));
        cmd.setMapAttributes(mapAttributes.toArray(new AttributeMetaDataImpl[mapAttributes.size()]));
        cmd.setDateAttributes(dateAttributes.toArray(new AttributeMetaDataImpl[dateAttributes.size()]));
    }

    public static void setEagerFetchAttributes(ClassMetaDataImpl cmd) {
        AttributeMetaDataImpl[] allAttributes = cmd.getAllAttributesArray();
        ArrayList<AttributeMetaDataImpl> eagerFetchList = new ArrayList<AttributeMetaDataImpl>();
        for (AttributeMetaDataImpl amd : allAttributes) {
            if (amd.isEagerFetch()) {
                eagerFetchList.add(amd);
            }
        }
        cmd.setEagerFetchAttributes(eagerFetchList.toArray(new AttributeMetaDataImpl[eagerFetchList.size()]));
    }

    public static void setInheritedAttributes(ClassMetaDataImpl cmd) {
        int inheritedAttributes = 0;
        int declaredAttributes = cmd.getDeclaredAttributes().length;

        // Recursively set attributes of superclasses
        ClassMetaDataImpl superCmd = cmd.getPersistentSuperClass();
        if (superCmd == null) {
            // A root class uses its declared array as the full array.
            cmd.setAllAttributesArray(cmd.getDeclaredAttributes());
        } else {
            // The whole superclass chain is rebuilt on every call, so the result does not depend
            // on the order in which classes are visited.
            setInheritedAttributes(superCmd);
            inheritedAttributes = superCmd.getAllAttributesArray().length;
            // Inherited attributes come first, declared ones after. Example: a superclass with 3
            // attributes in total and a subclass declaring 2 give an array of 5.
            AttributeMetaDataImpl[] allAttributes = new AttributeMetaDataImpl[inheritedAttributes + declaredAttributes];
            System.arraycopy(superCmd.getAllAttributesArray(), 0, allAttributes, 0, inheritedAttributes);
            System.arraycopy(cmd.getDeclaredAttributes(), 0, allAttributes, inheritedAttributes, declaredAttributes); 
            cmd.setAllAttributesArray(allAttributes);
        }

        AttributeMetaDataImpl[] attributes = cmd.getDeclaredAttributes(); 
        for (int i = 0; i < declaredAttributes; i++) {
            // Absolute numbers continue after the inherited ones. In the example above the two
            // declared attributes get 3 and 4; a root class numbers from 0.
            attributes[i].setAbsAttrNo(inheritedAttributes + i);
        }
    }
    
    /**
     * Listener instances keyed by class name. The map is filled lazily by
     * getEntityListenerInstance and never cleared here.
     */
    private static Map<String, Object> entityListenerInstances = new HashMap<String, Object>();
    
    private static void checkEntityCallbackMethod(Class<?> clazz, EntityListener.CallbackDesc callback) {
        Method method = null;
        try {
            // The lookup uses an empty parameter list, so a method of that name that takes
            // arguments is not found, and the NoSuchMethodException is wrapped.
            method = clazz.getDeclaredMethod(callback.getMethodName());
        } catch (SecurityException e) {
            throw new PersistenceException(e);
        } catch (NoSuchMethodException e) {
            throw new PersistenceException(e);
        }
        checkModifiers(method);
        checkReturnType(method);
        checkThrowsClause(method);
    }
    
    /**
     * Entity callbacks found by annotation must also take no parameters. The xml path gets the
     * same effect from its lookup.
     */
    private static void checkEntityCallbackMethod(Method method) {
        checkModifiers(method);
        checkReturnType(method);
        checkInputParameters(method);
        checkThrowsClause(method);
    }
    
    private static void checkIndex(IndexMetaData index, int indexNumber, ClassMetaDataImpl ci) {
        String name = index.getName();
        // indexNumber is the zero-based position of the index in the class's collection. It
        // identifies an index that has no name.
        if (name == null || name.isEmpty()) {
            throw new InvalidIndexNameException(ci.getQualifiedName(), indexNumber);
        } else {
            String[] attributes = index.getAttributeNames();
            // Null and empty attribute lists are both rejected.
            if (attributes == null || attributes.length == 0) {
                throw new IndexOnEmptyAttributeSetException(ci.getQualifiedName(), name);
            }
            
            AttributeMetaDataImpl eamd = null;
            AttributeMetaDataImpl idmd = ci.getIdAttribute();
            AttributeMetaDataImpl vamd = ci.getVersionAttribute();
            boolean isIdAttribute = false;
            boolean isVersionAttribute = false;
            boolean attributeExists = false;
            for (int i = 0; i < attributes.length; i++) {
                String attribute = attributes[i];
                eamd = ci.getAttribute(attribute);
                
                // An attribute counts as the id only when its name matches and the lookup finds
                // either nothing or the id itself. A different attribute that shares the name is
                // not taken for the id.
                isIdAttribute = (idmd != null && idmd.getName().equals(attribute)) && (eamd == null || eamd == idmd);
                isVersionAttribute = (vamd != null && vamd.getName().equals(attribute)) && (eamd == null || eamd == vamd);
                attributeExists = eamd != null;
                
                // Id and version are tested before existence, so naming either one is reported as
                // such even when getAttribute does not return it. The first failing attribute ends
                // the check.
                if (isIdAttribute) {
                    throw new IndexOnIdAttributeException(ci.getQualifiedName(), name);
                } else if (isVersionAttribute) {
                    throw new IndexOnVersionAttributeException(ci.getQualifiedName(), name);
                } else if (!attributeExists) {
                    throw new IndexedAttributeNotFoundException(ci.getQualifiedName(), name, attribute);
                }
            }
        }
    }

    /**
     * Check if indexes define in java code are valid
     * @param cmd
     */
    public static void checkIndexes(ClassMetaDataImpl cmd) {
        Collection<IndexMetaData> indexes = cmd.getIndexes();
        // With no collection there is nothing to check; an empty collection passes as well.
        if (indexes == null) {
            return;
        }
        
        int indexNumber = 0;
        for (IndexMetaData index : indexes) {
            checkIndex(index, indexNumber, cmd);
            indexNumber++;
        }
    }
    
    /**
     * Throws an exception if the entity callback method takes input parameters.
     * @param method Method to check
     */
    private static void checkInputParameters(Method method) {
        if (method.getParameterTypes().length != 0) {
            throw new PersistenceException(
                    "Callback method '" + method.getName() + "' defined on class '" + method.getDeclaringClass().getName() + "' " + 
                    "takes input parameters. Callback methods defined on entity classes" + 
                    " must not take input parameters."
            );
        }
    }

    /**
     * Throws an exception if the entity callback method accessibility does not match one of:
     * <ul>
     * <li>it is not static</li>
     * <li>it is not final</li>
     * </ul>
     * @param method Entity event handling method (callback) to check.
     */
    private static void checkModifiers(Method method) {
        int modifier = method.getModifiers();
        if (Modifier.isStatic(modifier)) {
            throw new PersistenceException(
                    "Callback method '" + method.getName() + "' defined on class '" + method.getDeclaringClass().getName() + "' " + 
                    "is static. Callback methods must not be static."
            );
        }
        if (Modifier.isFinal(modifier)) {
            throw new PersistenceException(
                    "Callback method '" + method.getName() + "' defined on class '" + method.getDeclaringClass().getName() + "' " + 
                    "is final. Callback methods must not be final."
            );
        }
    }

    /**
     * Throws an exception if the entity callback method does not have an allowable return type.
     * The return type of the method must be {@code void}.
     * @param method Entity event handling method (callback) to check.
     */
    private static void checkReturnType(Method method) {
        // Void.TYPE is the class of primitive void; a method returning the wrapper Void does not
        // pass.
        if (!method.getReturnType().equals(Void.TYPE)) {
            throw new PersistenceException(
                    "Callback method '" + method.getName() + "' defined on class '" + method.getDeclaringClass().getName() + "' " + 
                    "has a return type different from 'void'. Callback methods must" +
                    " have a return type of 'void'."
            );
        }
    }

    /**
     * Throws an exception if the entity callback method has a {@code throws} clause.
     * @param method Entity event handling method (callback) to check.
     */
    private static void checkThrowsClause(Method method) {
        if (method.getExceptionTypes().length != 0) {
            throw new PersistenceException("Callback method '" + method.getName() + "' defined on class '" + method.getDeclaringClass().getName() + "' " + 
                    "includes a throws clause. Callback methods must not include throws clauses."
            );
        }
    }
    
    /**
     * Filters out those methods of a superclass callback methods that have 
     * been overridden by subclass methods with the same name and no
     * arguments (just as described in the JPA specification) and adds
     * the remaining superclass methods to the given list.
     * @param subclassMethods Subclass methods
     * @param superclassCallbacks Superclass callbacks
     * @param classCallbacks List of remaining callbacks that are 
     * inherited by the subclass.
     */
    private static void filterAndAddSuperclassEntityCallbacksToList(Method[] subclassMethods, 
                                                            LifecycleCallback[] superclassCallbacks, 
                                                            List<LifecycleCallback> classCallbacks) {
        if (superclassCallbacks != null) {
            for (LifecycleCallback superclassCallback : superclassCallbacks) {
                // External callbacks are left to the external pass, so they are not added twice.
                if (matchingType(superclassCallback, CallbackType.INTERNAL)) {
                    if (!isOverriddenBySubclassMethod(subclassMethods, superclassCallback.getTargetMethod())) {
                        classCallbacks.add(superclassCallback);
                    }
                }
            }
        }
    }

    /**
     * Adds the external listener callbacks among the given superclass callbacks to the given list.
     * @param superclassCallbacks Superclass callbacks
     * @param classCallbacks List of remaining callbacks that are inherited by the subclass.
     */
    private static void filterAndAddSuperclassExternalEntityListenerCallbacksToList(LifecycleCallback[] superclassCallbacks, 
                                                            List<LifecycleCallback> classCallbacks) {
        if (superclassCallbacks != null) {
            for (LifecycleCallback superclassCallback : superclassCallbacks) {
                if (matchingType(superclassCallback, CallbackType.EXTERNAL)) {
                    classCallbacks.add(superclassCallback);
                }
            }
        }
    }

    /**
     * Checks if the callback type matches the type defined by the filter
     * @param callback The callback to test
     * @param typeFilter Defining the type of the callback
     * @return True if the callback if of the same type as the filter type
     */
    private static boolean matchingType(LifecycleCallback callback, CallbackType typeFilter) {
        // Every callback matches exactly one of the two filters. The entity pass and the external
        // pass therefore split a superclass's callbacks without overlap.
        return (callback.isExternal() && typeFilter == CallbackType.EXTERNAL) || 
                (!callback.isExternal() && typeFilter == CallbackType.INTERNAL);
    }

    /**
     * Returns an instance of the specified entity listener class.
     * @param el Entity listener description
     * @param loader Class loader to use to load the listener class
     * @return Entity listener instance
     */
    private static Object getEntityListenerInstance(EntityListener el, ClassLoader loader) {
        // Instances are cached by class name only, across every call of this class. The first
        // loader to resolve a name decides which instance later calls get.
        Object listenerInstance = entityListenerInstances.get(el.getClassName());
        if (listenerInstance == null) {
            try {
                // The listener class is initialized and needs an accessible no-argument
                // constructor. Any failure is wrapped in a PersistenceException and nothing is
                // cached, so a later call tries again.
                Class<?> listenerClass = Class.forName(el.getClassName(), true, loader);
                listenerInstance = listenerClass.newInstance();
                entityListenerInstances.put(el.getClassName(), listenerInstance);
            } catch (Exception exc) {
                throw new PersistenceException("Problem while creating instance for lifecycle listener: " + el.getClassName(), exc);
            }
        }
        return listenerInstance;
    }

    /**
     * Returns a boolean which indicates if the given superclass method is 
     * overridden by one of the subclass methods that are supplied. 
     * @param subclassMethods Subclass methods
     * @param superclassMethod Superclass method
     * @return {@code true} iff the method is overridden, {@code false} if not.
     */
    private static boolean isOverriddenBySubclassMethod(Method[] subclassMethods, Method superclassMethod) {
        for (Method subclassMethod : subclassMethods) {
            // Matching is by name and zero parameters only. Example: a superclass callback init()
            // is dropped if the subclass declares any init() with no arguments, while init(String)
            // does not hide it.
            if ((subclassMethod.getName().equals(superclassMethod.getName())) && (subclassMethod.getParameterTypes().length == 0)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Creates the callbacks of the default listeners, grouped by life cycle event.
     * 
     * @param ormDefaultEntityListeners List of default listeners defined in the orm.xml
     * @param factory LifeCycle factory
     * @param loader Classloader
     * @return Map with default listeners for prepersist, postpersist, etc, or {@code null} if there are none
     */
    private static Map<Event, List<LifecycleCallback>> prepareDefaultEntityListeners(MetaDataImpl metaData, 
            List<EntityListener> ormDefaultEntityListeners, LifecycleCallbackFactory factory, ClassLoader loader) {

        // An empty list counts as none, which makes the caller skip the default pass altogether.
        if (ormDefaultEntityListeners.size() == 0) {
            return null;
        }

        // Every event gets a list even when no listener uses it, so lookups by event never return
        // null.
        Map<Event, List<LifecycleCallback>> mapping = createEmptyMapping();

        for (EntityListener el : ormDefaultEntityListeners) {
            prepareEntityListener(factory, mapping, el, loader);
        }
        return mapping;
    }

    /**
     * Create mapping instance with empty lists for each event
     * 
     * @return mapping instance
     */
    private static Map<Event, List<LifecycleCallback>> createEmptyMapping() {
        Map<Event, List<LifecycleCallback>> mapping = new HashMap<Event, List<LifecycleCallback>>();
        for (Event e : Event.values()) {
            mapping.put(e, new ArrayList<LifecycleCallback>());
        }
        return mapping;
    }

    private static void prepareEntityListener(LifecycleCallbackFactory factory, Map<Event, List<LifecycleCallback>> mapping, 
            EntityListener el,
            ClassLoader loader) {

        // One shared instance per listener class name serves every entity that uses that listener.
        Object listenerInstance = getEntityListenerInstance(el, loader);
        Class<?> listenerClass = listenerInstance.getClass();
        
        // Xml-described callbacks are added before annotated ones. Within one listener, each event
        // gets at most one callback from either source.
        EntityListener.CallbackDesc prePersistCallback = el.getPrePersist();
        if (prePersistCallback != null) {
            // Listener callbacks named in the xml must be declared on the listener class with
            // exactly one non-primitive parameter.
            checkEntityListenerCallbackMethod(listenerClass, prePersistCallback);
            mapping.get(Event.PREPERSIST).add(factory.createEntityListenerCallback(listenerInstance, prePersistCallback.getMethodName()));
        }
        EntityListener.CallbackDesc postPersistCallback = el.getPostPersist();
        if (postPersistCallback != null) {
            checkEntityListenerCallbackMethod(listenerClass, postPersistCallback);
            mapping.get(Event.POSTPERSIST).add(factory.createEntityListenerCallback(listenerInstance, postPersistCallback.getMethodName()));
        }
        EntityListener.CallbackDesc preRemoveCallback = el.getPreRemove();
        if (preRemoveCallback != null) {
            checkEntityListenerCallbackMethod(listenerClass, preRemoveCallback);
            mapping.get(Event.PREREMOVE).add(factory.createEntityListenerCallback(listenerInstance, preRemoveCallback.getMethodName()));
        }
        EntityListener.CallbackDesc postRemoveCallback = el.getPostRemove();
        if (postRemoveCallback != null) {
            checkEntityListenerCallbackMethod(listenerClass, postRemoveCallback);
            mapping.get(Event.POSTREMOVE).add(factory.createEntityListenerCallback(listenerInstance, postRemoveCallback.getMethodName()));
        }
        EntityListener.CallbackDesc preUpdateCallback = el.getPreUpdate();
        if (preUpdateCallback != null) {
            checkEntityListenerCallbackMethod(listenerClass, preUpdateCallback);
            mapping.get(Event.PREUPDATE).add(factory.createEntityListenerCallback(listenerInstance, preUpdateCallback.getMethodName()));
        }
        EntityListener.CallbackDesc postUpdateCallback = el.getPostUpdate();
        if (postUpdateCallback != null) {
            checkEntityListenerCallbackMethod(listenerClass, postUpdateCallback);
            mapping.get(Event.POSTUPDATE).add(factory.createEntityListenerCallback(listenerInstance, postUpdateCallback.getMethodName()));
        }
        EntityListener.CallbackDesc postLoadCallback = el.getPostLoad();
        if (postLoadCallback != null) {
            checkEntityListenerCallbackMethod(listenerClass, postLoadCallback);
            mapping.get(Event.POSTLOAD).add(factory.createEntityListenerCallback(listenerInstance, postLoadCallback.getMethodName()));
        }

        // Create listeners based on annotations
        Method[] methods = listenerClass.getDeclaredMethods();
        boolean prePersistAnnotationFound = false;
        boolean postPersistAnnotationFound = false;
        boolean preRemoveAnnotationFound = false;
        boolean postRemoveAnnotationFound = false;
        boolean preUpdateAnnotationFound = false;
        boolean postUpdateAnnotationFound = false;
        boolean postLoadAnnotationFound = false;

        for (Method method : methods) {
            Annotation[] annotations = method.getDeclaredAnnotations();
            for (Annotation annotation : annotations) {
                Class<?> type = annotation.annotationType();
                if (type == PrePersist.class) {
                    // As with entity callbacks, an xml description for an event wins over an
                    // annotated method. Annotated methods are still validated and checked for
                    // duplicates.
                    checkEntityListenerCallbackMethod(method);
                    checkMultipleDefinitions(listenerClass, prePersistAnnotationFound, Event.PREPERSIST);
                    // A callback mapped in the xml takes precedence over an annotated method for the same event
                    if (prePersistCallback == null) {
                        mapping.get(Event.PREPERSIST).add(factory.createEntityListenerCallback(listenerInstance, method.getName()));
                    }
                    prePersistAnnotationFound = true;
                } else if (type == PostPersist.class) {
                    checkEntityListenerCallbackMethod(method);
                    checkMultipleDefinitions(listenerClass, postPersistAnnotationFound, Event.POSTPERSIST);
                    if (postPersistCallback == null) {
                        mapping.get(Event.POSTPERSIST).add(factory.createEntityListenerCallback(listenerInstance, method.getName()));
                    }
                    postPersistAnnotationFound = true;
                } else if (type == PreRemove.class) {
                    checkEntityListenerCallbackMethod(method);
                    checkMultipleDefinitions(listenerClass, preRemoveAnnotationFound, Event.PREREMOVE);
                    if (preRemoveCallback == null) {
                        mapping.get(Event.PREREMOVE).add(factory.createEntityListenerCallback(listenerInstance, method.getName()));
                    }
                    preRemoveAnnotationFound = true;
                } else if (type == PostRemove.class) {
                    checkEntityListenerCallbackMethod(method);
                    checkMultipleDefinitions(listenerClass, postRemoveAnnotationFound, Event.POSTREMOVE);
                    if (postRemoveCallback == null) {
                        mapping.get(Event.POSTREMOVE).add(factory.createEntityListenerCallback(listenerInstance, method.getName()));
                    }
                    postRemoveAnnotationFound = true;
                } else if (type == PreUpdate.class) {
                    checkEntityListenerCallbackMethod(method);
                    checkMultipleDefinitions(listenerClass, preUpdateAnnotationFound, Event.PREUPDATE);
                    if (preUpdateCallback == null) {
                        mapping.get(Event.PREUPDATE).add(factory.createEntityListenerCallback(listenerInstance, method.getName()));
                    }
                    preUpdateAnnotationFound = true;
                } else if (type == PostUpdate.class) {
                    checkEntityListenerCallbackMethod(method);
                    checkMultipleDefinitions(listenerClass, postUpdateAnnotationFound, Event.POSTUPDATE);
                    if (postUpdateCallback == null) {
                        mapping.get(Event.POSTUPDATE).add(factory.createEntityListenerCallback(listenerInstance, method.getName()));
                    }
                    postUpdateAnnotationFound = true;
                } else if (type == PostLoad.class) {
                    checkEntityListenerCallbackMethod(method);
                    checkMultipleDefinitions(listenerClass, postLoadAnnotationFound, Event.POSTLOAD);
                    if (postLoadCallback == null) {
                        mapping.get(Event.POSTLOAD).add(factory.createEntityListenerCallback(listenerInstance, method.getName()));
                    }
                    postLoadAnnotationFound = true;
                }
            }
        }
    }

    /**
     * Find the callback method with one non-primitive argument declared on the given class
     * @param clazz Class to search
     * @param methodName Method to find
     * @return Method defined, or {@code null} if there is none
     */
    public static Method getOneArgumentCallbackMethod(Class<?> clazz, String methodName) {
        Method mtd = null;
        Method[] declMethods = clazz.getDeclaredMethods();
        for (int i = 0; i < declMethods.length; i++) {
            // Overloads with another parameter count or a primitive parameter are ignored.
            // Example: with foo(Object) and foo(int), foo(Object) is chosen; with foo(Object) and
            // foo(String), an exception is thrown.
            if (declMethods[i].getName().equals(methodName) && (declMethods[i].getParameterTypes().length == 1)) {
                Class<?> parameter = declMethods[i].getParameterTypes()[0];
                if (!parameter.isPrimitive()) {
                    if (mtd != null) {
                        throw new PersistenceException("Two or more one-argument methods defined which match listener description: " + methodName);
                    }
                    mtd = declMethods[i];
                }
            }
        }
        
        // The result is null when no declared method matches. Inherited methods are never
        // considered.
        return mtd;
    }

    public static void throwIfNotPersistenceCapable(Class<?> candidate) throws IOException, ClassNotFoundException, 
            IllegalAccessException, InvocationTargetException {
    
        // The failed-enhancement check runs first, so the stored cause is reported instead of the
        // generic message below.
        Exception enhancerException = MetaDataUtils.getSerializedException(candidate);
        if (enhancerException != null) {
            throw new RuntimeEnhancerException("Class '" + candidate.getName() + "' has not been enhanced", enhancerException);
        }
        if (!PersistenceCapable.class.isAssignableFrom(candidate)) {
            throw new RuntimeEnhancerException("Class '" + candidate.getName() + 
                    "' has not been enhanced, detailed diagnostics is not available" +
                    " - make sure, that the @Entity annotation is used and the " +
                    "class is listed in persistence.xml (for J2SE environments) and that the enhancer agent is enabled in the JVM args", null);
        }
    }

    /**
     * Returns true if the given class is an embeddable class, that is it is annotated with the {@link Embeddable}
     * annotation.
     * @param candidate Class to be checked
     * @return {@code true} iff the class is embeddable.
     */
    public static boolean isEmbeddable(Class<?> candidate) {
        // Only the class's own annotation counts. An embeddable superclass does not make a
        // subclass embeddable here.
        return getClassAnnotation(candidate, Embeddable.class) != null;
    }
    
    public static Exception getSerializedException(Class<?> candidate) {
        // check if the class is a subclass of the type used for marking "broken" enhancement
        if (!FailedEnhancement.class.isAssignableFrom(candidate)) {
            return null;
        }
        
        // retrieve and deserialize the underlying exception
        Exception enhancerException = null;
        try {
            // The stored exception is read through a static method found by name on the candidate
            // and decoded from a string. Any failure leaves the result null, and the caller then
            // applies only the PersistenceCapable test.
            Method method = candidate.getDeclaredMethod(EntityReflector.GET_SERIALIZED_EXCEPTION);
            enhancerException = (Exception)SerializationUtil.deserializeFromString((String) method.invoke(null));
        } catch (Exception e) {
            // failures while retrieving the exception are ignored
        }
        return enhancerException;
    }
    
    /**
     * Some attributes are handled specially, thus should be excluded from the 
     * duplicated handling at some other places (e.g. in index manager or onBeforeSave).
     * This method defines a gateway for that.
     * @param attr Attribute to test
     * @return {@code true} iff the attribute is handled natively some other place
     * else
     */
    public static boolean duplicationHandledSpecialized(AttributeMetaData attr) {
        // A null attribute counts as handled, so callers skip it without a separate null check.
        return attr == null || attr.isTransient() || attr.isId() || attr.isVersion();
    }
    
}
