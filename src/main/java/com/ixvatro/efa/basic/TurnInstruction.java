/*
 * Holds one step of a route description as a mutable, serializable bean: an action text, an
 * optional image reference, two distances, up and down counts, a location name, x/y coordinates
 * and an optional map of extra string attributes. Callers fill it through setters and read it back
 * through getters. Only the attribute map has any logic: it is created on first use.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TurnInstruction implements Serializable {
    

    /**
     * Starts as the empty string, not null, so getAction returns "" until setAction is called.
     */
    private String action = "";
    private String imageURL = null;
    private float distance;
    private float distanceTo;
    private String manAction = null;
    private int up = 0;
    private int down = 0;
    private String locationName;
    private float x;
    private float y;
    /**
     * Stays null until addAttribute stores a valid pair or setAttributes assigns a map, so readers
     * of getAttributes must handle null; package-private, so same-package classes can touch it
     * directly.
     */
    Map<String,String> attributes = null;
    public static final String ATTRIBUTES_KEY_HIKE_PATH_NAME="HIKE_PATH_NAME";
 
    /**
     * Skips the call when key or value is null, so addAttribute(k, null) on a fresh object leaves
     * attributes null; builds the HashMap only on the first valid pair, and a repeated key
     * overwrites the earlier value.
     */
    public void addAttribute(String key,String value) {
    	if(key != null && value !=null) {
    		if (attributes == null) {
    			attributes = new HashMap<>();
    		}
    		attributes.put(key, value);
    	}
    }
    public String getAction() {
        return action;
    }

	public Map<String, String> getAttributes() {
		// Hands out the stored map itself, so a caller's changes to it show up in this object.
		return attributes;
	}

	public float getDistance() {
        return distance;
    }

    public float getDistanceTo() {
        return distanceTo;
    }

    public int getDown() {
        return down;
    }

	public String getImageURL() {
        return imageURL;
    }

	public String getLocationName() {
        return locationName;
    }

	public String getManAction() {
        return manAction;
    }

	public int getUp() {
        return up;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setAction(String action) {
        this.action = action;
    }

	public void setAttributes(Map<String, String> attributes) {
		// Replaces the reference; null resets to no attributes, and a later addAttribute starts a
		// new HashMap.
		this.attributes = attributes;
	}

	public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setDistanceTo(float distanceTo) {
        this.distanceTo = distanceTo;
    }

    public void setDown(int down) {
        this.down = down;
    }

	public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setManAction(String manAction) {
        this.manAction = manAction;
    }

    public void setUp(int up) {
        this.up = up;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

}
