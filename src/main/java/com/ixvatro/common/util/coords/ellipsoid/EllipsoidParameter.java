package com.ixvatro.common.util.coords.ellipsoid;

/**
 *  The EllipsoidParameter class models a geometrical ellipsoid with his equatorial radius and his flattening. 
 *  It contains all parameter defining an ellipsoid.
 */

public class EllipsoidParameter{
	private double a		= 0.d;
	/**
	 * Holds the inverse flattening 1/f, not f itself.
	 */
	private double divF		= 0.d;
	
	/**
	 * Constructor
	 * Instantiate with nothing
	 */
	public EllipsoidParameter(){
		
	}
	
	/**
	 * Constructor
	 * Instantiate with the equatorial radius and inverse flattening parameter defining an ellipsoid.
	 * @param a equatorial radius
	 * @param divF inverse flattening (1/f) of the ellipsoid
	 */
	public EllipsoidParameter(double a, double divF){
		this.a		= a;
		this.divF	= divF;
	}
	
	
	/**
	 * compare the ellipsoid parameter
	 * @param ellipsoidParameter parameter describing the ellipsoid to be compared
	 * @return true=equal parameters, false=different parameters 
	 */
	public boolean equals(EllipsoidParameter ellipsoidParameter){
		// This overloads equals rather than overriding equals(Object), so collections and
		// Object-typed calls do not use it. Both values must match exactly as doubles, and a null
		// argument throws NullPointerException.
		return(this.a==ellipsoidParameter.a && this.divF==ellipsoidParameter.divF);
	}
	
	
	/*--------------------------------------------------------------
    public methods (getter/setter)
    --------------------------------------------------------------*/
	public double getEquatorialRadiusA(){
		return(a);
	}
	
	/**
	 * Returns the stored inverse flattening 1/f.
	 */
	public double getInverseFlattening(){
		return(divF);
	}
	
	public void setEquatorialRadiusA(double a){
		this.a	= a;
	}
	
	/**
	 * Expects the inverse flattening, e.g. 298.257223563.
	 */
	public void setInverseFlattening(double divF){
		this.divF	= divF;
	}
}
