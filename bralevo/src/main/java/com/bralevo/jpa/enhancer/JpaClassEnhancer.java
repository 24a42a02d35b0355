/*
 * Rewrites the bytes of persistent classes as they are loaded. enhance returns null, meaning leave
 * the class unchanged, for classes that are bypassed, ignored, already enhanced or not persistent.
 * Any other class has its attribute names checked and is run through a chain of ASM visitors into
 * a ClassWriter. Frame computation looks up superclasses through the ResourceLoader. With the
 * verify system property set, the chain is also checked and the output is verified afterwards.
 */
package com.bralevo.jpa.enhancer;

import com.bralevo.jpa.core.enhancer.VJpaEnhancerInfo;
import com.bralevo.jpa.enhancer.asm.FieldDeclarationClassVisitor;
import com.bralevo.jpa.enhancer.asm.FieldInterceptorsClassVisitor;
import com.bralevo.jpa.enhancer.asm.PersistenceCapableEnhancer;
import com.bralevo.jpa.enhancer.asm.TopLevelPersistenceCapableEnhancer;
import com.bralevo.jpa.enhancer.asm.util.AnnotationVisitorModel;
import com.bralevo.jpa.enhancer.asm.util.AsmUtils;
import com.bralevo.jpa.enhancer.asm.util.EmptyClassVisitor;
import com.bralevo.jpa.enhancer.exceptions.ClassEnhancedWithOldEnhancerException;
import com.bralevo.jpa.enhancer.exceptions.MissingIdException;
import com.bralevo.jpa.enhancer.metadata.MetadataLoader;
import com.bralevo.jpa.foundation.ByRef;
import com.bralevo.jpa.foundation.UnableToLoadClassException;
import com.bralevo.jpa.metadata.AttributeNameChecker;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.util.ResourceLoader;
import com.bralevo.jpa.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.SerialVersionUIDAdder;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.util.CheckClassAdapter;

public class JpaClassEnhancer {

	/**
	 * A static switch shared by every instance; while true, enhance returns null for every class.
	 */
	public static boolean		bypass							= false;

	private final MetadataLoader	metadataLoader;
	/**
	 * Read once when the class initialises, and only the exact string "true" turns it on.
	 */
	public static final boolean	CHECK_GENERATED_BYTECODE	= "true".equals(System.getProperty("bralevo.jpa.enhancer.verify", "false"));

	public JpaClassEnhancer(final ResourceLoader loader) {
		metadataLoader = new EnhancerMetadataLoader(loader);
	}

	public JpaClassEnhancer(final MetadataLoader loader) {
		metadataLoader = loader;
	}

	/**
	 * A null loader also skips enhancement. The same ClassReader serves both the enhanced-check
	 * and the rewrite, so the bytes are parsed once.
	 */
	public byte[] enhance(final ResourceLoader loader, final String className, final byte[] classfileBuffer) {
		if (bypass || loader == null || EnhancerMetadataLoader.isIgnored(className)) {
			return null;
		}
		final ClassReader reader = new ClassReader(classfileBuffer);
		if (isEnhanced(reader)) {
			return null;
		}
		final ClassMetaDataImpl ci = metadataLoader.resolveClassMetaData(loader, AsmUtils.getClassName(className), classfileBuffer);
		if ((ci == null) || !(ci.isEntity() || ci.isMappedSuperclass())) {
			return null;
		}
		AttributeNameChecker.checkValidNames(ci);
		return enhance(loader, ci, reader);
	}

	/**
	 * Writes the bytes to temp/<internal name>.class relative to the working directory, creating
	 * parent folders; null input is skipped.
	 */
	private void write(final String internalName, final byte[] enhanced) throws Exception {
		if(enhanced == null) {
			return;
		}
		final File f = new File("temp/" + internalName + ".class");
		f.getParentFile().mkdirs();
		final FileOutputStream out = new FileOutputStream(f);
		out.write(enhanced);
		out.flush();
		out.close();
	}

	/**
	 * A class counts as enhanced when it implements PersistenceCapable. An enhancer info
	 * annotation with a version below 4, such as 3, throws instead. Code, debug info and frames
	 * are skipped because only the header and annotations are read.
	 */
	public static boolean isEnhanced(final ClassReader reader) {
		final ByRef<Boolean> pcRef = ByRef.newRef(false);
		reader.accept(new EmptyClassVisitor() {

			private String	name;

			@Override
			public void visit(final int version, final int access, final String name, final String signature, final String superName, final String[] interfaces) {
				this.name = name;
				final Set<String> ifaces = new HashSet<String>(Arrays.asList(interfaces));
				if(ifaces.contains(Type.getInternalName(PersistenceCapable.class))) {
					pcRef.value = true;
					return;
				}
			}

			@Override
			public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
				if (desc.equals(Type.getDescriptor(VJpaEnhancerInfo.class))) {
					return new AnnotationVisitorModel() {
						@Override
						public void visitEnd() {
							final int version = (Integer) get("version");
							if (version < 4) {
								throw new ClassEnhancedWithOldEnhancerException("Class '" + name + "' was enhanced with an old enhancer (" + version + " < "
										+ 4 + ")");
							}
						}
					};
				}
				return null;
			}

		}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
		
		return pcRef.value;
	}

	/**
	 * An entity with no id attribute fails here, while mapped superclasses and embeddables may
	 * lack one.
	 */
	private static byte[] enhance(final ResourceLoader loader, final ClassMetaDataImpl ci, final ClassReader reader) {

		if (ci.getIdAttribute() == null && !ci.isMappedSuperclass() && !ci.isEmbeddable()) {
			throw new MissingIdException(ci.getQualifiedName());
		}

		// Frames and maxs are recomputed because the inserted code changes stack usage. Common
		// super classes are looked up through the resource loader, which sees the classes being
		// enhanced even where the enhancer's own class loader does not.
		final ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
			// For example, A extends C and B extends C: the chain of A is [A, C,
			// java/lang/Object], and walking up from B first meets C, so C is returned. The Object
			// fallback is used when the walks never meet.
			@Override
			protected String getCommonSuperClass(final String type1, final String type2) {
				final List<String> supers1 = superClasses(loader, type1);
				for (String type = type2; type != null; type = superClass(loader, type)) {
					if (supers1.contains(type)) {
						return type;
					}
				}
				return "java/lang/Object";
			}
		};
		// Each visitor wraps the previous one, so the reader's events pass through the last one
		// added first: the serial UID adder sees the unchanged class, then field declarations,
		// interceptors, the top-level enhancer and the persistence capable enhancer, before the
		// writer.
		ClassVisitor cv = CHECK_GENERATED_BYTECODE ? new CheckClassAdapter(writer, false) : writer;

		// schedule the persistent capable enhancer for processing
		cv = new PersistenceCapableEnhancer(cv, ci);

		// root class of its hierarchy
		if(ci.isTopLevel()) {
			cv = new TopLevelPersistenceCapableEnhancer(cv, ci);
		}

		// field interceptors
		cv = new FieldInterceptorsClassVisitor(cv, ci);

		// field declarations
		cv = new FieldDeclarationClassVisitor(cv);

		// computes / keeps the serial version uid of the original class
		cv = new SerialVersionUIDAdder(cv);

		// run the original class through the visitor chain
		reader.accept(cv, 0);

		// The verify pass reads the produced bytes back and checks them with data flow analysis; a
		// failure there throws before the bytes are returned.
		final byte[] enhanced = writer.toByteArray();
		if (CHECK_GENERATED_BYTECODE) {
			// additional checks for development time
			new ClassReader(enhanced).accept(new CheckClassAdapter(new ClassNode(), true), 0);
		}
		return enhanced;
	}

	/**
	 * The class itself followed by its super classes, up to java/lang/Object.
	 */
	private static List<String> superClasses(final ResourceLoader loader, final String internalName) {
		// The loop ends when superClass returns null, which happens after java/lang/Object is
		// added.
		final List<String> supers = new ArrayList<String>();
		for (String type = internalName; type != null; type = superClass(loader, type)) {
			supers.add(type);
		}
		return supers;
	}

	/**
	 * Reads the class header through the loader. Null for java/lang/Object.
	 */
	private static String superClass(final ResourceLoader loader, final String internalName) {
		// A class that cannot be found through the loader stops the lookup with
		// UnableToLoadClassException rather than falling back to java/lang/Object.
		final InputStream in = loader.getResourceAsStream(internalName + ".class");
		if (in == null) {
			throw new UnableToLoadClassException(AsmUtils.getClassName(internalName));
		}
		try {
			return new ClassReader(StreamUtils.readFullyAndClose(in)).getSuperName();
		} catch (final IOException e) {
			throw new UnableToLoadClassException(AsmUtils.getClassName(internalName), e);
		}
	}

}
