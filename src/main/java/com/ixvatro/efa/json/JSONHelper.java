/*
 * Converts the trip model to and from org.json objects, mapping each field to a fixed key. The
 * readers nest: tripFromJSON calls partialTripFromJSON per element, which reads its origin and
 * destination through odvFromJSON and its optional turn instructions and route through the smaller
 * readers. The writers build the same tree in the other direction. A required key that is missing
 * or of the wrong type raises JSONException, which propagates to the caller, so one bad element
 * fails the whole trip.
 */
package com.ixvatro.efa.json;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TurnInstruction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
	/**
	 * Keys read with a get method are required and throw JSONException when absent; description,
	 * mapName, name and placeName use optString and become the empty string instead.
	 */
	public static Odv odvFromJSON(JSONObject jOdv) throws JSONException {
		Odv odv = new Odv();
		odv.setCoordX(jOdv.getDouble("coordX"));
		odv.setCoordY(jOdv.getDouble("coordY"));
		odv.setDescription(jOdv.optString("description"));
		odv.setID(jOdv.getString("id"));
		odv.setVisible(jOdv.getBoolean("isVisible"));
		odv.setMapName(jOdv.optString("mapName"));
		odv.setName(jOdv.optString("name"));
		odv.setOmc(jOdv.getInt("omc"));
		odv.setPlaceID(jOdv.getInt("placeID"));
		odv.setPlaceName(jOdv.optString("placeName"));
		odv.setPlannedTime(jOdv.getLong("plannedTime"));
		odv.setRealTime(jOdv.getLong("realTime"));
		odv.setPoolIndex(jOdv.getInt("poolIndex"));
		odv.setType(jOdv.getString("type"));

		return odv;
	}

	public static JSONObject odvToJSON(Odv odv) throws JSONException {
		// org.json drops a key whose value is null, so a null name written here comes back as the
		// empty string from odvFromJSON.
		JSONObject jOdv = new JSONObject();
		jOdv.put("coordX", odv.getCoordX());
		jOdv.put("coordY", odv.getCoordY());
		jOdv.put("description", odv.getDescription());
		jOdv.put("id", odv.getID());
		jOdv.put("isVisible", odv.isVisible());
		jOdv.put("mapName", odv.getMapName());
		jOdv.put("name", odv.getName());
		jOdv.put("omc", odv.getOmc());
		jOdv.put("placeID", odv.getPlaceID());
		jOdv.put("placeName", odv.getPlaceName());
		jOdv.put("plannedTime", odv.getPlannedTime());
		jOdv.put("realTime", odv.getRealTime());
		jOdv.put("poolIndex", odv.getPoolIndex());
		jOdv.put("type", odv.getType());

		return jOdv;
	}

	public static PartialTrip partialTripFromJSON(JSONObject jParTrip) throws JSONException {
		PartialTrip partialTrip = new PartialTrip();
		// Origin and destination objects are required; a missing one aborts the partial trip.
		partialTrip.setDestination(JSONHelper.odvFromJSON(jParTrip.getJSONObject("destination")));
		partialTrip.setOrigin(JSONHelper.odvFromJSON(jParTrip.getJSONObject("origin")));
		partialTrip.setTowardsText(jParTrip.optString("towardsText"));
		partialTrip.setLineName(jParTrip.getString("lineName"));
		partialTrip.setMot(jParTrip.getInt("mot"));

		// Turn instructions and route are optional: when absent, the list is left as PartialTrip
		// created it and setRoute is never called.
		JSONArray jTurnInstructions = jParTrip.optJSONArray("turnInstructions");
		if (jTurnInstructions != null) {
			for (int i = 0; i < jTurnInstructions.length(); i++) {
				JSONObject jTurnInstruction = jTurnInstructions.getJSONObject(i);
				partialTrip.getTurnInstructions().add(turnInstructionFromJSON(jTurnInstruction));
			}
		}

		JSONObject jRoute = jParTrip.optJSONObject("route");
		if (jRoute != null) {
			partialTrip.setRoute(routeFromJson(jRoute));
		}

		return partialTrip;

	}

	public static JSONObject partialTripToJSON(PartialTrip parTrip) throws JSONException {
		JSONObject jParTrip = new JSONObject();
		jParTrip.put("origin", JSONHelper.odvToJSON(parTrip.getOrigin()));
		jParTrip.put("destination", JSONHelper.odvToJSON(parTrip.getDestination()));
		jParTrip.put("lineID", parTrip.getLineID());
		jParTrip.put("lineName", parTrip.getLineName());
		jParTrip.put("towardsText", parTrip.getTowardsText());
		jParTrip.put("mot", parTrip.getMot());

		// The turnInstructions array is always written, empty when the trip has none, so the
		// reader's loop then simply runs zero times.
		JSONArray jTurnInstuctions = new JSONArray();
		for (TurnInstruction ti : parTrip.getTurnInstructions()) {
			jTurnInstuctions.put(turnInstructionToJSON(ti));
		}
		jParTrip.put("turnInstructions", jTurnInstuctions);
		jParTrip.put("route", routeToJSON(parTrip.getRoute()));

		return jParTrip;
	}

	/**
	 * The points array is required; points are added in array order, and an empty array yields a
	 * Route with no points.
	 */
	public static Route routeFromJson(JSONObject jRoute) throws JSONException {
		Route route = new Route();
		JSONArray jPoints = jRoute.getJSONArray("points");
		for (int i = 0; i < jPoints.length(); i++) {
			route.addPoint(routePointFromJSON(jPoints.getJSONObject(i)));
		}

		return route;
	}

	public static RoutePoint routePointFromJSON(JSONObject jRoutePoint) throws JSONException {
		double x = jRoutePoint.getDouble("x");
		double y = jRoutePoint.getDouble("y");

		return new RoutePoint(x, y);
	}
	
	public static JSONObject routePointToJSON(RoutePoint routePoint) throws JSONException {
		JSONObject jRoutePoint = new JSONObject();
		jRoutePoint.put("x", routePoint.getX());
		jRoutePoint.put("y", routePoint.getY());

		return jRoutePoint;
	}
	
	public static JSONObject routeToJSON(Route route) throws JSONException {
		JSONObject jRoute = new JSONObject();
		JSONArray jPoints = new JSONArray();
		// Points are written in the order getPoints returns them, which routeFromJson replays
		// through addPoint.
		for(RoutePoint rp : route.getPoints())
			jPoints.put(routePointToJSON(rp));
		jRoute.put("points", jPoints);

		return jRoute;
	}

	public static Trip tripFromJSON(JSONObject jTrip) throws JSONException {
		Trip trip = new Trip();
		JSONArray jParTrips = jTrip.getJSONArray("partialTrips");
		// Partial trips keep their array order, and the first element that fails to parse aborts
		// the whole trip.
		for (int i = 0; i < jParTrips.length(); i++) {
			JSONObject jParTrip = jParTrips.getJSONObject(i);
			trip.addPartialTrip(JSONHelper.partialTripFromJSON(jParTrip));
		}

		return trip;
	}

	public static JSONObject tripToJSON(Trip trip) throws JSONException {
		JSONObject jTrip = new JSONObject();
		JSONArray jPartTrips = new JSONArray();
		for (PartialTrip parTrip : trip.getPartialTrips()) {
			jPartTrips.put(JSONHelper.partialTripToJSON(parTrip));
		}
		jTrip.put("partialTrips", jPartTrips);

		return jTrip;
	}

	/**
	 * Distance, x and y are required while action and locationName are optional; the doubles are
	 * narrowed to float, so precision beyond about seven significant digits is lost.
	 */
	private static TurnInstruction turnInstructionFromJSON(JSONObject jTurnInstruction) throws JSONException {
		TurnInstruction ti = new TurnInstruction();
		ti.setAction(jTurnInstruction.optString("action"));
		ti.setDistance((float) jTurnInstruction.getDouble("distance"));
		ti.setLocationName(jTurnInstruction.optString("locationName"));
		ti.setX((float) jTurnInstruction.getDouble("x"));
		ti.setY((float) jTurnInstruction.getDouble("y"));

		return ti;
	}

	public static JSONObject turnInstructionToJSON(TurnInstruction ti) throws JSONException {
		JSONObject jTI = new JSONObject();
		jTI.put("action", ti.getAction());
		jTI.put("distance", ti.getDistance());
		jTI.put("locationName", ti.getLocationName());
		jTI.put("x", ti.getX());
		jTI.put("y", ti.getY());

		return jTI;
	}

}
