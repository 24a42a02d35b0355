/*
 * Wraps a container-supplied persistence unit description and adds a lazily computed list of
 * entity class names found by scanning a jar that sits beside the unit's root. The first call to
 * unlistedEntityClassNames fills the list, and later calls return that same list. The scan is
 * skipped, leaving an empty list, when unlisted classes are excluded, when the root URL is null or
 * not a file URL, or when the parent directory holds no jar.
 */
package com.bralevo.jpa.metadata.reader.xml;

import com.bralevo.jpa.enhancer.asm.EntityCollector;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceUnitInfo;

/**
 * An adapter to turn any container's implementation of
 * {@link PersistenceUnitInfo} into a {@link BralevoPersistenceUnitInfo}.
 */
public class ContainerPersistenceUnitInfo extends PersistenceUnitInfoAdapter implements BralevoPersistenceUnitInfo {

  /**
   * Null until first requested; afterwards holds the scan result, which may be empty.
   */
  private List<String> unlistedEntityClassNames;

  public ContainerPersistenceUnitInfo(PersistenceUnitInfo delegate) {
    super(delegate);
  }

  public List<String> unlistedEntityClassNames() {
    if (unlistedEntityClassNames == null) {
      collectUnlistedEntityClassNames();
    }
    return unlistedEntityClassNames;
  }

  /**
   * Find all annotated entities within the persistence unit jar.
   * 
   * Found entity class names will be recorded in unlistedEntityClassNames.
   */
  private void collectUnlistedEntityClassNames() {
    // Assigned before any early return, so a skipped scan still yields a non-null empty list and
    // is not retried on the next call.
    unlistedEntityClassNames = new ArrayList<String>();

    if (excludeUnlistedClasses()) {
      return;
    }

    URL url = getPersistenceUnitRootUrl();
    if (url == null) {
      return;
    }

    if (!url.getProtocol().equalsIgnoreCase("file")) {
      return;
    }

    // Jars are looked for in the directory containing the root, not inside it; for example, a root
    // of /app/lib/unit.jar scans /app/lib.
    File rootPersistenceUrlParent = toFile(url).getParentFile();
    File[] jars = rootPersistenceUrlParent.listFiles(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name.endsWith(".jar");
      }
    });

    // listFiles returns null when the parent is not a directory or cannot be read.
    if (jars == null) {
      return;
    }

    // More than one jar is rejected instead of scanned, so a scan happens only when exactly one
    // jar is present.
    if (jars.length > 1) {
      throw new PersistenceException(jars.length + " jars found on " + rootPersistenceUrlParent
          + " but only one is supported.");
    }
    if (jars.length == 0) {
      return;
    }
    EntityCollector collector = new EntityCollector();
    try {
      unlistedEntityClassNames = collector.collect(jars[0]);
    } catch (IOException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Converting through the URI decodes escapes such as %20; if the URL is not a valid file URI,
   * the raw path is used instead.
   */
  private static File toFile(URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      return new File(url.getPath());
    } catch (IllegalArgumentException e) {
      return new File(url.getPath());
    }
  }
}
