package com.ixvatro.common.ui.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ixvatro.common.commands.OverlayActionListener;

/**
 * A view shown on the overlay stack of an OverlayController. The controller calls
 * onComingToFront when the view becomes the top view and onGoingInBackground when it is covered
 * or removed; both tell the overlay listener that the state changed.
 */
public class OverlayView extends FrameLayout {

    /** Handler of the thread that created the view (the UI thread). */
    protected final Handler UI = new Handler();

    /**
     * Optional; while null, state changes are reported to no one.
     */
    private OverlayActionListener overlayListener;

    public OverlayView(Context context) {
        super(context);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OverlayActionListener getOverlayListener() {
        return overlayListener;
    }

    public void setOverlayListener(OverlayActionListener overlayListener) {
        this.overlayListener = overlayListener;
    }

    /**
     * Sends the same call as onGoingInBackground, so the listener cannot tell the two apart from
     * the call alone.
     */
    public void onComingToFront() {
        if (overlayListener != null) {
            overlayListener.onOverlayStateChanged(this);
        }
    }

    public void onGoingInBackground() {
        if (overlayListener != null) {
            overlayListener.onOverlayStateChanged(this);
        }
    }
}
