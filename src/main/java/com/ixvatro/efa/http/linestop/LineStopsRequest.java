/*
 * Fetches the stops, routes and serving lines of one public-transport line from the active EFA
 * profile's geo-object endpoint and turns the JSON reply into Line objects. start builds the URL
 * through generateUrl and sends it with this object as the HTTP listener. onResponseReceived fills
 * linesArray in a fixed order: first one stop sequence per mode, then a per-stop map of serving
 * lines, then routes, then stops, which look up their serving lines in that map. When parsing
 * ends, or when the retries run out, the outcome goes to the listener given to the constructor,
 * with this request as the source.
 */
package com.ixvatro.efa.http.linestop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.LineStopSequence;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LineStopsRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	/**
	 * Index 0 always holds the line passed to the constructor. Modes for other lines are appended
	 * after it, and later the routes and stops of the i-th item are attached to the entry at index
	 * i.
	 */
	private ArrayList<Line> linesArray = new ArrayList<Line>();
	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();
	/**
	 * Maps a stop ID to the serving lines assigned to that stop. It is filled while the serving
	 * lines are parsed and read when each stop point is built.
	 */
	private HashMap<String, ArrayList<Line>> servingLinesMap = new HashMap<String, ArrayList<Line>>();
	/**
	 * Counts the re-sends made after an abort. It is never reset, so one instance makes at most
	 * three retries.
	 */
	private int retries = 0;
	private long date = -1;

	private boolean isOneDirection;

	private final IHttpListener listener;

	private Line line;

	public LineStopsRequest(Line l, long c, boolean oneDirection, IHttpListener listener) {
		super(null);
		this.line = l;
		this.date = c;
		linesArray.add(l);
		this.listener = listener;
		this.isOneDirection = oneDirection;
	}

	public LineStopsRequest(Line l, boolean oneDirection, IHttpListener listener) {
		super(null);
		this.line = l;
		linesArray.add(l);
		this.listener = listener;
		this.isOneDirection = oneDirection;
	}

	@Override
	public String generateUrl() {

		// Every part of the URL comes from the EfaConfigs entry of the currently active profile.
		// If no entry exists for that key, the lookup yields null and the call fails.
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();

		String url = AppConfig.getInstance().EfaConfigs.get(efaKey).LineStopsRequest_BaseUrl;
		// A request-specific base URL wins over the profile's general BaseUrl.
		if (url == null)
			url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		// Makes sure a slash separates the base from the endpoint name, whichever base URL was
		// chosen.
		if (!url.endsWith("/"))
			url += "/";

		url += "XSLT_GEOOBJECT_REQUEST?";
		url += "language=";
		url += I18n.usedLanguage;
		url += "&";

		url += "coordListOutputFormat=STRING";
		url += "&";

		//general settings
		url += "outputFormat=JSON";
		url += "&";
		//main part
		url += "returnSinglePath=1";				// single route only
		url += "&";
		url += "lineReqType=" + "ROP";
		url += "&";
		url += "vSL=1";
		url += "&";
		// Without this parameter the endpoint is asked for both directions of the line.
		if (!isOneDirection)
		{
			url += "command="+"bothdirections";
			url += "&";
		}
		if (line != null) {
			String lineId = line.getEfaLineID();
			// Spaces in the ID are percent-encoded, and a version is added after a colon. For
			// example, ID "ab 1" with version "2" becomes "line=ab%201:2".
			lineId = lineId.replace(" ", "%20");
			if (line.getLineVersion() != null)
				lineId += ":" + line.getLineVersion();
			url += "line="+lineId;
			url += "&";
		}

		// Every parameter above ends with "&", so the extra parameters can be appended directly
		// without a separator.
		String additionalUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).LineStopsRequest_AdditionalParameters;
		if (additionalUrl != null)
			url += additionalUrl;

		return url;
	}

	public Line getLine() {
		synchronized (this.line) {
			return line;
		}
	}

	public ArrayList<Line> getLines() {
		synchronized (this.linesArray) {
			return linesArray;
		}
	}

	public ArrayList<Odv> getPossibleMatches() {
		return possibleMatches;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// On an abort while still active, the same URL is rebuilt and re-sent, up to three times,
		// so four attempts in all. Otherwise the failing request's return code is copied and the
		// abort is passed on.
		if (isActive() && retries < 3) {
			retries++;
			String url = generateUrl();
			this.setActive(true);
			HttpRequest.request(url, this);
		}
		else {
			this.setReturnCode(request.getReturnCode());
			if (listener != null) {
				listener.onAborted(this);
			}
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(Object source, Object newContent) {
		// Live updates are forwarded to the listener with this request as the source.
		if (listener != null)
			listener.onContentUpdate(this);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {

		String dataString = new String(HttpRequest.readStreamToArray(request.getInputStream()));

		// The reply is expected to contain geoObjects.params.modes, geoObjects.items and,
		// optionally, geoObjects.servingLines. If a required object is missing, parsing throws.
		JsonObject jObject = new JsonParser().parse(dataString).getAsJsonObject();
		JsonObject jGeoObjects = jObject.getAsJsonObject("geoObjects");
		jObject = jGeoObjects.getAsJsonObject("params");

		JsonArray jModes = jObject.getAsJsonArray("modes");
		for (JsonElement je : jModes){

			JsonObject jMode = je.getAsJsonObject();
			jMode = jMode.getAsJsonObject("mode");
			LineStopSequence lssTemp = new LineStopSequence();

			if (jMode.get("name") != null)
				lssTemp.setLineName(jMode.get("name").getAsString());
			if (jMode.get("number") != null)
				lssTemp.setLineNumber(jMode.get("number").getAsString());
			if (jMode.get("product") != null)
				lssTemp.setProduct(jMode.get("product").getAsString());
			if (jMode.get("destination") != null)
				lssTemp.setDestination(jMode.get("destination").getAsString());
			if (jMode.get("desc") != null)
				lssTemp.setDescription(jMode.get("desc").getAsString());

			Line tempLine = new Line();
			JsonObject divaObject = jMode.getAsJsonObject("diva");
			tempLine.setFromEfaID(divaObject.get("stateless").getAsString());
			// A mode for the requested line replaces the stop sequence of entry 0. Any other line
			// gets a new entry holding its own sequence.
			if (!tempLine.equalsWihtouName(this.line)) {
				tempLine.setLineStopSequence(lssTemp);
				linesArray.add(tempLine);
			} else {
				linesArray.get(0).setLineStopSequence(lssTemp);
			}
		
		}

		// branches of serving lines that are left out
		ArrayList<String> lssLinesServicesMap = AppConfig.getInstance().LineStopsRequest_ServingLinesFilterList;

		JsonObject jServingLines = jGeoObjects.getAsJsonObject("servingLines");
		if (jServingLines != null && !jServingLines.isJsonNull()) {
			JsonElement jSLines = jServingLines.get("lines");
			// A null "lines" value is ignored. A non-array value is skipped as well.
			if (jSLines.isJsonNull()) {

			} else if (jSLines.isJsonArray()) {
				JsonArray jLines = jServingLines.getAsJsonArray("lines");
				for (JsonElement je : jLines) {

					JsonObject jLine = je.getAsJsonObject();

					//first get the ID of the stop the serving line is assigned to
					String hafasID = "";
					if (jLine.get("assignedStopID") != null)
						hafasID = jLine.get("assignedStopID").getAsString();
					jLine = jLine.getAsJsonObject("mode");

					Line tempLine = new Line();
					if (jLine.get("number") != null)
						tempLine.setNumber(jLine.get("number").getAsString());
					// Depending on the configuration, the means-of-transport type is read from the
					// mode's "code" or from its "type" field. Both are parsed as integers.
					if (AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT) {
						if (jLine.get("code") != null)
							tempLine.setMotType(Integer.parseInt(jLine.get("code").getAsString()));
					} else {
						if (jLine.get("type") != null)
							tempLine.setMotType(Integer.parseInt(jLine.get("type").getAsString()));
					}
					if (jLine.get("destination") != null)
						tempLine.setDestination(jLine.get("destination").getAsString());

					JsonObject divaObject = jLine.getAsJsonObject("diva");
					tempLine.setFromEfaID(divaObject.get("stateless").getAsString());

					// Filter out lines whose branch is in the filter list
					if (lssLinesServicesMap != null && lssLinesServicesMap.contains(tempLine.getBranch()))
						continue;

					// Filtered lines never reach the map, so no stop ever lists them as serving
					// lines.
					addToServingLinesMap(hafasID, tempLine);
				}

			}
		}

		// These collect the "points" and "paths" arrays of each item in order. Their position is
		// later used as the index into linesArray.
		ArrayList<JsonArray> jsonLineArrays = new ArrayList<JsonArray>();
		ArrayList<JsonArray> jsonPathsArrays = new ArrayList<JsonArray>();

		JsonArray jItems = jGeoObjects.getAsJsonArray("items");
		for (JsonElement je : jItems) {

			JsonObject jLines = je.getAsJsonObject();
			jLines = jLines.getAsJsonObject("item");
			JsonArray tempPath = jLines.getAsJsonArray("paths");
			if (tempPath!= null)
				jsonPathsArrays.add(tempPath);

			JsonArray temp = jLines.getAsJsonArray("points");
			if (temp!= null)
				jsonLineArrays.add(temp);
		}

		for (int i = 0; i < jsonPathsArrays.size(); i++)
		{
			for (JsonElement JItem : jsonPathsArrays.get(i))
			{
				JsonObject jPath = JItem.getAsJsonObject();
				Route r = new Route();
				Route.parseRoute(r, jPath.get("path").getAsString(), 0);
				// The i-th paths array adds one Route per path string to the stop sequence of
				// linesArray entry i.
				linesArray.get(i).getLineStopSequence().addRoute(r);
			}
		}

		for (int i = 0; i < jsonLineArrays.size(); i++)
		{
			for (JsonElement JItem : jsonLineArrays.get(i))
			{
				Odv odvS = new Odv();
				odvS.setType(Odv.TYPE_ODV_STOP);

				JsonObject jPoint = JItem.getAsJsonObject();

				odvS.setName(jPoint.get("name").getAsString());
				// A non-empty "nameWO" replaces the plain "name".
				if (jPoint.get("nameWO").getAsString().length() > 0)
				{
					odvS.setName(jPoint.get("nameWO").getAsString());
				}

				odvS.setPlaceName(jPoint.get("place").getAsString());
				odvS.setPlaceID(jPoint.get("placeID").getAsInt());
				odvS.setOmc(jPoint.get("omc").getAsInt());

				jPoint = jPoint.getAsJsonObject("ref");
				odvS.setID(jPoint.get("id").getAsString());

				odvS.setPlatformString(jPoint.get("platform").getAsString());

				if (jPoint.getAsJsonArray("attrs").size() > 0) {
					for (JsonElement je : jPoint.getAsJsonArray("attrs")) {

						// STOP_MEANS counts only when the configuration enables it, while
						// ASSIGNED_STOP_MEANS always counts. Each set bit of the value adds one
						// means-of-transport number to the stop.
						if (AppConfig.getInstance().LineStopSequence_UseSTOPMEANS && "STOP_MEANS".equalsIgnoreCase(je.getAsJsonObject().get("name").getAsString())) {
							for (Integer mot : convertStopMeansToMots(je.getAsJsonObject().get("value").getAsInt())) {
								odvS.addAvailableMot(mot);
							}
						}
						if ("ASSIGNED_STOP_MEANS".equalsIgnoreCase(je.getAsJsonObject().get("name").getAsString())) {
							for (Integer mot : convertStopMeansToMots(je.getAsJsonObject().get("value").getAsInt())) {
								odvS.addAvailableMot(mot);
							}
						}

					}
				}

				if (jPoint.get("zone") != null) {
					// A zone string such as "1;2" adds two tariff zones, "1" and "2".
					String[] zones = jPoint.get("zone").getAsString().split(";");
					if (zones != null) {
						for (int j = 0; j < zones.length; j++) {
							odvS.addTariffZone(zones[j]);
						}
					}
				}
				// The coordinates arrive as "x,y". The first and second parts are passed to
				// setCoords in that order.
				String[] coords = jPoint.get("coords").getAsString().split(",");
				if (coords != null) {
					odvS.setCoords(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]));
				}

				// This lookup needs servingLinesMap to be complete, so the serving lines must be
				// parsed before the points.
				if (servingLinesMap.containsKey(odvS.getID()))
				{
					odvS.setServingLines(servingLinesMap.get(odvS.getID()));
				}

				linesArray.get(i).getLineStopSequence().addStop(odvS);
			}
		}

		if (listener != null)
			listener.onResponseReceived(this);

	}


	// Returns the positions of the bits set in the stop means bitmask
	private List<Integer> convertStopMeansToMots(int stopmeans)
	{
		List<Integer> result = new ArrayList<Integer>();

		int bitTrack = 0;

		while (1<<bitTrack <= stopmeans)
		{
			int byteTest = 1<<bitTrack;
			if ((stopmeans & byteTest) != 0)
				result.add(bitTrack);
			bitTrack++;
		}

		return result;
	}

	public void start() {
		String url = generateUrl();
		HttpRequest.request(url, this);
	}

	private void addToServingLinesMap(String hafasStpID, Line servingLine)
	{
		ArrayList <Line> tempSLines;
		// New serving lines are appended to the stop's existing list, and a list is created on
		// first use. Duplicates are kept.
		if (servingLinesMap.containsKey(hafasStpID))
		{
			tempSLines = servingLinesMap.get(hafasStpID);
		} else tempSLines = new ArrayList <Line>();
		tempSLines.add(servingLine);
		servingLinesMap.put(hafasStpID, tempSLines);
	}

}
