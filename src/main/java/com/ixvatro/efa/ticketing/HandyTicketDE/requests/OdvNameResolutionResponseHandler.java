package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.ticketing.HandyTicketDE.model.HandyTicketDEOdv;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.List;

/**
 * Reads the stops that match a place and stop name (the start list of an auskunftProzessResponse
 * to a "vba" request) into the given list. The start list holds ort groups: an ortText names the
 * place, and each following item is one stop of it, with its name in pointText, its id in pointId
 * and its universal number in universalTyp.
 */
public class OdvNameResolutionResponseHandler extends HandyTicketDEDefaultHandler {
    private final List<Odv> matches;
    private boolean inStart = false;
    private String placeName = null;
    private HandyTicketDEOdv currentOdv = null;

    public OdvNameResolutionResponseHandler(List<Odv> matches) {
        this.matches = matches;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // super must run first to keep the depth and text buffer in step.
        super.startElement(uri, localName, qName, attributes);

        if (localName.equals("start")) {
            inStart = true;
        } else if (inStart && localName.equals("item")) {
            currentOdv = new HandyTicketDEOdv();
            currentOdv.setType(Odv.TYPE_ODV_STOP);
            // Null when no ortText came before this item.
            currentOdv.setPlaceName(placeName);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Elements outside the start list are not read.
        if (!inStart) {
            return;
        }
        if (localName.equals("start")) {
            inStart = false;
        } else if (currentOdv == null) {
            if (localName.equals("ortText")) {
                placeName = getCurrentValue();
            }
        } else if (localName.equals("pointText")) {
            currentOdv.setName(getCurrentValue());
        } else if (localName.equals("pointId")) {
            currentOdv.setID(getCurrentValue());
        } else if (localName.equals("universalTyp")) {
            currentOdv.setUniversalType(getCurrentValue());
        } else if (localName.equals("item")) {
            // The stop is added only when its item closes. Fields it lacked stay at their
            // defaults.
            matches.add(currentOdv);
            currentOdv = null;
        }
    }
}
