/*
 * A compound view for the map bar: it inflates map_bar_view into itself and holds its label and
 * its GPS, minimise and maximise icons. setStatus shows or hides the size icons for each
 * MapStatus.
 */
package com.ixvatro.common.map.bar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.OverlayView;

public class MapBarView extends OverlayView {
	private ImageView gpsStatusIcon;
	private TextView text;
	private ImageView minIcon;
	private ImageView maxIcon;

	private MapStatus status = MapStatus.CLOSED;

	public MapBarView(Context context) {
		super(context);
		init(R.layout.map_bar_view);
	}

	public MapBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.map_bar_view);
	}

	public MapBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.map_bar_view);
	}

	public ImageView getGpsStatusIcon() {
		return gpsStatusIcon;
	}

	public ImageView getMaxIcon() {
		return maxIcon;
	}

	public ImageView getMinIcon() {
		return minIcon;
	}

	private void init(int layoutID) {
		// Full width; the height follows the inflated content.
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added, so the findViewById calls below search this
		// view's new child tree.
		View v = inflater.inflate(layoutID, null);
		addView(v);

		gpsStatusIcon = (ImageView)this.findViewById(R.id.map_bar_gps_icon);
		text = (TextView)this.findViewById(R.id.map_bar_label);

		minIcon = (ImageView)this.findViewById(R.id.map_bar_min_icon);
		maxIcon = (ImageView)this.findViewById(R.id.map_bar_max_icon);
	}

	/**
	 * These setters only replace the stored references; the new ImageView is not added to the
	 * layout.
	 */
	public void setGpsStatusIcon(ImageView gpsStatusIcon) {
		this.gpsStatusIcon = gpsStatusIcon;
	}

	public void setMaxIcon(ImageView maxIcon) {
		this.maxIcon = maxIcon;
	}

	public void setMinIcon(ImageView minIcon) {
		this.minIcon = minIcon;
	}

	public void setMinMaxIcon(int minResId, int maxResId) {
		minIcon.setImageResource(minResId);
		maxIcon.setImageResource(maxResId);
	}

	/**
	 * CLOSED shows only the maximise icon, HALF shows both icons, and FULL shows only the minimise
	 * icon, so the visible icons lead to the other sizes.
	 */
	public void setStatus(MapStatus newStatus) {
		this.status = newStatus;
		
		if (status == MapStatus.CLOSED) {
			minIcon.setVisibility(View.GONE);
			maxIcon.setVisibility(View.VISIBLE);
		} else if (status == MapStatus.HALF) {
			minIcon.setVisibility(View.VISIBLE);
			maxIcon.setVisibility(View.VISIBLE);
		} else if (status == MapStatus.FULL) {
			minIcon.setVisibility(View.VISIBLE);
			maxIcon.setVisibility(View.GONE);
		}
	}

	public void setText(String text) {
		this.text.setText(text);
	}

	/**
	 * The three sizes of the map overlay, shared with MapBarController through mapStatus.
	 */
	public static enum MapStatus {
		CLOSED,
		HALF,
		FULL;
	}
}
