/*
 * Builds tile URLs for a directory tree that groups columns and rows into fixed-size blocks,
 * ending in a row_column_zoom file name with the configured extension. The key overload parses a
 * row_column_zoom key and delegates to the numeric overload.
 */
package com.ixvatro.common.map.tiles;

public class MdvTileStorageFormatter implements ITiletStorageFormatter {

	private final String baseUrl;
	private int blockSize = 100;
	private String extension = "png";

	public MdvTileStorageFormatter(String baseUrl){
		this.baseUrl = baseUrl;
	}

	public MdvTileStorageFormatter(String baseUrl, int blocksize, String extension){
		this.baseUrl = baseUrl;
		blockSize = blocksize;
		this.extension = extension;
	}

	@Override
	public String generateUrl(int column, int row, int zoomLevel){
		StringBuffer url = new StringBuffer(baseUrl);
		url.append("zoomlevel");
		url.append(zoomLevel);
		// Integer division takes a non-negative value down to its block start. With blockSize 100,
		// column 234, row 57 and zoom 3, the base URL is followed by
		// zoomlevel3/columns200-299/column234/rows0-99/57_234_3.png. A blockSize of 0 makes this
		// division throw.
		int colMin = (column/blockSize)*blockSize;
		int colMax = colMin+blockSize-1;
		int rowMin = (row/blockSize)*blockSize;
		int rowMax = rowMin+blockSize-1;
		url.append("/columns");
		url.append(colMin);
		url.append("-");
		url.append(colMax);
		url.append("/column");
		url.append(column);
		url.append("/rows");
		url.append(rowMin);
		url.append("-");
		url.append(rowMax);
		url.append("/");
		url.append(row+"_"+column+"_"+zoomLevel);
		url.append("."+extension);

		return url.toString();
	}

	@Override
	public String generateUrl(String key) {
		String zoomcol[] = key.split("_");
		int row = Integer.parseInt(zoomcol[0]);
		int column = Integer.parseInt(zoomcol[1]);
		int zoomLevel = Integer.parseInt(zoomcol[2]);

		return generateUrl(column, row, zoomLevel);
	}
}
