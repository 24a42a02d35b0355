/*
 * Builds and serves the JPA class metadata the bytecode enhancer works from. Construction finds
 * persistence units under a PersistenceUnitPolicy, reads each unit's annotations and orm.xml files
 * into its own repository, and merges those into one shared repository. A lookup takes or creates
 * the class's entry in that repository and, if it is unresolved, reads the class bytes through a
 * ResourceLoader to fill it. An entry is dropped, and null returned, when neither the class nor
 * any superclass is an entity or mapped superclass. A stack of loaders keeps the loader of the
 * class being read on top, and the MetadataManager callbacks resolve related classes through it.
 */
package com.bralevo.jpa.enhancer;

import com.bralevo.jpa.enhancer.asm.util.AsmUtils;
import com.bralevo.jpa.enhancer.exceptions.CannotResolveSinglePersistenceUnitException;
import com.bralevo.jpa.enhancer.metadata.EnhancerMetadataRepository;
import com.bralevo.jpa.enhancer.metadata.MetadataLoader;
import com.bralevo.jpa.enhancer.metadata.reader.BytecodeMetadataReader;
import com.bralevo.jpa.enhancer.metadata.updater.EnhancerMetadataRepositoryUpdater;
import com.bralevo.jpa.enhancer.metadata.updater.EnhancingTimeXmlMetadataRepositoryFilter;
import com.bralevo.jpa.foundation.Pair;
import com.bralevo.jpa.foundation.TernaryBoolean;
import com.bralevo.jpa.foundation.UnableToLoadClassException;
import com.bralevo.jpa.metadata.AccessTypeSource;
import com.bralevo.jpa.metadata.AttributeMetaDataImpl;
import com.bralevo.jpa.metadata.ClassMetaData;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.metadata.ConflictingMetadataException;
import com.bralevo.jpa.metadata.MetadataManager;
import com.bralevo.jpa.metadata.MethodDescriptor;
import com.bralevo.jpa.metadata.reader.api.AttributeMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.AttributeMetadataVisitorAdapter;
import com.bralevo.jpa.metadata.reader.api.ClassMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.ClassMetadataVisitorAdapter;
import com.bralevo.jpa.metadata.reader.api.MetadataRepositoryVisitor;
import com.bralevo.jpa.metadata.reader.xml.OrmXmlMetadataReader;
import com.bralevo.jpa.metadata.reader.xml.PersistenceUnitInfoReader;
import com.bralevo.jpa.metadata.reader.xml.PersistenceUnitInfoXmlReader;
import com.bralevo.jpa.metadata.reader.xml.PersistenceUnitNotFoundException;
import com.bralevo.jpa.metadata.reader.xml.PersistenceXmlLoader;
import com.bralevo.jpa.metadata.reader.xml.PersistenceXmlResourceProcessorAdapter;
import com.bralevo.jpa.metadata.reader.xml.UrlSatelliteXmlLoader;
import com.bralevo.jpa.metadata.reader.xml.BralevoPersistenceUnitInfo;
import com.bralevo.jpa.metadata.updater.ClassMetadataUpdater;
import com.bralevo.jpa.util.ResourceLoader;
import com.bralevo.jpa.util.RuntimeResourceLoader;
import com.bralevo.jpa.util.StreamUtils;
import com.bralevo.jpa.util.WorkInProgress;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.AccessType;
import javax.persistence.PersistenceException;

import org.objectweb.asm.Type;
import org.w3c.dom.Element;

public class EnhancerMetadataLoader implements MetadataLoader {

	/**
	 * Callbacks handed to every repository built here, each resolving through the top of the
	 * loader stack. They dereference repo, so they only work once initRepository has run; isEntity
	 * answers false for a class that was dropped as non-persistent.
	 */
	private final MetadataManager				manager		= new MetadataManager() {

																@Override
																public void resolve(final ClassMetaDataImpl cm) {
																	resolveClassMetaData(cm.getInternalName());
																}

																@Override
																public ClassMetaDataImpl metadata(final String className) {
																	return resolveClassMetaData(AsmUtils.getInternalName(className));
																}

																@Override
																public boolean isEntity(final String className) {
																	final ClassMetaData cmd = resolveClassMetaData(AsmUtils.getInternalName(className));
																	return cmd == null ? false : cmd.isEntity();
																}

															};

	/**
	 * Null until initRepository replaces it with a fresh repository, and every lookup uses it, so
	 * nothing may be resolved before construction finishes.
	 */
	private EnhancerMetadataRepository			repo		= null;

	/**
	 * The bottom entry is the constructor's loader. The byte-reading resolve pushes its own loader
	 * for the length of one read and pops it in a finally block, so peek always gives the loader
	 * of the innermost class being read.
	 */
	private Deque<ResourceLoader>				loaders		= new LinkedList<ResourceLoader>();

	private final PersistenceUnitPolicy			policy;

	/**
	 * When true, a class not yet known to be persistent is read with an UNDEFINED entity flag,
	 * just as under the Lenient policy.
	 */
	private boolean								enhanceUnlistedEntities	= false;

	public EnhancerMetadataLoader() {
		this(RuntimeResourceLoader.newUsingContextClassLoader());
	}

	public EnhancerMetadataLoader(final PersistenceUnitPolicy policy) {
		this(RuntimeResourceLoader.newUsingContextClassLoader(), policy);
	}

	public EnhancerMetadataLoader(final ResourceLoader loader) {
		this(loader, (String[]) null);
	}

	public EnhancerMetadataLoader(final ResourceLoader loader, final String... unitNames) {
		// A null name array selects SinglePersistenceUnit, while any array, even an empty one,
		// selects Strict.
		this(loader, unitNames == null ? PersistenceUnitPolicy.SinglePersistenceUnit : PersistenceUnitPolicy.Strict, false, unitNames);
	}

	public EnhancerMetadataLoader(final ResourceLoader loader, final PersistenceUnitPolicy policy) {
		this(loader, policy, false, (String[]) null);
	}

	/**
	 * The loader is pushed before the units are processed so that any manager callback made during
	 * processing finds a loader to peek. IOExceptions from reading the persistence xmls are
	 * rethrown as PersistenceException.
	 */
	public EnhancerMetadataLoader(final ResourceLoader loader, final PersistenceUnitPolicy policy, boolean enhanceUnlistedEntities, final String... unitNames) {
		this.loaders.push(loader);
		this.policy = policy;
		this.enhanceUnlistedEntities = enhanceUnlistedEntities;
		try {
			initRepository(processPersistenceUnits(unitNames, loader, policy));
		} catch (final IOException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Uses one unit that was already parsed instead of searching for persistence xmls; the policy
	 * is fixed to Strict and enhanceUnlistedEntities keeps its default of false.
	 */
	public EnhancerMetadataLoader(final ResourceLoader loader, final BralevoPersistenceUnitInfo info) {
		this.loaders.push(loader);
		this.policy = PersistenceUnitPolicy.Strict;
		initRepository(Arrays.asList(new BralevoPersistenceUnitInfo[] { info }));
	}

	@Override
	public ClassMetaDataImpl resolveClassMetaData(final String internalName) {
		return resolveClassMetaData(loaders.peek(), internalName);
	}

	@Override
	public ClassMetaDataImpl resolveClassMetaData(final ResourceLoader loader, final String internalName) {
		final String className = AsmUtils.getClassName(internalName);
		final ClassMetaDataImpl cm = produceClassMetadata(className);
		if (cm.isResolved()) {
			return dropIfNotAPersistentClass(cm, className);
		}
		try {
			final InputStream in = loader.getResourceAsStream(AsmUtils.getResourceName(className));
			if (in == null) {
				throw new UnableToLoadClassException(className);
			}
			resolveClassMetaData(loader, cm, StreamUtils.readFullyAndClose(in));
			return dropIfNotAPersistentClass(cm, className);
		} catch (final IOException e) {
			throw new UnableToLoadClassException(className, e);
		}
	}

	@Override
	public ClassMetaDataImpl resolveClassMetaData(final ResourceLoader loader, final String internalName, final byte[] classfileBuffer) {
		final String className = AsmUtils.getClassName(internalName);
		final ClassMetaDataImpl cm = produceClassMetadata(className);
		resolveClassMetaData(loader, cm, classfileBuffer);
		return dropIfNotAPersistentClass(cm, className);
	}

	/**
	 * Keeps a class that inherits persistence. For example, B extends A, where A is a mapped
	 * superclass: B is not persistent itself, but the walk reaches A and B is kept. A class with
	 * no persistent type anywhere in its chain has its entry removed and gets null.
	 */
	private ClassMetaDataImpl dropIfNotAPersistentClass(final ClassMetaDataImpl cm, final String className) {
		if (cm.isEntity() || cm.isMappedSuperclass()) {
			return cm;
		}
		for (ClassMetaDataImpl clazz = cm.getSuperClass(); clazz != null; clazz = clazz.getSuperClass()) {
			if (clazz.isEntity() || clazz.isMappedSuperclass()) {
				return cm;
			}
		}
		repo.dropClassMetadata(className);
		return null;
	}

	protected ClassMetaDataImpl produceClassMetadata(final String className) {
		return repo.produceClassMetadata(className);
	}

	/**
	 * Returning early for a resolved entry means each class's bytes are applied at most once, even
	 * when lookups repeat or nest.
	 */
	protected void resolveClassMetaData(final ResourceLoader loader, final ClassMetaDataImpl cm, final byte[] classfileBuffer) {
		if (cm.isResolved()) {
			return;
		}
		// Pushed so that nested resolution during the read, such as the superclass or attribute
		// types, goes through the loader that supplied this class.
		loaders.push(loader);
		try {
			ClassMetadataVisitor visitor = new ClassMetadataUpdater(cm);
			// metadata-complete classes only take structural information from the bytecode
			if (cm.isMetadataComplete()) {
				ClassMetadataVisitor delegate = visitor;
				// Only the default constructor, the superclass and attribute events are forwarded
				// to the updater here, so a metadata-complete class takes its mapping from XML
				// alone.
				visitor = new ClassMetadataVisitorAdapter() {

					@Override
					public void defaultCtorFound() {
						delegate.defaultCtorFound();
					}

					@Override
					public void superClass(final String superClassName) {
						delegate.superClass(superClassName);
					}

					@Override
					public AttributeMetadataVisitor attribute(final AccessType accessType, final AccessTypeSource source, final String name) {
						final AttributeMetaDataImpl attr = cm.getDeclaredAttribute(name);
						// An attribute the XML did not declare is created only when the bytecode's
						// access type equals the class's access type. For example, in a
						// FIELD-access class a getter reported with PROPERTY access gets null and
						// is ignored.
						if (attr == null) {
							if (accessType != cm.getAccessType()) {
								return null;
							}
							return new AttributeMetadataBytecodeFilter(delegate.attribute(cm.getAccessType(), source, name));
						}
						// A declared attribute is taken from the updater by name, and its bytecode
						// events are filtered the same way.
						final AttributeMetadataVisitor attrDelegate = delegate.attribute(name);
						return attrDelegate == null ? null : new AttributeMetadataBytecodeFilter(attrDelegate);
					}

				};
			}
			final BytecodeMetadataReader reader = new BytecodeMetadataReader(classfileBuffer, loader);
			// TRUE when the metadata already marks the class as entity or mapped superclass,
			// UNDEFINED under Lenient or when unlisted entities are enhanced, and FALSE otherwise.
			TernaryBoolean entity = TernaryBoolean.FALSE;
			if (cm.isEntity() || cm.isMappedSuperclass()) {
				entity = TernaryBoolean.TRUE;
			} else {
				if(policy == PersistenceUnitPolicy.Lenient) {
					entity = TernaryBoolean.UNDEFINED;
				} else if(enhanceUnlistedEntities) {
					entity = TernaryBoolean.UNDEFINED;
				}
			}
			reader.accept(entity, visitor);
			// Consistency is checked only after the read and only for persistent classes, so plain
			// helper classes are never validated.
			if (cm.isEntity() || cm.isMappedSuperclass()) {
				cm.assertConsistency();
			}
		} finally {
			// Popping in finally keeps the stack balanced when reading throws, so a failed class
			// cannot leave its loader on top for later lookups.
			loaders.pop();
		}
	}

	/**
	 * Passes on only the structural events (type, getter, setter, type descriptor) and leaves
	 * mapping detail to the XML.
	 */
	private final class AttributeMetadataBytecodeFilter extends AttributeMetadataVisitorAdapter {

		private final AttributeMetadataVisitor	delegate;

		private AttributeMetadataBytecodeFilter(final AttributeMetadataVisitor delegate) {
			this.delegate = delegate;
		}

		@Override
		public void asmType(final Type type, final boolean ifc) {
			delegate.asmType(type, ifc);
		}

		@Override
		public void getter(final MethodDescriptor getter) {
			delegate.getter(getter);
		}

		@Override
		public void setter(final MethodDescriptor setter) {
			delegate.setter(setter);
		}

		@Override
		public void typeDescriptor(final String typeDescriptor) {
			delegate.typeDescriptor(typeDescriptor);
		}

	}

	@Override
	public ClassMetaDataImpl getClassMetaData(final String className) {
		// Returns only what the repository already holds and never reads class bytes.
		return repo.getClassMetadata(className);
	}

	/**
	 * Each call discards the previous repository and rebuilds it from the given units.
	 */
	public void initRepository(final List<BralevoPersistenceUnitInfo> infos) {
		repo = new EnhancerMetadataRepository(manager);
		try {
			processPersistenceUnitInfos(infos);
		} catch (final IOException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Under Strict, the requested names are passed to the loader as a set, and any names still in
	 * it afterwards are reported as not found. Other policies pass null and accept whatever units
	 * are found. If no unit is found the result is an empty list; otherwise SinglePersistenceUnit
	 * also requires exactly one.
	 */
	private static List<BralevoPersistenceUnitInfo> processPersistenceUnits(String[] unitNames, final ResourceLoader loader, final PersistenceUnitPolicy policy) throws IOException {

		if (unitNames == null) {
			unitNames = new String[0];
		}

		final Set<String> unitNamesSet = PersistenceUnitPolicy.Strict == policy ? new HashSet<String>(Arrays.asList(unitNames)) : null;
		final Pair<URL, Element>[] persistenceUnits = PersistenceXmlLoader.resolvePersistenceUnits(loader, unitNamesSet);

		if (unitNamesSet != null && !unitNamesSet.isEmpty()) {
			throw new PersistenceUnitNotFoundException(unitNamesSet);
		}

		if (persistenceUnits.length == 0) {
			return new ArrayList<BralevoPersistenceUnitInfo>();
		}

		if (policy == PersistenceUnitPolicy.SinglePersistenceUnit) {
			ensureSinglePersistenceUnitConsistency(persistenceUnits);
		}

		// process persistence xmls
		final List<BralevoPersistenceUnitInfo> infos = new ArrayList<BralevoPersistenceUnitInfo>();
		for (final Pair<URL, Element> pair : persistenceUnits) {
			// Each unit's element and the URL of the persistence xml it came from are parsed into
			// a unit info.
			infos.add(new PersistenceUnitInfoXmlReader().parse(pair.y, pair.x));
		}

		return infos;
	}

	/**
	 * Each unit is filled into its own repository, and done is called before the merge so the unit
	 * is complete when merged. A ConflictingMetadataException from the merge is rethrown naming
	 * the unit and its root URL, and the units already merged stay in the shared repository.
	 */
	public void processPersistenceUnitInfos(final List<BralevoPersistenceUnitInfo> infos) throws IOException {
		for (final BralevoPersistenceUnitInfo info : infos) {
			// repo per persistence unit
			final EnhancerMetadataRepository unitRepo = new EnhancerMetadataRepository(manager);

			final MetadataRepositoryVisitor repoVisitor = new EnhancerMetadataRepositoryUpdater(unitRepo);

			// annotation and xml processing
			final EnhancingTimeXmlProcessor xmlProcessor = new EnhancingTimeXmlProcessor(new EnhancingTimeXmlMetadataRepositoryFilter(repoVisitor));

			// Must be set before the unit reader runs, because processOrm resolves orm resource
			// paths against this URL.
			xmlProcessor.setPersistenceXmlRootUrl(info.getPersistenceUnitRootUrl());

			new PersistenceUnitInfoReader(info, xmlProcessor).accept(new EnhancingTimeXmlMetadataRepositoryFilter(repoVisitor));

			// repo built up
			repoVisitor.done();

			// merge into the overall repo
			try {
				repo.merge(unitRepo);
			} catch (final ConflictingMetadataException e) {
				throw new ConflictingMetadataException("Error merging persistence unit " + info.getPersistenceUnitName() + " of " + info.getPersistenceUnitRootUrl()
						+ " to previously processed metadata", e);
			}
		}
	}

	@WorkInProgress
	private static void ensureSinglePersistenceUnitConsistency(final Pair<URL, Element>[] persistenceUnits) {
		if (persistenceUnits.length == 1) {
			return;
		}
		final Map<URL, List<Element>> map = Pair.asHashMap(persistenceUnits);
		if (map.size() > 1) {
			throw new CannotResolveSinglePersistenceUnitException("Multiple persistence xmls detected. " + map.keySet());
		}
		String persistenceUnitNames = "";
		for (final Element persistenceUnitElement : map.values().iterator().next()) {
			if (!persistenceUnitNames.isEmpty()) {
				persistenceUnitNames += ", ";
			}
			persistenceUnitNames += persistenceUnitElement.getAttribute("name");
		}
		throw new CannotResolveSinglePersistenceUnitException("Multiple persistence unit [" + persistenceUnitNames + "] found in " + map.keySet().iterator().next());
	}

	/**
	 * Loads each orm mapping resource relative to the persistence xml root, validated against the
	 * relaxed orm schema, and feeds it to the repository visitor. processOrm answers false when
	 * the resource yields no document.
	 */
	private static class EnhancingTimeXmlProcessor extends PersistenceXmlResourceProcessorAdapter {
		private final MetadataRepositoryVisitor	visitor;

		private URL						url;

		public EnhancingTimeXmlProcessor(final MetadataRepositoryVisitor visitor) {
			this.visitor = visitor;
		}

		@Override
		public boolean processOrm(final String resourcePath) throws IOException {
			final Element orm = new UrlSatelliteXmlLoader().load(url, resourcePath, "xmlschema/orm_2_0_relaxed.xsd", "http://java.sun.com/xml/ns/persistence/orm");
			if (orm == null) {
				return false;
			}
			new OrmXmlMetadataReader(orm).accept(visitor);
			return true;
		}

		public void setPersistenceXmlRootUrl(final URL url) {
			this.url = url;
		}
	}

	/**
	 * Expects internal names with slashes. Matching is by prefix, except for the enhancer info
	 * class, which must match exactly.
	 */
	public static boolean isIgnored(final String className) {
		return className.startsWith("com/bralevo/jpa/annotations/") // annotations and enums
				|| className.startsWith("org/eclipse/") // eclipse related
				|| className.startsWith("junit/") // junit stuff
				|| className.startsWith("java/") // jdk classes
				|| className.startsWith("sun/") // jdk classes
				|| className.startsWith("javax/") // j2ee classes
				|| className.startsWith("com/sun/") // jdk classes
				|| className.startsWith("org/objectweb/asm/") // asm classes
				|| className.equals("com/bralevo/jpa/core/enhancer/VJpaEnhancerInfo"); // enhancer info
	}
}
