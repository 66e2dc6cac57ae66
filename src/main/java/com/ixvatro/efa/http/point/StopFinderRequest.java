/*
 * Looks up stop candidates through an XML stop-finder service and hands the parsed matches to a
 * caller's listener. Each constructor fixes one kind of input: free text, a coordinate, an
 * existing Odv, or a POI hierarchy. generateUrl turns that input into a GET query using settings
 * from the active profile. The object acts as its own HTTP and live-update listener, so it can
 * resend after an abort, parse the answer into possibleMatches, and only then call the caller's
 * listener.
 */
package com.ixvatro.efa.http.point;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.poiHierarchy.PoiHierarchy;
import com.ixvatro.efa.profile.ProfileManager;

import java.net.URLEncoder;
import java.util.ArrayList;

public class StopFinderRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener
{
	private final IHttpListener listener;
	private Odv odv;
	private double x;
	private double y;
	private String coordInputFormat;
	/**
	 * Defaults to the configured map name; it is sent as coordOutputFormat and later stamped onto
	 * every parsed match.
	 */
	private String coordOutputFormat = AppConfig.getInstance().Map_Name;
	private final String text;
	/**
	 * Integer.MAX_VALUE means no limit, and then anyMaxSizeHitList is left out of the query.
	 */
	private int maxNumberOfResults = Integer.MAX_VALUE;

	private StopFinderResponseHandler handler;

	/**
	 * The response handler appends parsed results into this list, and getPossibleMatches returns
	 * this same list.
	 */
	private final ArrayList<Odv> possibleMatches = new ArrayList<Odv>();
	private boolean requestOnlyStops;
	/**
	 * Counts resends after an abort; with the limit of 3 in onAborted, there are at most four
	 * attempts.
	 */
	private int retries=0;
	/**
	 * Read only by the plain coordinate branch of generateUrl.
	 */
	private String typeSf = "coord";
	private boolean onlyAssignedStops;
	private boolean snapToObject;
	private boolean requestPoiOdvs;
	private PoiHierarchy poiHierarchy;

	public StopFinderRequest(double x, double y, String coordInputFormat, IHttpListener listener)
	{
		super(null);
		this.text = null;

		this.x = x;
		this.y = y;
		this.coordInputFormat = coordInputFormat;

		this.listener = listener;
	}

	public StopFinderRequest(double x, double y, String coordInputFormat, boolean snapToObject, IHttpListener listener)
	{
		super(null);
		this.text = null;

		this.x = x;
		this.y = y;
		this.coordInputFormat = coordInputFormat;
		this.snapToObject = snapToObject;

		this.listener = listener;
	}

	public StopFinderRequest(Odv odv, String coordInputFormat, boolean onlyAssignedStops, IHttpListener listener)
	{
		super(null);
		this.text = null;

		this.odv = odv;
		this.coordInputFormat = coordInputFormat;
		this.onlyAssignedStops = onlyAssignedStops;

		this.listener = listener;
	}

	public StopFinderRequest(PoiHierarchy poiHierarchy, IHttpListener listener)
	{
		super(null);
		this.text = null;

		this.poiHierarchy = poiHierarchy;
		this.listener = listener;
		requestPoiOdvs = true;
	}

	public StopFinderRequest(String text, IHttpListener listener)
	{
		super(null);
		this.text = text;
		this.listener = listener;
	}

	/**
	 * Same fields as the first constructor plus onlyAssignedStops; note that the argument order
	 * differs from the Odv constructor.
	 */
	public StopFinderRequest(boolean onlyAssignedStops, double x, double y, String mapName, IHttpListener listener)
	{
		super(null);
		this.text = null;

		this.x = x;
		this.y = y;
		this.coordInputFormat = mapName;
		this.onlyAssignedStops = onlyAssignedStops;

		this.listener = listener;
	}

	@Override
	public void abort()
	{
		super.abort();
		if (handler != null)
			handler.abort();

	}

	@Override
	public String generateUrl()
	{
		// Every setting below comes from the profile whose key is active when the URL is built,
		// not when the request was created.
		String id = ProfileManager.getInstance().getActiveEfaKey();

		String baseUrl = AppConfig.getInstance().EfaConfigs.get(id).StopFinderRequest_BaseUrl;
		// A missing stop-finder URL falls back to the profile's general base URL.
		if (baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(id).BaseUrl;

		String url = baseUrl;

		if (!url.endsWith("/"))
			url += "/";

		url += "XML_STOPFINDER_REQUEST?";
		url += "language=";
		url += I18n.usedLanguage;
		url += "&";
		url += "coordOutputFormat=" + coordOutputFormat;
		url += "&";
		url += "locationServerActive=1&";
		url += "stateless=1&";

		if (maxNumberOfResults != Integer.MAX_VALUE)
		{
			url += "anyMaxSizeHitList=" + maxNumberOfResults;
			url += "&";
		}

		// Branch precedence is text first, then onlyAssignedStops (by Odv id or by coordinate),
		// then POI hierarchy, then plain coordinate.
		if (this.text != null)
		{
			try
			{
				// Any exception here, such as an unsupported encoding name, falls back to the
				// one-argument encoder with the platform default.
				String enc = AppConfig.getInstance().EfaConfigs.get(id).URLEncoding;
				url += "name_sf=" + URLEncoder.encode(this.text, enc);
			}
			catch (Exception e)
			{
				url += "name_sf=" + URLEncoder.encode(this.text);
			}
			url += "&";
			url += "type_sf=any";
			url += "&";
		}
		else
		{
			if (onlyAssignedStops)
			{
				if (odv != null)
				{
					url += "name_sf=" + odv.getID();
					url += "&";
					url += "type_sf=any";
				}
				else
				{
					// For x=12.5, y=48.1 and format "WGS84", this gives name_sf=12.5:48.1:WGS84:
					// with type_sf=coord.
					url += "name_sf=" + x + ":" + y + ":" + coordInputFormat + ":";
					url += "&";
					url += "type_sf=coord";
					url += "&convertCoord2LocationServer=1";
				}

				url += "&";
				url += "itdLPxx_getAssignedStops=1";
				url += "&";
			}
			else
			{
				if (requestPoiOdvs)
				{
					url += "nameHierarchy_sf=" + poiHierarchy.getHierarchy();
					url += "&";
					url += "nameInfo_sf="+poiHierarchy.getHierarchy();
					url += "&";
					url += "type_sf="+"poi";
					url += "&";
					url += "placeInfo_sf=-1:-1";
					url += "&";
					url += "convertPOIsITKernel2LocationServer=1&";
				}
				else
				{
					url += "name_sf=" + x + ":" + y + ":" + coordInputFormat + ":";
					// Without snapping, "Point" closes the value, so the example above becomes
					// 12.5:48.1:WGS84:Point.
					if(!snapToObject)
					{
						url += "Point";
					}
					url += "&";
					url += "type_sf=" + typeSf;
					url += "&convertCoord2LocationServer=1&";
					if(AppConfig.getInstance().EfaConfigs.get(id).StopFinderRequest_IncludeDoNotSearchForStopsParameter)
					{
						url += "doNotSearchForStops_sf=1&";
					}
				}

			}
		}

		// The stops-only filter (value 2) is added after whichever branch was taken.
		if (this.requestOnlyStops)
		{
			url += "&";
			url += "anyObjFilter_sf=" + 2 + "&";
		}

		// Extra profile parameters are appended as they are, without encoding, at the very end.
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(id).StopFinderRequest_AdditionalParameters;
		if(permanentParameters != null)
		{
			url += permanentParameters;
		}

		return url;
	}

	public String getCoordOutputFormat()
	{
		return coordOutputFormat;
	}

	public Odv getOdv()
	{
		return odv;
	}

	public int getMaxNumberOfResults()
	{
		return maxNumberOfResults;
	}

	public ArrayList<Odv> getPossibleMatches()
	{
		return possibleMatches;
	}

	@Override
	public void onAborted(HttpRequest request)
	{
		// While still active and under three retries, the URL is rebuilt, so current profile
		// settings apply, and sent again. Otherwise the abort is passed on with the failed
		// request's return code.
		if (isActive() && retries < 3)
		{
			retries++;
			String url = generateUrl();
			this.setActive(true);
			request(url, this);
		}
		else
		{
			this.setReturnCode(request.getReturnCode());
			if (listener != null)
				listener.onAborted(this);
		}

	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{
	}

	@Override
	public void onContentUpdate(Object source, Object newContent)
	{
		// Only live updates that come from the response handler are passed on, under this
		// request's identity.
		if (source instanceof StopFinderResponseHandler)
		{
			if (listener != null)
				listener.onContentUpdate(this);
		}
	}

	/**
	 * Called by class HttpRequest if the request has been finished and a
	 * response has been received
	 */
	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// A new handler is made for each response and kept in a field so abort() can stop the
		// parsing too.
		handler = new StopFinderResponseHandler(possibleMatches, this, this);
		handler.setListener(this.getLiveListener());

		try
		{
			// A broken answer takes the abort path below.
			if (!HttpRequest.parseXmlResponse(request.getInputStream(), handler))
				throw new Exception("The answer could not be read whole.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (listener != null)
				listener.onAborted(this);
			return;
		}

		// Matches are tagged with the map name that was asked for in the query, so callers know
		// their coordinate system.
		for (Odv off : possibleMatches)
			off.setMapName(coordOutputFormat);

		if (listener != null)
			listener.onResponseReceived(this);
	}

	public void setCoordOutputFormat(String coordOutputFormat)
	{
		this.coordOutputFormat = coordOutputFormat;
	}

	public void setMaxNumberOfResults(int maxNumberOfResults)
	{
		this.maxNumberOfResults = maxNumberOfResults;
	}

	public void setRequestOnlyStops(boolean onlyStops)
	{
		this.requestOnlyStops = onlyStops;
	}

	public void setTypeSf(String typeSf)
	{
		this.typeSf = typeSf;
	}

	public void start()
	{
		// The URL is built at send time, so setters must be called before start.
		String url = generateUrl();
		request(url, this);
	}

}
