/*
 * Reads an XML input fully into memory, validates it against an XSD loaded from the classpath,
 * then parses the same bytes again into a DOM and returns the root element. Buffering into a byte
 * array lets both passes read the content, since the input stream can be consumed only once.
 * Validation runs through NamespaceFilter, so elements are checked as if they belonged to the
 * given namespace. Validation failures become XmlValidationException naming the debug file, while
 * DOM parse failures are wrapped in RuntimeException.
 */
package com.bralevo.jpa.core.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ValidatingXmlParser {
	private static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

	public static Element parse(InputSource is, String debugName, String xsdFile, String namespaceUrl) throws IOException {
		byte[] arr = readIntoByteArray(is);

		validate(new InputSource(new ByteArrayInputStream(arr)), debugName, xsdFile, namespaceUrl);

		return root(new InputSource(new ByteArrayInputStream(arr)));
	}

	private static void validate(InputSource is, String debugFileName, String xsdFile, String namespaceUrl) {
		try {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

			Schema schema = factory.newSchema(new StreamSource(ValidatingXmlParser.class.getClassLoader().getResourceAsStream(xsdFile)));
			Validator validator = schema.newValidator();
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// external entities are not resolved
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The filter sits between reader and validator, so the schema sees every element under
			// namespaceUrl; for example, an unqualified entity element is checked as entity in
			// namespaceUrl.
			SAXSource source = new SAXSource(new NamespaceFilter(namespaceUrl, reader), is);
			validator.validate(source);
		} catch (SAXException exc) {
			throw new XmlValidationException(debugFileName, exc);
		} catch (IOException exc) {
			throw new XmlValidationException(debugFileName, exc);
		}
	}

	private static Element root(InputSource in) {
		try {
			// external entities are not resolved
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
			Document doc = db.parse(in);
			return doc.getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] readIntoByteArray(InputSource is) throws IOException {
		// TODO do a less wasteful version of this algorithm
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead;
		// Copies only the InputSource's byte stream in 1024-byte chunks; the loop ends when read
		// returns -1 at end of stream.
		while ((bytesRead = is.getByteStream().read(buffer)) > 0) {
			baos.write(buffer, 0, bytesRead);
		}
		return baos.toByteArray();
	}
}
