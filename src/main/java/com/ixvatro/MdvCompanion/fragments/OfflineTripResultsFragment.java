/*
 * Lists the trip results saved for offline use and lets the user reopen or delete them. Tapping an
 * entry stores its origin, destination and saved response in GlobalDataManager, then asks the
 * controller to show the trips page. A long press offers a Delete choice that removes the entry
 * and rebuilds the list. When nothing is saved, a hint is shown instead.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.OfflineTripResultsManager;
import com.ixvatro.efa.ui.views.trip.OfflineTripResultsListAdapter;
import com.ixvatro.efa.ui.views.trip.OfflineTripResultsView;

import java.util.ArrayList;

public class OfflineTripResultsFragment extends MdvFragment implements View.OnClickListener, OfflineTripResultsListAdapter.OfflineTripResultsListener{

	private OfflineTripResultsListAdapter offlineTripsAdapter;
	private LinearLayout rootView;
	private ListView listView;
	private TextView hintView;
	
	/**
	 * The system re-creates this fragment with the no-arg constructor; the fallback in
	 * onCreateView covers a controller passed as null.
	 */
	public OfflineTripResultsFragment()
	{
		this(null);
	}
	
	public OfflineTripResultsFragment(AppFragmentController appFragmentController)
	{
		super(appFragmentController);
		this.sectionTag="offlineTripResults";
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
	{
		// Falls back to the activity's static controller when the fragment was created without
		// one.
		if (getAppFragmentController()==null)
		{
			this.setAppFragmentController(Companion3SidebarActivity.appFragmentController);
		}
		rootView=(LinearLayout)inflater.inflate(R.layout.fragment_offline_trips, null);
		rootView.setPadding(5,5,5,5);
		
		listView=(ListView)rootView.findViewById(R.id.list_view);
		offlineTripsAdapter =new OfflineTripResultsListAdapter(getActivity());
		// The fragment receives both taps and long presses from the adapter's row views.
		offlineTripsAdapter.setViewOnClickListener(this);
		offlineTripsAdapter.setTripResultListener(this);
		listView.setAdapter(offlineTripsAdapter);

		hintView = (TextView)rootView.findViewById(R.id.offline_trips_hint);
		refreshView();
		return(rootView);
	}
	
	private void refreshView(){
		 
		// Clears first, so a rebuild after a deletion does not duplicate rows.
		offlineTripsAdapter.clear();
		ArrayList<OfflineTripResultsManager.OfflineTripResults> offlineTrips = OfflineTripResultsManager.getInstance().getListOfTripResults();
		if (offlineTrips.size() > 0){
			// trips saved
			hintView.setVisibility(View.GONE);
			offlineTripsAdapter.addAll(offlineTrips);
		} else {
			// no trips saved
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(I18n.get("Offline.SavedTrip.Empty"));
		}
	}
	
	@Override
	public void onClick(View v) {
		// Clicks from any other view type are ignored.
		if( v instanceof OfflineTripResultsView){
			OfflineTripResultsView otv = (OfflineTripResultsView)v;
			OfflineTripResultsManager.OfflineTripResults tripResults =otv.getOfflineTrip();
			// All three values are stored before the page command is sent, so the trips page can
			// read them when it opens. The controller must already be set, since it is used
			// without a null check.
			GlobalDataManager.getInstance().saveGlobalValue("Origin",tripResults.getOrigin());
			GlobalDataManager.getInstance().saveGlobalValue("Destination",tripResults.getDestination());
			GlobalDataManager.getInstance().saveGlobalValue("BeamedTripResponse", tripResults.getResponse());
						
			Command cmd=new Command(MdvFragment.COMMAND_SHOW_PAGE);
			cmd.setParameter(MdvFragment.PARAMETER_PAGE_TAG,"trips");
			
			AppFragmentController controller = getAppFragmentController();
			controller.onCommandTriggered(this, cmd);
		}
	}

	@Override
	public void onLongPressed(OfflineTripResultsView view) {
		final OfflineTripResultsManager.OfflineTripResults tripResults = view.getOfflineTrip();
		
		ArrayList<String> itemLabels=new ArrayList<String>();
		ArrayList<String> commands=new ArrayList<String>();
		// The label is translated but the command stays the literal Delete, so the check in
		// onItemSelected works in every language.
		itemLabels.add(I18n.get("Delete")); 
		commands.add("Delete");

		// The dialog is titled with both endpoints, for example "Central Station - Airport".
		String title =tripResults.getOrigin().getFullName() +" - " + tripResults.getDestination().getFullName();
		this.showDialogChoice(title,itemLabels,commands,new MdvTabActivity.DialogResponseListener()
		{

			@Override
			public void onCancel() {
			}

			@Override
			public void onItemSelected(String choice) {
				if (choice.equals("Delete")){
					// remove offline trips
					OfflineTripResultsManager.getInstance().removeOfflineTrips(tripResults.getKey());
					refreshView();
				}
				
			}


		});
		
	}
	
}
