/*
 * Keeps a device profile on a remote personalization service: it finds, deletes, creates or
 * registers the profile for the device's Android ID, uploads the push token, and adds or removes
 * monitored lines. Each entry point reloads the stored user profile where needed and rebuilds
 * baseUrl from the active config key. It then sends its request through the shared Volley queue, a
 * background HttpClient task or a Retrofit batch call. Successful line changes end in synchronize,
 * which refetches the monitored services, caches them as JSON in app preferences and sets each
 * notification line's flag to true or false. Registration runs checkProfile, then deleteProfile
 * followed by createNewProfileForUser, or createNewProfileForUser or register alone, and then
 * sendRegistrationIdToBackend.
 */
package com.ixvatro.efa.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;

/**
 * The three-argument and two-argument getInstance overloads create the single shared instance on
 * their first call; later calls return it and ignore their arguments, so the first caller fixes
 * the context, activity and listener.
 */
public class EFAProfileManager
{
	/**
	 * When true, batch and notification-toggle results are shown through showDebugDialog, which
	 * needs the activity from the three-argument getInstance.
	 */
	public static boolean DEBUG_MODE = false;
	/**
	 * Relative paths appended to baseUrl, which already ends in "/"; URL_PROFILE_CHECK is also
	 * used with "(id)" appended to address one profile.
	 */
	public static String URL_PROFILE_CHECK = "Personalization/Data/Profile";
	public static String URL_REGISTRATION = "Personalization/Registry/RegisterProfile";
	public static String URL_INSERT_MOBIL_DEVICE = "Personalization/Data/MobileDevice";
	public static String URL_ADD_SERVICE_TO_MONITOR = "Personalization/Data/Service";
	/**
	 * The Usage filter matches the Usage value "7" that startMonitoringLine and batchSelectedLines
	 * send, so only services added that way are listed.
	 */
	public static String URL_GET_ALL_MONITORED_SERVICE_LINES = "Personalization/Data/Service?$filter=(Usage%20eq%207)";
	public static String URL_BATCH_ADD_SERVICE_TO_MONITOR = "Personalization/Data/$batch";
	
	/**
	 * PROFILE_EFA_USER and PROFILE_EFA_MONITORED_SERVICES are preference keys; the REQUEST_TYPE
	 * values are passed as the type argument to EFAProfileListener; REGISTRATION_COMPLETED is
	 * stored as both key and value.
	 */
	public static String PROFILE_EFA_USER = "PROFILE_EFA_USER";
	public static String REQUEST_TYPE_REGISTER = "REQUEST_TYPE_REGISTER";
	public static String REQUEST_TYPE_SEND_DEVICE_TOKEN = "REQUEST_TYPE_SEND_DEVICE_TOKEN";
	public static String PROFILE_EFA_MONITORED_SERVICES = "PROFILE_EFA_MONITORED_SERVICES";
	public static String REGISTRATION_COMPLETED = "REGISTRATION_COMPLETED";
	
    private static EFAProfileManager instance = null;
    
	/**
	 * Reassigned at the start of almost every request method from the active config key, so it
	 * always follows the currently active config.
	 */
	private String baseUrl = null;
	private final String TAG = "EFAProfileManager";
	
	Context context;
	Activity activity;
    private EFAProfileListener profileListener;
    /**
     * Reloaded from preferences by most entry points; sendRegistrationIdToBackend and the
     * getHeaders callbacks read it as it stands, so an earlier call must have loaded it.
     */
    private EFAUserProfile efaUserProfile;
    /**
     * Null until loaded from the server or the preference cache; getAllMonitoredServiceLines
     * replaces it wholesale on a background thread.
     */
    protected ArrayList<EFAProfileServiceObject> monitoredServices;
    RequestQueue queue;
	 /**
	  * Push token handed to updateEfaUserProfile and register on the checkProfile paths; empty
	  * until a caller sets it.
	  */
	 public String regId = "";
	
    /**
     * Callers here pass one of the REQUEST_TYPE constants as type, except
     * enableDisableNotification, which passes null for both arguments.
     */
    public interface EFAProfileListener
    {
        public void onResponse(JSONObject response,String type);
    	
    	public void onError(VolleyError error,String type);
    }
    
    /**
     * Calls here pass true or null for the result and the affected line or null, so
     * implementations must accept null arguments.
     */
    public interface PushNotificationLineSelectionListener
    {
    	public void onResponse(boolean response,Line line);
    	public void onError(HttpResponse error,Line line);
    }
    
    /**
     * Receives the raw network response or error; enableDisableNotification assigns one to
     * JsonObjectRequestWithResponse.volleyResponseListener to show debug details.
     */
    public interface VolleyResponseListener
    {
    	public void onResponse(NetworkResponse response);
    	public void onError(VolleyError error);
    }
    
	/**
	 * Posts to the UI thread because callers run in network callbacks; the dialog only offers an
	 * OK button that dismisses it.
	 */
	public void showDebugDialog(final String message)
	{
		this.activity.runOnUiThread(new Runnable() {		public void run() 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(message)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		           }
		       });

			AlertDialog errorDialog = builder.create();
			errorDialog.show();
		}
		});
	}
    
    /**
     * When no instance exists yet, returns a new one that is not stored; the network callbacks
     * below use this overload to reach the shared instance.
     */
    public static EFAProfileManager getInstance()
    {
        return instance != null ? instance : new EFAProfileManager(null,null);
    }
    
    public static EFAProfileManager getInstance(Activity activity, Context context,EFAProfileListener callback)
    {
    	if(instance == null) 
    	{
    		instance = new EFAProfileManager(activity,context,callback);
    	}

    	return instance;
    }
    
    public static EFAProfileManager getInstance(Context context,EFAProfileListener callback)
    {
    	if(instance == null) 
    	{
    		instance = new EFAProfileManager(context,callback);	
    	}	
    		
    	return instance;
    }
    
	private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
	
	/**
	 * Builds a string of the given length from the 36 lowercase letters and digits above; a length
	 * of 0 yields an empty string.
	 */
	private static String getRandomString(final int sizeOfRandomString)
	{
		final Random random=new Random();
		final StringBuilder sb=new StringBuilder();
		for(int i=0;i<sizeOfRandomString;++i)
			sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
		return sb.toString();
	}

    /**
     * Each instance owns its own Volley request queue built from the given context.
     */
    private EFAProfileManager(Activity activity, Context context, EFAProfileListener callback) 
    {
    	this.activity = activity;
        this.context = context;
        this.profileListener = callback;
        queue = Volley.newRequestQueue(context);
    } 
    
    /**
     * Leaves activity null, so showDebugDialog cannot be used on an instance made this way.
     */
    private EFAProfileManager(Context context, EFAProfileListener callback) 
    {
        this.context = context;
        this.profileListener = callback;
        queue = Volley.newRequestQueue(context);
    }
    
	/**
	 * Same fetch with no one notified of the outcome.
	 */
	public void getAllMonitoredServiceLines()
	{
		getAllMonitoredServiceLines(null);
	}
	    
	/**
	 * Sent as Accept on the OData requests; the parsing code reads collection results from the
	 * top-level "value" array.
	 */
	public final static String HEADER_ACCEPT = "application/json;odata=nometadata;charset=utf-8";
	
	/**
	 * Fetches the monitored services with a GET on an AsyncTask. On HTTP 200 it rebuilds
	 * monitoredServices from "value" and caches them; on any other status it falls back to the
	 * cached JSON. Either way it then recomputes the notification line flags and reports true to
	 * the listener on the background thread. Protocol and IO exceptions skip the flag update and
	 * call onError(null, null).
	 */
	public void getAllMonitoredServiceLines(final PushNotificationLineSelectionListener listener)
	{		
	    String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
	    if(userProfileString == null)
		    efaUserProfile = EFAUserProfile.create();
	    else
		    efaUserProfile = EFAUserProfile.create(userProfileString);
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		// The config's base URL plus "/", so the relative constants can be appended directly.
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl+"/"; 
	        
        final String url = this.baseUrl + URL_GET_ALL_MONITORED_SERVICE_LINES;
        
        new AsyncTask<Void, Void, Void>()
    	{
    		@Override
    		protected Void doInBackground(Void... params)
    		{
    	        DefaultHttpClient httpClient = new DefaultHttpClient();
    	        // Connect timeout 4 seconds, read timeout 5 seconds; a timeout surfaces as an
    	        // IOException below.
    	        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 4000);
    	        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
    	        HttpGet httpGet = new HttpGet(url);

    	        httpGet.addHeader("Accept", HEADER_ACCEPT);
    	        // Uses the Basic header precomputed by updateEfaUserProfile and stored with the
    	        // profile.
    	        httpGet.addHeader("Authorization", efaUserProfile.base64Authentication);

    	        try
    	        {
    	            HttpResponse httpResponse = httpClient.execute(httpGet);
    	            int statusCode = httpResponse.getStatusLine().getStatusCode();

		    		// A non-200 status does not throw; it takes the cache fallback in the else
		    		// branch.
		    		if(statusCode==HttpURLConnection.HTTP_OK)
		    		{		
						String jsonString = EntityUtils.toString(httpResponse.getEntity());
						JsonElement jElement = new JsonParser().parse(jsonString);					
						if (jElement != null)
						{
							JsonObject jObject = jElement.getAsJsonObject();
			    			JsonArray jModes = jObject.getAsJsonArray("value");

			    	        monitoredServices = new ArrayList<EFAProfileServiceObject>();
			    	        
			    			for (JsonElement element : jModes)
			    			{
			    				JsonObject efaLineInfo = element.getAsJsonObject();					
			    				EFAProfileServiceObject serviceObj = EFAProfileServiceObject.create();
			    				
			    				// Each entry must carry ID, ProfileID, Usage and ServiceID.
			    				serviceObj.efaId = efaLineInfo.get("ID").getAsInt();
			    				serviceObj.profileId = efaLineInfo.get("ProfileID").getAsInt();
			    				serviceObj.usage = efaLineInfo.get("Usage").getAsInt();
			    				// ServiceID has the form net ":" branch id, the same key
			    				// monitoredServiceComparison and the delete lookups build from a
			    				// Line.
			    				serviceObj.serviceId = efaLineInfo.get("ServiceID").getAsString();
           
				   				 monitoredServices.add(serviceObj);
			    			}
			    			// An empty result removes the cache key instead of storing "[]", while
			    			// the in-memory list stays empty.
			    			if(monitoredServices.size()>0)
			    			{
				    			Gson gson = new Gson();				
				    			String jsonMonitoredServices = gson.toJson(monitoredServices);	  
				    			ProfileManager.getInstance().setAppPreference(PROFILE_EFA_MONITORED_SERVICES, jsonMonitoredServices);
			    			}
			    			else
			    			{
				    			ProfileManager.getInstance().removeAppPreference(PROFILE_EFA_MONITORED_SERVICES);
			    			}
						}
						Log.i("KA", "GetAllmonited Returned");

		    		}
		    		else
		    		{
		    			// Uses the last cached list, or an empty list if none, so the flag
		    			// comparison below still has data to work with.
		    			String jsonMonitoredServices = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_MONITORED_SERVICES);
		    			if(jsonMonitoredServices!=null)
		    			{
			    			Gson gson = new Gson();				
			    			Type type = new TypeToken<ArrayList<EFAProfileServiceObject>>() {}.getType();	  
			    			monitoredServices = gson.fromJson(jsonMonitoredServices, type);
		    			}
		    			else
		    				monitoredServices = new ArrayList<EFAProfileServiceObject>();
		    			Log.i("KA", "GetAllmonitored didnt return");
		    		}

		    		// Runs after both the fresh and the cached path, so the listener reports true
		    		// even when the data came from the cache.
		    		monitoredServiceComparison();
		    		if(listener != null)
        	    		listener.onResponse(true,null);
	            } catch (ClientProtocolException e) {
	                e.printStackTrace();
	                if(listener != null)
	                	listener.onError(null, null);
	            } catch (IOException e) {
	                e.printStackTrace();
	                if(listener != null)
	                	listener.onError(null, null);
	            }
    	        return null;
    		}
    	}.execute();
	}
	
    /**
     * Returns "Basic " plus the Base64 of "login:pass" using the URL-safe alphabet and no line
     * wrapping, so the header holds no newline; login "ab" and pass "ab" give "Basic YWI6YWI=".
     */
    private String getB64Auth (String login, String pass) 
    {
        String source=login+":"+pass;
        String ret="Basic "+Base64.encodeToString(source.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);
        return ret;
    }
    
    /**
     * Lazily loads the cached list when nothing is in memory; returns null when nothing was loaded
     * and nothing is cached.
     */
    public ArrayList<EFAProfileServiceObject> getMonitoredServices()
    {
    	if(monitoredServices == null)
    	{
			String jsonMonitoredServices = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_MONITORED_SERVICES);
			if(jsonMonitoredServices!=null)
			{
    			Gson gson = new Gson();				
    			Type type = new TypeToken<ArrayList<EFAProfileServiceObject>>() {}.getType();	  
    			monitoredServices = gson.fromJson(jsonMonitoredServices, type);
			} 
    	}
    	return monitoredServices;
    }
	
	/**
	 * First sets every notification line to false, then sets a line to true when any monitored
	 * service's ID equals its net ":" branch id key ignoring case. For example, a line with net
	 * "x", branch "1" and id "23" matches ServiceID "X:123". Putting new values on existing keys
	 * is not a structural change, so iterating keySet while calling put is allowed. The updated
	 * map is handed back to ProfileManager.
	 */
	protected void monitoredServiceComparison ()
	{
		HashMap<Line, Boolean> lines = ProfileManager.getInstance().getNotificationLines();
		for(Line ln : lines.keySet())
		{
			lines.put(ln, false);
		}
		
		if(monitoredServices !=null)
		{
			for(EFAProfileServiceObject obj : monitoredServices)
			{
				for(Line ln : lines.keySet())
				{
					// Every service is compared with every line, so the cost grows with services
					// times lines.
					if(obj.serviceId.equalsIgnoreCase(ln.getNet()+":"+ln.getBranch()+ln.getId()))
					{			 
						lines.put(ln, true);
					}
				}
			}
		}
		
		ProfileManager.getInstance().updateNotificationLines(lines);
	}
	

	/**
	 * Registers this device's push token with a POST, which Volley's JsonObjectRequest chooses
	 * because the body is non-null. A reply without "odata.error" supplies the device and profile
	 * IDs; these are saved in the stored profile, the token is stored through
	 * GoogleCloudMessagingManager, and profileListener is told. A reply containing "odata.error"
	 * is only logged.
	 */
	public void sendRegistrationIdToBackend()
	{			
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl+"/"; 

		String url = this.baseUrl + URL_INSERT_MOBIL_DEVICE;
		
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("OsType", "256");
			obj.put("PushReference",efaUserProfile.deviceToken);
			obj.put("SmsNotification", "f");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
			
		JsonObjectRequest sendregistrationIdToBackend = new JsonObjectRequest(url,
		obj, new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(JSONObject response) 
			{
				Log.d(TAG, response.toString());
				
				try 
				{
					if(!response.has("odata.error"))
					{					
						// getInt throws JSONException if ID or ProfileID is missing; that is
						// caught below, and the profile is then neither saved nor reported.
						efaUserProfile.deviceId = response.getInt("ID");
						efaUserProfile.profileId = response.getInt("ProfileID");					
			    		
			    		ProfileManager.getInstance().setAppPreference(PROFILE_EFA_USER,efaUserProfile.serialize());	
			    		GoogleCloudMessagingManager.getInstance().storeRegistrationId(context, efaUserProfile.deviceToken);
			    		
						Log.i(TAG, "DeviceAdded");
						profileListener.onResponse(response,REQUEST_TYPE_SEND_DEVICE_TOKEN);
					}
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{				
				VolleyLog.d(TAG, "Error: " + error.getMessage());
				profileListener.onError(error,REQUEST_TYPE_SEND_DEVICE_TOKEN);
			}
		}) {
		
		// Headers are built when Volley sends the request, so they use efaUserProfile's
		// credentials at that moment.
		@Override
		public Map<String, String> getHeaders() throws AuthFailureError 
		{
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Accept", HEADER_ACCEPT);
			headers.put("Authorization", efaUserProfile.base64Authentication);					
			return headers;
		}
		};
		
		queue.add(sendregistrationIdToBackend);
	}
	
	/**
	 * Sends one OData $batch request holding a single changeset with one part per line: a map
	 * value of -1 adds the line as a monitored service, and any other value deletes it. On success
	 * it refreshes through synchronize; on failure the listener gets onError(null, null). The
	 * comparison with -1 unboxes the Integer, so every key needs a non-null value.
	 */
	public void batchSelectedLines(HashMap<Line, Integer> linesMap,final PushNotificationLineSelectionListener listener)
	{
		final StringBuilder postBodyData = new StringBuilder();
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl+"/"; 
			
		String startMonitorUrl = this.baseUrl + URL_ADD_SERVICE_TO_MONITOR;
		
		// The boundary names batch_1 and changeset_1 must match the Content-Type header set in the
		// interceptor and the changeset header written here.
		postBodyData.append("--batch_1\n");
		postBodyData.append("Content-Type: multipart/mixed;boundary=changeset_1\n");
		postBodyData.append("\n");

		for (Line ln : linesMap.keySet()) 
		{
			postBodyData.append("--changeset_1");
			postBodyData.append("\n");
			postBodyData.append("Content-Type: application/http");
			postBodyData.append("\n");
			postBodyData.append("Content-Transfer-Encoding:binary");
			postBodyData.append("\n");
			postBodyData.append("\n");
			if (linesMap.get(ln) == -1) 
			{
				postBodyData.append("POST " + startMonitorUrl + " HTTP/1.1");
				postBodyData.append("\n");
				postBodyData.append("Content-Type: application/json");
				postBodyData.append("\n");
				postBodyData.append("Accept: application/json");
				postBodyData.append("\n");
				postBodyData.append("\n");

				// Same ServiceID key and Usage value as startMonitoringLine, so services added
				// here match the fetch filter.
				String serviceId = ln.getNet() + ":" + ln.getBranch() + ln.getId();
				String description = "";
				if (ln.getDescription() != null)
					description = ln.getDescription();
				String name = "";
				if (ln.getName() != null)
					name = ln.getName();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.accumulate("ServiceID", serviceId);
					jsonObject.accumulate("Description", description);
					jsonObject.accumulate("Name", name);
					jsonObject.accumulate("Usage", "7");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				postBodyData.append(jsonObject.toString());
				postBodyData.append("\n");
			} 
			else 
			{
				String serviceIdToDelete = "";
				// getMonitoredServices is called for its side effect of loading the cache into
				// monitoredServices, which is then iterated; when several services match, the last
				// one's ID wins, and with no match the suffix stays empty.
				for (EFAProfileServiceObject obj : getMonitoredServices() != null ? monitoredServices : new ArrayList<EFAProfileServiceObject>()) 
				{
					if (obj.serviceId.equalsIgnoreCase(ln.getNet() + ":" + ln.getBranch() + ln.getId())) 
					{
						serviceIdToDelete = "(" + obj.efaId + ")";
					}
				}
			    postBodyData.append("DELETE "+startMonitorUrl+serviceIdToDelete+" HTTP/1.1");
			    postBodyData.append("\n");
			    postBodyData.append("\n");
			}
		}
		
		// The changeset closes before the batch, each with the trailing "--" that ends a multipart
		// body.
		postBodyData.append("\n");
		postBodyData.append("--changeset_1--");
		postBodyData.append("\n");
		postBodyData.append("--batch_1--");
				
		String url = baseUrl + URL_BATCH_ADD_SERVICE_TO_MONITOR;  
		
		Log.e("KA","body :"+postBodyData.toString());
		
		// The Retrofit endpoint is the base URL without the trailing "/"; the request path comes
		// from BatchAPI.
		RestAdapter adapter = new RestAdapter.Builder()
		.setEndpoint(AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl)
		.setRequestInterceptor(new RequestInterceptor() 
		{
		   @Override
		   public void intercept(RequestFacade request)
		   {		     
			   request.addHeader("DataServiceVersion", "1.0");
			   request.addHeader("MaxDataServiceVersion", "3.0");
			   request.addHeader("Content-Type", "multipart/mixed;boundary=batch_1");
			   try 
			   {
				   // Content-Length is the byte length of the body as StringEntity encodes it; the
				   // encoding exception is only printed and the header is then left out.
				   request.addHeader("Content-Length", String.valueOf(new StringEntity(postBodyData.toString()).getContentLength()));
			   } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			   }
			   request.addHeader("Authorization", efaUserProfile.base64Authentication);					
		   }
		}).build();
		
		BatchAPI api = adapter.create(BatchAPI.class);

		api.postBatch(postBodyData.toString(), new Callback<retrofit.client.Response>()  
		{
			@Override
			public void failure(RetrofitError error) 
			{
				if(DEBUG_MODE)
				{
					String message = "";
					if(error.getResponse() != null)
					{
						message = "Status Code: "+error.getResponse().getStatus()+"\n";
						message += "Response Headers: "+error.getResponse().getHeaders();
						showDebugDialog(message);
					}
					else
					{
						message = "Detailed message: "+error.getMessage();
						showDebugDialog(message);
					}
				}
				Log.e("KA", "error: "+error.getMessage());
				if(listener != null)
					listener.onError(null, null);
			}
			@Override
			public void success(retrofit.client.Response batchResponse, retrofit.client.Response rawResponse)
			{
				StringBuilder total = new StringBuilder();
			    BufferedReader r;
				try
				{
					// The body is read only for logging; the lines are joined without separators.
					r = new BufferedReader(new InputStreamReader(batchResponse.getBody().in()));
					 String line;
				    while ((line = r.readLine()) != null) {
				        total.append(line);
				    }
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The server's answer is not inspected, so the monitored list is refetched to
				// learn what actually changed.
				EFAProfileManager.getInstance().synchronize(listener);
				
				Log.i("KA",total.toString());
				Log.d("KA",rawResponse.getReason());
			}
		});
		
	}
	
	/**
	 * Adds one line as a monitored service with Usage "7" using a POST. A reply without
	 * "odata.error" triggers synchronize, which reports to the listener after the refetch; an
	 * error reply or a Volley error calls onError(null, ln). The listener is used here without a
	 * null check, so it must be non-null.
	 */
	public void startMonitoringLine(final Line ln,final PushNotificationLineSelectionListener listener)
	{
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl+"/"; 
			
		String url = this.baseUrl + URL_ADD_SERVICE_TO_MONITOR;
		
		String serviceId = ln.getNet()+":"+ln.getBranch()+ln.getId();
		
		String description = "";
		if(ln.getDescription()!=null)
			description = ln.getDescription();
		String name = "";
		if(ln.getName()!=null)
			name = ln.getName();

		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.accumulate("ServiceID", serviceId);
			jsonObject.accumulate("Description", description);
			jsonObject.accumulate("Name", name);
			jsonObject.accumulate("Usage", "7");
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
			
		JsonObjectRequest registerRequest = new JsonObjectRequest(url,
		jsonObject, new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(JSONObject response) 
			{
				Log.d(TAG, response.toString());

				if(!response.has("odata.error"))
				{
					EFAProfileManager.getInstance().synchronize(listener);
					Log.e(TAG, "Service is added");
				}
				else{
					listener.onError(null, ln);
				}
			}
		}, new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				VolleyLog.d(TAG, "Error: " + error.getMessage());
				listener.onError(null, ln);
			}
		}) {
		
		@Override
		public Map<String, String> getHeaders() throws AuthFailureError 
		{
			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put("Accept", HEADER_ACCEPT);
			headers.put("Authorization", efaUserProfile.base64Authentication);					
			return headers;
		}
		};
		
		Log.i("KA","request toString:"+registerRequest.toString());
		Log.i("KA","request getBodyContent:"+registerRequest.getBodyContentType());
		Log.i("KA","request getPostBodyContent:"+registerRequest.getPostBodyContentType());
		// getBody returns the JSON body's bytes, so this logs the request payload.
		Log.i("KA","request getByte array:"+new String(registerRequest.getBody()));
		try {
			// only header names are logged, the values contain the credentials
			Log.i("KA","request geheaderContent:"+registerRequest.getHeaders().keySet().toString());
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		
		queue.add(registerRequest);
	}
	
	/**
	 * Looks up the server ID of the line's monitored service and sends a delete for it. The
	 * listener is called without a null check, so it must be non-null. With no matching service
	 * the URL has no "(id)" suffix.
	 */
	public void stopMonitoringLine(final Line ln,final PushNotificationLineSelectionListener listener)
	{
		String serviceId = "";
		for (EFAProfileServiceObject obj : getMonitoredServices() != null ? monitoredServices : new ArrayList<EFAProfileServiceObject>()) 
		{
			if (obj.serviceId.equalsIgnoreCase(ln.getNet() + ":" + ln.getBranch() + ln.getId())) 
			{
				serviceId = "(" + obj.efaId + ")";
			}
		}
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl+"/"; 
			
		String url = this.baseUrl + URL_ADD_SERVICE_TO_MONITOR+serviceId;
		Log.i(TAG,"Delete Url: "+url);

		Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(JSONObject response) 
			{
				Log.d(TAG, response.toString());
				try
				{
					// getJSONObject throws when "odata.error" is absent; that exception is only
					// printed, so the listener is not called on that path.
					if(response.getJSONObject("odata.error")!=null)
					{
						Log.e(TAG,response.toString());
						listener.onError(null, null);						
					}
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				// an empty body fails JSON parsing, which means the delete succeeded
				if (error.getCause() instanceof JSONException)
				{
					EFAProfileManager.getInstance().synchronize(listener);
					Log.e(TAG, "Service is removed");
				}
				else
				{
					VolleyLog.d(TAG, "Error: " + error.getMessage());
					listener.onError(null, null);
				}
			}
		};

		// sent as POST, the X-HTTP-Method header turns it into a DELETE
		JsonObjectRequest registerRequest = new JsonObjectRequest(Request.Method.POST,url, (JSONObject) null,response,errorListener) 
		{		
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError 
			{
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", HEADER_ACCEPT);
				headers.put("Authorization", efaUserProfile.base64Authentication);					
				headers.put("X-HTTP-Method", "DELETE");					
				return headers;
			}
		};
		
		queue.add(registerRequest);
	}
	

	
	/**
	 * Deletes only the first profile ID in the list, so the list must not be empty. It
	 * authenticates with the Android ID as both user name and password. Success is detected the
	 * same way as in stopMonitoringLine, by a JSONException cause in the error listener, and then
	 * leads on to createNewProfileForUser. No listener is told of the outcome.
	 */
	public void deleteProfile(ArrayList<Integer> profileIdArray)
	{
		Integer serverProfileId = profileIdArray.get(0);
		final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
	    String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
	    if(userProfileString == null)
		    efaUserProfile = EFAUserProfile.create();
	    else
		    efaUserProfile = EFAUserProfile.create(userProfileString);

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl+"/"; 
			
		String url = this.baseUrl + URL_PROFILE_CHECK+"("+serverProfileId+")";

		Response.Listener<JSONObject> response = new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(JSONObject response) 
			{
				Log.d(TAG, response.toString());
				try
				{
					// The result is not used; a missing key throws and is only printed.
					response.getJSONObject("odata.error");
				} catch (JSONException e){
					e.printStackTrace();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				if (error.getCause() instanceof JSONException)
				{
					Log.d(TAG, "Profile is deleted");
					createNewProfileForUser();
				}
				else
				{
					VolleyLog.d(TAG, "Error: " + error.getMessage());
				}
			}
		};

		JsonObjectRequest deleteProfileRequest = new JsonObjectRequest(Request.Method.POST,url, (JSONObject) null,response,errorListener) 
		{		
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError 
			{
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", HEADER_ACCEPT);
				headers.put("Authorization", getB64Auth(deviceId, deviceId));		
				headers.put("X-HTTP-Method", "DELETE");					
				return headers;
			}
		};
		queue.add(deleteProfileRequest);
	}
	
	/**
	 * Creates a profile with language "de", an empty layout and notifications off, using Android
	 * ID credentials. On a reply without "odata.error" it marks registration complete, then runs
	 * updateEfaUserProfile and sendRegistrationIdToBackend. That order matters because the device
	 * upload reads the token and auth header that updateEfaUserProfile sets.
	 */
	protected void createNewProfileForUser()
	{
		final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl+"/"; 
			
		String url = this.baseUrl + URL_PROFILE_CHECK;
		 
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.accumulate("Language", "de");
			jsonObject.accumulate("Layout", "");
			jsonObject.accumulate("Notification", 0);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
			
		JsonObjectRequest createNewProfileRequest = new JsonObjectRequest(url,
		jsonObject, new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(JSONObject response) 
			{	
				if(!response.has("odata.error"))
				{
					ProfileManager.getInstance().setAppPreference(REGISTRATION_COMPLETED,REGISTRATION_COMPLETED);
					updateEfaUserProfile(regId);
					sendRegistrationIdToBackend();
					
					Log.i(TAG, "Adding profile is completed");
				}
			}
		}, new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				VolleyLog.d(TAG, "Error: " + error.getMessage());
			}
		}) {
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError 
			{
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", HEADER_ACCEPT);
				headers.put("Authorization", getB64Auth(deviceId, deviceId));					
				return headers;
			}
			};
			queue.add(createNewProfileRequest);
	}
	
	/**
	 * Switches notifications for the stored profile on (1) or off (0) with a POST carrying
	 * X-HTTP-Method MERGE to the profile's "(id)" URL. An empty success body fails JSON parsing
	 * and reaches the error listener with a JSONException cause, which calls
	 * listener.onResponse(null, null); any other Volley error calls onError(null, null).
	 */
	public void enableDisableNotification(final boolean enable,final EFAProfileListener listener)
	{
	    String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
	    if(userProfileString == null)
		    efaUserProfile = EFAUserProfile.create();
	    else
		    efaUserProfile = EFAUserProfile.create(userProfileString);

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl+"/"; 
		String url = this.baseUrl + URL_PROFILE_CHECK+"("+efaUserProfile.profileId+")";
		
		JSONObject jsonObject = new JSONObject();
		try
		{
			if(enable)
			{
				jsonObject.accumulate("Notification", 1);
			}
			else
			{
				jsonObject.accumulate("Notification", 0);
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		// JsonObjectRequestWithResponse additionally reports the raw response through its
		// volleyResponseListener field, assigned below before the request is queued.
		JsonObjectRequestWithResponse enableDisableNotificationRequest = new JsonObjectRequestWithResponse(url, jsonObject,
		new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(JSONObject response) 
			{
				if(!response.has("odata.error"))
				{
					if(listener != null)
						listener.onError(null, null);
				}
			}
		}, new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				VolleyLog.d(TAG, "Error: " + error.getMessage());
				if (error.getCause() instanceof JSONException)
				{
					if(listener != null)
						listener.onResponse(null, null);
				}
				else
				{
					if(listener != null)
						listener.onError(null, null);
					VolleyLog.d(TAG, "Error: " + error.getMessage());
				}
			}
		}) 
		{
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError 
			{
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", HEADER_ACCEPT);
				headers.put("Authorization", efaUserProfile.base64Authentication);					
				headers.put("X-HTTP-Method", "MERGE");					
				return headers;
			}
		};
		
		// Used here only to show the status code and headers when DEBUG_MODE is on.
		enableDisableNotificationRequest.volleyResponseListener = new VolleyResponseListener()
		{
			@Override
			public void onError(VolleyError error)
			{
				if(DEBUG_MODE)
				{
					String message = "";
					if(error.networkResponse != null)
					{
						message = "Status Code: "+error.networkResponse.statusCode+"\n";
						message += "Response Headers: "+error.networkResponse.headers;
						showDebugDialog(message);
					}
					else
					{
						message = "Error Message: "+error.getMessage();
						showDebugDialog(message);
					}
				}
			}
			@Override
			public void onResponse(NetworkResponse response)
			{
				if(DEBUG_MODE)
				{
					if(response != null)
					{
						String message = "Status Code: "+response.statusCode+"\n";
						message += "Response Headers: "+response.headers;
						showDebugDialog(message);
					}
				}
			}
		};
		queue.add(enableDisableNotificationRequest);
	}
	
	/**
	 * Looks for existing profiles with an Android ID GET on an AsyncTask. On HTTP 200 with at
	 * least one ID, it deletes and recreates the profile, but only when firstTime is true; with no
	 * IDs it creates a profile. On any other status it registers the device, again only when
	 * firstTime is true. Exceptions are only printed.
	 */
	public void checkProfile(final boolean firstTime)
	{
		final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
		if(userProfileString == null)
		    efaUserProfile = EFAUserProfile.create();
		else
		    efaUserProfile = EFAUserProfile.create(userProfileString);

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl+"/"; 
			
		final String url = this.baseUrl + URL_PROFILE_CHECK;
		

        new AsyncTask<Void, Void, Void>()
    	{
    		@Override
    		protected Void doInBackground(Void... params)
    		{
    	        DefaultHttpClient httpClient = new DefaultHttpClient();
    	        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 4000);
    	        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
    	        HttpGet httpGet = new HttpGet(url);

    	        httpGet.addHeader("Accept", HEADER_ACCEPT);
    	        httpGet.addHeader("Authorization", getB64Auth(deviceId, deviceId));

    	        try
    	        {
    	            HttpResponse httpResponse = httpClient.execute(httpGet);
    	            int statusCode = httpResponse.getStatusLine().getStatusCode();
		    		if(statusCode==HttpURLConnection.HTTP_OK)
		    		{		
						String jsonString = EntityUtils.toString(httpResponse.getEntity());
						JsonElement jElement = new JsonParser().parse(jsonString);					
						if (jElement != null)
						{
							JsonObject jObject = jElement.getAsJsonObject();
			    			JsonArray jModes = jObject.getAsJsonArray("value");
    	            
			    			ArrayList<Integer> profileIdArray = new ArrayList<Integer>();
			    	        	
			    			for (JsonElement element: jModes)
			    			{
			    				JsonObject jRoot = element.getAsJsonObject();
			    				int profId =  jRoot.get("ID").getAsInt();
			       	            profileIdArray.add(profId);
			    			}
			    			// When firstTime is false and profiles exist, nothing further is done.
			    			if(!profileIdArray.isEmpty())
			    			{
			    				if(firstTime)
			    					deleteProfile(profileIdArray);
			    			}
			    			else
			    			{
			    				createNewProfileForUser();
			    			}	
						}
		    		}
		    		else
		    		{
		    			if(firstTime)
		    				register(regId);
		    		}
	            } catch (ClientProtocolException e) {
	                e.printStackTrace();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
    	        return null;
    		}
    	}.execute();
	}
	
	/**
	 * Registers a new account whose user name and password are both the Android ID, with regid as
	 * the push token. updateEfaUserProfile runs first because the body reads the user name and
	 * password it sets. The request sends no Authorization header. A "RegisterProfileResult" of
	 * "Success" (any case) marks registration complete and uploads the device token; other results
	 * are only logged, and Volley errors go to profileListener.
	 */
	public void register(final String regid) 
	{	
		String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_EFA_USER);
	    if(userProfileString == null)
	    	efaUserProfile = EFAUserProfile.create();
	    else
	    	efaUserProfile = EFAUserProfile.create(userProfileString);

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		this.baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).EFAProfile_BaseUrl+"/"; 
			
		String url = this.baseUrl + URL_REGISTRATION;

		updateEfaUserProfile(regid);
		
		JSONObject obj = new JSONObject();
		try
		{
			obj.put("Username", efaUserProfile.username);
			obj.put("Password", efaUserProfile.password);
			obj.put("Language", "de");
			obj.put("Layout", "");
			obj.put("Emails", JSONObject.NULL);
			obj.put("Devices", JSONObject.NULL);
			obj.put("TimeWindows", JSONObject.NULL);
			obj.put("Notification", 0);
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
			
		JsonObjectRequest registerRequest = new JsonObjectRequest(url,
		obj, new Response.Listener<JSONObject>() 
		{
			@Override
			public void onResponse(JSONObject response) 
			{	
				Log.d(TAG, response.toString());
				try 
				{						
					String responseMessage = response.getString("RegisterProfileResult");
					if("Success".equalsIgnoreCase(responseMessage))
					{
						ProfileManager.getInstance().setAppPreference(REGISTRATION_COMPLETED,REGISTRATION_COMPLETED);
						sendRegistrationIdToBackend();
						Log.i(TAG, "RegistrationComplete");
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) 
			{
				VolleyLog.d(TAG, "Error: " + error.getMessage());
				profileListener.onError(error,REQUEST_TYPE_REGISTER);
			}
		}) 
		{		
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError 
			{
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", HEADER_ACCEPT);				
				return headers;
			}
		};
		
		queue.add(registerRequest);
	}
	
	/**
	 * Does nothing when ProfileManager has no notification line map. Otherwise it clears the
	 * completion flag before the asynchronous fetch starts.
	 */
	public void synchronize(PushNotificationLineSelectionListener listener)
	{
		if(ProfileManager.getInstance().getNotificationLines() != null)
		{
			ProfileManager.getInstance().monitoredLinesSynchIsCompleted = false;
			getAllMonitoredServiceLines(listener);
		}
	}
	
	/**
	 * Sets the push token and uses the Android ID as both user name and password, precomputes the
	 * Basic header from them, and saves the profile to preferences so later loads reuse it.
	 */
	private void updateEfaUserProfile (final String regid)
	{
		efaUserProfile.deviceToken = regid;
		efaUserProfile.username = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		efaUserProfile.password = efaUserProfile.username;
		efaUserProfile.base64Authentication = getB64Auth(efaUserProfile.username,efaUserProfile.password);
		
		ProfileManager.getInstance().setAppPreference(PROFILE_EFA_USER,efaUserProfile.serialize());
		
		// the username doubles as the password, so its value is not logged
		Log.i(TAG,"Username updated");
	}
}
