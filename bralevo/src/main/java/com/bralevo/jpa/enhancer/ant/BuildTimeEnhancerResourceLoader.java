/*
 * Resolves resources for classes in a directory tree. A file under the current root wins, and
 * otherwise the class loader is asked. The root is changed per class through setRoot.
 */
package com.bralevo.jpa.enhancer.ant;

import com.bralevo.jpa.util.EnumerationIterator;
import com.bralevo.jpa.util.ResourceLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

public final class BuildTimeEnhancerResourceLoader implements ResourceLoader {
	private File root;
	private ClassLoader classLoader;
	
	public BuildTimeEnhancerResourceLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}
	
	public void setRoot(File root) {
		this.root = root;
	}
	
	@Override
	public InputStream getResourceAsStream(String name) {
		// With no root set, the name is resolved against the working directory.
		File file = new File(root, name);
		if(!file.exists()) {
			return classLoader.getResourceAsStream(name);
		}
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new BuildTimeEnhancerException(e);
		} 
	}

	@Override
	public Iterator<URL> getResources(String name) {
		try {
			return new EnumerationIterator(classLoader.getResources(name));
		} catch (IOException e) {
			throw new BuildTimeEnhancerException(e);
		}
	}

}
