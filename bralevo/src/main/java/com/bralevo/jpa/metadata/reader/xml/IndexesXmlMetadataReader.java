/*
 * Walks an indexes definition DOM and reports each class's indexes to a metadata visitor. For each
 * class element it asks the visitor for a class visitor and then an indexes visitor, and for each
 * index element it passes the index name and the names of its attribute children in document
 * order.
 */
package com.bralevo.jpa.metadata.reader.xml;

import com.bralevo.jpa.metadata.reader.api.ClassMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.IndexesMetadataVisitor;
import com.bralevo.jpa.metadata.reader.api.MetadataRepositoryVisitor;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class IndexesXmlMetadataReader {

  private final Element root;

  public IndexesXmlMetadataReader(Element root) {
    this.root = root;
  }

  public void accept(MetadataRepositoryVisitor visitor) {
    // getElementsByTagName searches all descendants, not only direct children, so nested class
    // elements are visited as well.
    NodeList classNodes = root.getElementsByTagName("class");
    for (int indexOfClass = 0; indexOfClass < classNodes.getLength(); indexOfClass++) {
      Element classNode = (Element) classNodes.item(indexOfClass);
      // Every class, index and attribute element must carry a name attribute; if one is missing,
      // getNamedItem returns null and the chained call throws a NullPointerException.
      String className = classNode.getAttributes().getNamedItem("name").getTextContent();
      ClassMetadataVisitor classVisitor = visitor.clazz(className);
      // A null class visitor or indexes visitor means the caller wants nothing for this class, so
      // its index elements are skipped.
      if (classVisitor != null) {
        IndexesMetadataVisitor indexes = classVisitor.indexes();
        if (indexes != null) {
          NodeList indexNodes = classNode.getElementsByTagName("index");
          for (int indexOfIndex = 0; indexOfIndex < indexNodes.getLength(); indexOfIndex++) {
            Element indexNode = (Element) indexNodes.item(indexOfIndex);
            NamedNodeMap nodeAttributes = indexNode.getAttributes();
            String indexName = nodeAttributes.getNamedItem("name").getTextContent();

            NodeList attributeNodes = indexNode.getElementsByTagName("attribute");
            int attributeNodesCount = attributeNodes.getLength();
            // An index with no attribute elements is still reported, with an empty array;
            // attribute children named a then b give {"a", "b"}.
            String[] indexedAttributes = new String[attributeNodesCount];
            for (int indexOfAttribute = 0; indexOfAttribute < attributeNodesCount; indexOfAttribute++) {
              indexedAttributes[indexOfAttribute] = attributeNodes.item(indexOfAttribute).getAttributes()
                  .getNamedItem("name").getTextContent();
            }
            indexes.index(indexName, indexedAttributes);
          }
        }
      }
    }
  }

}
