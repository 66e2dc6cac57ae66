/*
 * Carries the state of one moving vehicle as a serializable bean, for transfer or storage. It
 * holds line and direction text, an id, a mot value, a delay and a trip code. It also keeps the
 * current and next stop and the current and previous location as Odv references. Two flags record
 * realtime availability and whether the vehicle is at a stop. Area and platform strings for both
 * stops sit alongside them. Every field starts at null, 0 or false, and nothing is derived or
 * validated.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;

public class Veloc implements Serializable{
	
	private String lineText;
	private String directionText;
	/**
	 * Setters store and getters return the same Odv references, so changes made through a returned
	 * object are shared with this one.
	 */
	private Odv currentStop;
	private Odv nextStop;
	private Odv currentLocation;
	private Odv previousLocation;
	private String id;
	private int mot;
	/**
	 * Plain int defaulting to 0, so an unset delay cannot be told apart from a delay of zero.
	 */
	private int delay;
	/**
	 * Both flags default to false; their accessors are isRealtimeAvailable/setRealtimeAvailable
	 * and isAtStop/setAtStop, so bean tooling sees the properties as realtimeAvailable and atStop.
	 */
	private boolean isRealtimeAvailable;
	private boolean isAtStop;
	/**
	 * Area and platform of each stop are separate strings, set independently of currentStop and
	 * nextStop; nothing here keeps the two in step.
	 */
	private String currentStopArea;
	private String currentStopPlatform;
	private String nextStopArea;
	private String nextStopPlatform;
	private String tripCode;
	
	
	public Odv getCurrentLocation() {
		return currentLocation;
	}
	public Odv getCurrentStop() {
		return currentStop;
	}
	public String getCurrentStopArea() {
		return currentStopArea;
	}
	public String getCurrentStopPlatform() {
		return currentStopPlatform;
	}
	public int getDelay() {
		return delay;
	}
	public String getDirectionText() {
		return directionText;
	}
	public String getId() {
		return id;
	}
	public String getLineText() {
		return lineText;
	}
	public int getMot() {
		return mot;
	}
	public Odv getNextStop() {
		return nextStop;
	}
	public String getNextStopArea() {
		return nextStopArea;
	}
	public String getNextStopPlatform() {
		return nextStopPlatform;
	}
	public Odv getPreviousLocation() {
		return previousLocation;
	}
	public boolean isAtStop() {
		return isAtStop;
	}
	public boolean isRealtimeAvailable() {
		return isRealtimeAvailable;
	}
	public void setAtStop(boolean isAtStop) {
		this.isAtStop = isAtStop;
	}
	public void setCurrentLocation(Odv currentLocation) {
		this.currentLocation = currentLocation;
	}
	public void setCurrentStop(Odv currentStop) {
		this.currentStop = currentStop;
	}
	public void setCurrentStopArea(String currentStopArea) {
		this.currentStopArea = currentStopArea;
	}
	public void setCurrentStopPlatform(String currentStopPlatform) {
		this.currentStopPlatform = currentStopPlatform;
	}
	public void setDelay(int delay) {
		this.delay = delay;
	}
	public void setDirectionText(String direction) {
		this.directionText = direction;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setLineText(String lineText) {
		this.lineText = lineText;
	}
	public void setMot(int mot) {
		this.mot = mot;
	}
	public void setNextStop(Odv nextStop) {
		this.nextStop = nextStop;
	}
	public void setNextStopArea(String nextStopArea) {
		this.nextStopArea = nextStopArea;
	}
	public void setNextStopPlatform(String nextStopPlatform) {
		this.nextStopPlatform = nextStopPlatform;
	}
	public void setPreviousLocation(Odv previousLocation) {
		this.previousLocation = previousLocation;
	}
	
	public void setRealtimeAvailable(boolean isRealtimeAvailable) {
		this.isRealtimeAvailable = isRealtimeAvailable;
	}
	public String getTripCode() {
		return tripCode;
	}
	public void setTripCode(String tripCode) {
		this.tripCode = tripCode;
	}
}
