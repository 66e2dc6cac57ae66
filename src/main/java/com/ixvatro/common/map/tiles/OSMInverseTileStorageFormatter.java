/*
 * Builds tile URLs as base/zoom/row/column.png, from numbers or from a row_column_zoom key. The
 * row and column come in the opposite order to OSMTileStorageFormatter.
 */
package com.ixvatro.common.map.tiles;

public class OSMInverseTileStorageFormatter implements ITiletStorageFormatter {

	String baseUrl;

	public OSMInverseTileStorageFormatter(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String generateUrl(int column, int row, int zoomLevel){
		StringBuffer sb = new StringBuffer(baseUrl);
		sb.append("/").append(zoomLevel);
		sb.append("/").append(row);
		sb.append("/").append(column);
		sb.append(".png");
		return sb.toString();
	}

	@Override
	public String generateUrl(String key) {
		// A key with fewer than three parts, or with a non-numeric part, throws instead of
		// producing a URL.
		String zoomcol[] = key.split("_");
		int row = Integer.parseInt(zoomcol[0]);
		int column = Integer.parseInt(zoomcol[1]);
		int zoomLevel = Integer.parseInt(zoomcol[2]);

		return generateUrl(column, row, zoomLevel);
	}

}
