/*
 * Converts routing endpoints (Odv) to and from a colon-separated text form, and applies incoming
 * Android URIs to the app-wide GlobalDataManager store. A map from Odv type to IOdvTypeHandler
 * drives both directions: getURIForOdv and parseOdvFromURIValue pick a handler by type, and
 * handlers for stops and coordinates are registered in the constructor. Each handle method decodes
 * a URI, removes earlier routing values, then saves the parsed endpoints, time and mode under the
 * key fields. Key setters must run before a URI is handled, because both removal and saving read
 * the current keys.
 */
package com.ixvatro.efa.content;

import android.net.Uri;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.coords.transformation.Coordinate;
import com.ixvatro.common.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class NavigationIntentManager {

	
	/**
	 * Written by the coordinate handler's parseOdv on every WGS84 parse, so these hold only the
	 * most recent transformation.
	 */
	private CoordinateTransformer coordTransformer;
	private Coordinate transformCoord;
	
	/**
	 * departureKey and originKey both default to "Origin", so with default keys a "departures"
	 * origin and a "trips" origin land on the same global entry.
	 */
	private String departureKey = "Origin";
	private String destinationKey = "Destination";
	private String originKey = "Origin";
	private String viaKey = "Via";
	private final String timeKey = "DateTime";
	/**
	 * Not among the keys removed before parsing, so an earlier "dep" or "arr" stays until a later
	 * URI sets it again.
	 */
	private final String departureArrivalKey = "DepartureOrArrivalTime";
	/**
	 * Keyed by Odv type string; a later put for the same type replaces the earlier handler.
	 */
	private final HashMap<String,IOdvTypeHandler> odvHandlers;

	/**
	 * getUriForOdv writes the type prefix itself, while parseOdv receives only the text after that
	 * prefix, because parseOdvFromURIValue strips it first.
	 */
	public interface IOdvTypeHandler {

		public String getUriForOdv(Odv odv);
		public Odv parseOdv(String uriPart);

	}

	public NavigationIntentManager() {
		odvHandlers = new HashMap<String, IOdvTypeHandler>();
		odvHandlers.put(Odv.TYPE_ODV_STOP, new IOdvTypeHandler() {
			
			@Override
			public Odv parseOdv(String uriPart) {
				// The -1 limit keeps trailing empty fields, so "id:name:" still yields three
				// columns with an empty place name.
				final String cols[] = uriPart.split(":", -1);

				Odv odv = new Odv();

				// With fewer than three columns the returned Odv carries no stop data.
				if (cols.length > 2) {
					odv.setAsStop(cols[1], cols[0]);
					odv.setPlaceName(cols[2]);
				}
				return odv;
			}
			
			@Override
			public String getUriForOdv(Odv odv) {
				StringBuilder sb = new StringBuilder();

				// Produces "<type>:<id>:<name>:<place>"; a null name or place leaves that field
				// empty, so the field count stays the same.
				sb.append(Odv.TYPE_ODV_STOP + ":" + odv.getID());
				sb.append(":");
				if (odv.getName() != null)
					sb.append(odv.getName());
				sb.append(":");
				if (odv.getPlaceName() != null)
					sb.append(odv.getPlaceName());
				
				return sb.toString();
			}
		});		
		
		odvHandlers.put(Odv.TYPE_ODV_COORD, new IOdvTypeHandler() {
			
			@Override
			public Odv parseOdv(String uriPart) {
				final String cols[] = uriPart.split(":", -1);

				Odv odv = new Odv();

				odv.setType(Odv.TYPE_ODV_COORD);
				// only WGS84 coordinates are transformed into the configured map; anything else is taken as is
				if (!AppConfig.getInstance().Map_Name.equals(cols[2]) && "WGS84[DD.ddddd]".equals(cols[2])) {
					coordTransformer = new CoordinateTransformer("WGS84[DD.ddddd]",
							AppConfig.getInstance().Map_Name);
					transformCoord = new Coordinate(Double.parseDouble(cols[0]), Double.parseDouble(cols[1]));
					Coordinate res = coordTransformer.transformCoordinate(transformCoord,(short) 0, (short) 0);
					odv.setCoordX(res.getX());
					odv.setCoordY(res.getY());
					odv.setMapName(AppConfig.getInstance().Map_Name);
				} else {
					odv.setCoordX(Double.parseDouble(cols[0]));
					odv.setCoordY(Double.parseDouble(cols[1]));
					odv.setMapName(cols[2]);
				}
				// cols[3] is read without a length check, so fewer than four columns throws;
				// parseOdvFromURIValue catches this and returns a blank Odv.
				odv.setName(cols[3]);

				if (cols.length > 4) {
					odv.setPlaceName(cols[4]);
				}
				return odv;
			}
			
			@Override
			public String getUriForOdv(Odv odv) {
				StringBuilder sb = new StringBuilder();

				// Produces "<type>:<x>:<y>:<map>:<name>:<place>", with the doubles written by
				// string concatenation, for example 10.5 as "10.5".
				sb.append(Odv.TYPE_ODV_COORD + ":" + odv.getCoordX() + ":" + odv.getCoordY() + ":" + odv.getMapName());
				sb.append(":");
				if (odv.getName() != null)
					sb.append(odv.getName());
				sb.append(":");
				if (odv.getPlaceName() != null)
					sb.append(odv.getPlaceName());

				
				return sb.toString();

			}
		});		
	}
	
	/**
	 * Can also replace the built-in stop or coordinate handler.
	 */
	public void addOdvTypeHandler(String type, IOdvTypeHandler odvHandler) {
		odvHandlers.put(type, odvHandler);
	}

	public String getDepartureKey() {
		return departureKey;
	}

	public String getDestinationKey() {
		return destinationKey;
	}

	public String getOriginKey() {
		return originKey;
	}

	protected String getURIForOdv(Odv odv) {
		// For a type with no handler this returns "", so getURIForTrip then emits "origin=" with
		// an empty value.
		IOdvTypeHandler odvHandler = odvHandlers.get(odv.getType());

		if (odvHandler != null)
			return odvHandler.getUriForOdv(odv);
		
		return "";
	}

	/**
	 * Builds "origin=…&destination=…&time=yyyyMMdd-HHmm", then URL-encodes the whole string, so
	 * '&' and '=' become %26 and %3D and the result is one encoded token; if encoding throws, the
	 * unencoded string is returned.
	 */
	public String getURIForTrip(Trip trip) {

		String s = "";

		Odv o = trip.getOrigin();

		s += "origin=" + getURIForOdv(o);
		s += "&";
		Odv d = trip.getDestination();
		s  += "destination=" + getURIForOdv(d);
		s += "&";
		s += "time=" + DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp() , "yyyyMMdd-HHmm");

		try {
			s = URLEncoder.encode(s,"utf8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return s;
	}

	public String getViaKey() {
		return viaKey;
	}

	/**
	 * this method is supposed to handle the following uri:
	 * google.navigation:///?ll=10.000000,20.000000&title=Example+Place
	 */
	public boolean handleGoogleNavigationParameters(Uri uri) {		
		try {
			// A URI without a scheme makes getScheme() return null; the resulting exception is
			// caught and the method returns false.
			if (uri != null && uri.getScheme().equals("google.navigation")) {
				// The whole URI is decoded before it is split, so an encoded '&' or '=' inside a
				// value also splits parameters.
				String uriStr = URLDecoder.decode(uri.toString(),"ISO-8859-1");
				// Everything after the first ':' and, if present, after the following '?' is
				// treated as the parameter list, so "///?ll=..." yields "ll" as the first key.
				String params = uriStr.substring(uriStr.indexOf(":")+1);
				params = params.substring(params.indexOf("?")+1);
				String[] param = params.split("&");
	
				// remove old routing parameters
				GlobalDataManager.getInstance().removeGlobalValue(originKey);
				GlobalDataManager.getInstance().removeGlobalValue(destinationKey);
				GlobalDataManager.getInstance().removeGlobalValue(timeKey);
				GlobalDataManager.getInstance().removeGlobalValue(viaKey);
				GlobalDataManager.getInstance().removeGlobalValue(departureKey);
				// Starts without a map name, and that map name is the target passed to the
				// transformer.
				Odv dest = new Odv();
				for (int i = 0; i < param.length; i++) {
					String[] paramStr = param[i].split("=");
					String key = paramStr[0];
					// A parameter without '=' throws here; the method then returns false, but the
					// earlier routing values have already been removed.
					String val = paramStr[1];
					if (key.equals("ll")) {
						String[] cols = val.split(",");
						// "ll" is latitude then longitude, so ll=10.000000,20.000000 gives x=20.0
						// and y=10.0.
						double x = Double.parseDouble(cols[1]);
						double y = Double.parseDouble(cols[0]);
						CoordinateTransformer trans = new CoordinateTransformer("WGS84[DD.ddddd]", dest.getMapName());
						Coordinate inputCoord = new Coordinate(x,y);
						Coordinate outCoord = trans.transformCoordinate(inputCoord);
						dest.setCoords(outCoord.getX(), outCoord.getY());
					}
					
					if (key.equals("title")) {
						dest.setName(val);
					}
				}
				// Saved under the literal "Destination", not destinationKey; the two match only
				// while the default key is kept.
				GlobalDataManager.getInstance().saveGlobalValue("Destination",
						dest);
				// Returns true even when neither ll nor title was present, which stores a blank
				// destination.
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Handles "trips" and "departures" uris with the parameters origin,
	 * destination, via, time and departureOrArrival.
	 */
	
	public boolean handleURIParameters(Uri uri) {		
		try {
			// Any other host returns false without touching stored values.
			if (uri != null && uri.getHost()!= null && (uri.getHost().equals("trips")||uri.getHost().equals("departures"))) {
				// Rewrites a Latin-1 encoded ß into its UTF-8 bytes so that the UTF-8 decode below
				// yields ß instead of a replacement character.
				String s = uri.toString().replaceAll("%DF", "%C3%9F");

				String uriStr = URLDecoder.decode(s,"UTF-8");
				String params = uriStr.substring(uriStr.indexOf("?")+1);
				String[] param = params.split("&");
	
				// remove old routing parameters
				GlobalDataManager.getInstance().removeGlobalValue(originKey);
				GlobalDataManager.getInstance().removeGlobalValue(destinationKey);
				GlobalDataManager.getInstance().removeGlobalValue(timeKey);
				GlobalDataManager.getInstance().removeGlobalValue(viaKey);
				GlobalDataManager.getInstance().removeGlobalValue(departureKey);
				// Earlier trip results and selection are cleared too, so they do not outlive the
				// new query.
				GlobalDataManager.getInstance().removeGlobalValue("Trips");
				GlobalDataManager.getInstance().removeGlobalValue("SelectedTrip");

				for (int i = 0; i < param.length; i++) {
					String[] paramStr = param[i].split("=");
					String key = paramStr[0];
					String val = paramStr[1];
					// The "origin" value goes to originKey for trips and to departureKey for
					// departures.
					if (key.equals("origin") && uri.getHost().equals("trips")) {
						// parseOdvFromURIValue never throws; a malformed value gives a blank Odv.
						Odv origin = parseOdvFromURIValue(val);
						GlobalDataManager.getInstance().saveGlobalValue(originKey,
								origin);
					} else if (key.equals("origin") && uri.getHost().equals("departures")) {
						Odv departure = parseOdvFromURIValue(val);
						GlobalDataManager.getInstance().saveGlobalValue(departureKey, departure);
					}
					if (key.equals("destination")) {
						Odv destination = parseOdvFromURIValue(val);
						GlobalDataManager.getInstance().saveGlobalValue(destinationKey, destination);
					}
					if (key.equals("via")) {
						Odv via = parseOdvFromURIValue(val);
						GlobalDataManager.getInstance().saveGlobalValue(viaKey,via);
					}
					if (key.equals("time")) {
						// If parsing throws, the loop stops and the method returns false, while
						// parameters handled earlier stay saved.
						long dt = DateTimeHelper.parseDate(val);
						GlobalDataManager.getInstance().saveGlobalValue(timeKey,dt);
					}
					if (key.equals("departureOrArrival")) {
						// Values other than departure or arrival, in any case, are ignored.
						if ("departure".equalsIgnoreCase(val)) {
							GlobalDataManager.getInstance().saveGlobalValue(departureArrivalKey,"dep");
                        } else if ("arrival".equalsIgnoreCase(val)) {
                        	GlobalDataManager.getInstance().saveGlobalValue(departureArrivalKey,"arr");
						}
					}
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
}

	protected Odv parseOdvFromURIValue(String val) {
		try {
			// A value without ':' makes indexOf return -1, so substring throws and a blank Odv is
			// returned; for "T:a:b:c" the type is "T" and uriPart is "a:b:c".
			String type = val.substring(0, val.indexOf(":"));
			String uriPart = val.substring(val.indexOf(":") + 1);

			IOdvTypeHandler odvHandler = odvHandlers.get(type);

			if (odvHandler != null)
				return odvHandler.parseOdv(uriPart);
		} catch (Exception e) {

		}
		return new Odv();
	}

	public void setDepartureKey(String departureKey) {
		this.departureKey = departureKey;
	}

	public void setDestinationKey(String destinationKey) {
		this.destinationKey = destinationKey;
	}

	public void setOriginKey(String originKey) {
		this.originKey = originKey;
	}

	public void setViaKey(String viaKey) {
		this.viaKey = viaKey;
	}


}
