package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base handler of the HandyTicketDE responses. It keeps the text of the element that closed last
 * (getCurrentValue) and reads the error of the envelope: a failed process answers
 * {@code <mserviceResponse error="code"><error>message</error></mserviceResponse>}, where the
 * first child of the root holds the message. getErrorCode is -1 when there was no error.
 */
public class HandyTicketDEDefaultHandler extends DefaultHandler {

    private int errorCode = -1;
    private String error = null;
    private String currentValue = null;
    private final StringBuilder text = new StringBuilder();
    private int depth = 0;

    public int getErrorCode() {
        return errorCode;
    }

    public String getError() {
        return error;
    }

    /**
     * @return the trimmed text of the element that closed last
     */
    public String getCurrentValue() {
        return currentValue;
    }

    /**
     * @return the current value as an amount, with a decimal comma or point (e.g. "2,50")
     */
    public float parseFare() {
        // Throws NumberFormatException for non-numeric text. Throws NullPointerException when no
        // element has closed yet.
        return Float.parseFloat(currentValue.replace(',', '.'));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Only the root element's error attribute counts. Nested elements are not checked.
        if (depth == 0 && "mserviceResponse".equals(localName)) {
            String code = attributes.getValue("error");
            if (code != null && code.trim().length() > 0) {
                try {
                    errorCode = Integer.parseInt(code.trim());
                } catch (NumberFormatException e) {
                    // A non-numeric code still marks a failure, as 0 rather than -1.
                    errorCode = 0;
                }
            }
        }
        depth++;
        // Text before a child is dropped, so a parent's value holds only the text after its last
        // child.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node in several chunks, so they are appended.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        depth--;
        currentValue = text.toString().trim();
        text.setLength(0);
        // Depth 1 means a direct child of the root has just closed. The first one after an error
        // code becomes the message.
        if (depth == 1 && errorCode != -1 && error == null) {
            error = currentValue;
        }
    }
}
