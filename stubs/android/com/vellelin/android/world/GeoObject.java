// Stand-in for the AR library's geo-located object (com.vellelin.android.world.GeoObject): the
// library is not served anywhere.
package com.vellelin.android.world;

public class GeoObject extends VellelinObject {

    private double latitude;
    private double longitude;

    public GeoObject(long id) {
        super(id);
    }

    public void setGeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
