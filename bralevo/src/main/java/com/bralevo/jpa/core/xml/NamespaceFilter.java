/*
 * Forwards SAX events unchanged, except that every element start and end is reported under the one
 * namespace URI given at construction. This replaces whatever URI the document itself declared,
 * while attributes pass through as they are.
 */
package com.bralevo.jpa.core.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class NamespaceFilter extends XMLFilterImpl {
	private String namespace;

	public NamespaceFilter(String namespace, XMLReader parent) {
		super(parent);
		this.namespace = namespace;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		super.startElement(namespace, localName, qName, attrs);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(namespace, localName, qName);
	}
}
