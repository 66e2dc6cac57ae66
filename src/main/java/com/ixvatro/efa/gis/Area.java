/*
 * Holds a polygon as a Route of integer vertices and serializes it after the GISObject base
 * fields. The layout is a 2-byte point count, then each vertex as two 4-byte values, x before y.
 * fromBytes and toBytes use the same layout.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Area extends GISObject {
	private Route route;
	/* Format: WORD NumPoints, then NumPoints vertices (x,y) as DWORDs
	 */
	
	public Area(){
		this.gisType = GisType.GIS_TYPE_AREA; 
	}
	
	@Override
	public void fromBytes(ByteArrayInputStream bytes) {
		// The base fields must be consumed first so that the stream is positioned at the point
		// count.
		super.fromBytes(bytes);
		
		byte[] buffer = new byte[8];
		DataConverter conv = DataConverter.getInstance();
		
		// A fresh Route replaces any previous one, so reading twice does not append points.
		this.route = new Route();
		bytes.read(buffer, 0, 2);
		int pointNum = conv.getWORD(buffer, 0);
		for (int i = 0; i < pointNum; i++){
			int coordinateX, coordinateY;
			bytes.read(buffer, 0, 4);
			coordinateX = (int)conv.getDWORD(buffer, 0);
			bytes.read(buffer, 0, 4);
			coordinateY = (int)conv.getDWORD(buffer, 0);
			RoutePoint rp = new RoutePoint(coordinateX, coordinateY);
			getRoute().addPoint(rp);
		}
	}

	/**
	 * This is the shoelace formula: half the absolute sum of the cross products of consecutive
	 * vertices. For (0,0),(2,0),(2,2),(0,2) the terms are 0,4,4,0, giving 8/2 = 4. Clockwise order
	 * gives a negative sum, hence the sign flip, and with no points the loop is skipped and 0 is
	 * returned.
	 */
	public double getArea() {
		double area = 0.0;
		// The loop wraps from the last point back to the first, so the closing edge terms are
		// included in the sum.
		int n = route.getNumRoutePoints();
		for (int i = 0; i < n; i++){
			area += route.getPoint(i).getX() * route.getPoint((i+1) % n).getY() - route.getPoint((i+1) % n).getX() * route.getPoint(i).getY();
		}
		area = area / 2.0;
		if (area < 0.0) area = area * -1.0;
		return area;
	}

	public Route getRoute() {
		return route;
	}
	
	public void setRoute(Route route) {
		this.route = route;
	}

	@Override
	public void toBytes(ByteArrayOutputStream bytes) throws IOException {
		super.toBytes(bytes);
		
		DataConverter conv = DataConverter.getInstance();
		
		bytes.write(conv.WORDToBytes(this.route.getNumRoutePoints()));
		
		for (int i = 0; i < route.getNumRoutePoints(); i++){
			RoutePoint rp = route.getPoint(i);
			bytes.write(conv.DWORDToBytes((long)rp.getX()));
			bytes.write(conv.DWORDToBytes((long)rp.getY()));
		}
		
	}
}
