/*
 * Carries one line's name, number, product, destination and description, together with its route
 * geometry and ordered stop list, filled through setters and add methods.
 */
package com.ixvatro.efa.basic;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The stops and route geometry of one line, as returned by the line stops request.
 */
public class LineStopSequence implements Serializable {
	private String lineName;
	private String lineNumber;
	private String product;
	private String destination;
	private String description;
	/**
	 * Both lists are created here and never replaced. Their getters return the live lists, so
	 * changes made through them change this object.
	 */
	private final ArrayList<Route> routes = new ArrayList<Route>();
	/**
	 * Stops are kept in the order addStop received them.
	 */
	private final ArrayList<Odv> stops = new ArrayList<Odv>();

	public void setLineName(String lineName) {
		this.lineName = lineName;
	}

	public void setLineNumber(String lineNumber) {
		this.lineNumber = lineNumber;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addRoute(Route route) {
		routes.add(route);
	}

	public ArrayList<Route> getRoutes() {
		return routes;
	}

	public void addStop(Odv stop) {
		stops.add(stop);
	}

	public ArrayList<Odv> getStops() {
		return stops;
	}
}
