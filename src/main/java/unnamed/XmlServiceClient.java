/*
 * Posts a prepared ServiceRequest to the portal URL and parses the reply into a DOM element. One
 * request can be attempted up to three times. An empty reply body, a missing entity, repeated I/O
 * failure, or any other exception is replaced by a generated error response that carries the
 * localized timeout message. Callers therefore receive an XML element in those cases, but after
 * only a single I/O failure followed by success the parsed reply is returned as normal.
 */
package unnamed;

import android.util.Log;

import de.norlalin.htd.android.lib.R;

import java.io.IOException;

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
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

/**
 * An "HTTP POST"-Client to the backend.
 */
public class XmlServiceClient {

	/**
	 * True only when the portal URL starts with the fixed production prefix.
	 */
	public static boolean isMainServer() {

		return FragmentRouter.getPortalUrl().startsWith("https://www.ticketportal.example");
	}

	/**
	 * Sends a request to the server.
	 */
	public static Element sendRequest(ServiceRequest serviceRequest) {

		int maxTries = 3;
		int tryNo = 0;
		Element response = null;
		// Synthetic reply with error="1", so callers handle a failure the same way as a
		// server-reported error.
		String defaultResponse = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>" + FragmentRouter.getContext().getString(R.string.msg_Timeout) + "</error></mserviceResponse>";

		do {
			try {
				HttpParams httpParameters = new BasicHttpParams();
				// The connection timeout is 30 seconds and the read timeout is 45 seconds, both in
				// milliseconds.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
				HttpConnectionParams.setSoTimeout(httpParameters, 45000);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
				HttpPost httpPost = new HttpPost(FragmentRouter.getPortalUrl());

				StringEntity stringEntity = new StringEntity(serviceRequest.getSignedRequest(), "UTF-8");
				httpPost.setEntity(stringEntity);

				HttpResponse httpResponse = httpclient.execute(httpPost);
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					String responseData = EntityUtils.toString(entity);
					Log.i("HttpsConnection", "responseData: " + responseData);
					if (responseData.length() == 0) {
						Log.i("HttpsConnection", "no response Data - change to default: " + responseData);
						responseData = defaultResponse;
					}
					response = XmlParser.parse(responseData);
					// Any value of at least maxTries ends the loop, so a received reply is never
					// requested again.
					tryNo = 27;
				} else {
					tryNo++;
					response = XmlParser.parse(defaultResponse);
				}

			} catch (IOException e) {
				Log.e("HttpsConnection", e.toString());
				e.printStackTrace();
				tryNo++;

				// The first I/O failure leaves the response unset and retries; the second and
				// third set the default response, so three failed attempts return it.
				if (tryNo >= 2) {
					response = XmlParser.parse(defaultResponse);
				}
			} catch (Exception e) {
				for (int i = 0; i < e.getStackTrace().length; i++)
					Log.e("#", e.getStackTrace()[i].toString());
				Log.e("", "Nay, did not work");
				// Exceptions other than I/O are not retried; the default error response is
				// returned at once.
				return XmlParser.parse(defaultResponse);
			}

		} while (tryNo < maxTries);

		return (response);
	}
}
