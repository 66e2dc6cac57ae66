/*
 * Shows one origin-to-destination connection inside a FrameLayout, with optional label, place
 * names, type icons, via stops and a favorite star. init inflates a layout and resolves each child
 * by resource name; an id the layout lacks leaves its field null and refreshView skips that part,
 * so other layouts can omit pieces. setConnection stores the connection and redraws from it at
 * once, setting each part's content again so recycled views carry no old data. onTouchEvent turns
 * a press on the star area of a FavoriteConnection into a ToggleFavoriteListener call.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;

import java.util.List;

public class ConnectionView extends FrameLayout {
	private Connection connection;
	private TextView originName;
	private TextView originPlace;
	private ImageView originIcon;

	private TextView destinationName;
	private TextView destinationPlace;
	private ImageView destinationIcon;

	private ImageView star;

	private LinearLayout viaGroup;

	private Bitmap filledFavoriteImage;
	private Bitmap emptyFavoriteImage;

	private TextView label;

	/**
	 * With no listener set, an ACTION_DOWN on the star area goes to normal FrameLayout handling.
	 */
	private ToggleFavoriteListener toggleFavoriteListener;

	public ConnectionView(Context context) {
		super(context);

		connection = null;
		toggleFavoriteListener = null;

		init(R.layout.connection_view);
	}

	public ConnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);

		connection = null;
		toggleFavoriteListener = null;
		init(R.layout.connection_view);
	}

	public ConnectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		connection = null;
		toggleFavoriteListener = null;
		init(R.layout.connection_view);
	}

	/**
	 * Allows a different layout; its child ids are resolved by name in init, so they need not all
	 * exist.
	 */
	public ConnectionView(Context context, int layoutID) {
		super(context);

		connection = null;
		toggleFavoriteListener = null;

		init(layoutID);
	}


	public Connection getConnection() {
		return connection;
	}

	/**
	 * Removing existing children first makes a repeated call replace the content instead of
	 * stacking layouts. getIdentifier returns 0 for a name with no id resource, and the matching
	 * field then keeps its previous value, null on the first call.
	 */
	public void init( int layoutID) {

		removeAllViews();

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutID, null);
		addView(v);

		int resID;

		resID = getResources().getIdentifier("label", "id", getContext().getPackageName());
		if (resID > 0) {
			label = (TextView) findViewById(resID);
		}

		resID = getResources().getIdentifier("origin_name", "id", getContext().getPackageName());
		if (resID > 0) {
			originName = (TextView) findViewById(resID);		
		}

		resID = getResources().getIdentifier("origin_place", "id", getContext().getPackageName());
		if (resID > 0) {
			originPlace = (TextView) findViewById(resID);		
		}

		resID = getResources().getIdentifier("origin_type_icon", "id", getContext().getPackageName());
		if (resID > 0) {
			originIcon = (ImageView) findViewById(resID);		
		}

		resID = getResources().getIdentifier("destination_name", "id", getContext().getPackageName());
		if (resID > 0) {
			destinationName = (TextView) findViewById(resID);		
		}

		resID = getResources().getIdentifier("destination_place", "id", getContext().getPackageName());
		if (resID > 0) {
			destinationPlace = (TextView) findViewById(resID);		
		}

		resID = getResources().getIdentifier("destination_type_icon", "id", getContext().getPackageName());
		if (resID > 0) {
			destinationIcon = (ImageView) findViewById(resID);		
		}

		resID = getResources().getIdentifier("connection_star", "id", getContext().getPackageName());
		if (resID > 0) {
			star = (ImageView) findViewById(resID);		
		}

		resID = getResources().getIdentifier("via_group", "id", getContext().getPackageName());
		if (resID > 0) {
			viaGroup = (LinearLayout) findViewById(resID);		
		}

		// The filled star bitmap must be loaded because onTouchEvent uses its width to size the
		// star's hit zone.
		emptyFavoriteImage=ImageHelper.getBitmap(getContext(), "textbox_fav_off");
		filledFavoriteImage=ImageHelper.getBitmap(getContext(),"textbox_fav_on");
	}

	/**
	 * Counts via rows across every refresh of this view and is never reset, so each via row added
	 * gets an id not used before in this view.
	 */
	int viaViewCount = 0;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		if (connection instanceof FavoriteConnection) {
			FavoriteConnection fav=(FavoriteConnection)connection;
			// touch on the star area (left side in RTL layouts, right side otherwise)
			if ((AppConfig.getInstance().Layout_RTL && event.getX() < filledFavoriteImage.getWidth())
					|| (!AppConfig.getInstance().Layout_RTL && event.getX() > this.getWidth()-filledFavoriteImage.getWidth()-30)
					) {
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					return result;
				}
				if (toggleFavoriteListener!=null) {
					// The current pinned value is passed unchanged; the star image is only redrawn
					// from pinned state by refreshView, which runs on the next setConnection.
					toggleFavoriteListener.onStateToggled(this, fav.isPinned());
					this.postInvalidate();
					return result;
				}
			}
		}
		result = super.onTouchEvent(event);
		return result;
	}

	private void refreshView() {
		if (connection != null) {

			// A favorite counts as renamed when its label is non-empty; getLabel must return
			// non-null for favorites.
			boolean isRenamedFavorite = (connection instanceof FavoriteConnection) && (((FavoriteConnection) connection).getLabel().length() != 0);
			if (label != null) {
				if (isRenamedFavorite) {
					label.setVisibility(View.VISIBLE);
					label.setText(((FavoriteConnection) connection).getLabel());
				} else
					label.setVisibility(View.GONE);
			}
			if (originName!=null) {
				originName.setVisibility(View.VISIBLE);
				// A current-position origin shows the localized CurrentLocation text instead of a
				// stop name.
				if (connection.getOrigin().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)){
					originName.setText(I18n.get("CurrentLocation"));
				}
				else {
					originName.setText(connection.getOrigin().getNameWithoutPlatform());
				}
			}
			if (originPlace!=null) {
				// The place line shows only when it is non-empty and differs from the stop name,
				// so a stop named after its town does not show the name twice.
				if ((connection.getOrigin().getPlaceName() != null) && (connection.getOrigin().getPlaceName().length() != 0) && (!connection.getOrigin().getPlaceName().equals(connection.getOrigin().getNameWithoutPlatform()))) {
					originPlace.setVisibility(View.VISIBLE);
					originPlace.setText(connection.getOrigin().getPlaceName());
				}
				else {
					originPlace.setVisibility(View.GONE);
				}
			}
			if (originIcon!=null) {
				Bitmap image=null;
				// With Odv_UseMajorMOTForIcon set and a major mode other than -1, the bitmap name
				// is "mot" plus that number, e.g. "mot3"; otherwise the ODV type string names the
				// bitmap.
				if ((AppConfig.getInstance().Odv_UseMajorMOTForIcon)&&(connection.getOrigin().getMajorMot()!=-1))
					image = ImageHelper.getBitmap(getContext(), "mot"+connection.getOrigin().getMajorMot());
				else
					image = ImageHelper.getBitmap(getContext(), connection.getOrigin().getType());
				originIcon.setImageBitmap(image);
			}
			if (destinationName!=null) {
				destinationName.setVisibility(View.VISIBLE);
				if (connection.getDestination().getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)){
					destinationName.setText(I18n.get("CurrentLocation"));
				}
				else {
					destinationName.setText(connection.getDestination().getNameWithoutPlatform());
				}
			}
			if (destinationPlace!=null) {
				if ((connection.getDestination().getPlaceName() != null) && (connection.getDestination().getPlaceName().length() != 0) && (!connection.getDestination().getPlaceName().equals(connection.getDestination().getNameWithoutPlatform()))) {
					destinationPlace.setVisibility(View.VISIBLE);
					destinationPlace.setText(connection.getDestination().getPlaceName());
				}
				else {
					destinationPlace.setVisibility(View.GONE);
				}
			}
			if (destinationIcon!=null) {
				Bitmap image=null;
				if ((AppConfig.getInstance().Odv_UseMajorMOTForIcon)&&(connection.getDestination().getMajorMot()!=-1))
					image = ImageHelper.getBitmap(getContext(), "mot"+connection.getDestination().getMajorMot());
				else
					image = ImageHelper.getBitmap(getContext(), connection.getDestination().getType());
				destinationIcon.setImageBitmap(image);
			}
			if (star !=null) {
				if (connection instanceof FavoriteConnection) {
					star.setVisibility(View.VISIBLE);
					FavoriteConnection fav=(FavoriteConnection)connection;
					if (fav.isPinned())
						star.setImageBitmap(filledFavoriteImage);
					else
						star.setImageBitmap(emptyFavoriteImage);
				}
				else {
					star.setVisibility(View.GONE);
				}
			}
			if (viaGroup != null) {
				// Old via rows are removed first so rebinding a recycled view does not append to
				// the previous connection's rows.
				viaGroup.removeAllViews();
				List<ViaPoint> viaList=connection.getVias();
				if ((viaList != null)&&(viaList.size() > 0)) {
					viaGroup.setVisibility(View.VISIBLE);
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					for (ViaPoint via:viaList) {
						View v = inflater.inflate(R.layout.history_activity_list_item, null);
						
						TextView label = (TextView) v.findViewById(R.id.via_label);
						label.setText(I18n.get("Via.Prefix"));
						
						TextView name = (TextView) v.findViewById(R.id.via_name);
						name.setText(via.getPoint().getNameWithoutPlatform());
						
						TextView place = (TextView) v.findViewById(R.id.via_place);
						place.setText(via.getPoint().getPlaceName());
						
						v.setId(viaViewCount);
						viaViewCount++;	
						viaGroup.addView(v);
					}
				} else {
					viaGroup.setVisibility(View.GONE);
				}
			}
		}
	}


	public void setConnection(Connection conn) {
		connection=conn;
		refreshView();
	}
	public void setToggleFavoriteListener(
			ToggleFavoriteListener toggleFavoriteListener) {
		this.toggleFavoriteListener = toggleFavoriteListener;
	}

	public interface ToggleFavoriteListener {
		public void onStateToggled(ConnectionView view, boolean toggleState);
		public void onLongPressed(ConnectionView view);
	}

}
