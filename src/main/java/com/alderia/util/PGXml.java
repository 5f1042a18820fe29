package com.alderia.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class performs common XPath queries & evaluations on an XML document.
 * Objects of this class are designed to be transient.
 */
public class PGXml {

    /**
     * Null when the XML string could not be parsed.
     */
    private Document  doc;
    private XPath     xp;

    /**
     * Constructor: Creates a PGXml object with Document from String.
     *
     * @param xml  XML string read into a Document object.
     */
    public PGXml(String xml) {
        // Create character stream from XML text.
        InputSource bstream = new InputSource(new StringReader(xml));

        // Create DocumentBuilderFactory
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Do not resolve external entities or DTDs
        try {
            // All three features share one try block, so a parser that rejects the first skips the
            // other two. Parsing then goes on with whatever was set.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException exn) {
            // feature not supported by this parser
        }
        dbf.setXIncludeAware(false);

        // Create a DocumentBuilder
        DocumentBuilder xmlBuilder = null;

        // Parse XML document
        try {
            xmlBuilder  = dbf.newDocumentBuilder();
            // Any failure here, including malformed XML, leaves doc null instead of throwing.
            doc         = xmlBuilder.parse(bstream);
        } catch (Exception exn) {
            doc = null;
        }

        // Normalizing merges adjacent text nodes, so text() queries see one node per run of text.
        if (doc != null) doc.getDocumentElement().normalize();

        // Create a XPath object
        xp = XPathFactory.newInstance().newXPath();
    }

    /**
     * Gets the Document object built from String.
     *
     * @return The instance of Document.
     */
    public Document getDoc() {
        return doc;
    }

    /**
     * Gets Node's attribute text.
     *
     * @param node  ORG.W3C.DOM Node object
     * @param attr  attribute name
     *
     * @return      the corresponding attribute text
     *              or "" if some Exception occurs
     */
    public String getAttributeText(Node node, String attr) {
        // attr is appended to "@", so it must be a plain attribute name. A missing attribute gives
        // "" rather than an error.
        String text = "";
        try {
            XPathExpression expression = xp.compile("@" + attr);
            text = (String) expression.evaluate(node, XPathConstants.STRING);
        } catch (XPathExpressionException exn) {
            text = "";
        }
        return text;
    }

    /**
     * Gets the integer value of element node's text.
     *
     * @param node  org.w3c.dom.Node object
     * @param path  location path
     * @param DVal  default value
     *
     * @return      int value of the node text or the specified default
     */
    public int getInt(Node node, String path, int DVal) {
        // Only empty text falls back to DVal; non-numeric or space-padded text throws
        // NumberFormatException.
        String   text = getText(node, path);
        if (text.isEmpty())
            return DVal;
        return Integer.valueOf(text);
    }

    /**
     * Gets the long value of element node's text.
     *
     * @param node  org.w3c.dom.Node object
     * @param path  location path
     * @param DVal  default value
     *
     * @return      long value of the node text
     */
    public long getLong(Node node, String path, long DVal) {
        // Same rule as getInt: empty text gives DVal, and other non-numeric text throws
        // NumberFormatException.
        String text = getText(node, path);
        if (text.isEmpty())
            return DVal;
        return Long.valueOf(text);
    }

    /**
     * Gets a specified node from the associated document.
     *
     * @param node   XPath context node
     * @param query  an XPath query
     *
     * @return       ORG.W3C.DOM Node object or null if no node found
     */
    public Node getNode(Object node, String query) {
        // The context may be the Document or any Node. With several matches, the first in document
        // order is returned. The expression is compiled on every call.
        Node   n = null;
        try {
            XPathExpression expression = xp.compile(query);
            n = (Node) expression.evaluate(node, XPathConstants.NODE);
        } catch (XPathExpressionException exn) {
            n = null;
        }

        return n;
    }

    /**
     * Gets a specified node list from the associated document.
     *
     * @param node XPath context node
     * @param query an XPath query
     * @return ORG.W3C.DOM NodeList object or null if no node found
     */
    public NodeList getNodeList(Object node, String query) {
        NodeList nlist = null;
        try {
            // Obtain compiled expression
            XPathExpression expression = xp.compile(query);
            // No match gives an empty list; null comes only from an expression that fails to
            // compile or evaluate.
            nlist = (NodeList) expression.evaluate(node, XPathConstants.NODESET);
        } catch (XPathExpressionException exn) {
            nlist = null;
        }

        return nlist;
    }

    /**
     * Gets element's text from the associated document.
     *
     * @param node XPath context node
     * @param path location path
     *
     * @return text of node at location path or "" if some Exception occurs
     */
    public String getText(Node node, String path) {
        String nodeText = "";
        try {
            // Only the first direct text child of the first match is returned, e.g. path "a" on
            // <a>x<b/>y</a> gives "x".
            XPathExpression expression = xp.compile(path + "/text()");
            nodeText = (String) expression.evaluate(node, XPathConstants.STRING);
        } catch (XPathExpressionException exn) {
            nodeText = "";
        }
        return nodeText;
    }
}
