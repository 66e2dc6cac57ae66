/*
 * Builds map broker tile URLs as query parameters appended to the base URL, optionally with a
 * reference time. The string-key overload parses the key and delegates to the numeric overload.
 */
package com.ixvatro.common.map.tiles;

public class MapBrokerTileStorageFormatter implements ITiletStorageFormatter {

	private final String baseUrl;
	/**
	 * Left out of the URL unless set above zero, so both the default -1 and 0 omit the t
	 * parameter.
	 */
	private long referenceTime = -1; 

	public MapBrokerTileStorageFormatter(String url) {
		this.baseUrl = url;
	}

	public String generateUrl(int column, int row, int zoomLevel) {		
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("mapType=IT_LOS");
		url.append("&");
		url.append("c=");
		url.append(column);
		url.append("&");
		url.append("r=");
		url.append(row);
		url.append("&");
		url.append("zoom=");
		url.append(zoomLevel);
		url.append("&");
		if(referenceTime > 0) {
			url.append("t=");
			url.append(referenceTime);
		}

		return url.toString();
	}

	@Override
	public String generateUrl(String key) {
		// The key format is row_column_zoom, so "5_3_2" gives row 5, column 3 and zoom 2; a key
		// with fewer than three parts, or with a non-numeric part, throws.
		String zoomcol[] = key.split("_");
		int row = Integer.parseInt(zoomcol[0]);
		int column = Integer.parseInt(zoomcol[1]);
		int zoomLevel = Integer.parseInt(zoomcol[2]);
		return generateUrl(column, row, zoomLevel);
	}

	public long getReferenceTime() {
		return this.referenceTime;
	}

	public void setReferenceTime(long referenceTime) {
		this.referenceTime = referenceTime;
	}
}
