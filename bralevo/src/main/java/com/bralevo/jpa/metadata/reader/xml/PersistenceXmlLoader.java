/*
 * Finds and parses persistence-unit elements in persistence.xml sources. parse reads a source
 * against the strict or the relaxed schema, picks the unit with the requested name, and settles a
 * Default validation mode from the unit's strict-validation property. A second strict parse runs
 * only when that property enables it. Subclasses supply load to choose which sources to try; the
 * static resolving methods gather many units across every persistence.xml the ResourceLoader
 * returns.
 */
package com.bralevo.jpa.metadata.reader.xml;

import com.bralevo.jpa.core.config.ConfigurationParser;
import com.bralevo.jpa.core.config.ConfigurationProperties;
import com.bralevo.jpa.core.xml.ValidatingXmlParser;
import com.bralevo.jpa.foundation.Pair;
import com.bralevo.jpa.util.ResourceLoader;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class PersistenceXmlLoader {

  private Logger logger = LoggerFactory.getLogger(PersistenceXmlLoader.class);

  abstract public PersistenceUnitLoadResult load(String persistenceUnitName, ConfigurationParser.StrictXmlParsing strictValidation) throws IOException, PersistenceUnitNotFoundException;

  /**
   * Returns null both when the source cannot be opened and when it has no unit of that name, so a
   * subclass can move on to its next file.
   */
  protected PersistenceUnitLoadResult parse(XmlSource xmlSource, String persistenceUnitName, ConfigurationParser.StrictXmlParsing strictValidation) throws IOException {
    logger.info("Parsing {}", xmlSource.sourceName());

    Element element = parsePersistenceXml(xmlSource, strictValidation);
    if (element == null) {
      return null;
    }

    Element persistenceUnit = extractPersistenceUnit(element, persistenceUnitName, xmlSource.sourceName());
    if (persistenceUnit == null) {
      return null;
    }

    // Runs after extraction because the mode comes from the unit's own property, which the first
    // parse has just read.
    strictValidation = reParse(persistenceUnit, xmlSource, strictValidation);
    return new PersistenceUnitLoadResult(persistenceUnit, xmlSource.url(), strictValidation);
  }

  protected ConfigurationParser.StrictXmlParsing extractValidationMode(Element persistenceUnit) {
    ConfigurationParser.StrictXmlParsing newStrict = ConfigurationParser.StrictXmlParsing.Default;

    // getElementsByTagName searches all descendants, hence the nesting check below. Only the first
    // property with the strict-validation name is used.
    NodeList nodes = persistenceUnit.getElementsByTagName("property");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element el = (Element) nodes.item(i);
      if(ConfigurationProperties.STRICT_XML_VALIDATION.propertyName().equals(el.getAttribute("name"))) {
        // The parent must be properties and the grandparent persistence-unit, or the whole file is
        // rejected.
        if(! ((Element) el.getParentNode()).getTagName().equals("properties") || ! ((Element) el.getParentNode().getParentNode()).getTagName().equals("persistence-unit") ) {
          throw new PersistenceException("invalid XML structure found, invalid nesting of some 'property' element");
        }

        newStrict = PersistenceXmlLoader.parseStrictValidationAttribute(el.getAttribute("value"));
        break;
      }
    }
    return newStrict;
  }

  /**
   * null maps to Default. Boolean.parseBoolean accepts "true" in any case, so "TRUE" gives Strict.
   * Any other text, including "yes" or the empty string a missing value attribute reads as, gives
   * Relaxed.
   */
  public static ConfigurationParser.StrictXmlParsing parseStrictValidationAttribute(String attrValue) {
    return attrValue == null ?
        ConfigurationParser.StrictXmlParsing.Default
        :
        (Boolean.parseBoolean(attrValue) ? ConfigurationParser.StrictXmlParsing.Strict : ConfigurationParser.StrictXmlParsing.Relaxed);
  }

  /**
   * Scans only direct children of the root; a second unit with the same name throws instead of
   * letting one silently win.
   */
  protected Element extractPersistenceUnit(Element element, String persistenceUnitName, String sourceName) {
    Element persistenceUnit = null;
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node n = nodes.item(i);
      if (n instanceof Element) {
        Element el = (Element) n;
        if (el.getTagName().equals("persistence-unit")) {
          if (persistenceUnitName.equals(el.getAttribute("name"))) {
            if (persistenceUnit != null) {
              throw new PersistenceException("There are multiple persistence-units named '" + persistenceUnitName + "' in " + sourceName);
            }
            persistenceUnit = el;
          }
        }
      }
    }
    return persistenceUnit;
  }

  /**
   * An explicit Strict or Relaxed from the caller is kept as is and the unit's property is
   * ignored.
   */
  protected ConfigurationParser.StrictXmlParsing reParse(Element persistenceUnit, XmlSource xmlSource, ConfigurationParser.StrictXmlParsing strictValidation) throws IOException {
    if (strictValidation == ConfigurationParser.StrictXmlParsing.Default) {
      ConfigurationParser.StrictXmlParsing newStrict = extractValidationMode(persistenceUnit);

      if (newStrict == ConfigurationParser.StrictXmlParsing.Strict) {
        // The parsed element is discarded; this pass only matters for what the parser does with a
        // file that does not fit the strict schema. Each call to source opens a fresh stream, so
        // reading the source again here works.
        parsePersistenceXml(xmlSource, newStrict);
      }
      // Can still be Default when the unit has no strict-validation property.
      return newStrict;
    }
    return strictValidation;
  }

  protected Element parsePersistenceXml(XmlSource xmlSource, ConfigurationParser.StrictXmlParsing strictValidation) throws IOException {
    InputSource in = xmlSource.source();
    if(in == null) {
      return null;
    }

    // Only Strict selects the strict schema; both Default and Relaxed use the relaxed one.
    return ValidatingXmlParser.parse(in,
        xmlSource.sourceName(),
        strictValidation == ConfigurationParser.StrictXmlParsing.Strict ? "xmlschema/persistence_2_0.xsd" : "xmlschema/persistence_2_0_relaxed.xsd",
        "http://java.sun.com/xml/ns/persistence");
  }

  /**
   * Builds a map of the persistence units found in all META-INF/persistence.xml resources,
   * keyed by unit name, with the URL of the declaring file and the unit element as value.
   */
  public static Map<String, Pair<URL, Element>> resolvingPersistenceUnits(ResourceLoader loader, Set<String> unitNames) throws IOException {
    // putAll lets a later file's unit replace an earlier one of the same name only when unitNames
    // is null; otherwise each name is removed from the set on its first match. The set is changed
    // by this call: afterwards it holds the names that were not found.
    Iterator<URL> urls = loader.getResources("META-INF/persistence.xml");
    Map<String, Pair<URL, Element>> map = new HashMap<String, Pair<URL, Element>>();
    UrlPersistenceXmlLoader persistenceXmlLoader = new UrlPersistenceXmlLoader(loader);
    while (urls.hasNext()) {
      URL url = urls.next();
      map.putAll(persistenceXmlLoader.parsePersistenceUnit(url, unitNames));
    }
    return map;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Pair<URL, Element>[] resolvePersistenceUnits(ResourceLoader loader, Set<String> unitNames) {
    try {
      Collection<Pair<URL, Element>> elements = PersistenceXmlLoader.resolvingPersistenceUnits(loader, unitNames).values();
      return elements.toArray(new Pair[elements.size()]);
    } catch (IOException e) {
      throw new PersistenceException(e);
    }
  }
}
