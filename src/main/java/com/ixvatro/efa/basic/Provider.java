package com.ixvatro.efa.basic;

/**
 * A transport provider that disruption notes are grouped by.
 */
public class Provider {
	/**
	 * Fixed at construction; may be null.
	 */
	private final String name;

	public Provider(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
