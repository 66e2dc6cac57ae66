package com.ixvatro.common.util.coords.ellipsoid;

import com.ixvatro.common.util.coords.GeocentricCoordinate;
import com.ixvatro.common.util.coords.GeographicalCoordinate;
import com.ixvatro.common.util.coords.GeographicalCoordinateDecimal;

/**
 *  The Ellipsoid class models a geometrical ellipsoid with his equatorial radius and his flattening.
 *  It provides the conversion from geographical coordinates <GeographicalCoordinate> onto a cartesian
 *  geocentric coordinates <GeocentricCoordinate> and vice versa. Furthermore it allows the computation of a 
 *  geographical position in a distance s from origin position with azimuth a. 
 */
public class Ellipsoid {
	/**
	 * All derived quantities (f, b, e², e'²) are recomputed from this parameter object on every
	 * call, so changes made through its setters show up here immediately.
	 */
	private final EllipsoidParameter ellipsoidParameter;
	
	/**
	 * Constructor
	 * Instantiate with a defined ellipsoid.
	 * @param ellipsoidParameter contains the equatorial radius and the flattening of the respective ellipsoid.
	 */
	public Ellipsoid(EllipsoidParameter ellipsoidParameter){
		this.ellipsoidParameter = ellipsoidParameter;
	}
	
	/**
	 * Computes coord2, reached from coord1 with the azimuth (in degrees) after the distance; the
	 * back azimuth at coord2 (in degrees) is written to the first element of azimuth2Decimal.
	 */
	public boolean computeDirectSolution(GeographicalCoordinateDecimal coord1, double azimuth1Decimal, GeographicalCoordinateDecimal coord2, double[] azimuth2Decimal, double distance){
		// Callers pass the azimuth in degrees. The Helmert-Rainsford routine expects radians, e.g.
		// 90° gives π/2.
		double azimuth1Radian	= azimuth1Decimal/180.0*Math.PI;
		double[] azimuth2Radian	= {0.0};
		
		boolean result	= true;
		
		if(!this.computeHelmertRainsfordDirectSolution(coord1, azimuth1Radian, coord2, azimuth2Radian, distance)){
			result	= false;
		}
		else{
			azimuth2Decimal[0]	= (azimuth2Radian[0]/Math.PI*180.0);
		}
		
		return(result);
	}
	
	/**
	 * Returns the spherical haversine distance on a sphere of radius nm. nm is the normal radius
	 * at the mean latitude, so the result is an approximation whose error grows with separation.
	 * Coordinates are read in radians.
	 */
	public double computeDistanceOnEllipsoid(GeographicalCoordinate coord1, GeographicalCoordinate coord2){
		double averageLatitude	= (coord2.getRadLatitude()+coord1.getRadLatitude())/2;
		
		// c = a/√(1−e²) is the polar radius of curvature. For a = 6378137 and e² ≈ 0.0066944 it is
		// about 6399594 m.
		double c	= (getEquatorialRadiusA()/Math.sqrt(1-getFirstEccentricityESquare()));
		
		double vm	= Math.sqrt(1+getSecondEccentricityESquare()*Math.cos(averageLatitude)*Math.cos(averageLatitude));
		
		double nm	= c/vm;
		

		double deltaLongitude	= coord2.getRadLongitude()-coord1.getRadLongitude();
		
		double deltaLatitude	= coord2.getRadLatitude()-coord1.getRadLatitude();
		
		double sumLatitude		= coord2.getRadLatitude()+coord1.getRadLatitude();
		
		
		double sinResult		= Math.sqrt(
				Math.cos(deltaLongitude/2)*Math.cos(deltaLongitude/2)*Math.sin(deltaLatitude/(2*vm*vm))*Math.sin(deltaLatitude/(2*vm*vm))
				+Math.sin(deltaLongitude/2)*Math.sin(deltaLongitude/2)*Math.cos(sumLatitude/2)*Math.cos(sumLatitude/2)
				);
		
		// Rounding can push the root slightly above 1 for nearly antipodal points, and Math.asin
		// would then return NaN.
		if(sinResult>1){
			sinResult	= 1;
		}
		
		
		double distance		= 2*nm*Math.asin(sinResult);
		
		return(distance);
	}
	
	/**
	 * Computes the position coord2 reached from coord1 with the given azimuth (radian) after the given distance.
	 * 
	 * @param azimuth1Radian azimuth at the first point in radian
	 */
	protected boolean computeHelmertRainsfordDirectSolution(GeographicalCoordinateDecimal coord1, double azimuth1Radian, GeographicalCoordinateDecimal coord2, double[] azimuth2Radian, double distance){
		// Works in radians throughout and writes coord2 in degrees at the end.
		double glon1	= coord1.getRadLongitude();
		double glat1	= coord1.getRadLatitude();
		//#-----Direct Geodetic Problem -----
		//#       Helmert-Rainsford Solution
		//#glon1, glat1: position of the first point
		//#faz, baz:         (forward) azimuth
		//#r:      1 - flattening
		//#a:      equatorial radius
		double f		= getFlatteningF();
		double a		= getEquatorialRadiusA();
		double faz		= azimuth1Radian;
		double s		= distance;
		
		double baz		= 0;
		double r		= 1.0-f;
		
		//# tan u1 = (1- f) tan(lat)
		double tu		= r * Math.sin(glat1) / Math.cos(glat1); 
		double sf		= Math.sin(faz); 
		double cf		= Math.cos(faz); 
		// When cf is 0 the start azimuth is due east or west, and baz keeps its initial value of
		// 0.
		if(cf!=0){
			 baz			= Math.atan2(tu,cf) * 2.0; 
		}
		double cu		= 1/ Math.sqrt(tu*tu + 1.0); 
		double su		= tu * cu; 
		double sa		= cu * sf;
		double c2a		= -1 * sa * sa +1.0;
		// 1/r² − 1 equals the second eccentricity squared, so x is the series parameter of the
		// reduced-latitude geodesic.
		double x		= Math.sqrt((1/r/r-1.0) * c2a +1.0) + 1.0;
		x				= (x-2.0)/x;
		double c		= 1-x;
		c				= (x*x/4.0 + 1.0)/ c;
		double d		= (0.375 * x * x - 1.0) *x;
		// tu is reused here as the first estimate of the arc length on the auxiliary sphere,
		// s/(r·a·c).
		tu				= s/ r / a/ c;
		double y		= tu;
				
		double sy		= Math.sin(y);
		double cy		= Math.cos(y);
		double cz		= Math.cos(baz+y);
		double e		= cz*cz*2.0-1.0;
		c				= y;
		x				= e*cy;
		y				= e+e-1.0;
		y				= (((sy*sy*4.0-3.0)*y*cz* d /6.0+ x)* d /4.0-cz)*sy* d + tu;
				
		// Refines the spherical arc y until successive values differ by less than 5e-14 rad, which
		// is about 0.3 µm on the earth.
		while(Math.abs(y-c) > 5e-14){
			sy		= Math.sin(y);
			cy		= Math.cos(y);
			cz		= Math.cos(baz+y);
			e		= cz*cz*2.0-1.0;
			c		= y;
			x		= e*cy;
			y		= e+e-1.0;
			y		= (((sy*sy*4.0-3.0)*y*cz* d /6.0+ x)* d /4.0-cz)*sy* d + tu;

		}
		baz			= cu*cy*cf-su*sy;
		c			= r* Math.sqrt(sa*sa + baz*baz);
		d			= su*cy+cu*sy*cf;
		double glat2	= Math.atan2(d,c);
		c			= cu*cy-su*sy*cf;
		x			= Math.atan2(sy*sf,c);
		c			= ((-3.0*c2a+4.0)*f+4.0)*c2a*f/16.0;
		d			= ((e*cy*c+cz)*sy*c+ y)*sa;
		double glon2	= glon1+ x-(1.0-c)*d*f;
		
		// Converts radians back to degrees, since coord2 stores degrees.
		coord2.setLongitude((glon2)/Math.PI*180.0);
		coord2.setLatitude(glat2/Math.PI*180.0);
		azimuth2Radian[0]	= Math.atan2(sa,baz)+Math.PI;

		return(true);
	}
	
	/**
	 * Computes azimuths and distance between coord1 and coord2.
	 */
	protected boolean computeHelmertRainsfordInverseSolution(GeographicalCoordinateDecimal coord1, double[] azimuth1Radian,	GeographicalCoordinateDecimal coord2,	double[] azimuth2Radian, double[] distance){
		double e1	= coord1.getRadLongitude();
		double p1	= coord1.getRadLatitude();
		double e2	= coord2.getRadLongitude();
		double p2	= coord2.getRadLatitude();
		//#-----Inverse Geodetic Problem -----
		//#      Helmert-Rainsford Solution
		//#f:                    Flattening
		//#a:                    equatorial radius
		
		//#p1, e1: : the position of the first point
		//#p2 , e2: : the position of the second point
		
		double f		= getFlatteningF();
		double a		= getEquatorialRadiusA();
		double esq		= getFirstEccentricityESquare();
		
		// A longitude difference below 5e-14 rad counts as both points lying on one meridian.
		// Azimuths are then 0 or π, depending on whether the target is north or south.
		double ss				= e2-e1;
		if(Math.abs(ss)<5e-14){
			//#both points on the same meridian
			e2					= e2+5e-14;
			e1					= p1;
			p2					= p2;
			double[] dd			= {0.0};
			this.computeLengthOfMeridionalArc(e1, p2, dd);
			
			distance[0]			= Math.abs(dd[0]);
			if(p2>p1){
				azimuth1Radian[0]	= 0.0d;
				azimuth2Radian[0]	= Math.PI;
			}
			else{
				azimuth1Radian[0]	= Math.PI; 
				azimuth2Radian[0]	= 0.0d;
			}
			return(true);
		}
		
		double difflon			=  e2-e1;
		// Normalises difflon into (−π, π). For example, 3.5 rad becomes 3.5 − 2π ≈ −2.78 rad.
		if(difflon>=0){
			if(Math.PI<=(difflon) && (difflon) < (2.0*Math.PI)){
				difflon -= 2.0*Math.PI;
			}
		}
		else{
			ss					= Math.abs(difflon);
			if(Math.PI<=(ss) && (ss) < (2.0*Math.PI)){
				difflon += 2.0*Math.PI;
			}
		}
		
		ss				=  Math.abs(difflon);
		if(ss>Math.PI){
			ss		= (2.0*Math.PI)-ss;
		}
		
		// Beyond π(1−f) of longitude separation the points are nearly antipodal, and the standard
		// iteration may fail to converge near the equator.
		if(ss>=Math.PI*(1-f)){
			//#nearly antipodal points: latitude test.
			//#If both latitudes are on the equator, use the lift-off azimuth constants.
			
			double r1		= Math.abs(p1);
			double r2		= Math.abs(p2);
			// The 0.007 rad band is about 0.4° of latitude on either side of the equator.
			if((r1<=0.007 || r2<=0.007) && ((p1<=5e-14 && p2<=0.007) || (p2<=5e-14 && p1<=0.007))){
				if(!(p1>5e-14) && !(p2>5e-14)){
					double[] constA	= {0.0};
					double[] constB	= {0.0};
					double[] sms	= {0.0};
					this.computeLiffOffAzimuthConstants(difflon, azimuth1Radian, azimuth2Radian, constA, constB, sms);
					// the geodesic is the equatorial distance less sms
					distance[0]		= a*Math.abs(difflon)-sms[0];
					return(true);
				}
				azimuth1Radian[0]	= 0.0;
				azimuth2Radian[0]	= 0.0;
				distance[0]		= 0.0;
				return(true);
			}
		}
		
		//#quasi-elliptical solution
		double bb		= (a*(1 - f));
		double epsq		= esq/(1-esq);
		double f2		= f*f;
		double f3		= f*f2;
		double f4		= f*f3;
		//#longitudal difference of the two points
		difflon			= e2-e1;
		double ab		= difflon;
		//#reduced latitudes
		double u1		= Math.sin(p1)* (1-f)/Math.cos(p1);
		double u2		= Math.sin(p2)* (1-f)/Math.cos(p2);
		u1				= Math.atan(u1);
		u2				= Math.atan(u2);
		double su1		= Math.sin(u1);
		double cu1		= Math.cos(u1);
		double su2		= Math.sin(u2);
		double cu2		= Math.cos(u2);
		//#trig functions
		double clon		= Math.cos(ab);
		double slon		= Math.sin(ab);
		double csig		= (su1*su2 + cu1*cu2*clon); 
		double ssig		= Math.sqrt( (slon*cu2)*(slon*cu2) + (cu1*su2-su1*cu2*clon)*(cu1*su2-su1*cu2*clon) );
		double sig		= Math.atan2(ssig,csig);
		double sinalf	= cu1*cu2*slon/ssig;
		double w		= 1-sinalf*sinalf;
		double t4		= w*w;
		double t6		= w*t4;
		double a0		= f - (1 + f + f2)*f2*w/4 + 3*f3*(1+9*f/4)*t4/16 - 25*f4*t6/128; 
		double a2		= (1 + f + f2)*f2*w/4 - (1+9*f/4)*f3*t4/4 + 75*f4*t6/256; 
		double a4		= (1 + 9*f/4)*f3*t4/32 - 15*f4*t6/256; 
		double a6		= 5*f4*t6/768; 
		double q0		= 0;
		// When w is near zero the geodesic runs along the equator (sin α = ±1). The guard keeps q0
		// from dividing by zero in that case.
		if(w>5e-15){
			q0			= -2*su1*su2/w;
		}
		double q2		= (csig + q0);
		double q4		= 2*q2*q2 - 1;
		double q6		= q2*(4*q2*q2 - 3);
		double r2		= 2*ssig*csig;
		double r3		= ssig*(3-4*ssig*ssig);
		double s		= sinalf*(a0*sig +a2*ssig*q2 +a4*r2*q4 +a6*r3*q6);
		double xz		= difflon+s;
		double xy		= Math.abs(xz-ab);
		ab				= difflon+s;
		// Iterates the longitude on the auxiliary sphere until the correction changes by less than
		// 5e-14 rad.
		while(xy>5e-14){
			clon		= Math.cos(ab);
			slon		= Math.sin(ab);
			csig		= (su1*su2 + cu1*cu2*clon);	 
			ssig		= Math.sqrt( (slon*cu2)*(slon*cu2) + (cu1*su2-su1*cu2*clon)*(cu1*su2-su1*cu2*clon) );
			sig			= Math.atan2(ssig,csig);
			sinalf		= cu1*cu2*slon/ssig;
			w			= 1-sinalf*sinalf;
			t4			= w*w;
			t6			= w*t4;
			a0			= f - (1 + f + f2)*f2*w/4 + 3*f3*(1+9*f/4)*t4/16 - 25*f4*t6/128; 
			a2			= (1 + f + f2)*f2*w/4 - (1+9*f/4)*f3*t4/4 + 75*f4*t6/256; 
			a4			= (1 + 9*f/4)*f3*t4/32 - 15*f4*t6/256; 
			a6			= 5*f4*t6/768; 
			q0			= 0;
			if(w>5e-15){
				q0		= -2*su1*su2/w;
			}
			q2			= (csig + q0);
			q4			= 2*q2*q2 - 1;
			q6			= q2*(4*q2*q2 - 3);
			r2			= 2*ssig*csig;
			r3			= ssig*(3-4*ssig*ssig);
			s			= sinalf*(a0*sig +a2*ssig*q2 +a4*r2*q4 +a6*r3*q6);
			xz			= ab;
			xy			= difflon+s-xz;
			xy			= Math.abs(xy);
			ab			= difflon+s;
		}
		
		
		double z			= epsq*w;
		// b0 through b6 are the series in z = e'²·cos²α for the geodesic length on the ellipsoid.
		double b0			= 1 + (0.25 + (-0.046875 + (0.01953125 - 175*z/16384)*z)*z)*z; 
		double b2			= z*(-0.25 + (0.0625 + (-0.029296875 + 35*z/2048)*z)*z); 
		double b4			= z*z*(-0.0078125 + (0.005859375 - 35*z/8192)*z); 
		double b6			= z*z*z*(-0.0006510416666666666 + 5*z/6144);
		distance[0]			= bb*(b0*sig +b2*ssig*q2 +b4*r2*q4 +b6*r3*q6);
		
		
		//#c***********************************************************************
		//#c Az, Baz
		//#c***********************************************************************
		
		if(difflon>Math.PI){
			difflon		= difflon-(2.0*Math.PI) ;
		}
		
		if(Math.abs(difflon)>Math.PI){
			difflon		= difflon+(2.0*Math.PI);
		}
		
		// The defaults are 90° or 270°, depending on direction. They stay in effect only when both
		// points lie on the equator, where the general formulas below divide by zero.
		double alf21	= Math.PI*0.5d;
		if(difflon < 0){
			alf21		= alf21*3.0;
		}
		
		double alf12	= alf21 + Math.PI;
		if(alf12 > 2.0*Math.PI){
			alf12		= alf12-(2.0*Math.PI);
		}
		
		/*
		#c***********************************************************************
		#c use only when points are not both on the equator
		#c***********************************************************************
		*/
		if(!(Math.abs(su1) < 5e-15 && Math.abs(su2) < 5e-15)){
			double tana1		= slon*cu2/( su2*cu1 - clon*su1*cu2 );
			double tana2		= slon*cu1/( su1*cu2 - clon*su2*cu1 );
		 
			double sina1		= sinalf/cu1;
			double sina2		= -1*sinalf/cu2;
			alf21				= Math.atan2(sina1,(sina1/tana1));
			alf12				= Math.PI - Math.atan2(sina2,(sina2/tana2));
		}

		//#convert E-W to W-E if necessary
		if(alf21 < 0){
			alf21 = alf21 + Math.PI*2.0;
		}

		if(alf12 < 0){
			alf12 = alf12 + Math.PI*2.0;
		}
		
		azimuth1Radian[0]	= alf21;
		azimuth2Radian[0]	= alf12;
		
		return(true);
	}
	
	
	/**
	 * Computes the azimuths (in degrees) and the distance between coord1 and coord2; each result
	 * is written to the first element of its array.
	 */
	public boolean computeInverseSolution(GeographicalCoordinateDecimal coord1, double[] azimuth1Decimal, GeographicalCoordinateDecimal coord2, double[] azimuth2Decimal, double[] distance){
		double[] azimuth1Radian	= {0.0};
		double[] azimuth2Radian	= {0.0};
		
		boolean result	= true;
		
		if(!this.computeHelmertRainsfordInverseSolution(coord1, azimuth1Radian, coord2, azimuth2Radian, distance)){
			result	= false;
		}
		else{
			azimuth1Decimal[0]	= azimuth1Radian[0]/Math.PI*180.0;
			azimuth2Decimal[0]	= azimuth2Radian[0]/Math.PI*180.0;
		}
		
		return(result);
	}
	
	
	/**
	 * Meridian arc length between two latitudes in radians, computed from a series in powers of
	 * e².
	 */
	protected boolean computeLengthOfMeridionalArc(double latitudeRadian1, double latitudeRadian2, double[] distance){
		double amax		= this.getEquatorialRadiusA();
		double esq		= this.getFirstEccentricityESquare();
		
		double s1			= Math.abs(latitudeRadian1);
		double s2			= Math.abs(latitudeRadian2);
		
		
		boolean	 pole	= false;
		
		// Treats s2 as a pole when it lies within about 5e-15 of π/2 ≈ 1.5707963267948966 and the
		// first latitude is essentially zero. In that case only the linear term da·a is kept.
		if((1.5707963267948915 < s2) && (s2 < 1.5707963267949017)){
			pole	= true;
		}
		
		if(s1>5e-15){
			pole		= false;
		}
		
		double da			= latitudeRadian2-latitudeRadian1; 
		double db			= 0.d;
		double dc			= 0.d;
		double dd			= 0.d;
		double de			= 0.d;
		double df			= 0.d;
		double a0			= 0.d;
		double a1			= esq;
		double a2			= a1*esq;
		double a3			= a2*esq;
		double a4			= a3*esq;
		double a5			= a4*esq;
		// These are the binomial series coefficients for (1−e² sin²φ)^(−3/2), applied to
		// successive powers of e².
		double d1			= a1*0.75;
		double d2			= a2*0.234375;
		double d3			= a3*0.068359375;
		double d4			= a4*0.01922607421875;
		double d5			= a5*0.00528717041015625;
		double a				= (1.0 + d1 + 3.0*d2 + 10.0*d3 + 35.0*d4 + 126.0*d5);
		
		if(!pole){
			double b				= (4.0*d2 + d1 + 15.0*d3 + 56.0*d4 + 210.0*d5);
			double c				= (6.0*d3 + d2 + 28.0*d4 + 120.0*d5);
			double d				= (8.0*d4 + d3 + 45.0*d5);
			double e				= (d4 + 10.0*d5);
			double f				= (d5);
			db					= Math.sin(2.0* latitudeRadian2) -Math.sin(2.0*latitudeRadian1); 
			dc					= Math.sin(4.0* latitudeRadian2) -Math.sin(4.0*latitudeRadian1); 
			dd					= Math.sin(6.0* latitudeRadian2) -Math.sin(6.0*latitudeRadian1); 
			de					= Math.sin(8.0* latitudeRadian2) -Math.sin(8.0*latitudeRadian1); 
			df					= Math.sin(10.0* latitudeRadian2) -Math.sin(10.0*latitudeRadian1); 
			a0					= (-db*b/2.0 + dc*c/4.0 - dd*d/6.0 + de*e/8.0 - df*f/10.0); 
		}
		
		s1				=	(da*a+a0); 
		

		// abs makes the result independent of argument order.
		distance[0]		=	Math.abs((1.0 - esq)*amax*s1);
		
		return(true);
	}
	
	
	/**
	 * Computes the lift-off azimuths for nearly antipodal points on the equator, the constants a0
	 * and b0, and sms, the equatorial distance less the geodesic one; each result is written to
	 * the first element of its array.
	 * 
	 * @param differenceLongitude longitude difference in radian
	 */
	protected boolean computeLiffOffAzimuthConstants(double differenceLongitude, double[] azimuth1Radian, double[] azimuth2Radian, double[] a0, double[] b0, double[] sms){
		double amax, flat;
		amax				= this.getEquatorialRadiusA();
        flat				= this.getFlatteningF();
        
        double esq			= this.getFirstEccentricityESquare();
        
		double dlon		 					= Math.abs(differenceLongitude);
		
		// cons must lie in [−1, 1] for Math.asin, which requires dlon ≥ π(1−f). Otherwise azev is
		// NaN.
		double cons			= (Math.PI-dlon)/(Math.PI*flat);
        double azev				= Math.asin(cons);
	    double a1			= 1.0;
	    double a2			= -0.25*flat*(1.0 + flat + flat*flat);
	    double a3			= 0.0;
	    double az			= azev;
		double a4			= 0.1875*flat*flat*(1.0 + 2.25*flat);
		double a6			= -0.1953125*flat*flat*flat;
		
		double asq;
		
		double azl;
		
		
		double	azevp = Double.MAX_VALUE;
		
		//# iterate the azimuth until it converges
		while(azevp>5e-13){
			a3				= Math.cos(az);
			asq				= a3*a3;
			a0[0]			= a1 + a2*asq + a4*asq*asq + a6*asq*asq*asq; 
			a3				= cons/a0[0];
			azl				= Math.asin(a3);
			azevp			= Math.abs(azl-az);
			az				= azl;
			azev			= az;
			
		}
		// A westward longitude difference mirrors the azimuth to 2π − azev.
		if(differenceLongitude<0.0){
			azev			= 2.0*Math.PI-azev;   
		}
		
		//# adjust reference azimuth to get the two azimuths
		double az1				=	azev;
		double az2				=	(2*Math.PI)-azev;
		
		
		double esqp				=	esq/(1-esq); 
		azl						=	Math.cos(az1); 
		asq						=	esqp*azl*azl;
		double u2				=	asq;
		double u4				=	u2*u2;
		double u6				=	u4*u2; 
		double u8				=	u6*u2;
		a2						=	1.0; 
		a4						=	0.25*u2; 
		a6						=	-0.046875*u4; 
		double a8				=	0.01953125*u6; 
		double a10				=	-0.01068115234375*u8;
		b0[0]					=	a2 + a4 + a6 + a8 + a10; 
		azl						=	Math.sin(az1);
		sms[0]					=	Math.PI*amax*(1.0-Math.abs(azl)*flat*a0[0]-b0[0]*(1-flat));
		azimuth1Radian[0]			=	az1;
		azimuth2Radian[0]			=	az2;
	   
		return(true);
	}
	
	
	/**
	 * Converts the GeocentricCoordinate to a GeographicalCoordinate.
	 * @return The GeographicalCoordinate with the new geographical coordinates
	 */
	public GeographicalCoordinateDecimal convertGeocentric2GeographicalCoordinate(GeocentricCoordinate geocentricCoord){
		// Iterative conversion from X/Y/Z to latitude, longitude and height. p is the distance
		// from the polar axis, and p = 0 produces a division by zero.
		GeographicalCoordinateDecimal	geographicCoord		= new GeographicalCoordinateDecimal();
		double	firstESquare		= this.getFirstEccentricityESquare();
		double	error				= 1;
		double	p					= Math.sqrt(geocentricCoord.getX()*geocentricCoord.getX()+geocentricCoord.getY()*geocentricCoord.getY());
		double	latitude			= Math.atan(geocentricCoord.getZ()/p);
		double	N					= 0;
		double	h					= 0;
		double	latitude_old		= 0;
		// Latitude is refined until the change drops below 1e-10 rad, and h is refreshed on every
		// pass.
		while(error>(0.0000000001)){
			latitude_old	= latitude;
			N				= this.getPrimeVerticalRadiusN(latitude);
			h				= (p/Math.cos(latitude))-N;
			latitude		= Math.atan((geocentricCoord.getZ()/p)*(Math.pow((1.0-(firstESquare*N)/(N+h)),-1.0)));
			error			= Math.abs(latitude_old-latitude);
		}

		geographicCoord.setLatitude((180*latitude)/Math.PI);
		// Math.atan only yields (−90°, 90°), so the branches below restore the quadrant from the
		// sign of y. For example, x = −1 and y = 1 gives −45°, which becomes 135°.
		geographicCoord.setLongitude((180*(Math.atan(geocentricCoord.getY()/geocentricCoord.getX())))/Math.PI);
		if(geocentricCoord.getY()>=0.0 && geographicCoord.getLongitude()<0.0){
			geographicCoord.setLongitude(180+geographicCoord.getLongitude());
		}
		else if(geocentricCoord.getY()<0.0 && geographicCoord.getLongitude()>=0.0){
			geographicCoord.setLongitude(-180+geographicCoord.getLongitude());	
		}
		else if(geocentricCoord.getY()<0.0 && geographicCoord.getLongitude()<0.0){
			geographicCoord.setLongitude(geographicCoord.getLongitude());
		}
		
		// Height is recomputed from the final latitude, not taken from the last loop value.
		geographicCoord.setHeight((p/Math.cos(latitude))-this.getPrimeVerticalRadiusN(latitude));
		return(geographicCoord);
	}
	
	
	/**
	 * Converts the GeographicalCoordinate to a GeocentricCoordinate.
	 * @return The GeocentricCoordinate with the new geocentric coordinates
	 */
	public GeocentricCoordinate convertGeographical2GeocentricCoordinate(GeographicalCoordinateDecimal geographicalCoord){
		GeocentricCoordinate	geocentricCoord		= new GeocentricCoordinate();
		double	firstESquare		= this.getFirstEccentricityESquare();
		
		/*
		N = N(latitude)
		X = (h + N) * cos(latitude) * cos(longitude)
		Y = (h + N) * cos(latitude) * sin(longitude)
		Z = ((1 - e2) * N + h) * sin(latitude)
		 */
		double	longitude			= geographicalCoord.getRadLongitude();
		double	latitude			= geographicalCoord.getRadLatitude();
		double	N					= this.getPrimeVerticalRadiusN(latitude);
		
		// Uses the closed-form relation shown above, with latitude and longitude in radians and
		// height in the same unit as a.
		geocentricCoord.setX((geographicalCoord.getHeight()+N)*Math.cos(latitude)*Math.cos(longitude));
		geocentricCoord.setY((geographicalCoord.getHeight()+N)*Math.cos(latitude)*Math.sin(longitude));
		geocentricCoord.setZ(((1-firstESquare)*N+geographicalCoord.getHeight())*Math.sin(latitude));

		return(geocentricCoord);
	}
	
	public EllipsoidParameter getEllipsoidParameter(){
		return(this.ellipsoidParameter);
	}
	
	public double getEquatorialRadiusA(){
		return(ellipsoidParameter.getEquatorialRadiusA());
	}
	
	/**
	 * e² = (a²−b²)/a². For a = 6378137 and 1/f = 298.257223563 it is about 0.00669438.
	 */
	public double getFirstEccentricityESquare(){
		double a	= ellipsoidParameter.getEquatorialRadiusA();
		double b	= this.getPolarRadiusB();
		return((a*a-b*b)/(a*a));
	}
	
	/**
	 * The parameter stores inverse flattening, so this returns f = 1/divF, e.g. 1/298.257223563 ≈
	 * 0.0033528. A divF of 0 gives infinity.
	 */
	public double getFlatteningF(){
		return(1/ellipsoidParameter.getInverseFlattening());
	}
	
	/**
	 * b = a(1−f). For a = 6378137 and f ≈ 0.0033528 this is about 6356752.3 m.
	 */
	public double getPolarRadiusB(){
		double a	= ellipsoidParameter.getEquatorialRadiusA();
		double f	= this.getFlatteningF();
		return(a-(f*a));
	}
	
	/**
	 * N is the radius of curvature in the prime vertical. It equals a at the equator and grows
	 * toward the poles.
	 */
	public double getPrimeVerticalRadiusN(double latitude){
		double a					= this.getEquatorialRadiusA();
		double first_e_square	= this.getFirstEccentricityESquare();
		
		return(a/(Math.sqrt(1-Math.pow(Math.sin(latitude), 2.0)*first_e_square)));
	}
	
	/**
	 * e'² = (a²−b²)/b², which is slightly larger than e².
	 */
	public double getSecondEccentricityESquare(){
		double a	= ellipsoidParameter.getEquatorialRadiusA();
		double b	= this.getPolarRadiusB();
		
		return((a*a-b*b)/(b*b));
	}
}
