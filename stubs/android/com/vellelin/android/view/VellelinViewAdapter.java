// Stand-in for the AR library's overlay view adapter (com.vellelin.android.view.VellelinViewAdapter):
// the library is not served anywhere. The app gives a view for each object; the fragment places it
// where the adapter asks.
package com.vellelin.android.view;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import com.vellelin.android.world.VellelinObject;

public abstract class VellelinViewAdapter {

    protected final Context context;
    private final PointF position = new PointF();

    public VellelinViewAdapter(Context context) {
        this.context = context;
    }

    /** The overlay view of the object, or null for none. */
    public abstract View getView(VellelinObject vellelinObject, View reusableView, ViewGroup parent);

    /** Places the view returned by the running getView call at the given screen position. */
    public void setPosition(PointF topLeft) {
        position.set(topLeft);
    }

    public PointF getPosition() {
        return position;
    }
}
