/*
 * Writes an ElevationData out as an XML element tree: a dl root holding a ur element with the
 * image URL and an attrs list of attr entries, each with an n name and a v value. This is the
 * layout the response handler reads below an efa root. It uses the same keys as
 * ElevationData.toAttributes, except SmallElevationFile, which is not written.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.xml.serializer.XmlElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ElevationResponseCreator
{
	private ElevationData data = null;
	
	public ElevationResponseCreator(ElevationData data)
	{
		this.data = data;
	}
	private static final String TAG_NAME = "n";
	private static final String TAG_VALUE = "v";
	private final String TAG_ATTRIBUTES = "attrs";
	private final String TAG_ATTRIBUTE = "attr";
	
	/**
	 * Emits one attr per map entry in the map's iteration order, which for a HashMap is not fixed;
	 * an empty map gives an empty attrs element.
	 */
	protected XmlElement getGenericAttributes(Map<String, String> attributes)
	{
		XmlElement retVal;
		XmlElement attribute;
		XmlElement name;
		XmlElement value;
		
	
		retVal = new XmlElement(TAG_ATTRIBUTES);
		Iterator<String> iter = attributes.keySet().iterator();
		
		while (iter.hasNext())
		{
			attribute = new XmlElement(TAG_ATTRIBUTE);
			String key = iter.next();
			String val = attributes.get(key);
			
			name = new XmlElement(TAG_NAME);
			name.setContent(key);
			attribute.addChild(name);
			
			value = new XmlElement(TAG_VALUE);
			value.setContent(val);
			attribute.addChild(value);
			retVal.addChild(attribute);
		}
		
		return retVal;
	}
	
	public XmlElement toXml()
	{
		XmlElement root = new XmlElement("dl");
		XmlElement ur = new XmlElement("ur");
		ur.setContent(data.getElevationUrl());
		root.addChild(ur);		
		
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("pixelWidth", ""+data.pixelWidth);
		map.put("pixelHeight", ""+data.pixelHeight);
		map.put("Length", ""+data.length);
		map.put("TotalUpwardMeters", ""+data.totalUpwardMeters);
		map.put("TotalDownwardMeters", ""+data.totalDownwardMeters);
		map.put("MaxHeightMeters", ""+data.maxHeightMeters);
		map.put("MinHeightMeters", ""+data.minHeightMeters);
		map.put("MaxInclinePercent", ""+data.maxInclinePercent);
		map.put("MaxDeclinePercent", ""+data.maxDeclinePercent);
		map.put("OrigHeightMeter", ""+data.origHeightMeter);
		map.put("DestHeightMeter", ""+data.destHeightMeter);
		map.put("TotalInclineMeter", ""+data.totalInclineMeter);
		map.put("TotalDeclineMeters", ""+data.totalDeclineMeters);
		// Stored as is, without string concatenation, so a null value stays null instead of
		// becoming the text "null".
		map.put("AddYAxisImage", data.ddYAxisImage);
		
		final XmlElement attrs = this.getGenericAttributes(map);
		root.addChild(attrs);		
		return root;
	}
}
