/*
 * Holds one Helmert parameter set: the integer type that HelmertTransformation dispatches on,
 * translations dX/dY/dZ, rotations in arc seconds and scale in parts per million. It is filled
 * through its constructors or setters and read through getters.
 * getInverseHelmertTransformationParameter builds a new set for the reverse direction and leaves
 * the source unchanged.
 */
package com.ixvatro.common.util.coords.transformation.helmert;

public class HelmertTransformationParameter
{	
	private double dX;
	private double dY;
	private double dZ;
	private double rotX;
	private double rotY;
	private double rotZ;
	private double scale;
	private int type;

	/**
	 * All values start at zero, and type 0 matches neither formula, so a default set makes
	 * helmertTransformation return an empty coordinate.
	 */
	public HelmertTransformationParameter()
	{
		this.dX = 0.0;
		this.dY = 0.0;
		this.dZ = 0.0;
		this.rotX = 0.0;
		this.rotY = 0.0;
		this.rotZ = 0.0;
		this.scale = 0.0;
		this.type = 0;
	}
	
	public HelmertTransformationParameter( int type, double dX, double dY, double dZ, double rotX, double rotY, double rotZ, double scale )
	{
		this.type = type;
		this.dX = dX;
		this.dY = dY;
		this.dZ = dZ;
		this.rotX = rotX;
		this.rotY = rotY;
		this.rotZ = rotZ;
		this.scale = scale;
	}
	
	public double getDX()
	{
		return dX;
	}
	public double getDY()
	{
		return dY;
	}
	public double getDZ()
	{
		return dZ;
	}
	public double getRotX()
	{
		return rotX;
	}
	public double getRotY()
	{
		return rotY;
	}
	public double getRotZ()
	{
		return rotZ;
	}
	public double getScale()
	{
		return scale;
	}
	public int getType()
	{
		return type;
	}
	
	public void setDX( int newValue )
	{
		this.dX = newValue;
	}
	public void setDY( int newValue )
	{
		this.dY = newValue;
	}
	public void setDZ( int newValue )
	{
		this.dZ = newValue;
	}
	public void setRotX( int newValue )
	{
		this.rotX = newValue;
	}
	public void setRotY( int newValue )
	{
		this.rotY = newValue;
	}
	public void setRotZ( int newValue )
	{
		this.rotZ = newValue;
	}
	public void setScale( int newValue )
	{
		this.scale = newValue;
	}
	public void setType( int newValue )
	{
		this.type = newValue;
	}
	
	/**
	 * Translations and rotations are negated, while the scale is inverted exactly in ppm: for 2
	 * ppm, (1 / 1.000002 − 1) × 1e6 ≈ −1.999996. The type is kept. A null argument throws
	 * NullPointerException on the first getter call.
	 */
	public static HelmertTransformationParameter getInverseHelmertTransformationParameter( HelmertTransformationParameter helmertTransParameter )
	{
		HelmertTransformationParameter inverseHelmertTransParameter = new HelmertTransformationParameter( helmertTransParameter.getType(), -helmertTransParameter.getDX(),
									-helmertTransParameter.getDY(), -helmertTransParameter.getDZ(), -helmertTransParameter.getRotX(), -helmertTransParameter.getRotY(),
									-helmertTransParameter.getRotZ(), ( 1.0 / ( 1.0 + helmertTransParameter.getScale() / 1000000.0 ) - 1.0 ) * 1000000.0 );
		
		return inverseHelmertTransParameter;
	}
	
}
