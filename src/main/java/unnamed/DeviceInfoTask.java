/*
 * Looks up the device's phone number, country and operator code in the background through two
 * calls to a remote lookup API, and records the outcome in shared preferences. doInBackground
 * hands off to resolveDeviceInfo. That method first resets the stored status, then continues only
 * while Wi-Fi is not connected. It asks for a transaction ID, fetches an auth token with the same
 * HTTP client, and requests the device data with that token. A DeviceInfo is returned only when
 * both responses report success; otherwise the result is null and the preferences keep the reset
 * or failure values.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DeviceInfoTask extends
								AsyncTask {
	private static final String logTag = DeviceInfoTask.class.getName();
	/**
	 * Set by the constructor and used for the preferences in storeStatus and for the connectivity
	 * service in isNetworkConnected.
	 */
	private Context context = null;
	
	public DeviceInfoTask(Context context) {
		this.context = context;
	}

	/**
	 * ermittelt das Auth-Token zur Kommunikation mit dem Sunhill-HE-Server
	 * @return Token-String
	 */
	private String fetchToken(HttpClient aHttpClient) throws Exception {
		//URL zusammensetzen
		String lOrgServerPortalsURL = FragmentRouter.getPortalUrl();
		String lHtdPortalsPath = "portals";
		// The token URL is the portal URL cut just before its first "portals" and extended with
		// "portals/headerenrichment", so a portal URL ending in "/app/portals/x" gives
		// "/app/portals/headerenrichment". If "portals" is absent, indexOf yields -1, substring
		// throws, and the caller's catch logs it.
		int lHtdPortalsPath_begin = lOrgServerPortalsURL.indexOf(lHtdPortalsPath);
		String lHE_url = lOrgServerPortalsURL.substring(0, lHtdPortalsPath_begin);
		lHE_url += "portals/headerenrichment";
		
		HttpGet lHeRequest = new HttpGet(lHE_url);
		
		HttpResponse lHeResponse = aHttpClient.execute(lHeRequest);
		String lHeResponseText = EntityUtils.toString(lHeResponse.getEntity());
		Log.i(logTag, "htd response received");
		
		JSONObject lHeJsonObj = new JSONObject(lHeResponseText);
		// getString throws when "token" is missing; the exception reaches the catch in
		// resolveDeviceInfo, so no device info is built.
		String lToken = lHeJsonObj.getString("token"); 
		
		Log.i(logTag, "token received");
		
		return lToken;
	}
	
	/**
	 * Writes all four HE_* keys together, so the flag and the three values always describe the
	 * same lookup; commit writes synchronously, which is acceptable on the background thread.
	 */
	private void storeStatus(Boolean aStatusBool, String aMsisdn, String aCountry, String aOperator){
		SharedPreferences settings = GlobalUtils.getPrefs(context);
    	SharedPreferences.Editor editor = settings.edit();
    	
    	editor.putBoolean("HE_STATUS", aStatusBool);
    	editor.putString("HE_MSISDN", aMsisdn);
    	editor.putString("HE_COUNTRY", aCountry);
    	editor.putString("HE_OPERATOR", aOperator);
    	editor.commit();
	}
	
	private boolean isNetworkConnected (){
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when the Wi-Fi network is connected; mobile data is not considered here.
		return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}

	/**
	 * The varargs are ignored. Returns the resolved DeviceInfo, or null on a 204 answer, a false
	 * status flag, Wi-Fi being connected, or any exception before the object is built.
	 */
	protected DeviceInfo resolveDeviceInfo(Void... arg0) {
		
		DeviceInfo aDeviceInfoResult = null;
		
		try {
			String sunhillServerURL = "http://services.sunhill-technologies.com/headerenrichment/api/";
			String methodname = "ResolveDeviceInfo";
			// Filled from the first response and appended as a query parameter to the second
			// request.
			String transactionID = "";
            
            // StatusSharedPreferences beim Start auf Ausgangswerte setzen
            storeStatus(false,"","","");

            // The lookup runs only when Wi-Fi is disconnected; on Wi-Fi the method returns null
            // and the preferences keep the reset values written just above.
            if(!isNetworkConnected()){

            
            // One client serves all three requests, including the token request inside fetchToken.
            DefaultHttpClient client = new DefaultHttpClient(); 	
            HttpGet getrequest = new HttpGet(sunhillServerURL + methodname);
        	Log.i(logTag, "call url: " + sunhillServerURL + methodname);
        	HttpResponse sunhillResponse = client.execute(getrequest);
        		
        		// HTTP 204 means no number could be determined; nothing is parsed, the reset
        		// status stays stored and null is returned.
        		if (sunhillResponse.getStatusLine().getStatusCode() == 204){
        			Log.i(logTag, "Es konnte keine Nummer ermittelt werden.");
        			Log.i(logTag, "Also weiter wie bisher...");
        			
        		} else {
        			String responseText = EntityUtils.toString(sunhillResponse.getEntity());
        			Log.i(logTag, "sunhill response: " + responseText);
        			
        			JSONObject jsonObj = new JSONObject(responseText);
        			String status = jsonObj.getString("status");
        			// getBoolean and getInt throw if a key is missing, which ends the lookup
        			// through the catch below.
        			Boolean statusBool = jsonObj.getBoolean("statusBool");
        			int statusCode = jsonObj.getInt("statusCode");
        			Log.i(logTag, "status: " + status + ", statusBool: " + statusBool + ", statusCode: " + statusCode);
        			
        			// A false first flag skips the token and data requests entirely, leaving the
        			// reset preferences in place.
        			if (statusBool){
        				
        				JSONObject jsonObjResult = jsonObj.getJSONObject("result"); 
                		transactionID = jsonObjResult.getString("transactionID");
                		Log.i(logTag, "transactionID: " + transactionID);	
        				
                		/* 
                		 * Zweiter Call mit der transactionID um die Daten zu holen
                		 */
                		String deviceInfoUrl = "https://services.sunhill-technologies.com/headerenrichment/api/GetMobileDeviceInfo?transactionID=" + transactionID;
                		
                		Log.i(logTag, "deviceInfoUrl: " + deviceInfoUrl);
                		
                		//ermittlen des Auth-Tokens
                		String lToken = this.fetchToken(client);
                		
    					HttpGet getrequest2 = new HttpGet(deviceInfoUrl);
    					// The token travels in a custom "AuthorizationToken" header rather than
    					// the standard Authorization header.
    					getrequest2.setHeader("AuthorizationToken", lToken);
    					
    					HttpResponse deviceinfoResponse = client.execute(getrequest2);
            			
    					responseText = EntityUtils.toString(deviceinfoResponse.getEntity());
                		Log.i(logTag, "sunhill response: " + responseText);
                		
                		JSONObject jsonObjDeviceInfo = new JSONObject(responseText);
            			status = jsonObjDeviceInfo.getString("status");
            			statusBool = jsonObjDeviceInfo.getBoolean("statusBool");
            			statusCode = jsonObjDeviceInfo.getInt("statusCode");
            			Log.i(logTag, "status: " + status + ", statusBool: " + statusBool + ", statusCode: " + statusCode);
            			
            			//DeviceDaten auslesen
            			String msisdnFromJson = "";
            			String countryFromJson = "";
            			String operatorFromJson = "";
            			
            			// When the second flag is false, the three strings stay empty, so
            			// storeStatus records false with empty values.
            			if (statusBool){
            				JSONObject deviceInfoResult = jsonObjDeviceInfo.getJSONObject("result");
            				msisdnFromJson = deviceInfoResult.getString("msisdn");
            				countryFromJson = deviceInfoResult.getString("countryIso");
            				operatorFromJson = deviceInfoResult.getString("sunhillCoreCode");
            				
            				aDeviceInfoResult = new DeviceInfo(msisdnFromJson, countryFromJson, operatorFromJson);
            				
            				Log.i(logTag, "msisdn: " + aDeviceInfoResult.getMsisdn() + ", country: " + aDeviceInfoResult.getCountry() + ", operator: " + aDeviceInfoResult.getOperator());
            			}
            			// Stores the second response's flag; it is reached only after the first
            			// response succeeded.
            			storeStatus(statusBool,msisdnFromJson,countryFromJson,operatorFromJson);
        			}
        		}
            }
        } catch (Exception e){
            // Network, HTTP and JSON failures all end here and are logged at debug level; the
            // return value stays null unless the DeviceInfo was already built.
            Log.d(logTag, e.getLocalizedMessage());
        }
        	
        return aDeviceInfoResult; //Ergebnis der Nutzerabfrage zur Telefonnummern Ermittlung
	}

	@Override
	protected Object doInBackground(Object... aVoids) {
		// The DeviceInfo or null is passed on as the task's Object result.
		return this.resolveDeviceInfo(); 
	}
	
}
