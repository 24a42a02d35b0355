/*
 * Ant task that enhances every file of its file sets into destdir. Attribute setters choose the
 * classpath, the persistence unit policy and unit names, and whether unlisted entities are
 * enhanced. execute builds a BuildTimeEnhancer whose log goes to Ant's verbose level. It then runs
 * the file loop inside the enhancer's context class loader and turns BuildTimeEnhancerException
 * into BuildException.
 */
package com.bralevo.jpa.enhancer.ant;

import com.bralevo.jpa.enhancer.PersistenceUnitPolicy;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.LogLevel;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.resources.FileResource;

public class EnhancerTask extends Task {

	private List<FileSet> fileSets = new ArrayList<FileSet>();
	private File destdir;
	private Path classpath;
	private boolean inheritsClasspath = true;
	private boolean enhanceUnlistedEntities = false;
    private String classpathref;
    /**
     * The default applies when neither lenient nor persistenceUnit is set.
     */
    private PersistenceUnitPolicy policy = PersistenceUnitPolicy.SinglePersistenceUnit;
    private String[] persistenceUnitNames;

	public void setInheritsClasspath(boolean inheritsclasspath) {
		this.inheritsClasspath = inheritsclasspath;
	}

	public void addFileSet(FileSet fs) {
		fileSets.add(fs);
	}

	public void setDestdir(File destdir) {
		this.destdir = destdir;
	}

	public void setClasspath(Path classpath) {
		this.classpath = classpath;
	}

	public void setClasspathref(String classpathref) {
	    this.classpathref = classpathref;
	}
	
    /**
     * A false value leaves the policy unchanged.
     */
    public void setLenient(boolean lenient) {
        if(lenient) {
            policy = PersistenceUnitPolicy.Lenient;
        }
    }
    
    /**
     * Attribute order matters: once lenient is set, names are ignored; if names come first, a
     * later lenient still sets Lenient but the names stay and are passed on.
     */
    public void setPersistenceUnit(String name) {
        if(policy == PersistenceUnitPolicy.Lenient)
            return;
        // Comma separated names: "a, b" gives units a and b with the Strict policy.
        this.persistenceUnitNames = name.trim().split("\\s*,\\s*");
        this.policy = PersistenceUnitPolicy.Strict;
    }
		
	public boolean isEnhanceUnlistedEntities() {
		return enhanceUnlistedEntities;
	}
	
	public void setEnhanceUnlistedEntities(boolean enhanceUnlistedEntities) {
		this.enhanceUnlistedEntities = enhanceUnlistedEntities;
	}

	public void execute() throws BuildException {
		final BuildTimeEnhancer enhancer = new BuildTimeEnhancer(classpath(), inheritsClasspath, destdir, policy, enhanceUnlistedEntities, persistenceUnitNames) {
			@Override
			protected void verboseLog(String msg) {
				log(msg, LogLevel.VERBOSE.getLevel());
			}
		};
		enhancer.runWithOwnClassLoader(new Runnable() {
			@Override
			public void run() {
				try {
					enhance(enhancer);
				} catch(BuildTimeEnhancerException e) {
					// The cause is unwrapped so the build error reports the underlying exception,
					// keeping the wrapper's message.
					throw new BuildException(e.getMessage(), e.getCause() != null ? e.getCause() : e);
				}
			}
		});
	}

	private void enhance(BuildTimeEnhancer enhancer) {
		// The destination directory is created before any file is written.
		if(!destdir.exists() && !destdir.mkdirs()) {
			throw new BuildException("Unable to create directory: " + destdir.getAbsolutePath());
		}
		
		for (FileSet fileSet: fileSets) {
			Iterator it = fileSet.iterator();
			while(it.hasNext()) {
				Object next = it.next();
				// Only file resources can be enhanced; any other resource type is skipped.
				if(!(next instanceof FileResource)) {
					continue;
				}
				FileResource fr = (FileResource) next;
				enhancer.enhance(fr.getBaseDir(), fr.getFile());
			}
		}
	}
	
	/**
	 * Entries from classpath come before those from classpathref, and this order is the search
	 * order of the class loader.
	 */
	private URL[] classpath() {
		List<URL> urls = new ArrayList<URL>();
		if (classpath != null) {
			addPathEntries(urls, classpath);
		}
		if(classpathref != null) {
            addPathEntries(urls, (Path) getProject().getReference(classpathref));
		}
		return urls.toArray(new URL[urls.size()]);
	}
	
	protected void addPathEntries(List<URL> urls, Path path) {
		for(String cp: path.list()) {
			// translatePath splits an element on path separators, so one element can add several
			// URLs.
			for (String part : Path.translatePath(getProject(), cp)) {
				try {
					urls.add(new File(part).toURI().toURL());
				} catch (MalformedURLException e) {
					throw new BuildException(e);
				}
			}
		}		
	}
	
}
