/*
 * Holds one named coordinate setup: three text names plus x and y offsets and factors. No
 * arithmetic is done here; the class only carries these values for other code.
 */
package com.ixvatro.common.util.coords.definition;

public class MdvCoordinateDefinition {

	private String ellipsoid;
	private String transformation;
	private String projection;
	/**
	 * These defaults of offset 0 and factor 1 apply only through the no-arg constructor. That
	 * constructor leaves the three name strings null until their setters are called.
	 */
	private double xOffset = 0.0;
	private double yOffset = 0.0;
	private double xFactor = 1.0;
	private double yFactor = 1.0;
	
	
	public MdvCoordinateDefinition() {
		
	}
	

	/**
	 * The parameter order is the same as the field order in the definition strings parsed by
	 * MdvCoordinateDefinitionHelper.
	 */
	public MdvCoordinateDefinition(String ellipsoid, String transformation, String projection, double xOffset, double yOffset, double xFactor, double yFactor) {
		
		this.ellipsoid = ellipsoid;
		this.transformation = transformation;
		this.projection = projection;
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.xFactor = xFactor;
		this.yFactor = yFactor;
		
	}
	
	public String getEllipsoid() {
		return ellipsoid;
	}
	
	public String getProjection() {
		return projection;
	}
	public String getTransformation() {
		return transformation;
	}
	public double getXFactor() {
		return xFactor;
	}
	public double getXOffset() {
		return xOffset;
	}
	public double getYFactor() {
		return yFactor;
	}
	public double getYOffset() {
		return yOffset;
	}


	public void setEllipsoid(String ellipsoid) {
		this.ellipsoid = ellipsoid;
	}
	public void setProjection(String projection) {
		this.projection = projection;
	}
	public void setTransformation(String transformation) {
		this.transformation = transformation;
	}
	public void setXFactor(double xFactor) {
		this.xFactor = xFactor;
	}
	public void setXOffset(double xOffset) {
		this.xOffset = xOffset;
	}
	public void setYFactor(double yFactor) {
		this.yFactor = yFactor;
	}
	public void setYOffset(double yOffset) {
		this.yOffset = yOffset;
	}
	
	
	
}
