/*
 * Turns the XML answer to a coordinate request into Odv objects in a list shared with the caller.
 * SAX callbacks keep the current element path in xPath: startElement appends a segment, endElement
 * removes it, and the text in between collects in innerText. A new Odv is made when a
 * /efa/ci/pis/pi element starts. Its child elements fill it as they end, and when the pi element
 * closes, fillOdvInformation adds a type-specific icon and description. The point is then appended
 * to the list and both listeners are told. After abort(), every callback does nothing, so the rest
 * of the document is skipped.
 */
package com.ixvatro.efa.http.coord;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CoordResponseHandler extends DefaultHandler{
	/**
	 * True from construction until abort(). All SAX callbacks check it first.
	 */
	private boolean active;
	private final ArrayList<Odv> possibleMatches;
	private Odv currentOdv;
	/**
	 * Reset to "" at every element start, so when an element with no children ends, this holds
	 * exactly its text.
	 */
	private String innerText;
	private final LiveUpdateListener listener;
	private LiveUpdateListener liveListener;
	/**
	 * Read from the request section and stamped on each point when its coordinates arrive. It
	 * stays null if that section comes after the points.
	 */
	private String mapName;
	private String currentAttribute;
	/**
	 * Slash-separated local element names from the root, for example /efa/ci/pis/pi/de.
	 */
	private String xPath = "";
	private final Context context;

	public CoordResponseHandler(ArrayList<Odv> possibleMatches, LiveUpdateListener listener, Context context)
	{
		super();
		this.active = true;
		this.liveListener = null;
		this.mapName = null;
		this.possibleMatches = possibleMatches;
		this.listener = listener;
		this.context = context;
	}
	
	public void abort()
	{
		this.active = false;
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (active)
		{
			super.characters(ch, start, length);
            // The parser may deliver one element's text in several chunks, so chunks are joined
            // rather than replaced.
            innerText += new String(ch , start, length);
		}
	}
	
	public void endDocument() throws SAXException
	{
		if (active)
		{
			Log.d("Xml Parsing", "Finished Xml parsing for COORD");
			super.endDocument();
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (active)
		{
			super.endElement(uri, localName, qName);
			
			// Checked before the currentOdv test because this element lies outside any point.
			if (xPath.equals("/efa/ci/request/c/mapName"))
			{
				mapName = innerText;
			}
			else if (currentOdv != null)
			{
				if(xPath.equals("/efa/ci/pis/pi/de"))
				{
					if (innerText != null)
						innerText = innerText.replaceAll("\\$XINT\\$", "(x)");
					currentOdv.setName(innerText);
				}
				else if(xPath.equals("/efa/ci/pis/pi/ty"))
					currentOdv.setType(innerText.toLowerCase());
				else if(xPath.equals("/efa/ci/pis/pi/id"))
				{
					// there can be the normal global id, or an extended id including
					// branch-id|area-id|divaPlatform (for branches of a stop)
	
					if (innerText.contains("|"))
					{
						String[] idSections = innerText.split("\\|");
						// An extended id looks like "branch|area|platform": the first section
						// becomes the id. Missing area or platform sections are left unset.
						currentOdv.setID(idSections[0]);
	
						if (idSections.length > 1)
							currentOdv.getAdditionalStopInformation().area = idSections[1];
						if (idSections.length > 2)
							currentOdv.getAdditionalStopInformation().divaPlatform = idSections[2];
					}
					else
						currentOdv.setID(innerText);
				}
				else if(xPath.equals("/efa/ci/pis/pi/locality"))
					currentOdv.setPlaceName(innerText);
				else if(xPath.equals("/efa/ci/pis/pi/omc"))
					currentOdv.setOmc(Integer.parseInt(innerText));
				else if(xPath.equals("/efa/ci/pis/pi/c"))
				{
					// The text is "x,y". For example, "12.5,48.1" gives x=12.5 and y=48.1.
					String[] coords = innerText.split(",");
					double x = Double.parseDouble(coords[0]);
					double y = Double.parseDouble(coords[1]);
					currentOdv.setCoords(x,y);
					currentOdv.setMapName(mapName);
				}
				else if(xPath.equals("/efa/ci/pis/pi/attrs/attr/n"))
					currentAttribute = innerText;
				else if(xPath.equals("/efa/ci/pis/pi/attrs/attr/v"))
				{
					// There can be different attributes, one of which is "POI_HIERARCHY".
					// In this case there can be additional information like:
					// POI_HIERARCHY_0 => culture-situation 
					// POI_HIERARCHY_KEY => cultural_interest.culture_situation.cinemas_theatres 
					// Repeated POI_HIERARCHY_KEY values are joined with "-.-".
					if (currentAttribute.equalsIgnoreCase("POI_HIERARCHY_KEY") &&
						currentOdv.getAttributes() != null &&
						currentOdv.getAttributes().containsKey(currentAttribute))
					{
						// Two keys "a.b" and "c.d" become "a.b-.-c.d".
						String hierarchies = currentOdv.getAttributes().get(currentAttribute);
						hierarchies += "-.-" + innerText;
						currentOdv.getAttributes().put(currentAttribute, hierarchies);
					}
					else
					{
						currentOdv.getAttributes().put(currentAttribute, innerText);
					}
				}
				else if(xPath.equals("/efa/ci/pis/pi/addname"))
					currentOdv.setAdditionalName(innerText);
				else if(currentOdv.getType().equals("call_a_bike") && xPath.equals("/efa/ci/pis/pi/layer"))
					currentOdv.addTag(innerText);
				else if(xPath.equals("/efa/ci/pis/pi"))
				{	
					// At the point's end tag: fill in derived data, append the point, then pass
					// this handler to the listener and the point itself to the live listener.
					fillOdvInformation(currentOdv);
					possibleMatches.add(currentOdv);
					
					if (listener != null)
						listener.onContentUpdate(null, this);
					if (getLiveListener() != null)
						liveListener.onContentUpdate(null, currentOdv);
				}
			}
			
			// Removes the last segment, for example turning /efa/ci/pis/pi/de into /efa/ci/pis/pi.
			StringBuilder sb = new StringBuilder(xPath);
			sb.delete(xPath.lastIndexOf("/"), xPath.length());
			xPath = sb.toString();
		}
	}
	
	protected void fillOdvInformation(Odv odv)
	{
		if (currentOdv.getType().startsWith("poi"))
		{
			String desc = "";
			
			String cat = null;
			int level = -1;
			if (currentOdv.getAttributes() != null)
			{
				// Finds the deepest numeric hierarchy level. Keys POI_HIERARCHY_0, POI_HIERARCHY_1
				// and POI_HIERARCHY_KEY give level 1, because "KEY" fails to parse and is skipped.
				for (Map.Entry<String, String> entry : currentOdv.getAttributes().entrySet())
				{
					if (entry.getKey().startsWith("POI_HIERARCHY_"))
					{
						int idx = entry.getKey().lastIndexOf("_");
						String levelString = entry.getKey().substring(idx + 1, entry.getKey().length());
						try
						{
							final int levelInt = Integer.parseInt(levelString);
							
							if (levelInt > level)
								level = levelInt; 
						}
						catch (NumberFormatException ex)
						{
							// do nothing
						}
					}
				}
				
				if (level > -1)
					cat = currentOdv.getAttributes().get("POI_HIERARCHY_" + String.valueOf(level)) + "\n";
			}
			
			boolean hasHierarchyIcon = false;
			// Walks from the deepest level down to 0, turning each category into a resource name.
			// For example, "Culture / Theatre" becomes "culture_/_theatre", then
			// "culture__theatre", then "culture_theatre". The bitmap "map_type_poi" is tried
			// first, and poi_<name> only if that is missing. The first icon found ends the search.
			for (int i = level; i >= 0; i--)
			{
				if (currentOdv.getAttributes().containsKey("POI_HIERARCHY_" + i))
				{
					String myCat = currentOdv.getAttributes().get("POI_HIERARCHY_" + i);
					myCat = myCat.toLowerCase().replaceAll(" ", "_").replaceAll("/", "").replaceAll("ü", "ue").replaceAll("ä", "ae").replaceAll("ö", "oe").replaceAll("__", "_").replaceAll("&", "_");

					Bitmap icon = ImageHelper.getBitmap(context, "map_type_poi");
					if (icon == null)
						icon = ImageHelper.getBitmap(context, "poi_" + myCat);
					
					if (icon != null)
					{
						currentOdv.setIcon(icon);
						hasHierarchyIcon = true;
						break;
					}
				}
			}
			
			// In addition to POI_HIERARCHY_x also POI_HIERARCHY_KEY can be set.
			// This attribute contains the complete key, e.g.
			// POI_HIERARCHY_KEY = culture_theatre.culture.cinema
			if (currentOdv.getAttributes().containsKey("POI_HIERARCHY_KEY"))
			{
				// Each joined key is tried in order the same way. An icon found here replaces one
				// found from the levels.
				String[] hierarchies = currentOdv.getAttributes().get("POI_HIERARCHY_KEY").split("-.-");
				for (String hierarchy : hierarchies)
				{
					Bitmap icon = ImageHelper.getBitmap(context, "map_type_poi");
					if (icon == null)
						icon = ImageHelper.getBitmap(context, "poi_" + hierarchy.toLowerCase());
							
					if (icon != null)
					{
						currentOdv.setIcon(icon);
						hasHierarchyIcon = true;
						break;
					}
				}
			}
			
			// set the description property
			if (cat != null && !AppConfig.getInstance().Odv_SuppressCategoryInDescription)
				desc += cat;
			
			if (currentOdv.getAttributes().containsKey("POI_ADDRESS"))
				desc += currentOdv.getAttributes().get("POI_ADDRESS");
			
			// this will only be done if no HIERARCHY icon was found
			if (currentOdv.getAttributes().containsKey("POI_DRAW_CLASS") && context != null && !hasHierarchyIcon)
			{
				String drawClass = currentOdv.getAttributes().get("POI_DRAW_CLASS").toLowerCase();
				Bitmap icon = ImageHelper.getBitmap(context, "map_type_poi");
					if (icon == null)
						icon = ImageHelper.getBitmap(context, "poi_" + drawClass);
					
					if (icon != null)
						currentOdv.setIcon(icon);
			}
			
			if (currentOdv.getAttributes().containsKey("POI_LINK") && AppConfig.getInstance().Odv_ShowPoiLinksInDescription)
			{
				// currently we do not read the description from a URL
				String del = "";
				// The link text goes on its own line when the description already has text.
				if (desc.length() > 0)
					del = "\n";
				desc += del + I18n.get("AdditionalInformation");
			}
				
			
			odv.setDescription(desc);
		}
		else if (currentOdv.getType().equals("stop"))
		{
			if (currentOdv.getAttributes().containsKey("STOP_MAJOR_MEANS"))
			{
				try
				{
					// A non-numeric value is printed and the major means is left unset.
					int mot = Integer.parseInt(currentOdv.getAttributes().get("STOP_MAJOR_MEANS"));
					
					currentOdv.setMajorMot(mot);
				} catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if (currentOdv.getType().equals("call_a_bike"))
		{
			// Joins name and additional name with "/" when an additional name exists.
			if (currentOdv.getAdditionalName() != null)
				currentOdv.setName(currentOdv.getName() + "/" + currentOdv.getAdditionalName());
			else
				currentOdv.setName(currentOdv.getName());

			// The description has two lines: available bikes, then free slots.
			String desc = I18n.get("CallABike.AvailableBikes") + " " + currentOdv.getAttributes().get("CAB_AVAILABLE_BIKES") + "\n";
			desc += I18n.get("CallABike.FreeSlots") + " " + currentOdv.getAttributes().get("CAB_FREE_SLOTS");
			currentOdv.setDescription(desc);
		}
		else if (currentOdv.getType().equals("call_a_bike"))
			currentOdv.addTag("");
		else if (currentOdv.getType().equalsIgnoreCase("JCDecaux-Dublin"))
		{
			// Both counts default to 0 when their attribute is missing. Each count is preceded by
			// one of three colour codes, chosen for 0, for 1–2 and for 3 or more. Non-numeric
			// values throw NumberFormatException.
			int freeVehicles = 0;
			
			if (currentOdv.getAttributes().containsKey("FreeVehicles"))
				freeVehicles = Integer.parseInt(currentOdv.getAttributes().get("FreeVehicles"));
			
			String desc = freeVehicles == 0 ? "#ff0000" : freeVehicles <= 2 ? "#ffbc2c" : "#00b64e";
			
			desc += freeVehicles + " " + I18n.get("JCDecaux-Dublin.FreeVehicles");
			desc += "\n";
			
			int emptySlots = 0;
			
			if (currentOdv.getAttributes().containsKey("EmptySlots"))
				emptySlots = Integer.parseInt(currentOdv.getAttributes().get("EmptySlots"));
			
			desc += emptySlots == 0 ? "#ff0000" : emptySlots <= 2 ? "#ffbc2c" : "#00b64e";
			
			desc += emptySlots + " " + I18n.get("JCDecaux-Dublin.EmptySlots");
			
			currentOdv.setDescription(desc);
		}
	}

	protected LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	public boolean isActive() {
		return active;
	}

	protected void setLiveListener(LiveUpdateListener liveListener)
	{
		this.liveListener = liveListener;
	}

	public void startDocument() throws SAXException
	{
		if (active)
		{
			super.startDocument();
			// Clears the shared list so matches from an earlier parse into it are dropped.
			possibleMatches.clear();
            Log.d("Xml Parsing", "Starting Xml parsing for COORD");
		}
	}

	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		if (active)
		{
			super.startElement(uri, localName, name, attributes);
	
			innerText = "";
			xPath += "/" + localName; 
			
			// Every pi element starts a fresh point. Child elements that end before this never
			// touch a point.
			if (xPath.equals("/efa/ci/pis/pi"))
				currentOdv = new Odv();
		}
	}
}
