// Stand-in for the AR library's world (com.vellelin.android.world.World): the library is not
// served anywhere. It holds the user's position and the objects shown around it.
package com.vellelin.android.world;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class World {

    private final Context context;
    private final VellelinObjectList objects = new VellelinObjectList();
    private final List<VellelinObjectList> lists = new ArrayList<VellelinObjectList>();
    private int defaultImage;
    private double latitude;
    private double longitude;

    public World(Context context) {
        this.context = context;
        lists.add(objects);
    }

    public void setDefaultImage(int resource) {
        defaultImage = resource;
    }

    public void setGeoPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void addVellelinObject(VellelinObject object) {
        objects.add(object);
    }

    public boolean remove(VellelinObject object) {
        return objects.remove(object);
    }

    public void clearWorld() {
        for (VellelinObject object : objects) {
            objects.remove(object);
        }
    }

    public List<VellelinObjectList> getVellelinObjectLists() {
        return lists;
    }
}
