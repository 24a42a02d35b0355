/*
 * Runs as a Java agent's class file transformer, passing each class loaded by a non-bootstrap
 * loader to JpaClassEnhancer and returning its bytes. If enhancement throws anything other than an
 * XmlValidationException, the class's own bytes are rewritten to implement FailedEnhancement.
 * Entity classes also get a static method returning the serialized exception. For non-entity
 * classes the exception is stored in EnhancerRuntimeInfo, after which every later transform
 * returns null. The static bypass flag is shared by all instances and is set only while
 * runWithNoEnhancer runs its task.
 */
package com.bralevo.jpa.enhancer;

import com.bralevo.jpa.annotations.JpaAnnotations;
import com.bralevo.jpa.core.enhancer.EnhancerRuntimeInfo;
import com.bralevo.jpa.core.xml.XmlValidationException;
import com.bralevo.jpa.metadata.reader.xml.BralevoPersistenceUnitInfo;
import com.bralevo.jpa.spi.EntityReflector;
import com.bralevo.jpa.spi.FailedEnhancement;
import com.bralevo.jpa.util.ResourceLoader;
import com.bralevo.jpa.util.RuntimeResourceLoader;
import com.bralevo.jpa.util.SerializationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class JpaClassTransformer implements ClassFileTransformer {

	private static final String DUMP_ENHANCED_CLASSES_DIR = System.getProperty("bralevo.dumpEnhancedClasses");
	private final JpaClassEnhancer enhancer;
	private static boolean bypass = false;

	public JpaClassTransformer(String agentArguments) {
		this(agentArguments, RuntimeResourceLoader.newUsingContextClassLoader());
	}
	public JpaClassTransformer(String agentArguments, ResourceLoader loader) {
        // Arguments are split on commas with surrounding spaces dropped, so " a , b " gives a and
        // b. Only a null argument gives an empty array; an empty string splits to one empty name.
        String[] args = agentArguments == null ? new String[0] : agentArguments.trim().split("\\s*,\\s*");
        boolean lenient = new HashSet(Arrays.asList(args)).contains("-lenient");
        // Examples: "-lenient" anywhere in the list gives Lenient, no arguments gives
        // SinglePersistenceUnit, and "pu1,pu2" gives Strict with those two unit names.
        PersistenceUnitPolicy policy = lenient ? 
        PersistenceUnitPolicy.Lenient : args.length == 0 ? PersistenceUnitPolicy.SinglePersistenceUnit : PersistenceUnitPolicy.Strict;
		// In lenient mode no unit names are passed; otherwise the argument list is used as the
		// names, and unlisted entities are not enhanced.
		EnhancerMetadataLoader metadataLoader = new EnhancerMetadataLoader(loader, policy, false, lenient ? null : args);
		enhancer = new JpaClassEnhancer(metadataLoader);
    }

	public JpaClassTransformer(BralevoPersistenceUnitInfo info) {
		// Metadata comes from the given unit info, and resources are read through the info's new
		// temporary class loader.
		enhancer = new JpaClassEnhancer(new EnhancerMetadataLoader(new RuntimeResourceLoader(info.getNewTempClassLoader()), info));
	}

	@Override
	public byte[] transform(final ClassLoader loader, final String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// A null loader means the bootstrap loader; returning null tells the JVM to keep the class
		// bytes unchanged.
		if(bypass || loader == null) {
			return null;
		}
		
		// After a non-entity class has failed, enhancement stops for all classes loaded later.
		if(EnhancerRuntimeInfo.enhancementFailedException != null)
			return null;
		
		final ResourceLoader rl = new RuntimeResourceLoader(loader); 

		try {
			final byte[] result = enhancer.enhance(rl, className, classfileBuffer);
			// When the system property bralevo.dumpEnhancedClasses names a directory, the enhanced
			// bytes are also written there under the internal class name. Write errors are only
			// printed.
			if(result != null && DUMP_ENHANCED_CLASSES_DIR != null) {
				try {
					String dir = DUMP_ENHANCED_CLASSES_DIR;
					if (!dir.endsWith("/")) {
						dir += "/";
					}
					new File(dir + className).getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(dir + className + ".class");
					fos.write(result);
					fos.flush();
					fos.close();
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
			return result;
		} catch(XmlValidationException e) {
			throw e;
		}catch(Exception e) {
			return injectException(classfileBuffer, e);
		}
	}

	/**
	 * Works on the unenhanced bytes, so the class keeps its original members plus the added
	 * interface and, for entities, one extra method.
	 */
	private byte[] injectException(byte[] classfileBuffer, final Exception e) {
		final ClassReader reader = new ClassReader(classfileBuffer);
		// The original methods are copied as they are. The added method has no branches, so it
		// needs no stack map frames, only its max stack and locals.
		final ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		
		final ClassVisitor visitor = new ClassVisitor(Opcodes.ASM9, writer) {
			// Class annotations are visited before visitEnd, so this flag is final when visitEnd
			// reads it.
			private boolean entity = false;
			
			
			@Override
			public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
				// The linked set keeps the declared interface order and does not add
				// FailedEnhancement twice if the class already lists it.
				Set<String> ifaces = new LinkedHashSet<String>();
				ifaces.addAll(Arrays.asList(interfaces));
				ifaces.add(Type.getInternalName(FailedEnhancement.class));
				
				super.visit(version, access, name, signature, superName, ifaces.toArray(new String[ifaces.size()]));
			}
			@Override
			public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
				if(JpaAnnotations.isEntityAnnotation(desc)) {
					entity = true;
				}
				return super.visitAnnotation(desc, visible);
			}
		
			@Override
			public void visitEnd() {
				if(entity) {
					injectException(e);
				}else{
					EnhancerRuntimeInfo.enhancementFailedException = e;
				}
				
				super.visitEnd();
			}

			public void injectException(Exception e) {				
				// The method is added through super.visitMethod, so it goes straight to the
				// writer. It is public, static, takes no arguments and returns a String.
				MethodVisitor mv = super.visitMethod(Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC, EntityReflector.GET_SERIALIZED_EXCEPTION, Type.getMethodDescriptor(Type.getType(String.class)), null, null);
				mv.visitCode();

				// The serialized exception is stored as a string constant. A serialization
				// IOException escapes injectException, and therefore transform, as
				// IllegalArgumentException.
				mv.visitLdcInsn(serialize(e));
				mv.visitInsn(Opcodes.ARETURN);
				
				// The zeros are ignored because COMPUTE_MAXS computes max stack and locals.
				mv.visitMaxs(0, 0);
				mv.visitEnd();
			}
		};

		// Flag 0 makes the reader visit the whole class, including code, so every method is copied
		// to the writer.
		reader.accept(visitor, 0);
		return writer.toByteArray();
	}

	protected static String serialize(Exception e) {
		try {
			return SerializationUtil.serializeToString(e);
		} catch (IOException e1) {
			throw new IllegalArgumentException(e1);
		}
	}
	
	/**
	 * Bypass stays on for the whole run, so transform returns null for every class that any
	 * instance sees meanwhile. The finally block sets it to false even when r throws.
	 */
	public static void runWithNoEnhancer(Runnable r) {
		bypass = true;
		try{
			r.run();
		}finally{
			bypass = false;
		}
	}
}
