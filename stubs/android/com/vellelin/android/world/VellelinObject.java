// Stand-in for the AR library's object class (com.vellelin.android.world.VellelinObject): the
// library is not served anywhere. It holds what the app sets on an object; the screen position is
// the one the stand-in fragment gives it (it renders no camera scene).
package com.vellelin.android.world;

import android.graphics.PointF;
import android.view.View;

import com.ixvatro.efa.basic.Odv;

public class VellelinObject {

    /** Visibility of the object's icon in its overlay view. */
    public int visibility = View.INVISIBLE;

    /** App state of the object (0: no departures requested yet). */
    public int status = 0;

    private final long id;
    private String name;
    private String details = "";
    private double distanceFromUser;
    private Odv odv;
    private int imageResource;
    private int color;
    private final PointF screenPositionTopLeft = new PointF();
    private final PointF screenPositionBottomRight = new PointF();

    public VellelinObject(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public double getDistanceFromUser() {
        return distanceFromUser;
    }

    public void setDistanceFromUser(double distanceFromUser) {
        this.distanceFromUser = distanceFromUser;
    }

    public Odv getOdv() {
        return odv;
    }

    public void setOdv(Odv odv) {
        this.odv = odv;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public PointF getScreenPositionTopLeft() {
        return screenPositionTopLeft;
    }

    public PointF getScreenPositionBottomRight() {
        return screenPositionBottomRight;
    }
}
