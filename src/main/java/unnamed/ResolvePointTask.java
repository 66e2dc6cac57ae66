/*
 * Sends a waypoint entered by the user to the server process generic.ResolvePointProzess and
 * collects the matching candidate points. doInBackground builds the request XML from the point,
 * organisation and system IDs; for purchases it also adds area and qualification from the current
 * ticket selection. It then parses the element children of each resolvePointResponse into Waypoint
 * objects with an optional GPS location. onPostExecute passes the list to the callback on the UI
 * thread, but only when it is non-empty. The results field links background parsing to that
 * delivery.
 */
package unnamed;

import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Hilfsklasse zur Aufloesung eines Punktes ueber den Server (generic.ResolvePointProzess).
 */
public class ResolvePointTask extends AsyncTask {
	private ListCallback listener = null;
	private ServiceRequest request;
	private boolean isPurchase = false;
	private Waypoint point;
	private int orgId;
	private int systemId;
	/**
	 * Starts empty and is replaced for each resolvePointResponse found, so an error or a missing
	 * response leaves it empty and no callback fires.
	 */
	private Vector<Waypoint> results = new Vector<Waypoint>();


	public ResolvePointTask(ListCallback listener,
							boolean isPurchaseItem, Waypoint pointItem, int orgIdItem, int systemIdItem) {
		this.listener = listener;
		request = null;
		isPurchase = isPurchaseItem;
		point = pointItem;
		orgId = orgIdItem;
		systemId = systemIdItem;
	}
	
	private String buildRequestXml() {
		String result = "";
		
		result += new XmlElement("orgPv", Integer.toString(point.getPv())).toString();
		result += new XmlElement("orgId", Integer.toString(orgId)).toString();
		result += new XmlElement("resultType", "String").toString();
		result += new XmlElement("systemId", Integer.toString(systemId)).toString();
		
		// The text "purchase" or "info" matches the numeric processType 1 or 2 given to each
		// parsed Waypoint.
		if (isPurchase) {
			result += "<processType>purchase</processType>";
		} else {
			result += "<processType>info</processType>";
		}
		result += "<pointInfo type=\"" + point.getTyp() + "\">";
		// Place and point texts are escaped with XmlUtil.escape before being inserted into the
		// element content.
		result += "<field1>" + XmlUtil.escape(point.getOrt()) + "</field1>";
		result += "<field2>" + XmlUtil.escape(point.getPoint()) + "</field2>";
		result += "</pointInfo>";
		
		if (isPurchase)
		{
			// Parameter 1 AREA
			TicketParams tsel = FragmentRouter.getTicketSelection();
			
			if (tsel.paramSet[1] == true)
			{
				// Sent only when the selection marks parameter 1 as set; the value is
				// GlobalUtils.log2 of that parameter's bit mask plus one.
				result += "<area>" + (GlobalUtils.log2(tsel.getParamBits(1)) + 1) + "</area>";
			}
			
			// Parameter 5 QUAL
			if (tsel.paramSet[5] == true)
			{
				result += "<qual>" + (GlobalUtils.log2(tsel.getParamBits(5)) + 1) + "</qual>";
				
			}
		}

		return result;
	}

	private void parseChildren(Node root) {
		// Only element nodes become points, so whitespace text between them is skipped.
		NodeList childs = root.getChildNodes();
		
		for (int i=0; i<childs.getLength(); i++) {
			Node node = childs.item(i);
			
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				parsePointNode(node);
			}
		}
	}
	
	private void parsePointNode(Node root) {
		NodeList childs = root.getChildNodes();
		// Values missing from the node stay empty, type stays 0 and location stays null.
		String field1="", field2="", id="", pointId="";
		int type=0;
		Location location = null;
		
		for (int i=0; i<childs.getLength(); i++) {
			NamedNodeMap map = root.getAttributes();
			if (map != null) {
				// The type comes from the point node's own "type" attribute; parseInt throws on a
				// non-numeric value.
				type = map.getNamedItem("type") == null ? 0 : Integer.parseInt(map.getNamedItem("type").getNodeValue());
			}
			Node node = childs.item(i);
						
			if (node.getNodeName().compareTo("field1") == 0) {
				field1 = XmlUtil.getText(node);
			} else if (node.getNodeName().compareTo("field2") == 0) {
				field2 = XmlUtil.getText(node);
			} else if (node.getNodeName().compareTo("id") == 0) {
				id = XmlUtil.getText(node);
			} else if (node.getNodeName().compareTo("referenceId") == 0) {
				pointId = XmlUtil.getText(node);
			} else if (node.getNodeName().compareTo("loc") == 0) {
				// Inside "loc", only the "gps" child sets coordinates; "lat", "long" and "alt" are
				// optional and parsed with Double.parseDouble.
				NodeList subChilds = node.getChildNodes();
			
				for (int j=0; j<subChilds.getLength(); j++) {
					Node sub = subChilds.item(j);
					
					if (sub.getNodeName().compareTo("gps") == 0) {
						NodeList gpsChilds = sub.getChildNodes();
						location = new Location(LocationManager.NETWORK_PROVIDER);
						
						for (int k = 0; k < gpsChilds.getLength(); k++) {
							Node latOrLong = gpsChilds.item(k);
							if (latOrLong.getNodeName().compareTo("lat") == 0) {
								location.setLatitude(Double.parseDouble(XmlUtil.getText(latOrLong)));
							}
							if (latOrLong.getNodeName().compareTo("long") == 0) {
								location.setLongitude(Double.parseDouble(XmlUtil.getText(latOrLong)));
							}
							if (latOrLong.getNodeName().compareTo("alt") == 0) {
								location.setAltitude(Double.parseDouble(XmlUtil.getText(latOrLong)));
							}
						}
				
						
					} else if (sub.getNodeName().compareTo("distance") == 0) {
						XmlUtil.getText(node);
					}
				}
			}
		}
		
		// The PV id comes from JourneySearch, not from the requested point, and -1L is passed as a
		// fixed argument.
		int pv = JourneySearch.getPvId();
		int processType = this.isPurchase ? 1 : 2;
		Waypoint tmp = new Waypoint(pv, field1, field2, -1L, type, id, pointId, processType);
		tmp.setLocation(location);
		results.add(tmp);
	}

	protected Void resolvePoints(String... params) {
		Log.i(this.getClass().getName(), "doInBackground...");
		// The request is sent over a secure connection, with "resolvePoint" as its third argument.
		this.request = new ServiceRequest("generic.ResolvePointProzess", this.buildRequestXml(), "resolvePoint", null, null, true);
		Element response = XmlServiceClient.sendRequest(request);
		
		if (response != null) {
			Log.i(this.getClass().getName(), "response: " + response.toString());
			
			String errorStatus = response.getAttribute("error");
			// DOM getAttribute returns an empty string for a missing attribute, so only a
			// non-empty "error" value counts as failure.
			if ((errorStatus!=null) && (errorStatus.length()>0)){
				Log.e(this.getClass().getName(), "error: " + response.toString());
			} else {
			
				// The expected structure is response, then its first child, then items whose first
				// child may be a resolvePointResponse.
				NodeList resultNodes = response.getFirstChild().getChildNodes();
				for (int i=0; i<resultNodes.getLength(); i++) {
					Node tmp = resultNodes.item(i);
					Node nextNode = tmp.getFirstChild();
					
					if (nextNode.getNodeName().equals("resolvePointResponse")) {
						// Resetting here means that if several resolvePointResponse nodes arrive,
						// only the points of the last one remain.
						results = new Vector<Waypoint>();
						parseChildren(nextNode);
					}
				}	
			}

		}
		
		return null;
	}
	
	protected void deliverResults(Void v) {
		Log.i(this.getClass().getName(), "onPostExecute...");
		
		// Empty results, server errors and a null response all end without a callback.
		if (listener != null && results.size()>0)
			listener.onListReceived(results);
	}

	@Override
	protected Object doInBackground(Object... strings) {
		return this.resolvePoints((String[]) strings);
	}
	
	@Override
	protected void onPostExecute(Object voids) {
		this.deliverResults((Void) voids);
	}

}
