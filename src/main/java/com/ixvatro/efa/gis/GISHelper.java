/*
 * Maps a feature's GIS_DRAW_CLASS attribute to its drawing style: fill color, RGB floats,
 * extrusion height, line width, line color, dash effect, and whether to draw it at all. All state
 * is static. loadConfig fills the style maps, and any lookup made before it runs falls back to the
 * hard-coded default in each getter. The two restriction lists are set from outside and act as
 * allow-lists for shouldDraw.
 */
package com.ixvatro.efa.gis;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

import java.util.ArrayList;
import java.util.HashMap;

public class GISHelper {
	
	// Criterias which are checked before drawing
	private static ArrayList<String> areaDrawClassRestrictions = null;
	/**
	 * Each restriction list is null by default, which shouldDraw treats as no filtering. A
	 * non-null list, even an empty one, admits only the draw classes it contains.
	 */
	private static ArrayList<String> lineDrawClassRestrictions = null;
	
	// Areas
	private final static HashMap<String, Integer> drawClassAreaColor = new HashMap<String, Integer>();
	
	// Streets
	private final static HashMap<String, Integer> drawClassLineWidth = new HashMap<String, Integer>();
	/**
	 * A street class absent from a map takes that getter's default, not the "Default" entry, since
	 * no getter looks up that key.
	 */
	private final static HashMap<String, Integer> drawClassLineColor = new HashMap<String, Integer>();
	/**
	 * Only the four track classes get an effect, so getEffect returns null for every other street.
	 */
	private static final HashMap<String, PathEffect> drawClassLineEffect = new HashMap<String, PathEffect>();
	
	/**
	 * Returns the stored list itself, so changes a caller makes to it affect shouldDraw.
	 */
	public static ArrayList<String> getAreaDrawClassRestrictions() {
		return areaDrawClassRestrictions;
	}
	
	/**
	 * An area whose draw class is missing, null or unmapped is filled black, which is also why
	 * getHeight gives such areas height 0.
	 */
	public static int getColor(Area area){
		int color = Color.BLACK;
		String drawClass = area.getAttributes().get("GIS_DRAW_CLASS");
		if (drawClassAreaColor.containsKey(drawClass)){
			color = drawClassAreaColor.get(drawClass);
		}
		return color;
	}
	
	public static int getColor(Street street){
		int color = -2236963;
		String drawClass = street.getAttributes().get("GIS_DRAW_CLASS");
		if (drawClassLineColor.containsKey(drawClass)){
			color = drawClassLineColor.get(drawClass);
		}
		return color;
	}
	
	public static PathEffect getEffect(Street street){
		PathEffect effect = null;
		String drawClass = street.getAttributes().get("GIS_DRAW_CLASS");
		if (drawClassLineEffect.containsKey(drawClass)){
			effect = drawClassLineEffect.get(drawClass);
		}
		return effect;
	}
	
	/**
	 * Height comes from the fill color rather than the draw class. Only areas whose color equals
	 * -2185671, the value loadConfig gives PoiGeneral, PoiShopping and many other Poi classes, get
	 * 20, while PoiCamping, PoiWater and every other color get 0.
	 */
	public static float getHeight(Area area) {
		float height = 0;
		int c = getColor(area);
		if (c == -2185671){
			height = 20.0f;
		}
		return height;
	}
	
	public static ArrayList<String> getLineDrawClassRestrictions() {
		return lineDrawClassRestrictions;
	}
	
	// returns the color in three floats between 0 and 1 to feed the opengl drawing function
	public static float[] getRGB(Area area){
		int color = getColor(area);
		 
		return getRGB(color);
	}
	
	// returns the rgb color in floats between 0 and 1
	public static float[] getRGB(int color){
		// Alpha is dropped, and each channel is masked, shifted down and divided by 255. For
		// example, 0xFF336699 gives red 0x33=51 to 0.2, green 0x66=102 to 0.4 and blue 0x99=153 to
		// 0.6.
		float[] rgb = new float[3];
		// Masking before the right shift keeps each value in 0 to 255 even though opaque colors
		// are negative ints.
		rgb[0] = (((color & 0x00FF0000) >> 16) / 255.0f);
		rgb[1] = (((color & 0x0000FF00) >> 8) / 255.0f);
		rgb[2] = (((color & 0x000000FF) >> 0) / 255.0f);
		return rgb;
	}
	
	// returns the color of the street in three floats between 0 and 1 to fel the opengl drawing function
	public static float[] getRGB(Street street){
		int color = getColor(street);
		return getRGB(color);
	}
	
	/**
	 * Streets with no width entry are drawn 1 unit wide, thinner than any configured class.
	 */
	public static int getWidth(Street street){
		int width = 1;
		String drawClass = street.getAttributes().get("GIS_DRAW_CLASS");
		if (drawClassLineWidth.containsKey(drawClass)){
			width = drawClassLineWidth.get(drawClass);
		}
		return width;
	}
	
	/**
	 * Each put replaces any earlier value for its key, so a later duplicate key wins and calling
	 * this again just rewrites the same entries.
	 */
	public static void loadConfig(){
		// Streets
		drawClassLineWidth.put("Default", 	12);
		drawClassLineWidth.put("StreetXXL",			16);
		drawClassLineWidth.put("StreetXL", 			14);
		drawClassLineWidth.put("StreetAccessXXL",	14);
		drawClassLineWidth.put("StreetAccessXL",	12);
		drawClassLineWidth.put("StreetL", 			14);
		drawClassLineWidth.put("StreetM", 			12);
		drawClassLineWidth.put("StreetS", 			12);
		drawClassLineWidth.put("StreetXS", 			10);
		drawClassLineWidth.put("BikeHike", 			6);
		drawClassLineWidth.put("PedestrianHidden",  6);
		drawClassLineWidth.put("PedestrianZone", 	6);
		drawClassLineWidth.put("PedestrianZoneXL", 	10);

		// Tracks
		drawClassLineWidth.put("TrackRail", 		2);
		drawClassLineWidth.put("Track1", 			2);
		drawClassLineWidth.put("Track2", 			2);
		drawClassLineWidth.put("Track3", 			2);
		
		// Streets
		drawClassLineColor.put("Default", 	Color.WHITE);
		drawClassLineColor.put("StreetXXL",		 	-16839);
		drawClassLineColor.put("StreetXL", 			-116);
		drawClassLineColor.put("StreetAccessXXL",	-16839);
		drawClassLineColor.put("StreetAccessXL",	-116);
		drawClassLineColor.put("StreetL", 			-116);
		drawClassLineColor.put("StreetM", 			Color.WHITE);
		drawClassLineColor.put("StreetS", 			Color.WHITE);
		drawClassLineColor.put("StreetXS", 			Color.WHITE);
		drawClassLineColor.put("BikeHike", 			Color.LTGRAY);
		drawClassLineColor.put("PedestrianHidden",  Color.LTGRAY);
		drawClassLineColor.put("PedestrianZone", 	Color.LTGRAY);
		drawClassLineColor.put("PedestrianZoneXL", 	Color.LTGRAY);
		
		// Track
		DashPathEffect effDash = new DashPathEffect(new float[] { 5, 5 }, 5f);
		// One DashPathEffect with 5-unit dashes and gaps and phase 5 is shared by all four track
		// classes.
		drawClassLineEffect.put("TrackRail", 		effDash);
		drawClassLineEffect.put("Track1", 			effDash);
		drawClassLineEffect.put("Track2", 			effDash);
		drawClassLineEffect.put("Track3", 			effDash);
		
		// Areas
		drawClassAreaColor.put("PoiNature", 			-2185671);
		drawClassAreaColor.put("PoiCamping", 			-5905508);
		drawClassAreaColor.put("PoiHistoric", 			-2185671);
		drawClassAreaColor.put("PoiGeneral", 			-2185671);
		drawClassAreaColor.put("PoiPublicTransport", 	-2185671);
		drawClassAreaColor.put("PoiWater", 				-8075273);
		drawClassAreaColor.put("PoiPublicBuilding", 	-2185671);
		drawClassAreaColor.put("PoiSchool", 			-2185671);
		drawClassAreaColor.put("PoiPostBank", 			-2185671);
		drawClassAreaColor.put("PoiCulture", 			-2185671);
		drawClassAreaColor.put("PoiGovernment", 		-2185671);
		drawClassAreaColor.put("PoiShopping", 			-2185671);
		// This second PoiNature put overrides the earlier -2185671, so PoiNature areas end up
		// -5905508 and getHeight returns 0 for them.
		drawClassAreaColor.put("PoiNature", 			-5905508);
		drawClassAreaColor.put("PoiReligion", 			-2185671);
		drawClassAreaColor.put("PoiMedicine", 			-2185671);
		drawClassAreaColor.put("PoiSport", 				-2185671);
		drawClassAreaColor.put("PoiParking", 			-2185671);
		drawClassAreaColor.put("PoiFair", 				-2185671);
		drawClassAreaColor.put("PoiGastro", 			-2185671);
		drawClassAreaColor.put("PoiIndustry", 			-2185671);
		drawClassAreaColor.put("PoiHotel", 				-2185671);
		drawClassAreaColor.put("PoiPark", 				-5905508);
		drawClassAreaColor.put("PoiHistoShip", 			-2185671);
		drawClassAreaColor.put("PoiAirportGround", 		-2185671);
		drawClassAreaColor.put("PoiWaterFacility", 		-8075273);
		drawClassAreaColor.put("PoiCemetry", 			-2185671);
		drawClassAreaColor.put("PoiDepot", 				-2185671);
		drawClassAreaColor.put("PoiCoastProtection", 	-2185671);
		drawClassAreaColor.put("PoiAirportPublic",		-2185671);
		drawClassAreaColor.put("PoiMilitary", 			-2185671);
		drawClassAreaColor.put("PoiAirportInternal",	-2185671);
		drawClassAreaColor.put("PoiTrafficSpecial", 	-2185671);
		drawClassAreaColor.put("PoiOthers", 			-2185671);
		drawClassAreaColor.put("PoiPlace", 				-2185671);
		drawClassAreaColor.put("PoiInformation", 		-2185671);
		drawClassAreaColor.put("PoiSwimming", 			-2185671);
		drawClassAreaColor.put("PoiYouthHostel", 		-2185671);
		drawClassAreaColor.put("PoiLandmark", 			-2185671);
			
		// None of these non-Poi colors equals -2185671, so getHeight leaves all of them at 0.
		drawClassAreaColor.put("Building", 				Color.DKGRAY);
		drawClassAreaColor.put("Industry", 				-10066330);
		drawClassAreaColor.put("City", 					-4473925);
		drawClassAreaColor.put("County", 				-2236963);
		
		drawClassAreaColor.put("Green", 				-5905508);			
		drawClassAreaColor.put("TariffZone", 			-2236963);						
		drawClassAreaColor.put("Track", 				Color.WHITE);
		drawClassAreaColor.put("Test", 					Color.MAGENTA);
	}

	/**
	 * Stores the caller's list reference without copying, and passing null turns area filtering
	 * off.
	 */
	public static void setAreaDrawClassRestrictions(
			ArrayList<String> areaDrawClassRestrictions) {
		GISHelper.areaDrawClassRestrictions = areaDrawClassRestrictions;
	}

	public static void setLineDrawClassRestrictions(
			ArrayList<String> lineDrawClassRestrictions) {
		GISHelper.lineDrawClassRestrictions = lineDrawClassRestrictions;
	}
	
	public static boolean shouldDraw(Area area){
		String drawClass = area.getAttributes().get("GIS_DRAW_CLASS");
		// An area with no GIS_DRAW_CLASS passes a non-null list only if that list holds null.
		return areaDrawClassRestrictions == null ? true : areaDrawClassRestrictions.contains(drawClass);
	}
	
	public static boolean shouldDraw(Street street){
		String drawClass = street.getAttributes().get("GIS_DRAW_CLASS");
		return lineDrawClassRestrictions == null ? true : lineDrawClassRestrictions.contains(drawClass);
	}
}
