/*
 * Builds tile URLs as base/zoom/column/row.png; the key overload reads a row_column_zoom key, so
 * "5_3_2" becomes base/2/3/5.png.
 */
package com.ixvatro.common.map.tiles;

public class OSMTileStorageFormatter implements ITiletStorageFormatter {

	String baseUrl;

	public OSMTileStorageFormatter(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String generateUrl(int column, int row, int zoomLevel){
		StringBuffer sb = new StringBuffer(baseUrl);
		sb.append("/").append(zoomLevel);
		sb.append("/").append(column);
		sb.append("/").append(row);
		sb.append(".png");
		return sb.toString();
	}

	@Override
	public String generateUrl(String key) {
		// A key with fewer than three parts throws ArrayIndexOutOfBoundsException, and a
		// non-numeric part throws NumberFormatException.
		String zoomcol[] = key.split("_");
		int row = Integer.parseInt(zoomcol[0]);
		int column = Integer.parseInt(zoomcol[1]);
		int zoomLevel = Integer.parseInt(zoomcol[2]);

		return generateUrl(column, row, zoomLevel);
	}

}
