package com.ixvatro.common.util.coords.transformation;

import com.ixvatro.common.util.coords.CoordinateOutOfRangeException;
import com.ixvatro.common.util.coords.GeocentricCoordinate;
import com.ixvatro.common.util.coords.GeographicalCoordinateDecimal;
import com.ixvatro.common.util.coords.definition.MdvCoordinateDefinition;
import com.ixvatro.common.util.coords.definition.MdvCoordinateDefinitionHelper;
import com.ixvatro.common.util.coords.ellipsoid.Ellipsoid;
import com.ixvatro.common.util.coords.ellipsoid.EllipsoidParameter;
import com.ixvatro.common.util.coords.ellipsoid.EllipsoidParameterHelper;
import com.ixvatro.common.util.coords.projection.Projection;
import com.ixvatro.common.util.coords.projection.ProjectionCoordinate;
import com.ixvatro.common.util.coords.transformation.helmert.HelmertTransformation;
import com.ixvatro.common.util.coords.transformation.helmert.HelmertTransformationParameter;
import com.ixvatro.common.util.coords.transformation.helmert.HelmertTransformationParameterHelper;

/**
 * Converts coordinates between two named coordinate definitions. The path goes through: undoing
 * the factor and offset, the inverse projection, optional Helmert shifts via WGS84, the forward
 * projection, and finally reapplying the offset and factor.
 */
public class CoordinateTransformer {

	/**
	 * Default WGS84 ellipsoid used a base for coordinate transformations.
	 */
	private static final Ellipsoid wgs84Ellipsoid = new Ellipsoid(EllipsoidParameterHelper.getEllpipsoidParameter("WGS_1984"));

	
	/**
	 * Ellipsoid description for transforming input coordinates
	 */
	private Ellipsoid inputEllipsoid = null;

	/**
	 * Input coordinate definition 
	 */
	private MdvCoordinateDefinition inputMdvCoordDefinition = null;
	
	/**
	 * Input projection used for transforming input coordinates.
	 */
	private Projection inputProjection = null;

	
	
	
	/**
	 * Ellipsoid description for transforming output coordinates 
	 */
	private Ellipsoid outputEllipsoid = null;

	/**
	 * Output coordinate definition 
	 */
	private MdvCoordinateDefinition outputMdvCoordDefinition = null;
	
	/**
	 * Output projection used for transforming output coordinates.
	 */
	private Projection outputProjection = null;

	
	
	
	/**
	 * Static form that resolves both definitions again on every call. The zone arguments matter
	 * only for the shortcut that checks whether the definitions are the same.
	 */
	public static Coordinate transformCoordinate(Coordinate inputCoord, String inputMdvCoordDef, short  inputZone, String outputMdvCoordDef, short outputZone) throws IllegalArgumentException, CoordinateOutOfRangeException {

		Coordinate outputCoord;

		// zone 32767 and zone 0 are treated as equivalent
		if ( (inputMdvCoordDef == outputMdvCoordDef) && 
			 ( (inputZone == 32767 && outputZone == 0) ||
			   (inputZone == 0     && outputZone == 32767) ||	
			   (inputZone == outputZone) ) ) {
			// The shortcut compares the definition strings by reference, not by content. Strings
			// that are equal in text but are separate objects therefore go through the full
			// conversion.
			outputCoord = new Coordinate(inputCoord);
		}
		else {
			// get input description
			MdvCoordinateDefinition inputMdvCoordDefinition = MdvCoordinateDefinitionHelper.getMDVCoordinateDefinition(inputMdvCoordDef);
			if ( inputMdvCoordDefinition == null ) {
				throw new IllegalArgumentException("unknown mdv coord definition for input coordinate");
			}			
			
			
			EllipsoidParameter inputEllipsoidParameter = EllipsoidParameterHelper.getEllpipsoidParameter(inputMdvCoordDefinition.getEllipsoid());
			if ( inputEllipsoidParameter == null ) {
				throw new IllegalArgumentException("unknown ellipsoid for input coordinate");
			}
			Ellipsoid inputEllipsoid = new Ellipsoid(inputEllipsoidParameter);
			Projection inputProjection = Projection.createProjection(inputEllipsoid, inputMdvCoordDefinition.getProjection());
		
			
			// get output description
			MdvCoordinateDefinition outputMdvCoordDefinition = MdvCoordinateDefinitionHelper.getMDVCoordinateDefinition(outputMdvCoordDef);
			if ( outputMdvCoordDefinition == null ) {
				throw new IllegalArgumentException("unknown mdv coord definition for output coordinate");
			}

			EllipsoidParameter outputEllipsoidParameter = EllipsoidParameterHelper.getEllpipsoidParameter(outputMdvCoordDefinition.getEllipsoid());
			if ( outputEllipsoidParameter == null ) {
				throw new IllegalArgumentException("unknown ellipsoid for output coordinate");
			}	
			Ellipsoid outputEllipsoid = new Ellipsoid(outputEllipsoidParameter);
			Projection outputProjection = Projection.createProjection(outputEllipsoid, outputMdvCoordDefinition.getProjection());

	
			// Undoes the input scaling: divide by the factor first, then subtract the offset. This
			// is the exact reverse of the output step at the end. The Z value is never scaled.
			Coordinate tmpCoord = new Coordinate(inputCoord.getX() / inputMdvCoordDefinition.getXFactor() - inputMdvCoordDefinition.getXOffset(), inputCoord.getY() / inputMdvCoordDefinition.getYFactor() - inputMdvCoordDefinition.getYOffset(), inputCoord.getZ());
			
			
			GeographicalCoordinateDecimal inputGeographicalCoordinate;
			if ( inputProjection != null ) {
				// we have a projection -> transform into geographical decimal format
				ProjectionCoordinate inputProjectionCoord = new ProjectionCoordinate(tmpCoord.getX(), tmpCoord.getY(), tmpCoord.getZ());
				inputGeographicalCoordinate = inputProjection.convertProjection2Geographical(inputProjectionCoord);
			}
			else {
				// we have a geographical format
				inputGeographicalCoordinate = new GeographicalCoordinateDecimal(tmpCoord.getX(), tmpCoord.getY(), tmpCoord.getZ());
			}

			// just to be on the safe side 
			if (inputGeographicalCoordinate == null ) {
				throw new IllegalArgumentException("input coordinate could not be transformed into a geographical coordinate");
			}

			
			GeographicalCoordinateDecimal outputGeographicalCoordinate;
			
			/*
			 * check if there are any ellipsoidal transformations needed at all...
			 * if input and output use the same ellipsoid and datum transformation there is no transformation needed.
			 */
			if ( !inputEllipsoid.getEllipsoidParameter().equals(outputEllipsoid.getEllipsoidParameter() ) ||
				 !inputMdvCoordDefinition.getTransformation().equalsIgnoreCase(outputMdvCoordDefinition.getTransformation()) ) {
				
				/*
				 * Transform into WGS84 if the input has its own ellipsoid definition (not WGS84) 
				 * and a Helmert transformation is defined for it  
				 */
				GeographicalCoordinateDecimal wgs84GeographicalCoordinate;
				
				// When the transformation is "NONE", the coordinate goes on unshifted, even though
				// the ellipsoids differ. Only the ellipsoid the values are read on changes.
				if ( !inputEllipsoid.getEllipsoidParameter().equals(wgs84Ellipsoid.getEllipsoidParameter() ) && 
					  !inputMdvCoordDefinition.getTransformation().equalsIgnoreCase("NONE") ) {

					GeocentricCoordinate inputGeocentricCoord = inputEllipsoid.convertGeographical2GeocentricCoordinate(inputGeographicalCoordinate);
					// This step needs the Helmert parameters to exist for the named
					// transformation. The lookup result is not checked for null here.
					HelmertTransformationParameter inputHelmertTransformationParameter = HelmertTransformationParameterHelper.getHelmertTransformationParameter(inputMdvCoordDefinition.getTransformation());			
					GeocentricCoordinate wgs84GeocentricCoord = HelmertTransformation.helmertTransformation(inputGeocentricCoord, inputHelmertTransformationParameter);			
					wgs84GeographicalCoordinate = wgs84Ellipsoid.convertGeocentric2GeographicalCoordinate(wgs84GeocentricCoord);
				}
				else {
					// no ellipsoid transformation is needed. input is using wgs84 as ellipsoid 
					wgs84GeographicalCoordinate = inputGeographicalCoordinate;
				}

				
				// wgs84 Transformation
				if ( !outputEllipsoid.getEllipsoidParameter().equals(wgs84Ellipsoid.getEllipsoidParameter()) && 
					  !outputMdvCoordDefinition.getTransformation().equalsIgnoreCase("NONE") ) {
					
					GeocentricCoordinate wgs84GeocentricCoord = wgs84Ellipsoid.convertGeographical2GeocentricCoordinate(wgs84GeographicalCoordinate);
					HelmertTransformationParameter outputHelmertTransformationParameter = HelmertTransformationParameterHelper.getHelmertTransformationParameter(outputMdvCoordDefinition.getTransformation());
					GeocentricCoordinate outputGeocentricCoord  = HelmertTransformation.inverseHelmertTransformation(wgs84GeocentricCoord, outputHelmertTransformationParameter);
					outputGeographicalCoordinate = outputEllipsoid.convertGeocentric2GeographicalCoordinate(outputGeocentricCoord);
				}
				else {
					// no ellipsoid transformation is needed. output is using wgs84 as ellipsoid 
					outputGeographicalCoordinate = wgs84GeographicalCoordinate;
				}
			}
			else {
				// no ellipsoidal transformations are needed at all
				outputGeographicalCoordinate = inputGeographicalCoordinate;
			}
			
			
			if ( outputProjection != null ) {
				// transform output into projection coordinate
				ProjectionCoordinate outputProjectionCoord = outputProjection.convertGeographical2Projection(outputGeographicalCoordinate);
				outputCoord = new Coordinate(outputProjectionCoord.getXValue(), outputProjectionCoord.getYValue(), outputProjectionCoord.getHeight());
			}
			else {
				// no projection to apply
				outputCoord = new Coordinate(outputGeographicalCoordinate.getLongitude(), outputGeographicalCoordinate.getLatitude(), outputGeographicalCoordinate.getHeight());
			}
			// Finally we have to apply the offsets and factors of the output coordinate definition... 
			outputCoord.setX((outputCoord.getX() + outputMdvCoordDefinition.getXOffset()) * outputMdvCoordDefinition.getXFactor());
			outputCoord.setY((outputCoord.getY() + outputMdvCoordDefinition.getYOffset()) * outputMdvCoordDefinition.getYFactor());
		}

		return outputCoord;
	}


	/**
	 * Resolves both definitions once, so later calls skip the lookups. It fails at once on an
	 * unknown definition or ellipsoid.
	 */
	public CoordinateTransformer (String inputMdvCoordDef, String outputMdvCoordDef) {
		
		// get input description
		this.inputMdvCoordDefinition = MdvCoordinateDefinitionHelper.getMDVCoordinateDefinition(inputMdvCoordDef);
		if ( this.inputMdvCoordDefinition == null ) {
			throw new IllegalArgumentException("unknown mdv coord definition for input coordinate");
		}			

		EllipsoidParameter inputEllipsoidParameter = EllipsoidParameterHelper.getEllpipsoidParameter(this.inputMdvCoordDefinition.getEllipsoid());
		if ( inputEllipsoidParameter == null ) {
			throw new IllegalArgumentException("unknown ellipsoid for input coordinate");
		}
		this.inputEllipsoid = new Ellipsoid(inputEllipsoidParameter);
		this.inputProjection = Projection.createProjection(this.inputEllipsoid, this.inputMdvCoordDefinition.getProjection());


		// get output description
		this.outputMdvCoordDefinition = MdvCoordinateDefinitionHelper.getMDVCoordinateDefinition(outputMdvCoordDef);
		if ( this.outputMdvCoordDefinition == null ) {
			throw new IllegalArgumentException("unknown mdv coord definition for output coordinate");
		}

		
		// Strings are immutable, so the uppercased and trimmed result of this call is thrown away.
		String outputProjectionStr = this.outputMdvCoordDefinition.getProjection();
		outputProjectionStr.toUpperCase().trim();

		EllipsoidParameter outputEllipsoidParameter = EllipsoidParameterHelper.getEllpipsoidParameter(this.outputMdvCoordDefinition.getEllipsoid());
		if ( outputEllipsoidParameter == null ) {
			throw new IllegalArgumentException("unknown ellipsoid for output coordinate");
		}	
		this.outputEllipsoid = new Ellipsoid(outputEllipsoidParameter);
		this.outputProjection = Projection.createProjection(this.outputEllipsoid, this.outputMdvCoordDefinition.getProjection());
	}

	
	public Coordinate transformCoordinate(Coordinate inputCoord) { 
		// Zones 0 and 0 mean the shortcut applies whenever both definitions are the same object.
		return this.transformCoordinate(inputCoord, (short) 0, (short) 0);
	}
	
	
	public Coordinate transformCoordinate(Coordinate inputCoord, short  inputZone, short outputZone) throws IllegalArgumentException, CoordinateOutOfRangeException {

		Coordinate outputCoord;
		
		/**
		 * Make sure the constructor has set up both coordinate definitions...
		 */
		if ( this.inputMdvCoordDefinition == null || this.inputEllipsoid == null ) {
			// Both fields are always set by the constructor, so these checks pass unless the
			// ellipsoid constructor returns without setting them.
			throw new IllegalArgumentException("unknown mdv coord definition for input coordinate");
		}			

		if ( this.outputMdvCoordDefinition == null || this.outputEllipsoid == null ) {
			throw new IllegalArgumentException("unknown mdv coord definition for output coordinate");
		}			
		
		
		// zone 32767 and zone 0 are treated as equivalent
		if ( (this.inputMdvCoordDefinition == this.outputMdvCoordDefinition) && 
			 ( (inputZone == 32767 && outputZone == 0) ||
			   (inputZone == 0     && outputZone == 32767) ||	
			   (inputZone == outputZone) ) ) {
			
			// copy input to output coordinates
			outputCoord = new Coordinate(inputCoord);
		}
		else {
			// transform into FlatCoordinate
			Coordinate tmpCoord = new Coordinate(inputCoord.getX() / this.inputMdvCoordDefinition.getXFactor() - this.inputMdvCoordDefinition.getXOffset(), 
												 inputCoord.getY() / this.inputMdvCoordDefinition.getYFactor() - this.inputMdvCoordDefinition.getYOffset(), 
												 inputCoord.getZ());
			
			GeographicalCoordinateDecimal inputGeographicalCoordinate;
			if ( this.inputProjection != null ) {
				// we have a projection -> transform into geographical decimal format
				ProjectionCoordinate inputProjectionCoord = new ProjectionCoordinate(tmpCoord.getX(), tmpCoord.getY(), tmpCoord.getZ());
				inputGeographicalCoordinate = this.inputProjection.convertProjection2Geographical(inputProjectionCoord);
			}
			else {
				// we have a geographical format
				inputGeographicalCoordinate = new GeographicalCoordinateDecimal(tmpCoord.getX(), tmpCoord.getY(), tmpCoord.getZ());
			}

			// just to be on the safe side 
			if (inputGeographicalCoordinate == null ) {
				throw new IllegalArgumentException("input coordinate could not be transformed into a geographical coordinate");
			}

		
			
			GeographicalCoordinateDecimal outputGeographicalCoordinate;
			
			/*
			 * check if there are any ellipsoidal transformations needed at all...
			 * if input and output use the same ellipsoid and datum transformation there is no transformation needed.
			 */
			if ( !this.inputEllipsoid.getEllipsoidParameter().equals(this.outputEllipsoid.getEllipsoidParameter() ) ||
				 !this.inputMdvCoordDefinition.getTransformation().equalsIgnoreCase(this.outputMdvCoordDefinition.getTransformation()) ) {
				
				/*
				 * Transform into WGS84 if the input has its own ellipsoid definition (not WGS84) 
				 * and a Helmert transformation is defined for it  
				 */
				GeographicalCoordinateDecimal wgs84GeographicalCoordinate;
				
				// Helmert parameters are defined toward WGS84. The input is moved forward to
				// WGS84, and the output is then reached with the inverse transformation.
				if ( !this.inputEllipsoid.getEllipsoidParameter().equals(wgs84Ellipsoid.getEllipsoidParameter() ) && 
					  !this.inputMdvCoordDefinition.getTransformation().equalsIgnoreCase("NONE") ) {

					GeocentricCoordinate inputGeocentricCoord = this.inputEllipsoid.convertGeographical2GeocentricCoordinate(inputGeographicalCoordinate);
					HelmertTransformationParameter inputHelmertTransformationParameter = HelmertTransformationParameterHelper.getHelmertTransformationParameter(this.inputMdvCoordDefinition.getTransformation());			
					GeocentricCoordinate wgs84GeocentricCoord = HelmertTransformation.helmertTransformation(inputGeocentricCoord, inputHelmertTransformationParameter);			
					wgs84GeographicalCoordinate = wgs84Ellipsoid.convertGeocentric2GeographicalCoordinate(wgs84GeocentricCoord);
				}
				else {
					// no ellipsoid transformation is needed. input is using wgs84 as ellipsoid 
					wgs84GeographicalCoordinate = inputGeographicalCoordinate;
				}

				
				// wgs84 Transformation
				if ( !this.outputEllipsoid.getEllipsoidParameter().equals(wgs84Ellipsoid.getEllipsoidParameter()) && 
					  !this.outputMdvCoordDefinition.getTransformation().equalsIgnoreCase("NONE") ) {
					
					GeocentricCoordinate wgs84GeocentricCoord = wgs84Ellipsoid.convertGeographical2GeocentricCoordinate(wgs84GeographicalCoordinate);
					HelmertTransformationParameter outputHelmertTransformationParameter = HelmertTransformationParameterHelper.getHelmertTransformationParameter(this.outputMdvCoordDefinition.getTransformation());
					GeocentricCoordinate outputGeocentricCoord  = HelmertTransformation.inverseHelmertTransformation(wgs84GeocentricCoord, outputHelmertTransformationParameter);
					outputGeographicalCoordinate = this.outputEllipsoid.convertGeocentric2GeographicalCoordinate(outputGeocentricCoord);
				}
				else {
					// no ellipsoid transformation is needed. output is using wgs84 as ellipsoid 
					outputGeographicalCoordinate = wgs84GeographicalCoordinate;
				}
				
			}
			else {
				// no ellipsoidal transformations are needed at all
				outputGeographicalCoordinate = inputGeographicalCoordinate;
			}
			
			
			if ( this.outputProjection != null ) {
				// transform output into projection coordinate
				ProjectionCoordinate outputProjectionCoord = this.outputProjection.convertGeographical2Projection(outputGeographicalCoordinate);
				outputCoord = new Coordinate(outputProjectionCoord.getXValue(), outputProjectionCoord.getYValue(), outputProjectionCoord.getHeight());
			}
			else {
				// no projection to apply
				outputCoord = new Coordinate(outputGeographicalCoordinate.getLongitude(), outputGeographicalCoordinate.getLatitude(), outputGeographicalCoordinate.getHeight());
			}
			
			// Finally we have to apply the offsets and factors of the output coordinate definition... 
			outputCoord.setX((outputCoord.getX() + this.outputMdvCoordDefinition.getXOffset()) * this.outputMdvCoordDefinition.getXFactor());
			outputCoord.setY((outputCoord.getY() + this.outputMdvCoordDefinition.getYOffset()) * this.outputMdvCoordDefinition.getYFactor());
		}

		return outputCoord;		
	}

}
