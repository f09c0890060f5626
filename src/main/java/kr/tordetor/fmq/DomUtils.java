/*
 * Wraps the JAXP calls that create an empty DOM document, write a document out as a string and
 * parse one back from a string, each using default factory settings apart from the namespace flag.
 */
package kr.tordetor.fmq;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * org.w3c.dom helpers for the XML field body of MQMessage.
 */
class DomUtils {

	static Document newInstance(boolean namespaceAware) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(namespaceAware);
		return f.newDocumentBuilder().newDocument();
	}

	static String toString(Document doc) throws Exception {
		StringWriter sw = new StringWriter();
		// A Transformer made without a stylesheet copies the DOM to the writer unchanged.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}

	static Document loadText(String xml) throws Exception {
		// This factory keeps its default and is not namespace-aware; malformed XML throws.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The node's text, CDATA included; a null node gives null.
	 */
	static String getTextValue(Node node) {
		return node == null ? null : node.getTextContent();
	}
}
