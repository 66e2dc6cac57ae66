/*
 * A SAX handler that turns the XML answer into Street and Area objects. Each pi element starts one
 * candidate of each kind, because the type is only known once its ty child arrives. That child
 * then drops the candidate that does not fit. The de, id, c and n/v children fill in the name, ID,
 * route and attributes of whichever candidate remains. When pi closes, the remaining object goes
 * into the caller's list, and the owning listener and the live listener are told. Once abort
 * clears the active flag, every callback returns without work.
 */
package com.ixvatro.efa.gis.http;

import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.Street;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GISVectorResponseHandler extends DefaultHandler {
    /**
     * Cleared only by abort; from then on no callback adds or changes anything.
     */
    private boolean active = true;
    /**
     * Receives this handler as content each time a pi closes.
     */
    private final LiveUpdateListener listener;
    private LiveUpdateListener liveListener = null;
    /**
     * The caller's list, filled in place and emptied by startDocument.
     */
    private final ArrayList<GISObject> possibleMatches;
    /**
     * Name from the latest n element, used as the key for the value of the next v element.
     */
    private String currentAttribute;
    /**
     * Holds the most recently started element, not the one now ending, so closing a parent runs
     * the same branch again. For that reason the v branch also checks localName.
     */
    private Object currentElement;
    /**
     * Reset at each start tag and appended by characters, so it holds all text since the last
     * start tag.
     */
    private String innerText;
    private Street currentStreet;
    private Area currentArea;
    private String mapName = null;

    public GISVectorResponseHandler (ArrayList<GISObject> foundObjects, LiveUpdateListener listener) {
        this.possibleMatches = foundObjects;
        this.listener = listener;
    }

    public void abort() {
        this.active = false;
    }

    /**
     * SAX may split one text node over several calls, so chunks are concatenated rather than
     * assigned.
     */
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (this.active) {
            super.characters(ch, start, length);
            innerText += new String(ch, start, length);
        }
    }

    public void endDocument() throws SAXException {
        if (this.active) {
            Log.d("Xml Parsing","Finished Xml parsing for GIS");
            super.endDocument();
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (!this.active) return;
        super.endElement(uri, localName, qName);
        // Checked outside the candidate guard, so a mapName anywhere in the document is recorded.
        if (this.currentElement.equals("mapName")) {
            mapName = innerText;
        }
        // Before the first pi both candidates are null, so field elements ahead of it are ignored.
        if (currentStreet != null || currentArea != null ) {
            if (this.currentElement.equals("de")) {
              // Replaces each literal $XINT$ with (x); the dollar signs are escaped because
              // replaceAll takes a regex.
              if (innerText!=null) innerText=innerText.replaceAll("\\$XINT\\$","(x)");
              if (currentStreet != null) currentStreet.setName( innerText);
              if (currentArea != null) currentArea.setName(innerText);
            }
            else if (this.currentElement.equals("ty")) {
                // STREETNAME keeps only the Street, and either area type keeps only the Area. Any
                // other type keeps both, so both are filled and added.
                if (innerText.equals("STREETNAME"))
                    currentArea=null;
                if (innerText.equals("GIS_AREA") || innerText.equals("POI_AREA"))
                    currentStreet=null;
            }
            else if (this.currentElement.equals("id")) {
                if (currentStreet != null) currentStreet.setID(innerText);
                if (currentArea != null) currentArea.setID(innerText);
            }
            else if (this.currentElement.equals("c")) {
                if (currentStreet != null) {
                    // Each candidate gets its own new Route, parsed from the c text.
                    currentStreet.setRoute(new Route());
                    Route.parseRoute(currentStreet.getRoute(),innerText,0);
                }
                if (currentArea != null) {
                    currentArea.setRoute(new Route());
                    Route.parseRoute(currentArea.getRoute(),innerText,0);
                }

            }  else if (this.currentElement.equals("n")) {
                // Only the name is stored here; its value arrives in a later v element.
                this.currentAttribute = innerText;
            } else if (this.currentElement.equals("v") && localName.equals("v")) {
                if (currentStreet != null) currentStreet.getAttributes().put(this.currentAttribute, innerText);
                if (currentArea != null) currentArea.getAttributes().put(this.currentAttribute, innerText);
            }

            // Adds the surviving candidates, then tells the owner with the handler as content and
            // the live listener once per object.
            if (localName.equals("pi"))  {
                if (currentStreet != null) this.possibleMatches.add(currentStreet);
                if (currentArea != null)  this.possibleMatches.add(currentArea);
                if (this.listener != null) listener.onContentUpdate(null, this);
                // The getter and the field return the same value.
                if (this.getLiveListener()!= null) {
                    if (currentStreet!=null)
                         this.liveListener.onContentUpdate(null, currentStreet);
                    if (currentArea != null)
                        this.liveListener.onContentUpdate(null, currentArea);
                }
            }
        }
    }

    protected LiveUpdateListener getLiveListener() {
        return this.liveListener;
    }

    public boolean isActive() {
        return this.active;
    }

    protected void setLiveListener(LiveUpdateListener liveListener) {
        this.liveListener = liveListener;
    }

    public void startDocument() throws SAXException {
        if (this.active) {
            super.startDocument();
            // Clearing at document start makes a reused list begin empty for each parse.
            this.possibleMatches.clear();
            Log.d("Xml Parsing","Starting Xml parsing for GIS");
        }
    }

    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
        if (!this.active) return;

        super.startElement(uri, localName, name, atts);

        innerText = "";
        this.currentElement = localName;
        // Both candidates are created here; the ty element decides which one is kept.
        if (localName.equals("pi")) {
            currentStreet = new Street();
            currentArea = new Area();
        }
    }
}
