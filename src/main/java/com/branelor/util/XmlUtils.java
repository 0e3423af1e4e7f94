/*
 * Thin helpers over the JDK DOM, transformer and XPath APIs: parse text into a Document or create
 * an empty one, serialise a Document back to text, and read values by XPath with a fallback.
 * evaluateBoolean builds on evaluateString. Every call creates a fresh factory, so no state is
 * shared between calls.
 */
package com.branelor.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {
    public static Document parse(String xml) throws ParserConfigurationException, SAXException, IOException {
        // Default factory settings apply, so namespace awareness is off.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static Document newDocument() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    /**
     * The document as XML text, without the XML declaration.
     */
    public static String toXmlString(Document doc) throws TransformerException {
        // The default identity transformer copies the tree unchanged and does not indent it.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * The XPath's string value, or the fallback when it is empty (as for a missing attribute).
     */
    public static String evaluateString(Document doc, String xpath, String fallback) throws XPathExpressionException {
        // evaluate returns the string value of the first matching node and "" when nothing
        // matches, so a missing node and an empty text both give the fallback.
        String result = XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
        return StringUtils.isEmpty(result) ? fallback : result;
    }

    /**
     * "1" and "true" are true, any other value false; the fallback when the value is empty.
     */
    public static boolean evaluateBoolean(Document doc, String xpath, boolean fallback) throws XPathExpressionException {
        String result = evaluateString(doc, xpath, null);
        // The null fallback marks an empty value; otherwise "1", "true" and "TRUE" give true,
        // while "0", "yes" and " 1" give false.
        return result == null ? fallback : result.equals("1") || result.equalsIgnoreCase("true");
    }
}
