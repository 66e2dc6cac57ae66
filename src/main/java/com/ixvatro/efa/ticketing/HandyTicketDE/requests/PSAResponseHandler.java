/*
 * Collects routes while the SAX parser walks the answer, tracking the depth below routen. Each
 * direct child of routen starts a fresh route and is added to the list when it closes. title and
 * vias are taken only from the route's direct children; anything nested deeper is skipped.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the routes of a price level answer (psaProzessResponse): each child element of routen is
 * one route, with its title and its vias.
 */
public class PSAResponseHandler extends HandyTicketDEDefaultHandler {

    public static class HandyTicketDERoute {
        public String title = "";
        public String via = "";
    }

    private final List<HandyTicketDERoute> routes = new ArrayList<HandyTicketDERoute>();
    private HandyTicketDERoute currentRoute = null;
    // element depth below routen: -1 outside routen, 0 in routen, 1 in a route
    private int levelInRoutes = -1;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // Inside routen every start tag goes one level down. For example, routen gives 0, a route
        // gives 1 and creates a new route, and its title gives 2.
        if (levelInRoutes >= 0) {
            levelInRoutes++;
            if (levelInRoutes == 1) {
                currentRoute = new HandyTicketDERoute();
            }
        } else if (localName.equals("routen")) {
            levelInRoutes = 0;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (levelInRoutes < 0) {
            return;
        }
        // The super call has already made getCurrentValue the closed element's text. After the
        // matching branch the level drops by one, so closing routen itself at level 0 ends
        // tracking at -1.
        if (levelInRoutes == 2 && localName.equals("title")) {
            currentRoute.title = getCurrentValue();
        } else if (levelInRoutes == 2 && localName.equals("vias")) {
            currentRoute.via = getCurrentValue();
        } else if (levelInRoutes == 1) {
            routes.add(currentRoute);
            currentRoute = null;
        }
        levelInRoutes--;
    }

    public List<HandyTicketDERoute> getRoutes() {
        return routes;
    }
}
