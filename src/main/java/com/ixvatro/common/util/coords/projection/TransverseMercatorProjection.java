/*
 * Converts between geographic coordinates and Transverse Mercator easting/northing on a chosen
 * ellipsoid, using a meridian-arc series plus power series in the longitude offset (forward) or
 * easting offset (inverse). The constructor derives five meridian-arc coefficients from the
 * ellipsoid's third flattening, then projects limit points to set the easting/northing bounds the
 * inverse accepts; setEllipsoid repeats both steps through a throwaway instance. The forward
 * method rejects latitudes beyond ±maxRadLatitude and longitudes outside a window around the
 * central meridian. The inverse finds a footpoint latitude by fixed Newton iteration, applies
 * correction series and folds results back into range, and the overridden Projection methods wrap
 * the two conversions.
 */
package com.ixvatro.common.util.coords.projection;

import com.ixvatro.common.util.coords.CoordinateOutOfRangeException;
import com.ixvatro.common.util.coords.GeographicalCoordinate;
import com.ixvatro.common.util.coords.GeographicalCoordinateDecimal;
import com.ixvatro.common.util.coords.ellipsoid.Ellipsoid;
import com.ixvatro.common.util.coords.ellipsoid.EllipsoidParameterHelper;

public class TransverseMercatorProjection extends Projection {

	/**
	 * Half-width of the northing range around falseNorthing that the inverse accepts; the public
	 * constructor and setEllipsoid replace the 4E07 default with the northing of a projected limit
	 * point.
	 */
	private double deltaNorthing = 4E07;

	/**
	 * Half-width of the accepted easting range around falseEasting, set the same way from a limit
	 * point.
	 */
	private double deltaEasting = 4E07;

	/**
	 * In degrees; only used to build the limit points whose projection sets deltaEasting and
	 * deltaNorthing.
	 */
	private static final double maxDeltaLongitude = 90.0;

	/**
	 * Latitude argument of the northing limit point; the forward range check uses maxRadLatitude
	 * instead.
	 */
	private static final double maxLatitude = 89.99;
	
	/**
	 * Half-width, in radians, of the longitude window around the central meridian that the forward
	 * conversion accepts.
	 */
	private static double maxDeltaRadLongitude = 1.5707963267948966;
	
	private static double maxRadLatitude = 1.570621793869697;
	
	/**
	 * Meridian-arc coefficients read by meridianDistance; only the protected constructor keeps
	 * these defaults, while the public constructor and setEllipsoid recompute them from the
	 * ellipsoid.
	 */
	private double meridianCoefA = 6367449.1458008;
	
	private double meridianCoefB = 16038.508696861;
		
	private double meridianCoefC = 16.832613334334;
	
	private double meridianCoefD = 0.021984404273757;
	
	private double meridianCoefE = 3.1148371319283e-05;

	private Ellipsoid ellipsoid = new Ellipsoid(EllipsoidParameterHelper.getEllpipsoidParameter("WGS_1984"));

	private double falseEasting = 0.0;
	
	private double falseNorthing = 0.0;
	
	private double radCentralMeridianLongitude = 0.0;
	
	private double radOriginLatitude = 0.0;
	
	private double scaleFactor = 1.0;

	/**
	 * Leaves every field at its initializer: ellipsoid from the helper lookup, preset coefficients
	 * and 4E07 bounds, zero central meridian, origin and false offsets, scale 1.
	 */
	protected TransverseMercatorProjection() {
		super();
	}

	public TransverseMercatorProjection(Ellipsoid ellipsoid, double radCentralMeridianLongitude, double radOriginLatitude, double falseEasting, double falseNorthing, double scaleFactor) {
		super();
		this.ellipsoid = ellipsoid;
		
		// Third flattening n = (a-b)/(a+b); the five meridian coefficients below are its power
		// series scaled by a, and the setter recomputes them when the ellipsoid is changed
		// later.
		double tn = (this.ellipsoid.getEquatorialRadiusA() - this.ellipsoid.getPolarRadiusB()) / (this.ellipsoid.getEquatorialRadiusA() + this.ellipsoid.getPolarRadiusB());
		double tn2 = tn*tn;
		double tn3 = tn2*tn;
		double tn4 = tn3*tn;
		double tn5 = tn4*tn;
		
		meridianCoefA = this.ellipsoid.getEquatorialRadiusA() * (1-tn+5*(tn2-tn3)/4+81*(tn4-tn5)/64);
		meridianCoefB = 3*this.ellipsoid.getEquatorialRadiusA()*(tn-tn2+7*(tn3-tn4)/8+55*(tn5)/64)/2;
		meridianCoefC = 15*this.ellipsoid.getEquatorialRadiusA()*(tn2-tn3+3*(tn4-tn5)/4)/16;
		meridianCoefD = 35*this.ellipsoid.getEquatorialRadiusA()*(tn3-tn4+11*(tn5)/16)/48;
		meridianCoefE = 315*this.ellipsoid.getEquatorialRadiusA()*(tn4-tn5)/512;

		// Runs while central meridian, origin, false offsets and scale still hold their initial
		// 0/0/0/1 values, so the bounds describe an unshifted, unscaled projection; assigning the
		// parameters first would bake them into the deltas that the inverse adds to the false
		// offsets.
		GeographicalCoordinateDecimal geographicalCoordMax = new GeographicalCoordinateDecimal(maxDeltaLongitude, maxLatitude, 0);
		MercatorCoordinate deltaTMCoord = this.convertGeographical2TransverseMercator(geographicalCoordMax);

		deltaNorthing = deltaTMCoord.getNorthValue();
		deltaEasting = deltaTMCoord.getEastValue();
		
		// The easting from the first point is overwritten: the easting bound comes from the same
		// longitude offset with a 0.0 latitude argument.
		GeographicalCoordinateDecimal geographicalCoordMin = new GeographicalCoordinateDecimal(maxDeltaLongitude, 0.0, 0);
		deltaEasting = this.convertGeographical2TransverseMercator(geographicalCoordMin).getEastValue();
		
		this.radCentralMeridianLongitude = radCentralMeridianLongitude;
		// Wraps one turn, e.g. 4.0 rad becomes 4.0 − 2π ≈ −2.283; values below −π are kept as
		// given.
		if (this.radCentralMeridianLongitude > Math.PI) {
			this.radCentralMeridianLongitude -= 2*Math.PI;
		}
		this.radOriginLatitude = radOriginLatitude;
		this.falseEasting = falseEasting;
		this.falseNorthing = falseNorthing;
		this.scaleFactor = scaleFactor;		
	}


	@Override
	public ProjectionCoordinate convertGeographical2Projection(GeographicalCoordinateDecimal geographicalCoord) {
		MercatorCoordinate transverseMercatorCoord = this.convertGeographical2TransverseMercator(geographicalCoord);

		if(transverseMercatorCoord == null) return null;
		else return new ProjectionCoordinate(transverseMercatorCoord.getEastValue(), transverseMercatorCoord.getNorthValue(), transverseMercatorCoord.getHeight());
	}

    /**
     * Returns a new MercatorCoordinate holding the point's easting and northing with height copied
     * unchanged; out-of-range latitude or longitude raises CoordinateOutOfRangeException.
     */
    public MercatorCoordinate convertGeographical2TransverseMercator(GeographicalCoordinate geographicalCoord) throws CoordinateOutOfRangeException {
        MercatorCoordinate tmCoord = new MercatorCoordinate();

        double radLongitude = geographicalCoord.getRadLongitude();
        double radLatitude = geographicalCoord.getRadLatitude();
        
		if ((radLatitude < -maxRadLatitude) || 
				(radLatitude > maxRadLatitude)) {
			throw new CoordinateOutOfRangeException(Double.toString(radLatitude), Double.toString(-maxRadLatitude), Double.toString(maxRadLatitude));
		}
		
		// Moves longitudes above π into the same signed range as the stored central meridian.
		if (radLongitude > Math.PI) {
			radLongitude -= 2*Math.PI;
		}
		// A miss here is retried with both angles moved into [0, 2π), so windows crossing ±π still
		// pass: central 3.0 and longitude −3.0 fail here (below 1.429) but become 3.283 inside
		// [1.429, 4.571].
		if (radLongitude < radCentralMeridianLongitude - maxDeltaRadLongitude || 
				radLongitude > radCentralMeridianLongitude + maxDeltaRadLongitude) {
			double tempRadLongitude = radLongitude;
			if (tempRadLongitude < 0) {
				tempRadLongitude += 2*Math.PI;	
			}
			
			double tempOrigin = radCentralMeridianLongitude;
			if (tempOrigin < 0) {
				tempOrigin += 2*Math.PI;	
			}
			
			if (tempRadLongitude < tempOrigin - maxDeltaRadLongitude ||
					tempRadLongitude > tempOrigin + maxDeltaRadLongitude) {
				throw new CoordinateOutOfRangeException(Double.toString(tempRadLongitude), Double.toString(tempOrigin - maxDeltaRadLongitude), Double.toString(tempOrigin + maxDeltaRadLongitude));	
			}
		}
		
        // Continuing that example, dlam = −6.0, which the next steps lift by 2π to about 0.283.
        double dlam = radLongitude - radCentralMeridianLongitude;
        
        double lambdaOriginal = Math.abs(dlam);

		if (dlam > Math.PI) {
			dlam = dlam-2*Math.PI;
		}
		if (dlam < -Math.PI) {
			dlam = dlam+2*Math.PI;
		}
		
		// Offsets under 2e-10 rad are treated as exactly on the central meridian.
		if (Math.abs(dlam) < 0.0000000002) {
			dlam = 0;
		}
		
        double s = Math.sin(radLatitude);
		double c = Math.cos(radLatitude);
		double c2 = c * c, c3 = c2 * c, c5 = c3 * c2, c7 = c5 * c2;
		double t = Math.tan(radLatitude);
		double tan2 = t * t, tan3 = tan2 * t, tan4 = tan3 * t, tan5 = tan4 * t, tan6 = tan5 * t;
		// Here eta is e'²·cos²φ itself, so eta2..eta4 are its higher powers as the series terms
		// use them.
		double eta = ellipsoid.getSecondEccentricityESquare() * c2;
		double eta2 = eta * eta, eta3 = eta2 * eta, eta4 = eta3 * eta;
		double sn = ellipsoid.getPrimeVerticalRadiusN(radLatitude);
		
		// Arc lengths from the equator to the point and to the origin latitude; their scaled
		// difference is the northing on the central meridian.
		double tmd = meridianDistance(meridianCoefA , meridianCoefB , meridianCoefC , meridianCoefD , meridianCoefE, radLatitude);
		double tmdo = meridianDistance(meridianCoefA , meridianCoefB , meridianCoefC , meridianCoefD , meridianCoefE, radOriginLatitude);

		double t1 = (tmd - tmdo) * scaleFactor;
        double t2 = sn * s * c * scaleFactor/2;
		double t3 = sn * s * c3 * scaleFactor * (  5-tan2+9*eta+4*eta2  )/24;
		double t4 = sn * s * c5 * scaleFactor * ( 61 - 58*tan2  + tan4  + 270*eta  - 330*tan2*eta  + 445*eta2  + 324*eta3  - 680*tan2*eta2  + 88*eta4  - 600*tan2*eta3  - 192 * tan2*eta4 )/720;
		double t5 = sn * s * c7 * scaleFactor * (1385 - 3111*tan2 + 543*tan4 -    tan6 ) / 40320 ;

		// Northing uses only even powers of dlam and easting only odd ones, so longitudes mirrored
		// about the central meridian give equal northings and opposite eastings.
		tmCoord.setNorthValue(falseNorthing + t1 + t2 * Math.pow(dlam,2.0) + t3 * Math.pow(dlam,4.0) + t4 * Math.pow(dlam,6.0) + t5 * Math.pow(dlam,8.0));	

		double t6 = sn * c * scaleFactor;
		double t7 = sn * c3 * scaleFactor * (1-tan2+eta) / 6;
		double t8 = sn * c5 * scaleFactor * (5-18*tan2+tan4+14*eta-58*tan2*eta+13*eta2+4*eta3-64*tan2*eta2-24*tan2*eta3)/120;
		double t9 = sn * c7 * scaleFactor * (61 - 479*tan2 + 179*tan4 - tan6)/5040;

		tmCoord.setEastValue(falseEasting + t6 * dlam + t7 * Math.pow(dlam,3.0) + t8 * Math.pow(dlam,5.0) + t9 * Math.pow(dlam,7.0));

		tmCoord.setHeight(geographicalCoord.getHeight());
        
        return tmCoord;
    }

	@Override
	public GeographicalCoordinateDecimal convertProjection2Geographical(ProjectionCoordinate projectionCoord) {
		// Passes Y then X into the MercatorCoordinate constructor and delegates;
		// CoordinateOutOfRangeException from the inverse reaches the caller.
		MercatorCoordinate transverseMercatorCoord = new MercatorCoordinate(projectionCoord.getYValue(), projectionCoord.getXValue(), projectionCoord.getHeight());
		
		return this.convertTransverseMercator2Geographical(transverseMercatorCoord);
	}

    /**
     * Returns a new GeographicalCoordinateDecimal in degrees with height copied; values beyond
     * falseEasting ± deltaEasting or falseNorthing ± deltaNorthing raise
     * CoordinateOutOfRangeException.
     */
    public GeographicalCoordinateDecimal convertTransverseMercator2Geographical(MercatorCoordinate tmCoord) throws CoordinateOutOfRangeException {
        GeographicalCoordinateDecimal geographicalCoord = new GeographicalCoordinateDecimal();

		if ((tmCoord.getEastValue() < (falseEasting - deltaEasting)) ||
		    (tmCoord.getEastValue() > (falseEasting + deltaEasting))) {
				throw new CoordinateOutOfRangeException(Double.toString(tmCoord.getEastValue()), Double.toString(falseEasting - deltaEasting), Double.toString(falseEasting + deltaEasting));
		}
		
		if ((tmCoord.getNorthValue() < (falseNorthing - deltaNorthing)) ||
		    (tmCoord.getNorthValue() > (falseNorthing + deltaNorthing))) {
				throw new CoordinateOutOfRangeException(Double.toString(tmCoord.getNorthValue()), Double.toString(falseNorthing - deltaNorthing), Double.toString(falseNorthing + deltaNorthing));

		}
		
		double tmdo = meridianDistance(meridianCoefA , meridianCoefB , meridianCoefC , meridianCoefD , meridianCoefE, radOriginLatitude);	
		// Target arc length: the origin's arc plus the northing offset with the scale removed.
		double tmd = tmdo + (tmCoord.getNorthValue()-falseNorthing)/scaleFactor;
		// The starting guess divides that arc by the meridional radius at the equator, a(1−e²).
		double sr = meridionalRadius(ellipsoid.getEquatorialRadiusA(), ellipsoid.getFirstEccentricityESquare(), 0);
		double ftphi = tmd/sr;	
		
		// refine the footpoint latitude iteratively
		for (int i = 0; i < 5; i++) {			
		        // Newton step: the arc's derivative with respect to latitude is the meridional
		        // radius, so (tmd − t10)/sr corrects ftphi; exactly five passes run, with no
		        // convergence test.
		        double t10 = meridianDistance(meridianCoefA, meridianCoefB, meridianCoefC, meridianCoefD, meridianCoefE, ftphi);
		        sr = meridionalRadius(ellipsoid.getEquatorialRadiusA(), ellipsoid.getFirstEccentricityESquare(), ftphi);
		        ftphi = ftphi + (tmd - t10) / sr;
		}
		// Radius at the final footpoint, used by the latitude series.
		sr = meridionalRadius(ellipsoid.getEquatorialRadiusA(), ellipsoid.getFirstEccentricityESquare(), ftphi);

		
		double sn = ellipsoid.getPrimeVerticalRadiusN(ftphi);
		double c = Math.cos(ftphi);
		double t = Math.tan(ftphi);
		double tan2 = t*t, tan4 = tan2*tan2;
		double eta = ellipsoid.getSecondEccentricityESquare() * Math.pow(c,2);
		double eta2 = eta * eta, eta3 = eta2*eta , eta4 = eta3 *eta;
		double de = tmCoord.getEastValue() - falseEasting;
		// Easting offsets under 1e-4 count as on the central meridian, giving latitude = footpoint
		// and longitude = central meridian.
		if (Math.abs(de) < .0001) {
			de = 0;
		}
		

		double t10 = t / (2* sr * sn * Math.pow(scaleFactor,2));
		double t11 = (5 + 3*tan2 + eta - 4*Math.pow(eta,2) - 9*tan2*eta) * t / (24* sr * Math.pow(sn,3) * Math.pow(scaleFactor,4));
		double t12 = (61 + 90*tan2 + 46 * eta +  45*tan4 - 252*tan2*eta - 3 * eta2 + 100*eta3 - 66*tan2*eta2 - 90*tan4*eta + 88 * eta4 + 225*tan4*eta2 + 84*tan2*eta3 - 192*tan2*eta4)*t/(720*sr*Math.pow(sn,5)*Math.pow(scaleFactor,6));
		double t13 = (1385 + 3633*tan2 + 4095*tan4 + 1575*Math.pow(t,6))* t /(40320*sr*Math.pow(sn,7)*Math.pow(scaleFactor,8));

		// Latitude corrections use even powers of the easting offset and longitude (below) odd
		// powers divided by cos φ, inverting the forward series.
		double radLatitude = ftphi - Math.pow(de,2) * t10
				                   + Math.pow(de,4) * t11
							       - Math.pow(de,6) * t12
							       + Math.pow(de,8) * t13;
		
		double t14 = 1/ (sn * c * scaleFactor);
		double t15 = (1 + 2 * tan2 + eta) / (6*Math.pow(sn,3)*c*Math.pow(scaleFactor,3));
		double t16 = (5 + 6*eta + 28*tan2 -3* eta2 + 8*tan2*eta + 24*tan4 - 4*eta3 + 4*tan2*eta2 + 24*tan2*eta3) / (120*Math.pow(sn,5) * c * Math.pow(scaleFactor,5));
		double t17 = (61 + 662*tan2 + 1320*tan4 + 720*Math.pow(t,6)) / (5040*Math.pow(sn,7)*c*Math.pow(scaleFactor,7));
		
        double dlam = de * t14
        			- Math.pow(de,3) * t15
        			+ Math.pow(de,5) * t16
        			- Math.pow(de,7) * t17;
        
        double radLongitude = radCentralMeridianLongitude + dlam;

        // Folds latitudes past a pole back over it and moves longitude by π to the opposite
        // meridian; e.g. 1.7 rad becomes π − 1.7 ≈ 1.442.
        while(radLatitude > 0.5*Math.PI) {
        	radLatitude=Math.PI-radLatitude;
        	radLongitude+=Math.PI;
        	if(radLongitude>Math.PI) radLongitude-=2*Math.PI;
        }
        while(radLatitude < -0.5*Math.PI) {
		   radLatitude=-(Math.PI+radLatitude);
		   radLongitude+=Math.PI;
		   if(radLongitude>Math.PI) radLongitude-=2*Math.PI;
        }
	   	
		if (radLongitude > (2*Math.PI)) {radLongitude  = radLongitude-(2*Math.PI);}
		if (radLongitude < (-Math.PI))  {radLongitude  = radLongitude+(2*Math.PI);}

		double lambdaOriginal = Math.abs(dlam);	    
        
		geographicalCoord.setLongitude(180.0 * radLongitude / Math.PI); 
        geographicalCoord.setLatitude(180.0 * radLatitude / Math.PI);

        geographicalCoord.setHeight(tmCoord.getHeight());
        
        return geographicalCoord;
    }

    
    /**
     * sqrt(1 − e²·sin²φ), the shared denominator of the ellipsoid's curvature radii.
     */
    private double DENOM(double es, double latitude) {
    	return Math.sqrt(1-Math.pow(Math.sin(latitude),2)*es);
    }

	public Ellipsoid getEllipsoid() {
		return ellipsoid;
	}

	public double getFalseEasting() {
		return falseEasting;
	}

	public double getFalseNorthing() {
		return falseNorthing;
	}

	public double getRadCentralMeridianLongitude() {
		return radCentralMeridianLongitude;
	}

	public double getRadOriginLatitude() {
		return radOriginLatitude;
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

	/**
	 * Reuses the constructor's derivation by building a reference projection with zero offsets and
	 * scale 1 and copying its coefficients and bounds; this instance's central meridian, origin,
	 * false offsets and scale stay as they were.
	 */
	public void setEllipsoid(Ellipsoid ellipsoid) {
		this.ellipsoid = ellipsoid;
		TransverseMercatorProjection reference = new TransverseMercatorProjection(ellipsoid, 0.0, 0.0, 0.0, 0.0, 1.0);
		meridianCoefA = reference.meridianCoefA;
		meridianCoefB = reference.meridianCoefB;
		meridianCoefC = reference.meridianCoefC;
		meridianCoefD = reference.meridianCoefD;
		meridianCoefE = reference.meridianCoefE;
		deltaNorthing = reference.deltaNorthing;
		deltaEasting = reference.deltaEasting;
	}

	/**
	 * This and the remaining setters recompute neither bounds nor coefficients; the new value is
	 * read on the next conversion.
	 */
	public void setFalseEasting(double falseEasting) {
		this.falseEasting = falseEasting;
	}

	public void setFalseNorthing(double falseNorthing) {
		this.falseNorthing = falseNorthing;
	}

	/**
	 * Stored as given, without the constructor's wrap of values above π.
	 */
	public void setRadCentralMeridianLongitude(double radCentralMeridianLongitude) {
		this.radCentralMeridianLongitude = radCentralMeridianLongitude;
	}

	public void setRadOriginLatitude(double radOriginLatitude) {
		this.radOriginLatitude = radOriginLatitude;
	}

	public void setScaleFactor(double scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

    /**
     * Meridional radius of curvature a(1−e²)/DENOM³; at latitude 0 it reduces to a(1−e²).
     */
    private double meridionalRadius(double equatorialRadius , double es, double latitude) {
    	return equatorialRadius * (1-es) / Math.pow(DENOM(es, latitude), 3);
    }
	 /**
	  * Meridian arc length from the equator to radLatitude as a sine series; the coefficients
	  * arrive as arguments rather than being read from the fields.
	  */
	 private double meridianDistance (
                double meridianCoefA ,
                double meridianCoefB ,
                double meridianCoefC ,
                double meridianCoefD ,
                double meridianCoefE ,
                double radLatitude) {
	        double bo = meridianCoefA * radLatitude
	                   -Math.sin(2*radLatitude) * meridianCoefB
	                   +Math.sin(4*radLatitude) * meridianCoefC
	                   -Math.sin(6*radLatitude) * meridianCoefD
	                   +Math.sin(8*radLatitude) * meridianCoefE;

	        return bo;
	 }	  
}
