package com.ixvatro.efa.gis.json;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISObject;
import com.ixvatro.efa.gis.Street;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Streams a JSON array of GIS objects and turns each into a Street or Area with a content-derived
 * ID.
 */
public class GisVectorJSONHandler {
    private  boolean isActive = true;
    private LiveUpdateListener liveListener;

    public void abort() {
        this.isActive = false;
    }

    protected LiveUpdateListener getLiveListener() {
        return this.liveListener;
    }

    public boolean isActive() {
        return this.isActive;
    }


    protected void parse(ArrayList<GISObject> possibleMatches, JsonParser jp) throws IOException,JsonParseException {
        // handles the whole response including the loop over all objects
        // JSON structure is expected to be:
        //  [{"t":"STREETNAME","l":"Maxvorstadt","c":"4473919:5332708:WGS84G:0.33021:0.28678|4474220:5332146:WGS84G:","a":[{ ... },{ .. }]},
        //   {"t":"STREETNAME","l":"Maxvorstadt","c":"4473919:5332708:WGS84G:0.33021:0.28678|4474220:5332146:WGS84G:","a":[{ ... },{ .. }]}]

        String currentType, currentLabel, currentCoord, currentKey,currentValue;
        Area currentGIXObject;
        HashMap<String, String> currentAttributes;
        GISObject newGISObject;

        MessageDigest m;
        try {
            // Without SHA-1 nothing is parsed and the list is left unchanged.
            m = MessageDigest.getInstance("SHA-1");

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return;
        }

        // Enter the outer array
        jp.nextToken();
        // Handle single elements
        while (jp.nextToken() != JsonToken.END_ARRAY) {
           // new GIS object
           currentGIXObject = new Area();
           currentType=null;
           currentLabel=null;
           currentCoord=null;

           currentAttributes = new HashMap<String, String>();

            // Handle single objects
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jp.getCurrentName();
                jp.nextToken();

                // Each value is read after advancing past the field name; unknown fields with
                // nested values would desync this loop.
                if (fieldname.equals("t")) {
                    currentType=jp.getText();
                }
                if (fieldname.equals("l"))  {
                   currentLabel=jp.getText();
                   // A literal "null" label text becomes an empty name.
                   if (currentLabel.equals("null")) currentLabel="";

                }
                if (fieldname.equals("c")) {
                   currentCoord=jp.getText();
                }

                // Handle attributes if any
                if (fieldname.equals("a")) {
                    // Enter attribute array
                    currentKey=null;
                    // Each attribute object holds "k" then "v"; a "v" before any "k" is stored
                    // under a null key.
                    while (jp.nextToken() != JsonToken.END_ARRAY) {
                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                            fieldname = jp.getCurrentName();
                            jp.nextToken();
                            // Handle single key-value pairs
                            if (fieldname.equals("k"))
                                currentKey=jp.getText();
                            if (fieldname.equals("v")) {
                               currentValue=jp.getText();
                               currentAttributes.put(currentKey,currentValue);
                            }
                        }
                    }
                }
            } // end of single object

            //  object is now complete, add it to possibleMatches

            if (currentType.equals("STREETNAME")) {
               newGISObject = new Street();
               ((Street)newGISObject).setRoute(new Route());
               // Coordinates look like "x:y:map:..." separated by "|", as in the example above.
               Route.parseRoute(((Street)newGISObject).getRoute(),currentCoord, 0);
            } else {
                newGISObject = new Area();
                ((Area)newGISObject).setRoute(new Route());
                Route.parseRoute(((Area)newGISObject).getRoute(),currentCoord, 0);
            }

            //create unique ID from properties
            String outString = currentType+";"+currentLabel+";"+currentCoord;
            m.update(outString.getBytes());
            // digest() also resets the digest, so each object hashes only its own string.
            byte[] ID = m.digest();
            // The 20 raw hash bytes are turned into a String with the platform charset, not hex.
            newGISObject.setID(new String(ID));

            newGISObject.setName(currentLabel);
            newGISObject.getAttributes().putAll(currentAttributes);

            // Objects already added stay in the list if a later one fails to parse.
            possibleMatches.add(newGISObject);

            // notify the live listener
            if (this.liveListener != null)
                this.liveListener.onContentUpdate(this, newGISObject);
       } // end of loop
   }

    /**
     * Same as the stream variant but for a buffered response.
     */
    public void parseResponse(byte[] respomse,ArrayList<GISObject> possibleMatches ) {
        try {
            // Create a JSON parser for the response
            JsonFactory jfactory = new JsonFactory();
            JsonParser jp = jfactory.createJsonParser(respomse);

            parse(possibleMatches, jp);

        } catch (Exception e) {
            e.printStackTrace();
            // A failed parse counts as aborted, so the request does not report it as received.
            abort();
        }
    }

    public void parseResponse(InputStream responseStream,ArrayList<GISObject> possibleMatches  ) {
        try {
            // Create a JSON parser for the response
            JsonFactory jfactory = new JsonFactory();
            JsonParser jp = jfactory.createJsonParser(responseStream);

            parse(possibleMatches, jp);

        } catch (Exception e) {
            e.printStackTrace();
            // A failed parse counts as aborted, so the request does not report it as received.
            abort();
        }
    }



    public void setLiveListener(LiveUpdateListener liveListener) {
        this.liveListener = liveListener;
    }
}
