/*
 * Turns a parsed persistence-unit element into a StandalonePersistenceUnitInfo. It reads the name
 * and transaction-type attributes, then walks only the direct children to collect mapping-file
 * names, class names and one properties block. The URL and class loader are stored unchanged, and
 * the info derives its root URL from that URL. parseConfiguration is also public and static, so
 * other readers can turn a properties element into Properties the same way.
 */
package com.bralevo.jpa.metadata.reader.xml;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceUnitTransactionType;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a &lt;persistence-unit&gt; element into a persistence unit info.
 */
public class PersistenceUnitInfoXmlReader {

  /**
   * Delegates with a null class loader, so the resulting info reports null for both getClassLoader
   * and getNewTempClassLoader.
   */
  public BralevoPersistenceUnitInfo parse(Element persistenceUnitElement, URL url) throws IOException {
    return parse(persistenceUnitElement, url, null);
  }

  public StandalonePersistenceUnitInfo parse(Element persistenceUnitElement, URL url, ClassLoader loader) {

    String persistenceUnitName = persistenceUnitElement.getAttribute("name");
    NodeList nodes = persistenceUnitElement.getChildNodes();

    String txnTypeName = persistenceUnitElement.getAttribute("transaction-type");
    PersistenceUnitTransactionType txnType = null;

    // An absent or blank attribute leaves the type null; by the DOM spec a missing attribute reads
    // as an empty string.
    if (txnTypeName != null && !txnTypeName.trim().isEmpty()) {
      txnTypeName = txnTypeName.trim();
      // Matching is case-sensitive after trimming: " JTA " gives JTA, while "jta" falls through to
      // the exception.
      if ("JTA".equals(txnTypeName)) {
        txnType = PersistenceUnitTransactionType.JTA;
      } else if ("RESOURCE_LOCAL".equals(txnTypeName)) {
        txnType = PersistenceUnitTransactionType.RESOURCE_LOCAL;
      } else {
        throw new PersistenceException("If declared, 'transacion-type' needs to be one of 'JTA' or 'RESOURCE_LOCAL'. Declared '" + txnTypeName + "'.");
      }
    }

    List<String> mappingFileNames = new ArrayList<String>();
    List<String> classNames = new ArrayList<String>();
    Properties properties = new Properties();

    // Only direct children are scanned, and element tags other than the three below are ignored.
    for (int i = 0; i < nodes.getLength(); i++) {
      Node item = nodes.item(i);
      if (item.getNodeType() == Node.ELEMENT_NODE) {
        Element element = (Element) item;
        if ("mapping-file".equals(element.getTagName())) {
          mappingFileNames.add(element.getTextContent().trim());
        } else if ("properties".equals(element.getTagName())) {
          // Each properties element replaces the previous result rather than merging, so with two
          // blocks only the last one counts.
          properties = parseConfiguration(element);
        } else if ("class".equals(element.getTagName())) {
          classNames.add(element.getTextContent().trim());
        }
      }
    }
    return new StandalonePersistenceUnitInfo(persistenceUnitName, txnType, mappingFileNames, classNames, properties, url, loader);
  }

  /**
   * Loads the <code>properties</code> element contents into a new
   * {@link Properties} object.
   *
   * @return <code>Properties</code>, possibly empty, never <code>null</code>
   */
  public static Properties parseConfiguration(Element propertiesElement) {
    Properties ret = new Properties();
    NodeList list = propertiesElement.getChildNodes();
    // Every element child is treated as a property whatever its tag. A missing name or value
    // attribute reads as an empty string, and for a repeated name the later value wins.
    for (int i = 0; i < list.getLength(); i++) {
      Node node = list.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        Element prop = (Element) node;
        ret.put(prop.getAttribute("name"), prop.getAttribute("value"));
      }
    }
    return ret;
  }
}
