/*
 * Requests the lines that serve one stop and attaches them to that stop. start() builds the URL
 * with generateUrl(), which rewrites the stop ID through getConvertedStopID() using the table that
 * initStopIDConversion() stores under the EFA key, then sends it with this object as its own HTTP
 * listener. onResponseReceived() parses the JSON into Line objects and stop links and stores them
 * on the shared odv field; onAborted() re-sends up to three times. The outer listener is always
 * called with this request rather than the raw HTTP request, so it can read the result through
 * getStopWithServingLines().
 */
package com.ixvatro.efa.http.servinglines;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ServingLinesRequest extends HttpGetRequest implements IHttpListener
{
    private String coordOutputFormat = "WGS84[DD.ddddd]";
    /**
     * Filled only by onResponseReceived() and passed to odv only when it holds at least one line.
     */
    private ArrayList<Line> servingLines = new ArrayList<Line>();
    /**
     * Zero leaves itdTime and itdDate out of the URL entirely.
     */
    private long departureTime = 0;
    private IHttpListener listener = null;
    private boolean isArrivalTime;
    protected Odv odv = null;
    /**
     * Counts re-sends made by onAborted(), which stops retrying once it reaches 3.
     */
    private int retries = 0;
    private boolean useRealtime = true;
    

	/**
	 * Rewrites a stop ID only when a conversion table is stored for the active EFA key; otherwise
	 * the ID comes back unchanged. For example, with a default subnet of 5000000, "5012345" is
	 * first reduced to 12345, which may be swapped through the table for another ID and net, and
	 * then gets the net's subnet, or the default, added back, giving "5012345" again when nothing
	 * else matches.
	 */
	private static String getConvertedStopID(String stopID)
	{
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		int defaultSubnet = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_DefaultSubnet;
		String id = stopID;
		
		HashMap<String,String> stopIDConversion = (HashMap<String, String>) GlobalDataManager.getInstance().getGlobalValue(efaKey + ".DepartureRequest.StopIDConversion");
		
		if (stopIDConversion != null)
		{	
			// IDs of six or more characters that do not start with "800" are reduced modulo the
			// default subnet, but only when the remainder is below 100000. Integer.parseInt throws
			// if such an ID is not numeric.
			if (id.length() > 5 && defaultSubnet != 0)
			{
				if (!id.startsWith("800"))
				{
					int stopNumber = Integer.parseInt(id);
					int remainder = stopNumber % defaultSubnet;
					if (remainder < 100000)
					{
						id = remainder + "";
					}
				}
			}
									
			String net = null;
			
			if (stopIDConversion != null && stopIDConversion.containsKey(id))
			{
				// Table values have the form "id;net", as written by initStopIDConversion(); a
				// value that does not split into exactly two parts leaves the ID as it is.
				String[] s = stopIDConversion.get(id).split(";");
				
				if (s.length == 2)
				{
					id = s[0];
					net = s[1];
				}
			}
			
			int subnet = -1;
			
			if (net != null)
			{
				int sub = -1;
				
				if (AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.containsKey(net))
				{
					sub = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.get(net);
				}
				
				// A net that is missing from DepartureRequest_Subnets, or maps to zero or less,
				// falls back to the default subnet below.
				if (sub > 0)
				{
					subnet = sub;
				}
			}
			
			if (subnet == -1 && defaultSubnet > 0)
			{
				subnet = defaultSubnet;
			}
			
			if (subnet > 0)
			{
				// IDs of seven or more characters are assumed to already carry their subnet and
				// are left unchanged.
				if (id.length() > 0 && id.length() < 7)
				{
					id = (Integer.parseInt(id) + subnet) + "";
				}
			}
		}
		
		return id;
	}
	
    
    /**
     * Must run before generateUrl() for stop IDs to be converted. Each input line is split on tab,
     * comma or semicolon, and only lines with exactly four columns are used: net, source ID,
     * target net and target ID. When a net filter is configured, only rows whose first column
     * matches it are kept. A repeated source ID overwrites the earlier row.
     */
    public static void initStopIDConversion(String efaKey, InputStream in)
    {
		HashMap<String,String> stopIDConversion = new HashMap<String,String>();
		
		ArrayList<String> lines = TextHelper.readByLine(in);
		
		for (String s : lines)
		{
			String[] cols = s.split("\t|,|;");
			
			if (cols.length == 4)
			{
				if (AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter == null
						|| AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter.equals(cols[0].trim()))
				{
					// Stored as "targetID;targetNet" so getConvertedStopID() can split it back
					// into its two parts.
					stopIDConversion.put(cols[1].trim(), cols[3].trim() + ";" + cols[2].trim());
				}
			}
		}
		
		GlobalDataManager.getInstance().saveGlobalValue(efaKey + ".DepartureRequest.StopIDConversion", stopIDConversion);
    }
    
	
    public ServingLinesRequest(Odv odv, IHttpListener listener)
    {
        this.odv  = odv;
        this.listener = listener;
    }

    @Override
    public String generateUrl()
    {
    	/**
    	 * Request template:
    	 * 
    	 * ./XSLT_DMTTP_REQUEST?
    	 * 	itdLPxx_services=1
    	 * 	&deleteAssignedStops_ss=1
    	 * 	&lsShowTrainsExplicit=1
    	 * 	&itdTime=...
    	 * 	&itdDate=...
    	 * 	&(stop parameters)
    	 * 
    	 */
    	
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
    	String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_BaseUrl;
    	
    	if (baseUrl == null)
    	{
    		baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
    	}
    	
    	String url = baseUrl;
    	
    	if (!url.endsWith("/"))
    	{
    		url += "/";
    	}
    	
    	url += "XSLT_DMTTP_REQUEST?";

	   	url += "itdLPxx_services=1";
	   	url += "&";
	   	url += "deleteAssignedStops_ss=1";
	   	url += "&";
	   	url += "lsShowTrainsExplicit=1";
	   	url += "&";

	   	if (departureTime > 0)
	   	{
		   	int time = DateTimeHelper.getTimeAsInt(departureTime);
		   	
		   	String timeStr = time + "";
		   	
		   	// Pads to four digits, e.g. 930 becomes "0930". Times below 100, such as 5, come
		   	// out as "0005".
		   	while (timeStr.length() < 4)
		   	{
		   		timeStr = "0" + timeStr;
		   	}
		   	
		   	url += "itdTime=" + timeStr + "&";
		   	
		   	int date = DateTimeHelper.getDateAsInt(departureTime);
		   	
		   	url += "itdDate=" + date +"&";
	   	}
	   	
		// The converted ID is set on the copy, so the odv field, which later receives links and
		// lines, keeps the ID the caller supplied.
		Odv odv = this.odv.copy();
    	
        odv.setID(getConvertedStopID(odv.getID()));
    	
        url += odv.getParameterString("ss", HttpRequest.URL_CHARSET_NAME);
        
    	String additional = generateAdditionalParameterString();
    	
    	if (additional != null && additional.length() > 0)
    	{
    		url += "&";
    		
    		url += additional;
    	}
    	
    	// Configured parameters are appended last, after the stop and any subclass parameters.
    	String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_AdditionalParameters;
    	
    	if (permanentParameters != null)
    	{
    		url += "&";
    		url += permanentParameters;
    	}

    	return url;
    }

    public String getCoordOutputFormat()
    {
        return coordOutputFormat;
    }

    public long getDepartureTime()
    {
        return departureTime;
    }

    public boolean isUseRealtime()
    {
        return useRealtime;
    }

    @Override
    public void onAborted(HttpRequest request)
    {
    	// A retry happens only while the request is still marked active, up to three times; after
    	// that the abort is passed on with the failed request's return code.
    	if (isActive() && retries < 3)
    	{
    		retries++;
    		
    		String url = generateUrl();
    		
    		// Set active again before re-sending so that a further abort can still trigger another
    		// retry.
    		setActive(true);
    		HttpRequest.request(url, this);
    	}
    	else
    	{
    		setReturnCode(request.getReturnCode());
    		
    		if (listener != null)
    		{
    			listener.onAborted(this);
    		}
    	}
    }
    
    @Override
	public void onContentUpdate(HttpRequest request)
	{
    	if (listener != null)
    	{
    		listener.onContentUpdate(this);
    	}
	}

    @Override
    public void onResponseReceived(HttpRequest request)
    {
    	String response = new String(HttpRequest.readStreamToArray(request.getInputStream()));

		JsonElement jElement = new JsonParser().parse(response);
		
		JsonObject jObject = jElement.getAsJsonObject();
		
		ArrayList<String> filterList = AppConfig.getInstance().ServingLinesRequest_LinesFilterList;
		
		// "services" is either an array of line entries or a single object wrapping one line under
		// "sv", and each shape is handled separately.
		if (jObject.get("services").isJsonArray())
		{
			JsonArray jArray = jObject.getAsJsonArray("services");
			
			for (JsonElement element : jArray)
			{
				JsonObject jItem = element.getAsJsonObject();
				
				JsonObject jLine = jItem.getAsJsonObject("m");
				
				if (jLine != null)
				{
					Line line = new Line();
	
					line.setName(jLine.get("n").getAsString());
					line.setNumber(jLine.get("nu").getAsString());
					line.setDestination(jLine.get("des").getAsString());
					
					if (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT)
					{
						line.setMotType(jLine.get("co").getAsInt());
					}
					else
					{
						line.setMotType(jLine.get("ty").getAsInt());
					}
					jLine = jLine.getAsJsonObject("dv");
					line.setProject(jLine.get("pr").getAsString());
					line.setNet(jLine.get("ne").getAsString());
					line.setDirection(jLine.get("dct").getAsString());
					
					// Line IDs longer than four characters are split: the first two characters
					// become the branch and the rest the ID, so "ab1234" gives branch "ab" and ID
					// "1234". Shorter IDs leave the branch unset.
					if (jLine.get("li").getAsString().length() > 4)
					{
						line.setBranch(jLine.get("li").getAsString().substring(0,2));
						line.setId(jLine.get("li").getAsString().substring(2, jLine.get("li").getAsString().length()));
					}
					else
					{
						line.setId(jLine.get("li").getAsString());
					}
					
					
					// Lines whose branch appears in the configured filter list are dropped.
					if (filterList != null && filterList.contains(line.getBranch()))
					{
						// skip line due to filter config
					}
					else
					{
						servingLines.add(line);
					}
				}
			}
		}
		else if (jObject.get("services").isJsonObject())
		{
			JsonObject obj = jObject.getAsJsonObject("services");
			
			obj = obj.getAsJsonObject("sv");
			
			// The single-object form reads only name, number, destination and transport type,
			// without the "dv" details.
			JsonObject jLine = obj.getAsJsonObject("m");

			Line line = new Line();

			line.setName(jLine.get("n").getAsString());
			line.setNumber(jLine.get("nu").getAsString());
			line.setDirection(jLine.get("des").getAsString());
			
			if (AppConfig.getInstance().DepartureRequest_ForceUsingTypeAsMOT)
			{
				line.setMotType(jLine.get("co").getAsInt());
			}
			else
			{
				line.setMotType(jLine.get("ty").getAsInt());
			}

			servingLines.add(line);
		}
		
		// links
		if (jObject.has("p"))
		{
			JsonObject obj = jObject.getAsJsonObject("p");
			
			if (obj.has("lis") && obj.get("lis").isJsonArray())
			{
				JsonArray linkList = obj.getAsJsonArray("lis");
				
	            ArrayList<Link> links = new ArrayList<Link>();
				
				for (JsonElement element : linkList)
				{
					JsonObject jItem = element.getAsJsonObject();

		            Link link = new Link();
		            
		            if (jItem.has("ty"))
		            {
		            	link.setType(jItem.get("ty").getAsString());
		            }
		            
					if (jItem.has("n"))
					{
			            link.setLabel(jItem.get("n").getAsString());
					}
					
					if (jItem.has("hr"))
					{
			            String url = jItem.get("hr").getAsString();
			            
			            link.setUrl(AppConfig.getInstance().Map_StopMapBaseURL + url);
			            
			            links.add(link);
					}
			        
				}
				
	            odv.setLinks(links);
			}
		}
			  
        // An empty result leaves any serving lines already on odv unchanged.
        if (servingLines.size() > 0)
        {
        	odv.setServingLines(servingLines);
        }

    	if (listener != null)
    	{
    		listener.onResponseReceived(this);
    	}
    }

    public void setCoordOutputFormat(String coordOutputFormat)
    {
        this.coordOutputFormat = coordOutputFormat;
    }

    public void setDepartureTime(long departureTime)
    {
        this.departureTime = departureTime;
    }

    public void setDepartureTime(long calcTime, boolean isArrivalTime)
    {
        this.departureTime = calcTime;
        this.isArrivalTime = isArrivalTime;
    }

    public void setUseRealtime(boolean useRealtime)
    {
        this.useRealtime = useRealtime;
    }
    
	public void start()
	{
		String url = generateUrl();
		
		// Usage events are tracked before sending, only when a ProfileManager instance exists.
		if (ProfileManager.getInstance() != null)
		{
			StateManager.getInstance().trackEvent("DepartureRequest", "OriginType", odv.getType(), 1);
			String s = odv.getFullName() + " [" + odv.getType() + ";" + odv.getID() + "]";
			StateManager.getInstance().trackEvent("DepartureRequest", "Origin", s, 1);
			
			String departureSettings = ProfileManager.getInstance().getDepartureParameterString();
			StateManager.getInstance().trackEvent("DepartureRequest", "Settings", departureSettings, 1);
		}

		setActive(true);
		
		HttpRequest.request(url, this);
	}


	public Odv getStopWithServingLines()
	{
		return odv;
	}
}
