/*
 * Sends a string as a UTF-8 POST body and returns the response body as a string, using a 60-second
 * connect and read timeout and the system http.agent property as User-Agent. Any exception during
 * the request is logged and caught, so a caller gets an empty string on failure, when the response
 * has no entity, and when the body itself is empty.
 */
package unnamed;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpHelper {
    public static String postRequest(String url, String data) {
        
    	String resultData = "";    	

    	try {             
            // Sets connection parameters.
            HttpParams parameters = new BasicHttpParams();
            
            // Both limits are in milliseconds: 60000 allows one minute to connect and one minute
            // of socket inactivity while reading.
            HttpConnectionParams.setConnectionTimeout(parameters, 60000);
            HttpConnectionParams.setSoTimeout(parameters, 60000);
            
            HttpClient client = new DefaultHttpClient(parameters);
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));            
            
            HttpPost post = new HttpPost(url);
            
            HttpEntity  httpEntity = new StringEntity(data, HTTP.UTF_8);
            post.setEntity(httpEntity);
            
            HttpResponse httpResponse = client.execute(post);
            HttpEntity resEntity = httpResponse.getEntity();
            
            if (resEntity != null) {
            	resultData = EntityUtils.toString(resEntity);
                Log.i("HttpsConnection", "responseData: " + resultData);                
            }
                              
        } catch (Exception e) {
            Log.i("HttpsConnection","doRequest: " + e);
        }
    	
    	return resultData;
    	
    }
}
