/*
 * Shows one saved offline trip result as a connection from origin to destination plus a translated
 * line with the storage date, time and number of trips. Every constructor inflates the same layout
 * into the frame and finds its two child views by resource name. setOfflineTrip stores the item
 * and fills both views at once.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.content.OfflineTripResultsManager;
import com.ixvatro.efa.profile.Connection;

public class OfflineTripResultsView extends FrameLayout {
	private ConnectionView connectionView;
	private TextView offlineTripInfo;
	private OfflineTripResultsManager.OfflineTripResults offlineTrip = null;

	public OfflineTripResultsView(Context context) {
		super(context);				
		init(R.layout.offline_trip_view);    
	}

	public OfflineTripResultsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.offline_trip_view);
	}

	public OfflineTripResultsView(Context context, AttributeSet attrs,	int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.offline_trip_view);
	}

	private void init(int layoutID) {

		removeAllViews();
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(layoutID, null);
		addView(v);

		// getIdentifier returns 0 when no id has that name, so a layout without the view leaves
		// the field null and refreshView skips that part.
		int resID = getResources().getIdentifier("connection_view", "id", getContext().getPackageName());
		if (resID > 0) {
			connectionView = (ConnectionView) findViewById(resID);
		}

		resID = getResources().getIdentifier("offline_trip_info", "id", getContext().getPackageName());
		if (resID > 0) {
			offlineTripInfo = (TextView) findViewById(resID);
		}
	}

	protected void refreshView() {
		// A null item or one with no trips returns early, so the views keep whatever they showed
		// before, which matters when a recycled row is rebound.
		if (offlineTrip == null || offlineTrip.getTrips().size() == 0)
			return;

		if (connectionView != null) {
			Connection conn = new Connection(offlineTrip.getOrigin(), offlineTrip.getDestination());
			connectionView.setConnection(conn);
		}

		if (offlineTripInfo != null) {
			// Each placeholder is replaced wherever it occurs; a placeholder missing from the
			// template simply leaves that value out.
			String text = I18n.get("Offline.SavedTrip.Template");
			text = text.replaceAll("<date>", DateTimeHelper.getDateString(offlineTrip.getStorageTime(), null));
			text = text.replaceAll("<time>", DateTimeHelper.getTimeString(offlineTrip.getStorageTime(), null));
			text = text.replaceAll("<numTrips>", ""+offlineTrip.getTrips().size());
			offlineTripInfo.setText(text);
		}
	}

	public OfflineTripResultsManager.OfflineTripResults getOfflineTrip() {
		return offlineTrip;
	}

	public void setOfflineTrip(OfflineTripResultsManager.OfflineTripResults offlineTrip) {
		this.offlineTrip = offlineTrip;
		refreshView();
	}
}
