/*
 * Turns a tile key, or a column, row and zoom, into a URL.
 */
package com.ixvatro.common.map.tiles;

public interface ITiletStorageFormatter {

	public String generateUrl(String key);

	public String generateUrl(int column, int row, int zoomLevel);

}
