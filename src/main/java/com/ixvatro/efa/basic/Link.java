package com.ixvatro.efa.basic;

import java.io.Serializable;

/**
 * A hyperlink attached to an ODV, a note or a leg (e.g. type "SM" for a stop map).
 */
public class Link implements Serializable {
	/**
	 * All fields start null and are set only by the setters, without checks.
	 */
	private String label;
	private String url;
	private String type;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
