// Stand-in for the AR library's camera fragment (com.vellelin.android.fragment.VellelinFragmentSupport):
// the library is not served anywhere. It shows no camera and renders no 3D scene: the objects of
// the world within the render distance are laid out one under the other, nearest first, with the
// overlay view the adapter gives for each, and a tap on an object is handed to the click listener.
package com.vellelin.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelin.android.view.OnClickVellelinObjectListener;
import com.vellelin.android.view.VellelinViewAdapter;
import com.vellelin.android.world.VellelinObject;
import com.vellelin.android.world.VellelinObjectList;
import com.vellelin.android.world.World;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class VellelinFragmentSupport extends Fragment {

    private static final long REFRESH_INTERVAL = 500;

    private World world;
    private VellelinViewAdapter viewAdapter;
    private OnClickVellelinObjectListener clickListener;
    private float maxDistanceToRender = 0;
    private float pullCloserDistance = 0;
    private FrameLayout layout;
    private final HashMap<VellelinObject, View> overlayViews = new HashMap<VellelinObject, View>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refreshGLSurfaceView();
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new FrameLayout(inflater.getContext());
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    handClick(event.getX(), event.getY());
                }
                return true;
            }
        });
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(refresher);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(refresher);
        super.onPause();
    }

    public void setWorld(World world) {
        this.world = world;
        refreshGLSurfaceView();
    }

    public void setMaxDistanceToRender(float meters) {
        maxDistanceToRender = meters;
    }

    /** Objects nearer than this distance would be drawn at it; the stand-in draws no scene. */
    public void setPullCloserDistance(float meters) {
        pullCloserDistance = meters;
    }

    public void setVellelinViewAdapter(VellelinViewAdapter adapter) {
        viewAdapter = adapter;
        refreshGLSurfaceView();
    }

    public void setOnClickVellelinObjectListener(OnClickVellelinObjectListener listener) {
        clickListener = listener;
    }

    /** Lays the visible objects out again and asks the adapter for their overlay views. */
    public void refreshGLSurfaceView() {
        if (layout == null || world == null) {
            return;
        }
        ArrayList<VellelinObject> shown = visibleObjects();
        int rowHeight = (int) (48 * layout.getResources().getDisplayMetrics().density);
        int width = layout.getWidth();
        HashMap<VellelinObject, View> old = new HashMap<VellelinObject, View>(overlayViews);
        overlayViews.clear();
        for (int i = 0; i < shown.size(); i++) {
            VellelinObject object = shown.get(i);
            object.getScreenPositionTopLeft().set(0, i * rowHeight);
            object.getScreenPositionBottomRight().set(width, (i + 1) * rowHeight);
            if (viewAdapter == null) {
                continue;
            }
            View reusable = old.remove(object);
            viewAdapter.setPosition(object.getScreenPositionTopLeft());
            View view = viewAdapter.getView(object, reusable, layout);
            if (reusable != null && reusable != view) {
                layout.removeView(reusable);
            }
            if (view == null) {
                continue;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) viewAdapter.getPosition().x;
            params.topMargin = (int) viewAdapter.getPosition().y;
            if (view.getParent() == null) {
                layout.addView(view, params);
            } else {
                view.setLayoutParams(params);
            }
            overlayViews.put(object, view);
        }
        for (View gone : old.values()) {
            layout.removeView(gone);
        }
    }

    private ArrayList<VellelinObject> visibleObjects() {
        ArrayList<VellelinObject> result = new ArrayList<VellelinObject>();
        for (VellelinObjectList list : world.getVellelinObjectLists()) {
            for (VellelinObject object : list) {
                if (maxDistanceToRender <= 0 || object.getDistanceFromUser() <= maxDistanceToRender) {
                    result.add(object);
                }
            }
        }
        Collections.sort(result, new Comparator<VellelinObject>() {
            @Override
            public int compare(VellelinObject a, VellelinObject b) {
                return Double.compare(a.getDistanceFromUser(), b.getDistanceFromUser());
            }
        });
        return result;
    }

    private void handClick(float x, float y) {
        if (clickListener == null || world == null) {
            return;
        }
        ArrayList<VellelinObject> hit = new ArrayList<VellelinObject>();
        for (VellelinObject object : visibleObjects()) {
            if (y >= object.getScreenPositionTopLeft().y && y < object.getScreenPositionBottomRight().y) {
                hit.add(object);
            }
        }
        clickListener.onClickVellelinObject(hit);
    }
}
