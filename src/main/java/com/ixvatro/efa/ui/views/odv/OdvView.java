/*
 * Inflates a given layout into a FrameLayout and binds an Odv to whichever child views the layout
 * offers: name, full name, place, type icon and favorite star. Children are found by resource
 * name, and any that are missing stay null and are skipped when the view is filled. setOdv stores
 * the ODV and refreshes the children. For a FavoriteOdv, the star shows the pinned state, and a
 * touch near the star's edge goes to the ToggleFavoriteListener instead of the normal touch
 * handling. A favorite whose label differs from its name shows the label as its name and its full
 * name in the place row.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteOdv;

public class OdvView extends FrameLayout {
	private Bitmap emptyFavoriteImage;
	private TextView fullName;
	private Bitmap filledFavoriteImage;
	private TextView name;
	private ImageView icon;
	private ImageView star;
	protected TextView place;

	protected Odv odv = null;
	
	private ToggleFavoriteListener toggleFavoriteListener=null;

	public interface ToggleFavoriteListener
	{
		void onStateToggled(OdvView sender, boolean newState);
		void onLongPressed(OdvView sender);
	}

	
	public OdvView(Context context) {
		super(context);
		init(R.layout.odv_view);
	}

	public OdvView(Context context, int layoutID) {
		super(context);
		init(layoutID);
	}

	public OdvView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.odv_view);
	}

	public OdvView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.odv_view);
	}

	public Odv getOdv() {
		return odv;
	}

	/**
	 * Removes earlier children first, so calling it again swaps the layout instead of stacking a
	 * second one.
	 */
	public void init(int layoutID) {
		this.removeAllViews();

		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(layoutID, null);
		addView(v);

		// Ids are resolved by name at runtime, so one class can serve layouts that leave out some
		// of these views.
		int resID = this.getResources().getIdentifier("odv_name", "id",
				getContext().getPackageName());
		if (resID > 0)
			name = (TextView) findViewById(resID);

		resID = this.getResources().getIdentifier("odv_full_name", "id",
				getContext().getPackageName());
		if (resID > 0)
			fullName = (TextView) findViewById(resID);

		resID = this.getResources().getIdentifier("odv_place", "id",
				getContext().getPackageName());
		if (resID > 0)
			place = (TextView) findViewById(resID);

		resID = this.getResources().getIdentifier("odv_type_icon", "id",
				getContext().getPackageName());
		if (resID > 0)
			icon = (ImageView) findViewById(resID);

		resID = this.getResources().getIdentifier("odv_star", "id",
				getContext().getPackageName());
		if (resID > 0)
			star = (ImageView) findViewById(resID);
		
		// Both star bitmaps are loaded even when the layout has no star, because onTouchEvent uses
		// the width of the filled image for its hit area.
		emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_off");
		filledFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_on");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (odv instanceof FavoriteOdv)
		{
			FavoriteOdv fav = (FavoriteOdv) odv;

			// Hit area for the star. In RTL it is the first image-width pixels from the left.
			// Otherwise it is the right edge widened by 30. Example: width 400 and a 48-pixel
			// image give x > 400-48-30 = 322.
			if ( (AppConfig.getInstance().Layout_RTL && event.getX()<this.filledFavoriteImage.getWidth()) || 
				(!AppConfig.getInstance().Layout_RTL && event.getX()>this.getWidth()-this.filledFavoriteImage.getWidth()-30))
			{
				// Every event in the area except the down is consumed without action, so the
				// toggle fires once per touch and no click follows on release.
				if (event.getAction()!=MotionEvent.ACTION_DOWN)
	            	return true;

	            if (toggleFavoriteListener!=null)
	            {
		            // Passes the pinned state as read at this moment and does not change it; any
		            // change to the favorite and the star image is up to the listener. Without a
		            // listener, the touch falls through to the default handling.
		            toggleFavoriteListener.onStateToggled(this, fav.isPinned());
	            	postInvalidate();
	            	return true;
	            }
			}
		}

        return  super.onTouchEvent(event);
    }

	
	protected void refreshView() {
		if (odv == null)
			return;

		// True only when the favorite has a non-empty label that differs from its name. Example:
		// the name Hauptbahnhof with the label Work shows Work, and the full name moves to the
		// place row.
		boolean isRenamedFavorite = odv instanceof FavoriteOdv
									&& ((FavoriteOdv) odv).getLabel() != null
									&& ((FavoriteOdv) odv).getLabel().length() > 0
									&& !((FavoriteOdv) odv).getLabel().equals(odv.getName());
		
		if (this.name != null) {
			this.name.setVisibility(VISIBLE);
			
			if (isRenamedFavorite) {
				this.name.setText(((FavoriteOdv) odv).getLabel());
			} else {
				this.name.setText(odv.getName());
				// An empty or null name hides the row, so no blank line takes up space.
				if (odv.getName() == null
						|| odv.getName().length() == 0)
					this.name.setVisibility(GONE);
			}
		}

		if (this.fullName != null) {
			this.fullName.setVisibility(VISIBLE);
			this.fullName.setText(odv.getFullName());
			if (odv.getFullName() == null
					|| odv.getFullName().length() == 0)
				this.fullName.setVisibility(GONE);
		}

		if (this.place != null) {
			// For a renamed favorite, the place row carries the full name, so the real stop name
			// stays visible under the label.
			if (isRenamedFavorite) {
				place.setText(odv.getFullName());
			} else {
				// The place is hidden when it is empty or the same as the name, so the same text
				// never shows twice.
				if (odv.getPlaceName() != null
						&& odv.getPlaceName().length() != 0
						&& !odv.getPlaceName().equals(odv.getName())) {
					place.setVisibility(VISIBLE);
					place.setText(odv.getPlaceName());
				} else
					place.setVisibility(GONE);
			}
		}

		if (this.icon != null) {
			Bitmap image;
			
			// Icon order: the major-MOT bitmap named "mot" plus its number when that option is on
			// and the value is not -1 (for example mot3), then the ODV's own bitmap, then a bitmap
			// named after its type.
			if (AppConfig.getInstance().Odv_UseMajorMOTForIcon && this.odv.getMajorMot() != -1) {
				image = ImageHelper.getBitmap(this.getContext(), "mot"
						+ this.odv.getMajorMot());
			} else if (this.odv.getIcon() != null) {
				image = this.odv.getIcon();
			} else {
				image = ImageHelper.getBitmap(this.getContext(), this.odv
						.getType());
			}

			this.icon.setImageBitmap(image);
		}

		if (this.star != null) {
			// Only favorites show the star; for other ODVs it is hidden even in a layout that has
			// one.
			if (odv instanceof FavoriteOdv) {
				star.setVisibility(VISIBLE);
				FavoriteOdv fav = (FavoriteOdv) odv;
				if (fav.isPinned())
					this.star.setImageBitmap(this.filledFavoriteImage);
				else
					this.star.setImageBitmap(this.emptyFavoriteImage);

			} else
				star.setVisibility(GONE);
		}
	}

	public void setOdv(Odv odv) {
		this.odv = odv;
		refreshView();
	}

	public void setToggleFavoriteListener(
			ToggleFavoriteListener toggleFavoriteListener) {
		this.toggleFavoriteListener = toggleFavoriteListener;
	}
}
