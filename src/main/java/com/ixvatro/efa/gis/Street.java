/*
 * Street record: after the common fields it stores a two-byte point count, followed by each point
 * as two four-byte values, x then y. fromBytes and toBytes must keep this exact order.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;
import com.ixvatro.offline.data.io.DataConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Street extends GISObject {
    private Route route;

    public Street() {
        this.gisType = GisType.GIS_TYPE_STREET;
    }

    @Override
    public void fromBytes(ByteArrayInputStream bytes) {
        super.fromBytes(bytes);

        // Eight bytes are enough, since each read takes at most four.
        byte[] buffer = new byte[8];
        DataConverter conv = DataConverter.getInstance();

        route = new Route();

        bytes.read(buffer,0,2);
        int pointNum = conv.getWORD(buffer,0);
        for (int i=0; i<pointNum; i++) {
            bytes.read(buffer,0,4);
            // The four-byte value is narrowed to int, so coordinates are expected to fit in an
            // int.
            int x = (int)conv.getDWORD(buffer,0);
            bytes.read(buffer,0,4);
            int y = (int)conv.getDWORD(buffer,0);

            RoutePoint rp = new RoutePoint(x,y);
            getRoute().addPoint(rp);
        }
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

        // Write points
        bytes.write(conv.WORDToBytes(route.getNumRoutePoints()));

        for (int i=0; i<route.getNumRoutePoints(); i++) {
            RoutePoint rp = route.getPoint(i);
            // Coordinates are widened to long for DWORDToBytes and narrowed back to int on read.
            bytes.write(conv.DWORDToBytes((long)rp.getX()));
            bytes.write(conv.DWORDToBytes((long)rp.getY()));
        }
    }
}
