/*
 * Resolves resources while one jar is enhanced. Entries of the open jar are found through the name
 * map first, and the class loader is asked only for names missing from it. The jar must stay open
 * while this loader is used.
 */
package com.bralevo.jpa.enhancer.ant;

import com.bralevo.jpa.util.ResourceLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class JarResourceLoader implements ResourceLoader{
	private final JarFile jar;
	private final Map<String, JarEntry> map;
	private final String jarFilePath;
	private final ClassLoader classLoader;
	
	JarResourceLoader(ClassLoader classLoader, JarFile jar, Map<String, JarEntry> map, String jarFilePath) {
		this.classLoader = classLoader;
		this.jar = jar;
		this.map = map;
		this.jarFilePath = jarFilePath;
	}
	
	@Override
	public InputStream getResourceAsStream(String name) {
		JarEntry entry = map.get(name);
		if(entry == null) {
			return classLoader.getResourceAsStream(name);
		}
		try {
			return jar.getInputStream(entry);
		} catch (IOException e) {
			throw new BuildTimeEnhancerException(e);
		}
	}

	@Override
	public Iterator<URL> getResources(String name) {
		// Returns at most one URL and never asks the class loader. For entry "x/Y.class" in
		// /tmp/a.jar, the URL is "jar:file:/tmp/a.jar!/x/Y.class".
		JarEntry entry = map.get(name);
		List<URL> urls = new ArrayList<URL>();
		if(entry != null) {
			try {
				urls.add(new URL("jar:" + new File(jarFilePath).toURI() + "!/" + name));
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}
		return urls.iterator();
	}

}
