/*
 * Loads POI hierarchy data over HTTP on AsyncTask background threads and reports the outcome to an
 * IHttpListener. startAllHierarchiesRequest fetches a fixed root document and appends one
 * PoiHierarchy per child element to poiHierarchies. startSubHierarchiesRequest builds a
 * stop-finder query for a given entry, stores that entry in poiHierarchy and refills its
 * sub-hierarchy list. Both parse the body with a DOM builder and record a non-200 status through
 * setReturnCode. In onPostExecute they call onResponseReceived when the result is non-empty and
 * onAborted otherwise; the listener then reads results through the getters and the tag field.
 */
package com.ixvatro.efa.http.poiHierarchy;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class POIHierarchyRequest extends HttpGetRequest implements IHttpListener {

	public static final String REQUEST_TYPE_ALL = "REQUEST_TYPE_ALL";
	public static final String REQUEST_TYPE_SUB = "REQUEST_TYPE_SUB";

	/**
	 * Shared by both tasks; holds the child nodes of the last parsed document.
	 */
	NodeList nodelist;
	/**
	 * Set by the sub request to the entry passed in; that entry's sub-hierarchy list is the sub
	 * request's result.
	 */
	private PoiHierarchy poiHierarchy = new PoiHierarchy();
	/**
	 * Result of the all request; it is not cleared before a new request, so a second call appends
	 * to earlier entries unless an exception cleared them.
	 */
	private ArrayList<PoiHierarchy> poiHierarchies = new ArrayList<PoiHierarchy>();
	public String tag = "";
	protected IHttpListener listener;

	public POIHierarchyRequest(Context context, IHttpListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the trimmed value of the first text or CDATA child, or "" when elem is null, has no
	 * such child, or reading it throws DOMException.
	 */
	public static String getElementValue(Node elem) {
		Node kid;
		String s = "";

		try {
			if (elem != null) {
				if (elem.hasChildNodes()) {
					for (kid = elem.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
						if (kid.getNodeType() == Node.CDATA_SECTION_NODE || kid.getNodeType() == Node.TEXT_NODE) {
							return kid.getNodeValue().trim();
						}
					}
				}
			}
		} catch (DOMException er) {
		}

		return s;
	}

	/**
	 * Reads the first child of the first descendant named sTag: its text content for a
	 * CharacterData node, its node value otherwise, and "" when there is no child. A missing sTag
	 * element makes item(0) null and the call throws.
	 */
	private static String getNode(String sTag, Element eElement) {
		String s = "";
		Node nValue = eElement.getElementsByTagName(sTag).item(0).getChildNodes().item(0);

		if (nValue instanceof CharacterData) {
			CharacterData cd = (CharacterData) nValue;

			s = cd.getTextContent();

		} else if (nValue != null) {
			s = nValue.getNodeValue();
		}

		return s;

	}

	public PoiHierarchy getPoiHierarchy() {
		return poiHierarchy;
	}

	public ArrayList<PoiHierarchy> getPoiHierarchies() {
		return poiHierarchies;
	}

	/**
	 * Implemented empty; results go to the listener field instead.
	 */
	@Override
	public void onAborted(HttpRequest request) {
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
	}

	/**
	 * Sets tag before starting so the listener receiving this instance can tell which kind was
	 * started last; each call starts a new task.
	 */
	public void startAllHierarchiesRequest() {
		tag = REQUEST_TYPE_ALL;

		new DownloadAllHierarchiesXML().execute();
	}

	public void startSubHierarchiesRequest(PoiHierarchy poi) {
		tag = REQUEST_TYPE_SUB;

		new DownloadSubHierarchiesXML().execute(poi);
	}

	private class DownloadAllHierarchiesXML extends AsyncTask<Void, Void, ArrayList<PoiHierarchy>> {

		@Override
		protected ArrayList<PoiHierarchy> doInBackground(Void... xml) {

			try {

				DefaultHttpClient httpClient = new DefaultHttpClient();
				// Connect timeout 4000 ms and socket read timeout 5000 ms; a timeout lands in the
				// generic catch and empties the list.
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 4000);
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);

				HttpGet httpGet = new HttpGet("http://www2.transit.example/efa/xml/src/include/itdPoiHierarchyRootInfos.xml");
				httpGet.addHeader("Content-Type", "text/plain;charset=utf-8");

				HttpResponse httpResponse = httpClient.execute(httpGet);
				int statusCode = httpResponse.getStatusLine().getStatusCode();

				Log.e("KA", "Statis code: " + statusCode);

				if (HttpURLConnection.HTTP_OK == statusCode) {

					HttpEntity r_entity = httpResponse.getEntity();
					// ISO-8859-1 is the fallback charset when the response declares none; the text
					// is then parsed through a string reader.
					String xmlString = EntityUtils.toString(r_entity, "ISO-8859-1");

					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();

					InputSource inStream = new InputSource();
					inStream.setCharacterStream(new StringReader(xmlString));

					Document doc = db.parse(inStream);
					doc.getDocumentElement().normalize();

					// Only the first itdPoiHierarchyRoot element is read; a document without one
					// throws and the list is cleared.
					nodelist = doc.getElementsByTagName("itdPoiHierarchyRoot").item(0).getChildNodes();
					Log.e("KA", "Nodelist is created");

					for (int temp = 0; temp < nodelist.getLength(); temp++) {

						Node nNode = nodelist.item(temp);

						// Skips whitespace text and other non-element children between entries.
						if (nNode.getNodeType() == Node.ELEMENT_NODE) {
							Element eElement = (Element) nNode;

							PoiHierarchy poiHierarchy = new PoiHierarchy();

							poiHierarchy.setPoiID(eElement.getAttribute("poiID"));
							poiHierarchy.setHierarchy(eElement.getAttribute("hierarchy"));
							poiHierarchy.setValue(eElement.getAttribute("value"));
							poiHierarchy.setLocality(eElement.getAttribute("locality"));
							// The name is the value of the entry's first child; getAttribute gives
							// "" for an absent attribute.
							poiHierarchy.setName(nNode.getChildNodes().item(0).getNodeValue());

							poiHierarchies.add(poiHierarchy);
						}
					}
				} else
					setReturnCode(statusCode);

			} catch (DOMException e) {
				// A DOMException keeps the entries already added, while any other exception
				// discards them.
				e.printStackTrace();

			} catch (Exception e) {
				poiHierarchies.clear();
				e.printStackTrace();
			}

			return poiHierarchies;
		}

		@Override
		protected void onPostExecute(ArrayList<PoiHierarchy> args) {
			// Runs on the UI thread; an empty result is reported as onAborted.
			if (args.size() > 0)
				listener.onResponseReceived(POIHierarchyRequest.this);
			else
				listener.onAborted(POIHierarchyRequest.this);
		}
	}

	private class DownloadSubHierarchiesXML extends AsyncTask<PoiHierarchy, Void, ArrayList<PoiHierarchy>> {
		@Override
		protected ArrayList<PoiHierarchy> doInBackground(PoiHierarchy... poiArray) {

			try {
				
				// Replaces the shared poiHierarchy with the requested entry and clears its earlier
				// children, so the result is rebuilt on each call.
				poiHierarchy = poiArray[0];
				poiHierarchy.getSubHierarchies().clear();

				// build url
				String key = ProfileManager.getInstance().getActiveEfaKey();

				// The stop-finder base URL of the active profile's config is preferred, falling
				// back to the general base URL.
				String url = AppConfig.getInstance().EfaConfigs.get(key).StopFinderRequest_BaseUrl;
				if (url == null)
					url = AppConfig.getInstance().EfaConfigs.get(key).BaseUrl;

				if (url.endsWith("/") != true)
					url += "/";

				// With base "b" and value "V" the URL becomes
				// "b/XML_STOPFINDER_REQUEST?language=<lang>&nameHierarchy_sf=V&nameInfo_sf=V&type_sf=poi&placeInfo_sf=-1:-1".
				url += "XML_STOPFINDER_REQUEST?";

				// append language
				url += "language=";
				url += I18n.usedLanguage;
				url += "&";

				url += "nameHierarchy_sf=" + poiHierarchy.getValue();
				url += "&";
				url += "nameInfo_sf=" + poiHierarchy.getValue();
				url += "&";
				url += "type_sf=poi";
				url += "&";
				url += "placeInfo_sf=-1:-1";

				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 4000);
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);

				HttpGet httpGet = new HttpGet(url);
				httpGet.addHeader("Accept", "application/xml");

				HttpResponse httpResponse = httpClient.execute(httpGet);
				int statusCode = httpResponse.getStatusLine().getStatusCode();

				Log.e("KA", "Statis code: " + statusCode);

				if (HttpURLConnection.HTTP_OK == statusCode) {

					HttpEntity r_entity = httpResponse.getEntity();
					String xmlString = EntityUtils.toString(r_entity, "ISO-8859-1");

					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();

					InputSource inStream = new InputSource();
					inStream.setCharacterStream(new StringReader(xmlString));

					Document doc = db.parse(inStream);
					doc.getDocumentElement().normalize();

					// Entries are the children of the last child of the first sf element; the
					// child count is taken first to index that last child.
					int length = doc.getElementsByTagName("sf").item(0).getChildNodes().getLength();
					nodelist = doc.getElementsByTagName("sf").item(0).getChildNodes().item(length - 1).getChildNodes();
					Log.e("KA", "Nodelist is created");

					for (int temp = 0; temp < nodelist.getLength(); temp++) {

						Node nNode = nodelist.item(temp);

						if (nNode.getNodeType() == Node.ELEMENT_NODE) {
							Element eElement = (Element) nNode;

							PoiHierarchy poiHierarchy = new PoiHierarchy();

							poiHierarchy.setName(getNode("n", eElement));
							// Hierarchy ids get a "poiHierarchy:" prefix, so "12" is stored as
							// "poiHierarchy:12".
							poiHierarchy.setHierarchy("poiHierarchy:" + getNode("hierarchy", eElement));

							// The local poiHierarchy shadows the field, so the field is named
							// explicitly to add to the requested entry.
							POIHierarchyRequest.this.poiHierarchy.getSubHierarchies().add(poiHierarchy);
						}
					}
				} else
					setReturnCode(statusCode);

			} catch (DOMException e) {
				e.printStackTrace();

			} catch (Exception e) {
				// Any non-DOM failure, including a missing sf, n or hierarchy element, leaves the
				// entry with no children.
				poiHierarchy.getSubHierarchies().clear();
				e.printStackTrace();
			}

			// Returns a copy, so onPostExecute judges success by the size at completion.
			return new ArrayList<PoiHierarchy>(poiHierarchy.getSubHierarchies());
		}

		@Override
		protected void onPostExecute(ArrayList<PoiHierarchy> args) {
			if (args.size() > 0)
				listener.onResponseReceived(POIHierarchyRequest.this);
			else
				listener.onAborted(POIHierarchyRequest.this);
		}
	}

	/**
	 * Callback pair carrying the request and, on success, the parsed hierarchy list.
	 */
	public interface PoiHierarchyRequestListener {
		public void onSuccessFromPointsCMS(POIHierarchyRequest pointsCMSRequest, ArrayList<PoiHierarchy> poiHierarchies);

		public void onErrorFromPointsCMS(POIHierarchyRequest pointsCMSRequest);
	}

}
