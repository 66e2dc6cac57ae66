/*
 * Converts geocentric X/Y/Z coordinates with a seven-parameter Helmert transformation: three
 * translations, three rotations given in arc seconds and a scale given in parts per million.
 * helmertTransformation picks the formula from the parameter's type: 1 selects the coordinate
 * frame form, 2 the position vector form, and any other type yields a new, untouched
 * GeocentricCoordinate. inverseHelmertTransformation asks HelmertTransformationParameter for an
 * inverted parameter set and passes it back through the same dispatch. Each call builds a new
 * coordinate and leaves the input unchanged.
 */
package com.ixvatro.common.util.coords.transformation.helmert;

import com.ixvatro.common.util.coords.GeocentricCoordinate;

public class HelmertTransformation
{
	
        /**
         * Transforms geocentric coordinates using the Helmert transformation of the parameter's type.
         * 
         * @param geocentricCoord source coordinates
         * @param helmertTransParameter helmert parameter
         * @return result coordinates, or an empty coordinate for an unknown type
         * @throws NullPointerException if helmertTransParameter is null
         */
	public static GeocentricCoordinate helmertTransformation( GeocentricCoordinate geocentricCoord, HelmertTransformationParameter helmertTransParameter ) throws NullPointerException
	{
                // Only the parameter is checked; a null coordinate fails later, on its first
                // getter call in either formula, and is never read when the type is unknown.
                if( helmertTransParameter == null ) 
                {
                        throw new NullPointerException();
                }
		
                // Both formulas share the input but differ in the signs and placement of the
                // rotation terms, so swapping types 1 and 2 gives different results.
                return helmertTransParameter.getType() == 1 ? HelmertTransformation.coordinateFrameTransformation( geocentricCoord, helmertTransParameter ) :
                        helmertTransParameter.getType() == 2 ? HelmertTransformation.positionVectorTransformation( geocentricCoord, helmertTransParameter ) :
                                new GeocentricCoordinate();
	}
	
        /**
         * Applies helmert transformation (type: coordinate frame)
         * 
         * @param geocentricCoord source coordinates
         * @param helmertTransParameter helmert parameter 
         * @return result coordinates
         */
	private static GeocentricCoordinate coordinateFrameTransformation( GeocentricCoordinate geocentricCoord, HelmertTransformationParameter helmertTransParameter )
	{
		// Arc seconds become radians by dividing by 3600 to get degrees, then multiplying by
		// pi/180; one arc second is about 4.848e-6 rad.
		double rot_x = helmertTransParameter.getRotX() / 3600.0 * ( Math.PI / 180.0 );
		double rot_y = helmertTransParameter.getRotY() / 3600.0 * ( Math.PI / 180.0 );
		double rot_z = helmertTransParameter.getRotZ() / 3600.0 * ( Math.PI / 180.0 );
		// The scale parameter is in parts per million, so a stored 2.5 becomes the factor
		// 1.0000025.
		double scale = 1 + helmertTransParameter.getScale() * 1e-6;
		
		GeocentricCoordinate transformedGeocentricCoord = new GeocentricCoordinate();
		
		// Here the rotated vector as a whole is multiplied by the scale factor, and the
		// translation is added afterwards.
		transformedGeocentricCoord.setX( helmertTransParameter.getDX() + ( 
							geocentricCoord.getX() +
							rot_z * geocentricCoord.getY() +
							-rot_y * geocentricCoord.getZ() ) * scale );
		transformedGeocentricCoord.setY( helmertTransParameter.getDY() + ( 
							-rot_z * geocentricCoord.getX() + 
							geocentricCoord.getY() + 
							rot_x * geocentricCoord.getZ() ) * scale );
		transformedGeocentricCoord.setZ( helmertTransParameter.getDZ() + ( 
							geocentricCoord.getX() * rot_y +
							-rot_x * geocentricCoord.getY() + 
							geocentricCoord.getZ() ) * scale );
		
		return transformedGeocentricCoord;	
	}
	
        /**
         * Applies helmert transformation (type: position vector)
         * 
         * @param geocentricCoord source coordinates
         * @param helmertTransParameter helmert parameter 
         * @return result coordinates
         */
	private static GeocentricCoordinate positionVectorTransformation( GeocentricCoordinate geocentricCoord, HelmertTransformationParameter helmertTransParameter )
	{
		double rot_x = helmertTransParameter.getRotX() / 3600.0 * ( Math.PI / 180.0 );
		double rot_y = helmertTransParameter.getRotY() / 3600.0 * ( Math.PI / 180.0 );
		double rot_z = helmertTransParameter.getRotZ() / 3600.0 * ( Math.PI / 180.0 );
		double scale = 1 + helmertTransParameter.getScale() * 1e-6;
		
		GeocentricCoordinate transformedGeocentricCoord = new GeocentricCoordinate();
		
		// Here only the X, Y and Z terms on the diagonal carry the scale factor, and the rotation
		// terms are added unscaled, with signs opposite to coordinateFrameTransformation.
		transformedGeocentricCoord.setX( helmertTransParameter.getDX() +
							geocentricCoord.getX() * scale -
							geocentricCoord.getY() * rot_z +
							geocentricCoord.getZ() * rot_y );
		transformedGeocentricCoord.setY( helmertTransParameter.getDY() +
							geocentricCoord.getX() * rot_z + 
							geocentricCoord.getY() * scale -
							geocentricCoord.getZ() * rot_x );
		transformedGeocentricCoord.setZ( helmertTransParameter.getDZ() -
							geocentricCoord.getX() * rot_y +
							geocentricCoord.getY() * rot_x + 
							geocentricCoord.getZ() * scale );
		
		return transformedGeocentricCoord;	
	}

        /**
         * Applies inverse helmert transformation
         * 
         * @param geocentricCoord source coordinates
         * @param helmertTransParameter helmert parameter 
         * @throws NullPointerException
         * @return result coordinates
         */
	public static GeocentricCoordinate inverseHelmertTransformation( GeocentricCoordinate geocentricCoord, HelmertTransformationParameter helmertTransParameter ) throws NullPointerException
	{
                // Checked here so the inverse is never built from null.
                if( helmertTransParameter == null ) 
                {
                        throw new NullPointerException();
                }
		
                // The inverted set keeps the original type, so the same formula is chosen on the
                // way back.
                HelmertTransformationParameter inverseHelmertTransParameters = HelmertTransformationParameter.getInverseHelmertTransformationParameter( helmertTransParameter );
		
                return HelmertTransformation.helmertTransformation( geocentricCoord, inverseHelmertTransParameters );
	}

}
