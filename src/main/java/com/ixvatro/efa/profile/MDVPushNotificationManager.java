/*
 * Talks to a push server over HTTP through one shared manager: it registers the device token,
 * switches notifications on or off, and subscribes or unsubscribes transit lines. Each public call
 * first loads the stored push profile from app preferences when needed and builds its JSON body on
 * the calling thread. It then posts that body from an AsyncTask with a 4 s connect and 5 s read
 * timeout. Registration saves the server's device id into the profile, and the other three calls
 * append that id to their URLs.
 */
package com.ixvatro.efa.profile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDVPushNotificationManager {

  public static final String HEADER_ACCEPT = "application/json";
  private final String TAG = "MDVPushNotificationManager";

  public static boolean DEBUG_MODE = false;
  /**
   * Preference key under which the serialized profile is kept; getProfile reads it and a
   * successful registration writes it.
   */
  public static String PROFILE_PUSH_USER = "PROFILE_PUSH_USER";

  /**
   * Relative paths joined to baseUrl. The last three get the device id appended directly, and each
   * path is also handed to the listener so it can tell which request answered.
   */
  public static String URL_REGISTRATION = "Push/Device/Register";
  public static String URL_UPDATE_STATUS = "Push/Device/Update/";
  public static String URL_SUBSCRIBE_SERVICES = "Push/MessageBus/Subscribe/Service/";
  public static String URL_UNSUBSCRIBE_SERVICES = "Push/MessageBus/Unsubscribe/Service/";

  /**
   * Shared manager set by the getInstance overloads that take a context; the first one to run
   * fixes the activity, context and base URL for good.
   */
  private static MDVPushNotificationManager instance = null;
  private MDVPushNotificationResponseListener listener;
  private Context context;
  private Activity activity;
  private RequestQueue queue;
  private String baseUrl;
  private MDVPushNotificationProfile profile;
  /**
   * Token sent as "Token" during registration and stored once registration succeeds; it starts
   * empty, so callers set it before registerForPushNotification.
   */
  public String regId = "";

  public interface MDVPushNotificationResponseListener {
    /**
     * Runs on the AsyncTask's background thread. It gets the path constant, the raw response (null
     * when the request threw) and the body text, which for some failures holds the exception
     * message instead.
     */
    public void onResponse(String url, HttpResponse response, String result);
  }

  private MDVPushNotificationManager(Activity activity, Context context) {
    this.activity = activity;
    this.context = context;
    this.queue = Volley.newRequestQueue(context);
    String efaKey = ProfileManager.getInstance().getActiveEfaKey();
    // Looks up the config for the active EFA key and adds a trailing slash, so paths such as
    // Push/Device/Register join to it directly.
    this.baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).MDVPushNotification_BaseUrl + "/";
  }

  public static MDVPushNotificationManager getInstance() {
    // When no shared instance exists, returns a fresh manager with null activity and context that
    // is not kept as the shared instance.
    return instance != null ? instance : new MDVPushNotificationManager(null, null);
  }

  /**
   * Arguments only matter on the first call; once an instance exists they are ignored.
   */
  public static MDVPushNotificationManager getInstance(Activity activity, Context context) {
    if (instance == null) {
      instance = new MDVPushNotificationManager(activity, context);
    }
    return instance;
  }

  public static MDVPushNotificationManager getInstance(Context context) {
    if (instance == null) {
      instance = new MDVPushNotificationManager(null, context);
    }
    return instance;
  }

  /**
   * Registers the current registration ID with the push server.
   *
   * @param pushListener
   */
  public void registerForPushNotification(MDVPushNotificationResponseListener pushListener) {
    Log.i(TAG, "Registering for MDVPushNotification");
    // Always reloads the profile from preferences, whereas the other requests reuse the cached one
    // if present.
    this.profile = getProfile();
    final String url = baseUrl + URL_REGISTRATION;

    final JSONObject obj = new JSONObject();
    try {
      obj.put("OsType", profile.osType);
      obj.put("OsVersion", "");
      obj.put("Token", regId);
    }
    catch (final JSONException e) {
      e.printStackTrace();
    }

    // The POST runs off the main thread, so the listener below is also called off the main thread
    // and must not touch views directly.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        // Same 4000 ms connect and 5000 ms socket timeouts that createTimeoutParams builds for the
        // other requests.
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        int timeoutConnection = 4000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpPost httpPost = new HttpPost(url);
        String body = "";
        HttpResponse httpResponse = null;

        try {
          StringEntity se = new StringEntity(obj.toString());
          httpPost.setEntity(se);
          httpPost.addHeader("Accept", HEADER_ACCEPT);
          httpPost.addHeader("Content-Type", HEADER_ACCEPT);
          httpPost.setParams(httpParameters);
          Log.i(TAG, "JSON Body" + obj.toString());
          httpResponse = httpClient.execute(httpPost);
          int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
          // Only a 200 reply is parsed. For example, body "42" gives deviceId 42, so the profile
          // stores "42" and the token is recorded as sent. A body of "0" or a negative number
          // saves nothing but is still passed to the listener.
          if (httpResponseCode == HttpURLConnection.HTTP_OK) {
            int deviceId;
            HttpEntity entity = httpResponse.getEntity();
            body = EntityUtils.toString(entity);
            // The right body will be a number "device Id".
            deviceId = Integer.parseInt(body);
            if (deviceId > 0) {
              // Register callback Success;
              // MDV Push profile Update.
              updateMDVPushNotificationProfile(regId, body);
              /* Set a flag that indicates whether the registration ID has been
               * sent to the server.*/
              GoogleCloudMessagingManager.getInstance().storeRegistrationId(context, regId);
              Log.i(TAG, "Device ID: " + body);
            }
          }
          else {
            Log.i(TAG, "Register request statuscode: " + httpResponseCode);
          }

        }
        catch (ConnectTimeoutException e) {
          e.printStackTrace();
          // Timeouts and I/O errors put the exception message in body, and httpResponse stays null
          // if execute never returned.
          body = e.getLocalizedMessage();
        }
        catch (UnsupportedEncodingException e) {
          e.printStackTrace();
          body = e.getLocalizedMessage();
        }
        catch (ClientProtocolException e) {
          e.printStackTrace();
          body = e.getLocalizedMessage();
        }
        catch (IOException e) {
          e.printStackTrace();
          body = e.getLocalizedMessage();
        }
        catch (NumberFormatException e) {
          // A 200 reply whose body is not an integer ends up here; body keeps the raw text and the
          // listener still receives it.
          e.printStackTrace();
        }

        // Called on success and failure alike, so listeners must check for a null response.
        if (pushListener != null) {
          pushListener.onResponse(URL_REGISTRATION, httpResponse, body);
        }

        return null;
      }

    }.execute();
  }

  /**
   * Sends the new notification status to the push server.
   *
   * @param pushNotificationActive
   */
  public void updatePushNotificationStatus(boolean pushNotificationActive, MDVPushNotificationResponseListener pushListener) {
    Log.i(TAG, "Updating notification status ");

    // Reuses the profile loaded by an earlier call; its deviceId is whatever was last saved or
    // loaded.
    if (this.profile == null) {
      this.profile = getProfile();
    }

    // Device id goes straight after the path, e.g. base "B/" and id "17" give
    // "B/Push/Device/Update/17".
    final String url = baseUrl + URL_UPDATE_STATUS + profile.deviceId;

    final JSONObject obj = new JSONObject();
    try {
      // Sent as a JSON boolean, e.g. {"Active":true}.
      obj.put("Active", pushNotificationActive);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient(createTimeoutParams());
        HttpPost httpPost = new HttpPost(url);
        String body = "";
        HttpResponse httpResponse = null;
        try {
          StringEntity se = new StringEntity(obj.toString());
          httpPost.setEntity(se);
          httpPost.addHeader("Accept", HEADER_ACCEPT);
          httpPost.addHeader("Content-Type", HEADER_ACCEPT);
          Log.i(TAG, "JSON Body" + obj.toString());
          httpResponse = httpClient.execute(httpPost);
          int statusCode = httpResponse.getStatusLine().getStatusCode();
          if (statusCode == HttpURLConnection.HTTP_OK) {
            HttpEntity entity = httpResponse.getEntity();
            body = EntityUtils.toString(entity);
            Boolean.valueOf(body);
          }
          else {
            Log.i(TAG, "Update request statuscode: " + statusCode);
          }
        }
        catch (UnsupportedEncodingException e) {
          // Unlike registration, failures here leave body empty rather than filling it with the
          // exception message.
          e.printStackTrace();
        }
        catch (ClientProtocolException e) {
          e.printStackTrace();
        }
        catch (IOException e) {
          e.printStackTrace();
        }

        if (pushListener != null) {
          pushListener.onResponse(URL_UPDATE_STATUS, httpResponse, body);
        }

        return null;
      }

    }.execute();
  }

  public void subscribeToLines(ArrayList<Line> lineListRef, MDVPushNotificationResponseListener pushListener) {
    Log.i(TAG, "subscribing to Lines ");

    if (this.profile == null) {
      this.profile = getProfile();
    }

    // Device id is appended the same way as in the status update.
    final String url = baseUrl + URL_SUBSCRIBE_SERVICES + profile.deviceId;

    StringBuilder builder = new StringBuilder();
    builder.append("[");
    String serviceId;
    ArrayList<String> postParamList = new ArrayList<String>();
    for (int i = 0; i < lineListRef.size(); i++) {
      Line line = lineListRef.get(i);
      builder.append("\"");
      // Service id is net, a colon, then branch and id joined with nothing between them; e.g. net
      // "N", branch "B", id "7" give "N:B7".
      serviceId = new StringBuilder().append(line.getNet()).append(":").append(line.getBranch()).append(line.getId()).toString();
      postParamList.add(serviceId);
      builder.append(serviceId);
      builder.append("\"");
      if (i != lineListRef.size() - 1) {
        builder.append(",");
      }
    }
    builder.append("]");
    // The JSONArray built from these ids is the body that gets posted; e.g. two lines give
    // ["N:B7","N:C9"].
    final JSONArray jsonArray = new JSONArray(postParamList);

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient(createTimeoutParams());
        HttpPost httpPost = new HttpPost(url);
        String body = "";
        HttpResponse httpResponse = null;
        try {
          StringEntity se = new StringEntity(jsonArray.toString());
          httpPost.setEntity(se);
          httpPost.addHeader("Accept", HEADER_ACCEPT);
          httpPost.addHeader("Content-Type", HEADER_ACCEPT);
          Log.i(TAG, "JSON Body" + jsonArray.toString());
          httpResponse = httpClient.execute(httpPost);
          int statusCode = httpResponse.getStatusLine().getStatusCode();
          if (statusCode == HttpURLConnection.HTTP_OK) {
            HttpEntity entity = httpResponse.getEntity();
            body = EntityUtils.toString(entity);
            Log.i(TAG, "subscribe response: " + body);
          }
          else {
            Log.i(TAG, "subscribe request statuscode: " + statusCode);
          }
        }
        catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        catch (ClientProtocolException e) {
          e.printStackTrace();
        }
        catch (IOException e) {
          e.printStackTrace();
        }

        if (pushListener != null) {
          pushListener.onResponse(URL_SUBSCRIBE_SERVICES, httpResponse, body);
        }

        return null;
      }

    }.execute();
  }

  /**
   * Mirrors subscribeToLines but posts to the unsubscribe path with the same body format.
   */
  public void unsubscribeToLines(ArrayList<Line> lineListRef, MDVPushNotificationResponseListener pushListener) {

    Log.i(TAG, "unsubscribing to Lines ");

    if (this.profile == null) {
      this.profile = getProfile();
    }

    final String url = baseUrl + URL_UNSUBSCRIBE_SERVICES + profile.deviceId;

    StringBuilder builder = new StringBuilder();
    builder.append("[");
    String serviceId;
    ArrayList<String> postParamList = new ArrayList<String>();
    for (int i = 0; i < lineListRef.size(); i++) {
      Line line = lineListRef.get(i);
      builder.append("\"");
      // Same id format as subscribeToLines, so the ids sent here match the ones sent when
      // subscribing.
      serviceId = new StringBuilder().append(line.getNet()).append(":").append(line.getBranch()).append(line.getId()).toString();
      postParamList.add(serviceId);
      builder.append(serviceId);
      builder.append("\"");
      if (i != lineListRef.size() - 1) {
        builder.append(",");
      }
    }
    builder.append("]");
    final JSONArray jsonArray = new JSONArray(postParamList);

    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient(createTimeoutParams());
        HttpPost httpPost = new HttpPost(url);
        String body = "";
        HttpResponse httpResponse = null;
        try {
          StringEntity se = new StringEntity(jsonArray.toString());
          httpPost.setEntity(se);
          httpPost.addHeader("Accept", HEADER_ACCEPT);
          httpPost.addHeader("Content-Type", HEADER_ACCEPT);
          Log.i(TAG, "JSON Body" + jsonArray.toString());
          httpResponse = httpClient.execute(httpPost);
          int statusCode = httpResponse.getStatusLine().getStatusCode();
          if (statusCode == HttpURLConnection.HTTP_OK) {
            HttpEntity entity = httpResponse.getEntity();
            body = EntityUtils.toString(entity);
            Log.i(TAG, "unsubscribe response: " + body);
          }
          else {
            Log.i(TAG, "unsubscribe request statuscode: " + statusCode);
          }
        }
        catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        catch (ClientProtocolException e) {
          e.printStackTrace();
        }
        catch (IOException e) {
          e.printStackTrace();
        }

        if (pushListener != null) {
          pushListener.onResponse(URL_UNSUBSCRIBE_SERVICES, httpResponse, body);
        }
        return null;
      }

    }.execute();
  }

  /**
   * Fresh parameters per request: 4000 ms to connect and 5000 ms to wait for data.
   */
  private static HttpParams createTimeoutParams() {
    HttpParams httpParameters = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(httpParameters, 4000);
    HttpConnectionParams.setSoTimeout(httpParameters, 5000);
    return httpParameters;
  }

  //This method is just to update MDVPushNotificationProfiles.
  private void updateMDVPushNotificationProfile(String token, String deviceId) {
    // Register callback Success;
    // MDV Push profile Update.
    profile.deviceToken = token;
    // Called only after the server returned a positive device id, and only from registration.
    profile.deviceId = deviceId;
    // Saves the whole profile as JSON so later getProfile calls, including after a restart, see
    // the new token and device id.
    ProfileManager.getInstance().setAppPreference(PROFILE_PUSH_USER, profile.serialize());
  }

  /**
   * Method to return MDVPushProfile for status and push purpose.
   * 
   * @return MDVPushNotificationProfile
   */
  private MDVPushNotificationProfile getProfile() {
    MDVPushNotificationProfile profileRef;
    // A missing preference yields a default profile with no device id; otherwise Gson rebuilds the
    // saved one.
    String userProfileString = ProfileManager.getInstance().getAppPreference(PROFILE_PUSH_USER);
    if (userProfileString == null) {
      profileRef = MDVPushNotificationProfile.create();
    }
    else {
      profileRef = MDVPushNotificationProfile.create(userProfileString);
    }
    return profileRef;
  }

  /**
   * Method checks initialization of MDVPushProfile , If not call register.
   */
  public void checkProfile() {
    Log.i(TAG, "Checking MdvPushProfile");

    this.profile = getProfile();
    // A null device id means no registration has ever succeeded, so one is started with no
    // listener and its result is only logged.
    if (profile.deviceId == null) {
      //Registering for MDVPushNotification
      registerForPushNotification(null);
    }
  }
}
