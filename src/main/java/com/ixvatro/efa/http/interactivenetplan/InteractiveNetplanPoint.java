package com.ixvatro.efa.http.interactivenetplan;

/**
 * A stop of the interactive net plan: its id, name and the clickable area on the plan.
 */
public class InteractiveNetplanPoint {
	/**
	 * All three fields start null; there are only setters.
	 */
	private String odvId;
	private String odvName;
	private MdvPolygon polygon;

	public void setOdvId(String odvId) {
		this.odvId = odvId;
	}

	public void setOdvName(String odvName) {
		this.odvName = odvName;
	}

	public void setPolygon(MdvPolygon polygon) {
		this.polygon = polygon;
	}
}
