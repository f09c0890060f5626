/*
 * Wraps JDOM for reading XML from text, streams and files, running XSLT, building and editing
 * nodes, XPath lookup and writing XML out. Every parse uses a fresh builder from newBuilder with
 * external entities turned off. Output methods build an XMLOutputter through getOutputter, which
 * derives a Format from the flags, then dispatch on node type: Document, Element, CDATA, Comment
 * or List; anything else, null included, fails through Assert. The quiet methods turn checked
 * failures into AssertException via Assert.fail.
 */
package kr.tordetor.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Comment;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.XSLTransformException;
import org.jdom.transform.XSLTransformer;
import org.jdom.xpath.XPath;

public class JdomUtils {

	/**
	 * Resolves a prefixed attribute value against the root element's additional namespaces:
	 * "xs:type" with xs bound to URI U gives "{U}:type". A value without a colon, or with an
	 * unbound prefix, comes back unchanged, and text after a second colon is dropped. The
	 * attribute must belong to a document.
	 */
	public static String getQName(Attribute attribute) {
		String[] splits = attribute.getValue().split(":");
		if (splits.length == 1) {
			return attribute.getValue();
		}

		String prefix = splits[0];
		String postfix = splits[1];
		List<?> list = attribute.getDocument().getRootElement().getAdditionalNamespaces();
		Iterator<?> iter = list.iterator();
		while (iter.hasNext()) {
			Namespace namespace = (Namespace) iter.next();
			if (namespace.getPrefix().equals(prefix)) {
				return "{" + namespace.getURI() + "}:" + postfix;
			}
		}
		return attribute.getValue();
	}

	// 외부 엔티티를 읽지 않는 빌더
	private static SAXBuilder newBuilder() {
		// Turning off both entity features means no parse pulls in external general or parameter
		// entities.
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}

	public static Document loadText(String text) throws JDOMException, IOException {
		return newBuilder().build(new StringReader(text));
	}

	public static Document quietLoadText(String text) {
		// Any parse error is rethrown as AssertException carrying the error's stack text.
		try {
			return loadText(text);
		} catch (Exception e) {
			Assert.fail(e);
			return new Document();
		}
	}

	public static Document loadStream(InputStream stream) throws JDOMException, IOException {
		return newBuilder().build(stream);
	}

	public static Document loadFile(String filename) throws JDOMException, IOException {
		return newBuilder().build(new File(filename));
	}

	public static Document quietLoadFile(String fileName) {
		try {
			return loadFile(fileName);
		} catch (Exception e) {
			Assert.fail(e);
			return new Document();
		}
	}

	public static Document xsltTransform(Document xsl, Document before) throws XSLTransformException {
		XSLTransformer transformer = new XSLTransformer(xsl);
		return transformer.transform(before);
	}

	public static Document xsltDefaultDocument(Document xsl) throws XSLTransformException {
		XSLTransformer transformer = new XSLTransformer(xsl);
		// The stylesheet runs against an empty document whose root is <xml>, so the result comes
		// from the stylesheet alone.
		return transformer.transform(JdomUtils.createDocument("xml"));
	}

	public static XMLOutputter getOutputter(Format format) {
		return new XMLOutputter(format);
	}

	public static XMLOutputter getOutputter(boolean whitespace, boolean applyIndent, String indent) {
		// Null encoding and line separator keep the Format's own defaults.
		return getOutputter(whitespace, applyIndent, indent, null);
	}

	public static XMLOutputter getOutputter(boolean whitespace, boolean applyIndent, String indent, String encoding) {
		return getOutputter(whitespace, applyIndent, indent, null, encoding);
	}

	public static XMLOutputter getOutputter(boolean whitespace, boolean applyIndent, String indent, String lineSeparator, String encoding) {
		Format format = getFormat(whitespace);
		// Empty elements are written as <a></a> rather than <a/>.
		format.setExpandEmptyElements(true);
		if (encoding != null) {
			format.setEncoding(encoding);
		}

		// The indent argument is ignored unless applyIndent is true.
		if (applyIndent) {
			format.setIndent(indent);
		}

		if (lineSeparator != null) {
			format.setLineSeparator(lineSeparator);
		}
		return getOutputter(format);
	}

	private static Format getFormat(boolean persistWhitespace) {
		// Raw keeps text whitespace as written; compact normalizes it.
		return persistWhitespace ? Format.getRawFormat() : Format.getCompactFormat();
	}

	/**
	 * This method does not close os; the caller owns it.
	 */
	public static void getOutputStream(Object any, XMLOutputter outputter, OutputStream os) throws IOException {
		if (any instanceof Document) {
			outputter.output((Document) any, os);
		} else if (any instanceof Element) {
			outputter.output((Element) any, os);
		} else if (any instanceof CDATA) {
			outputter.output((CDATA) any, os);
		} else if (any instanceof Comment) {
			outputter.output((Comment) any, os);
		} else if (any instanceof List) {
			outputter.output((List) any, os);
		} else {
			Assert.fail("Unknown type");
		}
	}

	public static void saveFile(Object any, String file, XMLOutputter outputter) throws IOException {
		// FileWriter writes in the platform default charset, whatever encoding the outputter
		// declares.
		// The writer is closed however the output ends.
		try (Writer writer = new FileWriter(new File(file))) {
			if (any instanceof Document) {
				outputter.output((Document) any, writer);
			} else if (any instanceof Element) {
				outputter.output((Element) any, writer);
			} else if (any instanceof CDATA) {
				outputter.output((CDATA) any, writer);
			} else if (any instanceof Comment) {
				outputter.output((Comment) any, writer);
			} else if (any instanceof List) {
				outputter.output((List) any, writer);
			} else {
				// An unknown type throws here after FileWriter has already created or emptied the
				// file.
				Assert.fail("Unknown type");
			}
			writer.flush();
		}
	}

	public static void saveFile(Object any, String file) throws IOException {
		// Compact whitespace, indented with ConstUtils.TAB, and no encoding override.
		XMLOutputter outputter = getOutputter(false, true, ConstUtils.TAB);
		saveFile(any, file, outputter);
	}

	public static String toString(Object any) {
		XMLOutputter outputter = getOutputter(false, true, ConstUtils.TAB);
		return toString(any, outputter);
	}

	public static String toStringIndentless(Object any) {
		return toStringIndentless(any, false);
	}

	public static String toStringIndentless(Object any, boolean persistWhitespace) {
		// applyIndent is false, so the TAB argument has no effect.
		XMLOutputter out = getOutputter(persistWhitespace, false, ConstUtils.TAB);
		return toString(any, out);
	}

	private static String toString(Object any, XMLOutputter out) {
		if (any instanceof Document) {
			return out.outputString((Document) any);
		} else if (any instanceof Element) {
			return out.outputString((Element) any);
		} else if (any instanceof CDATA) {
			return out.outputString((CDATA) any);
		} else if (any instanceof Comment) {
			return out.outputString((Comment) any);
		} else if (any instanceof List) {
			return out.outputString((List) any);
		} else {
			// Assert.fail throws, so unknown types, null included, end in AssertException.
			Assert.fail("Unknown type");
		}
		return "";
	}

	public static Document createDocument(String root) {
		return new Document(new Element(root));
	}

	public static Element createCDATA(Element element, String cdata) {
		return element.addContent(new CDATA(cdata));
	}

	public static Document createDocument(Element root) {
		return new Document(root);
	}

	public static Element createElement(String name, String prefix, String namespace) {
		// prefix and URI form one Namespace, and the new element is placed in it.
		return new Element(name, Namespace.getNamespace(prefix, namespace));
	}

	public static Element createElement(String name, Namespace namespace) {
		return new Element(name, namespace);
	}

	public static Element createElement(String name) {
		return new Element(name);
	}

	/**
	 * index counts child elements only, not text or comments; an index out of range throws
	 * IndexOutOfBoundsException, and the text is returned untrimmed.
	 */
	public static String getChildValue(Element element, int index) {
		List<?> list = element.getChildren();
		return ((Element) list.get(index)).getText();
	}

	public static List<Element> getXPathList(Object any, String xpath) throws JDOMException {
		return XPath.selectNodes(any, xpath);
	}

	public static Element getXPathNode(Document doc, String xpath) throws JDOMException {
		// The first match comes back, or null when nothing matches; a match that is not an Element
		// throws ClassCastException.
		return (Element) XPath.selectSingleNode(doc, xpath);
	}

	public static Element getQuietXPathNode(Document doc, String xpath) {
		try {
			// XPath errors become AssertException; no match still returns null.
			return getXPathNode(doc, xpath);
		} catch (Exception e) {
			Assert.fail(e);
			return new Element(e.toString());
		}
	}

	public static Element appendChildElement(Element to, Element from) {
		return to.addContent(from);
	}

	public static Element appendAttr(Element to, String name, String value, String namespace) {
		return to.setAttribute(name, value, Namespace.getNamespace(namespace));
	}

	public static Element appendAttr(Element to, String name, String value, Namespace namespace) {
		return to.setAttribute(name, value, namespace);
	}

	public static Element appendAttr(Element to, String name, String value) {
		return to.setAttribute(name, value);
	}

	public static Element appendAttr(Element to, Attribute attr) {
		return to.setAttribute(attr);
	}

	public static Attribute createAttr(String name, String value) {
		return new Attribute(name, value);
	}

	public static Attribute createAttr(String name, String value, Namespace namespace) {
		return new Attribute(name, value, namespace);
	}

	public static void addNamespaceDeclaration(Element element, String prefix, String uri) {
		// Declares the prefix on the element without changing the element's own namespace.
		Namespace namespace = Namespace.getNamespace(prefix, uri);
		element.addNamespaceDeclaration(namespace);
	}

	public static String getElementText(Document doc, String xpath) {
		Element e = getQuietXPathNode(doc, xpath);
		// e is null when the expression matches nothing, and then getTextTrim throws
		// NullPointerException, so the path must match.
		return e.getTextTrim();
	}

	public static void setElementText(Document doc, String xpath, String v) {
		Element e = getQuietXPathNode(doc, xpath);
		// setText replaces all of the element's existing content.
		e.setText(v);
	}
}
