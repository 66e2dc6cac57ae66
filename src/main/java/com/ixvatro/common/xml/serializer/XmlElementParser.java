package com.ixvatro.common.xml.serializer;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds an XmlElement tree from the parsed document: each element gets its
 * attributes, its children in document order and its text content. Namespaces are not kept
 * (local names are used), like XmlElement itself.
 */
public class XmlElementParser extends DefaultHandler {

    private XmlElement rootElement = null;
    /**
     * Parallel stacks: openTexts[i] collects the text of openElements[i], so both are always
     * pushed and popped together.
     */
    private final ArrayList<XmlElement> openElements = new ArrayList<XmlElement>();
    private final ArrayList<StringBuilder> openTexts = new ArrayList<StringBuilder>();

    /**
     * @return the document's root element, or null if no element was parsed
     */
    public XmlElement getRootElement() {
        return rootElement;
    }

    @Override
    public void startDocument() throws SAXException {
        // Reset for each document, so one handler can parse several documents.
        rootElement = null;
        openElements.clear();
        openTexts.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        XmlElement element = new XmlElement(nameOf(localName, qName), XmlElement.DEFAULT_ENCODING);
        for (int i = 0; i < attributes.getLength(); i++) {
            element.setAttribute(nameOf(attributes.getLocalName(i), attributes.getQName(i)), attributes.getValue(i));
        }
        if (openElements.isEmpty()) {
            // Only the first top-level element becomes the root.
            if (rootElement == null) {
                rootElement = element;
            }
        } else {
            openElements.get(openElements.size() - 1).addChild(element);
        }
        openElements.add(element);
        openTexts.add(new StringBuilder());
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (!openTexts.isEmpty()) {
            // A text node may arrive in several chunks, and text between children is collected
            // too, so it is appended.
            openTexts.get(openTexts.size() - 1).append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (openElements.isEmpty()) {
            return;
        }
        XmlElement element = openElements.remove(openElements.size() - 1);
        String text = openTexts.remove(openTexts.size() - 1).toString();
        // text between child elements is only the layout of the document
        if (element.getChildren().isEmpty() ? text.length() > 0 : text.trim().length() > 0) {
            element.setContent(text);
        }
    }

    private static String nameOf(String localName, String qName) {
        if (localName != null && localName.length() > 0) {
            return localName;
        }
        // Used when localName is empty: the prefix is dropped, so "xs:element" gives "element".
        int colon = qName.indexOf(':');
        return colon >= 0 ? qName.substring(colon + 1) : qName;
    }
}
