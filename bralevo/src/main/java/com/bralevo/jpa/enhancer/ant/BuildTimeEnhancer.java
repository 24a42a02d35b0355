/*
 * Copies the files it is given into destdir under the same relative path. It enhances .class files
 * and every class inside .jar files, and copies other files unchanged. The URL class loader, the
 * directory resource loader, the metadata loader and the enhancer are built lazily on first use
 * and then reused. Calling enhancer() builds loader(), which in turn builds classLoader(). A
 * caller passes each file with its base directory to enhance. runWithOwnClassLoader makes the
 * classpath loader the thread context loader while a task runs.
 */
package com.bralevo.jpa.enhancer.ant;

import com.bralevo.jpa.enhancer.EnhancerMetadataLoader;
import com.bralevo.jpa.enhancer.JpaClassEnhancer;
import com.bralevo.jpa.enhancer.PersistenceUnitPolicy;
import com.bralevo.jpa.enhancer.asm.util.AsmUtils;
import com.bralevo.jpa.metadata.ClassMetaDataImpl;
import com.bralevo.jpa.util.ResourceLoader;
import com.bralevo.jpa.util.StreamUtils;
import com.bralevo.jpa.util.WorkInProgress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class BuildTimeEnhancer {
	
	/**
	 * Its parent is the loader of this class. The overridden resource methods search this
	 * classpath before the parent.
	 */
	private URLClassLoader classLoader;
	private final URL[] classpath;
	/**
	 * When false, resource lookups that find nothing on the own classpath return nothing instead
	 * of asking the parent.
	 */
	private final boolean inheritsClasspath;
	/**
	 * One instance serves all loose class files; enhanceClass resets its root for each file.
	 */
	private BuildTimeEnhancerResourceLoader loader;
	private JpaClassEnhancer enhancer;
	private final File destdir;
	/**
	 * Set by enhancer(), which enhance(...) always calls first, so it is non-null where it is
	 * read.
	 */
	private EnhancerMetadataLoader metadataLoader;
	private final PersistenceUnitPolicy policy;
	private final String[] persistenceUnits;
	private final boolean enhanceUnlistedEntities;
	
	public BuildTimeEnhancer(URL[] classpath, boolean inheritsClasspath, File destdir, PersistenceUnitPolicy policy, boolean enhanceUnlistedEntities, String... persistenceUnits) {
		this.classpath = classpath;
		this.inheritsClasspath = inheritsClasspath;
		this.destdir = destdir;
		this.policy = policy;
		this.enhanceUnlistedEntities = enhanceUnlistedEntities;
		this.persistenceUnits = persistenceUnits;
	}

	@WorkInProgress
	private JpaClassEnhancer enhancer() {
		if(enhancer != null) {
			return enhancer;
		}
		
		this.metadataLoader = new EnhancerMetadataLoader(loader(), policy, enhanceUnlistedEntities, persistenceUnits);
		return enhancer = new JpaClassEnhancer(metadataLoader);
	}
	
	private BuildTimeEnhancerResourceLoader loader() {
		BuildTimeEnhancerResourceLoader loader;
		if(this.loader != null) {
			loader = this.loader;
		} else {
			this.loader = loader = new BuildTimeEnhancerResourceLoader(classLoader());
		}
		return loader;
	}
	
	public ClassLoader classLoader() {
		if(classLoader != null) {
			return classLoader;
		}
		// Lookup is child-first: for example, with inheritsClasspath false, a persistence.xml
		// present only on the parent is not found.
		classLoader = new URLClassLoader(classpath, getClass().getClassLoader()) {
			public URL getResource(String name) {
				URL url = findResource(name);
				if(url == null && inheritsClasspath) {
					// check parent classloader
					return super.getResource(name);
				}
				return url;
			}
			
			public Enumeration<URL> getResources(String name) throws IOException {
				Enumeration<URL> urls = findResources(name);
				// The parent is asked only when the own URLs yield nothing, so results from both
				// are never merged.
				if((urls == null || !urls.hasMoreElements()) && inheritsClasspath) {
					return super.getResources(name);
				}
				return urls;
			};
		};
		return classLoader;
	}
	
	/**
	 * Dispatch is by file name: ".jar" ignores case, but ".class" must be lowercase, so "A.CLASS"
	 * is copied as a plain file.
	 */
	public void enhance(File baseDir, File candidate) {
		String relativePath = relativePath(baseDir, candidate);
		if(candidate.getName().toLowerCase().endsWith(".jar")) {
			enhanceJar(candidate, relativePath);
		} else if(candidate.getName().endsWith(".class")) {
			enhanceClass(loader(), candidate, relativePath, baseDir);
		} else {
			File targetFile = new File(destdir, relativePath);
			// When the target path equals the source, the copy is skipped, because the file is
			// already in place.
			if (targetFile.equals(candidate)) {
				return;
			}
			
			try {
				if(!targetFile.getParentFile().exists() && !targetFile.getParentFile().mkdirs()) {
					throw new BuildTimeEnhancerException("Unable to create parent directories to file: " + targetFile.getAbsolutePath());
				}
				final OutputStream out = new FileOutputStream(targetFile);
				FileInputStream in = new FileInputStream(candidate);
				StreamUtils.copyFully(in, out);
				out.flush();
				out.close();
				in.close();
			} catch (IOException e) {
				throw new BuildTimeEnhancerException(e);				
			}
			
		}
	}

	private void enhanceClass(BuildTimeEnhancerResourceLoader loader, File classFile, String relativePath, File baseDir) {
		// Classes this one refers to are then read from the same directory tree before the
		// classpath.
		loader.setRoot(baseDir);
		// Example: relative path "com\x\A.class" becomes internal name "com/x/A".
		String internalClassName = toInternalClassName(removeFileExtension(relativePath));
		byte[] bytecode;
		try {
			bytecode = enhance(loader, internalClassName, new FileInputStream(classFile));
		} catch (FileNotFoundException e) {
			throw new BuildTimeEnhancerException(e);
		}
		
		// write
		File targetFile = new File(destdir, relativePath);
		if(!targetFile.getParentFile().exists() && !targetFile.getParentFile().mkdirs()) {
			throw new BuildTimeEnhancerException("Unable to create parent directories to file: " + targetFile.getAbsolutePath());
		}
		
		try {
			FileOutputStream out = new FileOutputStream(targetFile);
			StreamUtils.writeFullyAndClose(out, bytecode);
		} catch (FileNotFoundException e) {
			throw new BuildTimeEnhancerException(e);
		} catch (IOException e) {
			throw new BuildTimeEnhancerException(e);
		}
	}
	
	/**
	 * The entry map serves both to iterate the jar and to let JarResourceLoader resolve other
	 * classes from the same jar first.
	 */
	protected void enhanceJar(File origJarFile, String relativePath) {
		JarFile jar = null;
		OutputStream fileOut = null;
		JarOutputStream destOut = null;
		try {
			File destJarFile = new File(destdir, relativePath);
			// Canonical paths are compared, so different spellings of the same file are still
			// refused.
			if(origJarFile.getCanonicalPath().equals(destJarFile.getCanonicalPath())) {
				throw new InvalidInPlaceEnhancementException("Jar file " + relativePath + " cannot be enhanced in-place. Specify a different destdir for the enhancer");
			}
			verboseLog("Enhancing JAR: " + relativePath);
			jar = new JarFile(origJarFile);
			final Map<String, JarEntry> map = new HashMap<String, JarEntry>();
			Enumeration<JarEntry> entries = jar.entries();
			while(entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				map.put(entry.getName(), entry);
			}
			ResourceLoader jarLoader = new JarResourceLoader(classLoader(), jar, map, origJarFile.getAbsolutePath());
			
			destJarFile.getParentFile().mkdirs();
			// The JarOutputStream constructor writes the original manifest, if any, so the loop skips the
			// manifest entry, ignoring case.
			fileOut = new FileOutputStream(destJarFile);
			Manifest manifest = jar.getManifest();
			destOut = manifest != null ? new JarOutputStream(fileOut, manifest) : new JarOutputStream(fileOut);
			// Entries come from a HashMap, so they are written in no set order, not in the order
			// of the source jar.
			for(JarEntry entry: map.values()) {
				String name = entry.getName();
				if("META-INF/MANIFEST.MF".equals(name.toUpperCase())) {
					continue;
				}
				InputStream entryIn;
				entryIn = entryIn = jar.getInputStream(entry);
				if(name.toLowerCase().endsWith(".class")) {
					// enhance
					String internalName = name.substring(0, name.length() - ".class".length());
					byte[] bytecode = enhance(jarLoader, internalName, entryIn);
					entryIn = new ByteArrayInputStream(bytecode);
				}
				JarEntry destEntry = new JarEntry(name);
				destEntry.setTime(entry.getTime());
				destOut.putNextEntry(destEntry);
				
				StreamUtils.copyFully(entryIn, destOut);
			}
			destOut.flush();
			destOut.close();
			jar.close();
		} catch (IOException e) {
			throw new BuildTimeEnhancerException(e);
		} finally {
			closeQuietly(destOut);
			closeQuietly(fileOut);
			if(jar != null) {
				try {
					jar.close();
				} catch (IOException e) {
					// nothing more can be done here
				}
			}
			verboseLog("Done with JAR: " +relativePath);
		}
	}	
	
	private static void closeQuietly(OutputStream out) {
		if(out != null) {
			try {
				out.close();
			} catch (IOException e) {
				// nothing more can be done here
			}
		}
	}
	
	protected void verboseLog(String msg) {
		System.err.println(msg);
	}
	
	/**
	 * Reads and closes the stream, then returns the enhanced bytes or, when the enhancer returns
	 * null, the bytes it read.
	 */
	private byte[] enhance(ResourceLoader loader, String internalName, InputStream resource) {
		byte[] enhanced;
		byte[] bytecode;
		try {
			bytecode = StreamUtils.readFullyAndClose(resource);
			// A null result means the class needs no change (or is already enhanced), and the
			// original bytes are returned. Any failure, including the metadata consistency check of
			// an enhanced class, becomes a BuildTimeEnhancerException.
			enhanced = enhancer().enhance(loader, internalName, bytecode);
			// The consistency check runs only when the class was changed and the metadata loader
			// knows it. A failure becomes a BuildTimeEnhancerException like any other.
			ClassMetaDataImpl cm = metadataLoader.getClassMetaData(AsmUtils.getClassName(internalName));
			if(cm != null && enhanced != null)
				cm.assertConsistency();
		} catch (Exception e) {
			throw new BuildTimeEnhancerException(e);
		}
		if (enhanced == null) {
			verboseLog("Class ignored: " + AsmUtils.getClassName(internalName));
		} else {
			verboseLog("Class enhanced: " + AsmUtils.getClassName(internalName));
			bytecode = enhanced;
		}
		return bytecode;
	}
	
	private static String removeFileExtension(String path) {
		return path.substring(0, path.lastIndexOf('.'));
	}
	
	private static String toInternalClassName(String classFilePath) {
		return classFilePath.replace('\\', '/');
	}

	/**
	 * Cuts the base path and one separator from the child path: base "/src" with child
	 * "/src/a/B.class" gives "a/B.class". Equal lengths give "". The child is expected to lie
	 * under the base.
	 */
	private static String relativePath(File base, File child) {
		String baseAbsolutePath = base.getAbsolutePath();
		String absolutePath = child.getAbsolutePath();
		if (baseAbsolutePath.length() == absolutePath.length()) {
			return "";
		}
		return absolutePath.substring(baseAbsolutePath.length() + 1);
	}

	/**
	 * The previous context loader is restored even when the runnable throws.
	 */
	public void runWithOwnClassLoader(Runnable runnable) {
		Thread currentThread = Thread.currentThread();
		ClassLoader oldClassLoader = currentThread.getContextClassLoader();
		currentThread.setContextClassLoader(classLoader());
		try {
			runnable.run();
		} finally {
			currentThread.setContextClassLoader(oldClassLoader);
		}
	}
}
