/*
 * Looks up persistence units in every META-INF/persistence.xml that the ResourceLoader returns.
 * load stops at the first file that contains the requested unit. parsePersistenceUnit collects the
 * units of one file into a map of name to file URL and element.
 */
package com.bralevo.jpa.metadata.reader.xml;

import com.bralevo.jpa.core.config.ConfigurationParser;
import com.bralevo.jpa.foundation.Pair;
import com.bralevo.jpa.util.ResourceLoader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Load the persistence.xml match the specified persistence unit.
 */
public class UrlPersistenceXmlLoader extends PersistenceXmlLoader {

  private final ResourceLoader loader;

  public UrlPersistenceXmlLoader(ResourceLoader loader) {
    this.loader = loader;
  }

  @Override
  public PersistenceUnitLoadResult load(String persistenceUnitName, ConfigurationParser.StrictXmlParsing strictValidation) throws IOException {
    // Files are tried in the order the loader returns them, so the first file that declares the
    // unit wins.
    Iterator<URL> it = loader.getResources("META-INF/persistence.xml");
    List<URL> urls = new ArrayList<URL>();
    while (it.hasNext()) {
      URL url = it.next();
      // Each URL is recorded before parsing so the exception can list every file that was
      // searched.
      urls.add(url);

      PersistenceUnitLoadResult result = parse(new URLXmlSource(url), persistenceUnitName, strictValidation);
      if (result != null) {
        return result;
      }
    }
    // With no persistence.xml at all the list is empty, and the exception then gives the "no
    // persistence.xml" message.
    throw new PersistenceUnitNotFoundException(persistenceUnitName, urls);
  }

  public Map<String, Pair<URL, Element>> parsePersistenceUnit(URL persistenceXmlUrl, Set<String> unitNames) throws IOException {
    Map<String, Pair<URL, Element>> ret = new HashMap<String, Pair<URL, Element>>();
    // Always parsed in Default mode, which means the relaxed schema; a unit's strict-validation
    // property is not looked at here.
    Element root = parsePersistenceXml(new URLXmlSource(persistenceXmlUrl), ConfigurationParser.StrictXmlParsing.Default);
    NodeList nodes = root.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        Element element = (Element) node;
        if ("persistence-unit".equals(element.getTagName())) {
          String name = element.getAttribute("name");
          // A null set accepts every unit. Otherwise a unit is taken only if its name was still in
          // the set, and the name is removed, so a second unit with that name is skipped.
          if (unitNames == null || unitNames.remove(name)) {
            ret.put(name, Pair.of(persistenceXmlUrl, element));
          }
        }
      }
    }
    return ret;
  }
}
