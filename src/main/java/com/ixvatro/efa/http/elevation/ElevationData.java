/*
 * Holds the summary of one elevation profile (pixel size, length, height extremes, climbs,
 * descents and grade limits) together with two image URLs and two bitmaps, and is Serializable so
 * an instance can be stored or passed whole. toAttributes turns the plain values into a flat
 * string map under fixed keys, and fillFromAttributes reads the same keys back, so the key names
 * in both methods must stay in step. The response handler fills an instance through
 * fillFromAttributes and setElevationUrl, while the response creator reads the package-private
 * fields directly. Bitmaps sit inside SerializableBitmap wrappers because an Android Bitmap is not
 * Serializable itself.
 */
package com.ixvatro.efa.http.elevation;

import android.graphics.Bitmap;

import com.ixvatro.common.ui.SerializableBitmap;
import com.ixvatro.common.util.AppConfig;

import java.io.Serializable;
import java.util.HashMap;

public class ElevationData implements Serializable
{
	/**
	 * Fixed version id for Java serialization; changing it makes instances serialized earlier
	 * unreadable.
	 */
	private static final long serialVersionUID = 4847363403097189462L;
	
	/**
	 * Address of the full profile image; it is set only through setElevationUrl and is not part of
	 * the attribute map.
	 */
	String elevationUrl = null;
	/**
	 * Fields have package access so ElevationResponseCreator in this package can read them without
	 * the getters.
	 */
	int pixelWidth;
	int pixelHeight;
	double length;
	/**
	 * Starts at Double.MAX_VALUE rather than 0 when the configuration flag checked in the
	 * constructor is on, until a parsed value overwrites it.
	 */
	double totalUpwardMeters;
	double totalDownwardMeters;
	double maxHeightMeters;
	double minHeightMeters;
	double maxInclinePercent;
	double maxDeclinePercent;
	double origHeightMeter;
	double destHeightMeter;
	double totalInclineMeter;
	double totalDeclineMeters;
	/**
	 * Carried under the key AddYAxisImage in the attribute map, not under its own field name.
	 */
	String ddYAxisImage;
	/**
	 * Carried under the key SmallElevationFile in the attribute map.
	 */
	String smallElevationUrl;
	
	/**
	 * Wrappers are created lazily by the bitmap setters; null here means no bitmap has been set
	 * yet.
	 */
	private SerializableBitmap elevationImage = null;
	private SerializableBitmap elevationAxis = null;
		
	/**
	 * Each value becomes text by string concatenation, so numbers use Java's default form: a width
	 * of 345 becomes "345" and a length of 1234.5 becomes "1234.5". The image URL and the bitmaps
	 * are not included, and a null string field becomes the text "null".
	 */
	public HashMap<String, String> toAttributes()
	{
		HashMap<String, String> attributes = new HashMap<String, String>();
		attributes.put("pixelWidth", ""+this.getPixelWidth());
		attributes.put("pixelHeight", ""+this.getPixelHeight());
		attributes.put("Length", ""+this.getLength());
		attributes.put("TotalUpwardMeters", ""+this.getTotalUpwardMeters());
		attributes.put("TotalDownwardMeters", ""+this.getTotalDownwardMeters());
		attributes.put("MaxHeightMeters", ""+this.getMaxHeightMeters());
		attributes.put("MinHeightMeters", ""+this.getMinHeightMeters());
		attributes.put("MaxInclinePercent", ""+this.getMaxInclinePercent());
		attributes.put("MaxDeclinePercent", ""+this.getMaxDeclinePercent());
		attributes.put("OrigHeightMeter", ""+this.getOrigHeightMeter());
		attributes.put("DestHeightMeter", ""+this.getDestHeightMeter());
		attributes.put("TotalInclineMeter", ""+this.getTotalInclineMeter());
		attributes.put("TotalDeclineMeters", ""+this.getTotalDeclineMeters());
		attributes.put("AddYAxisImage", ""+this.getDdYAxisImage());
		attributes.put("SmallElevationFile", ""+this.getSmallElevationUrl());
		
		return attributes;
	}
	
	/**
	 * Only keys that are present with non-empty text overwrite a field; missing or empty keys keep
	 * the current value, including the constructor's default for upward meters. Numbers go through
	 * Integer.parseInt and Double.parseDouble, so text such as "12.5" for pixelWidth throws
	 * NumberFormatException and stops the fill part-way, with the fields before it already set. A
	 * null map changes nothing.
	 */
	public void fillFromAttributes(HashMap<String, String> attributes)
	{
		if (attributes != null)
		{
			if (((attributes.containsKey("pixelWidth"))&&(attributes.get("pixelWidth").length()>0))) this.setPixelWidth(Integer.parseInt(attributes.get("pixelWidth")));
			if (((attributes.containsKey("pixelHeight"))&&(attributes.get("pixelHeight").length()>0))) this.setPixelHeight(Integer.parseInt(attributes.get("pixelHeight")));
			if (((attributes.containsKey("Length"))&&(attributes.get("Length").length()>0))) this.setLength(Double.parseDouble(attributes.get("Length")));
			if (((attributes.containsKey("TotalUpwardMeters"))&&(attributes.get("TotalUpwardMeters").length()>0))) this.setTotalUpwardMeters(Double.parseDouble(attributes.get("TotalUpwardMeters")));
			if (((attributes.containsKey("TotalDownwardMeters"))&&(attributes.get("TotalDownwardMeters").length()>0))) this.setTotalDownwardMeters(Double.parseDouble(attributes.get("TotalDownwardMeters")));
			if (((attributes.containsKey("MaxHeightMeters"))&&(attributes.get("MaxHeightMeters").length()>0))) this.setMaxHeightMeters(Double.parseDouble(attributes.get("MaxHeightMeters")));
			if (((attributes.containsKey("MinHeightMeters"))&&(attributes.get("MinHeightMeters").length()>0))) this.setMinHeightMeters(Double.parseDouble(attributes.get("MinHeightMeters")));
			if (((attributes.containsKey("MaxInclinePercent"))&&(attributes.get("MaxInclinePercent").length()>0))) this.setMaxInclinePercent(Double.parseDouble(attributes.get("MaxInclinePercent")));
			if (((attributes.containsKey("MaxDeclinePercent"))&&(attributes.get("MaxDeclinePercent").length()>0))) this.setMaxDeclinePercent(Double.parseDouble(attributes.get("MaxDeclinePercent")));
			if (((attributes.containsKey("OrigHeightMeter"))&&(attributes.get("OrigHeightMeter").length()>0))) this.setOrigHeightMeter(Double.parseDouble(attributes.get("OrigHeightMeter")));
			if (((attributes.containsKey("DestHeightMeter"))&&(attributes.get("DestHeightMeter").length()>0))) this.setDestHeightMeter(Double.parseDouble(attributes.get("DestHeightMeter")));
			if (((attributes.containsKey("TotalInclineMeter"))&&(attributes.get("TotalInclineMeter").length()>0))) this.setTotalInclineMeter(Double.parseDouble(attributes.get("TotalInclineMeter")));
			if (((attributes.containsKey("TotalDeclineMeters"))&&(attributes.get("TotalDeclineMeters").length()>0))) this.setTotalDeclineMeters(Double.parseDouble(attributes.get("TotalDeclineMeters")));
			// The two text values are copied as given, without parsing.
			if (((attributes.containsKey("AddYAxisImage"))&&(attributes.get("AddYAxisImage").length()>0))) this.setDdYAxisImage(attributes.get("AddYAxisImage"));
			if (((attributes.containsKey("SmallElevationFile"))&&(attributes.get("SmallElevationFile").length()>0))) this.setSmallElevationUrl(attributes.get("SmallElevationFile"));
		}
	}
	
	/**
	 * With CyclePaths_TreatZeroUpwardsMetersAsMaxElevation on, a new instance reports the largest
	 * double as its upward meters, and keeps it when no TotalUpwardMeters value is filled in
	 * later; with the flag off it starts at 0.
	 */
	public ElevationData()
	{
	    if (AppConfig.getInstance().CyclePaths_TreatZeroUpwardsMetersAsMaxElevation)
	    {
	        totalUpwardMeters = Double.MAX_VALUE;
	    }
	}
	
	public void setDdYAxisImage(String ddYAxisImage)
	{
		this.ddYAxisImage = ddYAxisImage;
	}

	public String getDdYAxisImage()
	{
		return ddYAxisImage;
	}

	public void setSmallElevationUrl(String smallElevationUrl)
	{
		this.smallElevationUrl = smallElevationUrl;
	}

	public String getSmallElevationUrl()
	{
		return smallElevationUrl;
	}

	public void setTotalDeclineMeters(double totalDeclineMeters)
	{
		this.totalDeclineMeters = totalDeclineMeters;
	}

	public double getTotalDeclineMeters()
	{
		return totalDeclineMeters;
	}

	public void setTotalInclineMeter(double totalInclineMeter)
	{
		this.totalInclineMeter = totalInclineMeter;
	}

	public double getTotalInclineMeter()
	{
		return totalInclineMeter;
	}

	public void setDestHeightMeter(double destHeightMeter)
	{
		this.destHeightMeter = destHeightMeter;
	}

	public double getDestHeightMeter()
	{
		return destHeightMeter;
	}

	public void setOrigHeightMeter(double origHeightMeter)
	{
		this.origHeightMeter = origHeightMeter;
	}

	public double getOrigHeightMeter()
	{
		return origHeightMeter;
	}
	
	public void setMaxDeclinePercent(double maxDeclinePercent)
	{
		this.maxDeclinePercent = maxDeclinePercent;
	}

	public double getMaxDeclinePercent()
	{
		return maxDeclinePercent;
	}

	public void setMaxInclinePercent(double maxInclinePercent)
	{
		this.maxInclinePercent = maxInclinePercent;
	}

	public double getMaxInclinePercent()
	{
		return maxInclinePercent;
	}

	public void setMinHeightMeters(double minHeightMeters)
	{
		this.minHeightMeters = minHeightMeters;
	}

	public double getMinHeightMeters()
	{
		return minHeightMeters;
	}

	public void setMaxHeightMeters(double maxHeightMeters)
	{
		this.maxHeightMeters = maxHeightMeters;
	}

	public double getMaxHeightMeters()
	{
		return maxHeightMeters;
	}

	public void setTotalDownwardMeters(double totalDownwardMeters)
	{
		this.totalDownwardMeters = totalDownwardMeters;
	}

	public double getTotalDownwardMeters()
	{
		return totalDownwardMeters;
	}

	public void setTotalUpwardMeters(double totalUpwardMeters)
	{
		this.totalUpwardMeters = totalUpwardMeters;
	}

	public double getTotalUpwardMeters()
	{
		return totalUpwardMeters;
	}

	public void setLength(double length)
	{
		this.length = length;
	}

	public double getLength()
	{
		return length;
	}

	public void setElevationUrl(String elevationUrl)
	{
		this.elevationUrl = elevationUrl;
	}

	public String getElevationUrl()
	{
		return elevationUrl;
	}

	public void setPixelHeight(int pixelHeight)
	{
		this.pixelHeight = pixelHeight;
	}

	public int getPixelHeight()
	{
		return pixelHeight;
	}

	public void setPixelWidth(int pixelWidth)
	{
		this.pixelWidth = pixelWidth;
	}

	public int getPixelWidth()
	{
		return pixelWidth;
	}
	
	/**
	 * The wrapper is created on the first call and reused afterwards, so later calls only swap the
	 * bitmap held inside it.
	 */
	public void setElevationAxis(Bitmap elevationAxis)
	{
		if (this.elevationAxis == null) this.elevationAxis = new SerializableBitmap();
		this.elevationAxis.setBitmap(elevationAxis);
	}

	public Bitmap getElevationAxis()
	{
		// Returns null until setElevationAxis has been called at least once.
		return (elevationAxis == null) ? null : elevationAxis.getBitmap();
	}

	public void setElevationImage(Bitmap elevationImage)
	{
		if (this.elevationImage == null) this.elevationImage = new SerializableBitmap();
		this.elevationImage.setBitmap(elevationImage);
	}

	public Bitmap getElevationImage()
	{
		// Returns null until setElevationImage has been called at least once.
		return (elevationImage == null) ? null : elevationImage.getBitmap();
	}
	
	
}
