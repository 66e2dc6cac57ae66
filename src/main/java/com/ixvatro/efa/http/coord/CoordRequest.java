/*
 * Asks a server for the places around one coordinate and hands the parsed results to a listener.
 * Filters are added first as numbered query parameters. start() then builds the URL from the
 * active profile's configuration and sends the request, with this object as the HTTP callback.
 * Each response is parsed by a new CoordResponseHandler into the foundMatches list, which the
 * handler and getFoundMatches share. abort() stops both the request and the handler, and the
 * callbacks below then notify the listener of nothing more.
 */
package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CoordRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener{

	public final static String TYPE_STOP = "STOP";
	public final static String TYPE_ANY_STOP = "ANY_STOP";
	public final static String TYPE_BUS_POINT = "BUS_POINT";
	public final static String TYPE_ANY_POI = "ANY_POI";
	public final static String TYPE_POI_POINT = "POI_POINT";
	public final static String TYPE_POI_AREA = "POI_AREA";
	public final static String TYPE_ENTRANCE = "ENTRANCE";
	public final static String TYPE_GIS_POINT = "GIS_POINT";
	public final static String TYPE_GIS_AREA = "GIS_AREA";
	public final static String TYPE_STREET = "STREET";
	public final static String TYPE_STREETNAME = "STREETNAME";
	public final static String TYPE_CALL_A_BIKE = "CALL_A_BIKE";
	
	/**
	 * Shared with each CoordResponseHandler, which clears it when a document starts and appends
	 * every finished point.
	 */
	private final ArrayList<Odv> foundMatches = new ArrayList<Odv>();
	private final Odv odv;
	/**
	 * Counts the filters added so far. Because it starts at 0, the first filter's parameters get
	 * the suffix 1.
	 */
	private int numberOfFilters;
	private final int radius;
	private final Context context;
	private final IHttpListener listener;
	private CoordResponseHandler handler;
	private String coordOutputFormat = AppConfig.getInstance().Map_Name;
	
	private int maxObjectNum = 50;

	public CoordRequest(Odv odv, int radius, IHttpListener listener, Context context)
	{
		super(null);
		this.odv = odv;
		this.radius = radius;
		this.listener = listener;
		this.context = context;

		HashMap<String, String> additionalParameters = new HashMap<String, String>();
		super.setAdditionalParameters(additionalParameters);
	}

	@Override
	public void abort()
	{
		super.abort();
		if (handler != null)
			handler.abort();
	}

	/**
	 * Each filter call takes the next index, so the first call writes type_1 and radius_1 and the
	 * second writes type_2 and radius_2. All filters use the radius given to the constructor.
	 */
	public void addFilter(String type)
	{
		numberOfFilters++;
		getAdditionalParameters().put("type_" + numberOfFilters, type);
		getAdditionalParameters().put("radius_" + numberOfFilters, "" + radius);
	}

	public void addFilter(String type, String drawClasses)
	{
		numberOfFilters++;
		getAdditionalParameters().put("type_" + numberOfFilters, type);
		getAdditionalParameters().put("radius_" + numberOfFilters, "" + radius);
		getAdditionalParameters().put("inclDrawClasses_" + numberOfFilters, drawClasses);
	}

	public void addFilter(String type, String drawClasses, String excludedLayers)
	{
		numberOfFilters++;
		getAdditionalParameters().put("type_" + numberOfFilters, type);
		getAdditionalParameters().put("radius_" + numberOfFilters, "" + radius);
		getAdditionalParameters().put("inclDrawClasses_" + numberOfFilters, drawClasses);
		// An exclLayers entry is written only for a non-null, non-empty value.
		if (excludedLayers != null && excludedLayers.length() > 0)
			getAdditionalParameters().put("exclLayers_" + numberOfFilters, excludedLayers);
	}

	/**
	 * Uses the same numbering as addFilter but sends POI hierarchies as inclPOIH_n instead of draw
	 * classes.
	 */
	public void addHierarchy(String type, String poiHierarchies)
	{
		numberOfFilters++;
		getAdditionalParameters().put("type_" + numberOfFilters, type);
		getAdditionalParameters().put("radius_" + numberOfFilters, String.valueOf(radius));
		getAdditionalParameters().put("inclPOIH_" + numberOfFilters, poiHierarchies);
	}

	@Override
	public String generateUrl()
	{
		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		
		// A base URL configured for this request type wins. Otherwise the general BaseUrl of the
		// active profile's configuration is used.
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).CoordRequest_BaseUrl;
		if (baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		
		String url = baseUrl;
		if (!url.endsWith("/"))
			url += "/";

		url += "XML_COORD_REQUEST?";

		url += "language=";

		url += I18n.usedLanguage;

		url += "&";
		url += "coord=";

		// The coord value is x, y and map name, each followed by an encoded colon (%3A). For
		// example, 10, 20 and map M give coord=10%3A20%3AM%3A.
		url += odv.getCoordX();
		url += "%3A";
		url += odv.getCoordY();
		url += "%3A";

		url += odv.getMapName();
		url += "%3A";

		url += "&coordListOutputFormat=STRING&";
		url += "max=";
		url += maxObjectNum;
		url += "&";

		url += "inclFilter=1";
		if (coordOutputFormat != null)
			url += "&coordOutputFormat=" + coordOutputFormat;

		// append the user-defined filters
		String additional = generateAdditionalParameterString();
		if (additional != null && additional.length() > 0)
			url += "&" + additional;

		// append config-parameters
		final String params = AppConfig.getInstance().EfaConfigs.get(efaKey).CoordRequest_AdditionalParameters;
		// Configured extra parameters come last and get a leading "&" unless they already start
		// with one.
		if (params != null)
		{
			if (!params.startsWith("&"))
				url += "&";
			url += params;
		}

		return url;
	}

	/**
	 * Returns the live list the handler keeps filling, not a snapshot.
	 */
	public synchronized ArrayList<Odv> getFoundMatches()
	{
		return this.foundMatches;
	}

	public int getMaxObjectNum()
	{
		return maxObjectNum;
	}

	@Override
	public void onAborted(HttpRequest source)
	{
		// A failure of a request that was not aborted on purpose is handed on to the listener.
		if (isActive() && this.listener != null)
		{
			// Copies the failed request's return code so the listener can read it from this
			// object.
			setReturnCode(source.getReturnCode());
			listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest source)
	{
		
	}

	@Override
	public void onContentUpdate(Object source, Object content)
	{
		if (source instanceof CoordResponseHandler && this.listener != null)
			listener.onContentUpdate(this);
	}

	@Override
	public void onResponseReceived(HttpRequest source)
	{
		if (isActive())
		{
			// A new handler is made for each response, writes into the shared foundMatches list
			// and passes parsed points on to this request's live listener.
			handler = new CoordResponseHandler(foundMatches, this, context);
			handler.setLiveListener(this.getLiveListener());
	
			try
			{
				// A broken answer stops the handler and is reported to the listener as a parse
				// error, not as the matches parsed before the break.
				if (!HttpRequest.parseXmlResponse(source.getInputStream(), handler))
				{
					handler.abort();
					setReturnCode(ERROR_PARSING);
					if (this.listener != null)
						listener.onAborted(this);
				}
			}
			catch (Exception ex)
			{
				// An exception is only printed. If the handler is still active afterwards, the
				// listener still gets onResponseReceived with whatever matches were collected.
				ex.printStackTrace();
			}
	
			// If abort() or a broken answer stopped the handler, the listener is not notified.
			if (handler.isActive() && this.listener != null)
				listener.onResponseReceived(this);
		}
	}

	public void setMaxObjectNum(int max)
	{
		// Sent as the max= parameter the next time the URL is built.
		this.maxObjectNum = max;
	}

	public void start()
	{
		final String url = generateUrl();
		// Set before sending because onAborted and onResponseReceived ignore callbacks while the
		// request is inactive.
		setActive(true);
		HttpRequest.request(url, this);
	}

	public void setCoordOutputFormat(String format)
	{
		// A null format leaves coordOutputFormat out of the URL. The default comes from the
		// configured Map_Name.
		coordOutputFormat = format;
	}
}
