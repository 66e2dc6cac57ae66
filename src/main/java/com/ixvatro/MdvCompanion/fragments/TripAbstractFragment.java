/*
 * Shared base for trip-planning fragments. It keeps the origin, destination and via input fields
 * in line with the values stored in GlobalDataManager under "Origin", "Destination" and "Via". It
 * opens OdvSuggestFragment pages to pick them and sends page and map commands through the
 * AppFragmentController. Between onResume and onPause it is registered with MainLoop and, when
 * hosted by Companion3SidebarActivity, as a map bar status listener. addTripToListOrdered inserts
 * trips sorted by departure time. Subclasses supply setOriginToCurrentPosition and must set
 * rootView and the input fields before refreshHeader or createChangedSettingsLayout run.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.map.bar.MapBarController;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.template.Settings;

import java.util.List;

/**
 * Base Trip Fragment class which provides all functions which are needed by all Trip Fragments.
 *
 */
public abstract class TripAbstractFragment extends MdvFragment implements MainLoop.HeartbeatListener, MapBarController.MapBarStatusListener {
		protected ProgressDialog progressDialog;
		/**
		 * These keys serve as state names for StateManager and as the value kept in state.
		 */
		protected final static String STATE_ORIGIN_INPUT = "TripOverviewFragment.Input.Origin";
		protected final static String STATE_DESTINATION_INPUT = "TripOverviewFragment.Input.Destination";
		protected final static String STATE_VIA_INPUT = "TripOverviewFragment.Input.Via";
		/**
		 * Set to the key of the last suggest page opened; empty until then.
		 */
		protected String state = "";
		/**
		 * "later" or "earlier" makes addTripToListOrdered drop individual transport trips; any
		 * other value keeps them.
		 */
		protected String tripCalculationMode = "normal";
		protected Odv origin, destination, via;
		protected ExtendedEditText destinationInput = null;
		/**
		 * The same listener is handed to every suggest fragment opened here; it stays null unless
		 * a subclass sets it.
		 */
		protected OdvSuggestFragment.OdvSuggestSelectedListener odvSuggestListener = null;
		protected ExtendedEditText originInput = null;
		/**
		 * Optional; refreshHeader skips the via field when it is null.
		 */
		protected ExtendedEditText viaInput = null;
		protected LinearLayout rootView = null;
		protected LinearLayout changedSettings;
		protected TextView changedSettingsText;
		
		/**
		 * Passes no controller to the superclass.
		 */
		public TripAbstractFragment() {}

		public TripAbstractFragment(AppFragmentController appFragmentController) {
			super(appFragmentController);
		}

		/**
		 * Adds a trip to the given list. Optionally it is possible to forbid switching trips of individual transport to the front or back.
		 * @param trip - The trip which should be added to the list.
		 * @param trips - The list where the trip should be added.
		 * @param ignoreItTripOrder - If false, individual transport trips are placed to front or back of the list. If true, they only will be added.
		 */
		protected void addTripToListOrdered(Trip trip, List<Trip> trips, boolean ignoreItTripOrder) {
			boolean sortITLast = AppConfig.getInstance().TripOverview_SortITLast;

			// Ignore individual transport trips if we are calculating a later connection or an earlier connection.
			if((tripCalculationMode.equals("later") || tripCalculationMode.equals("earlier") ) && trip.isIndividualTransportTrip()) {
				return;
			}

			// Decide which departure stamp we have to compare (planned or real time).
			boolean useRealtime;
			// Display types beginning with "DelayOnly" compare planned departures; any other type,
			// or none, compares real-time departures.
			if(AppConfig.getInstance().Trips_DisplayType != null && AppConfig.getInstance().Trips_DisplayType.startsWith("DelayOnly")) {
				useRealtime = false;
			}
			else {
				useRealtime = true;
			}

			// Try to set trip to the correct position.
			long timeNew, timeOld;
			boolean isAdded = false;
			if(useRealtime) {
				timeNew = trip.getRealtimeDepartureStamp();
			}
			else {
				timeNew = trip.getPlannedDepartureStamp();
			}
			// With sortITLast on, an individual transport trip skips the loop and is appended at
			// the end.
			if(!sortITLast || !trip.isIndividualTransportTrip()) {
				for(int i=0; i<trips.size(); i++) {
					Trip t= trips.get(i);


					if(trip.equals(t)) {
						// abort if trip already has been added.
						return;
					}

					if(useRealtime) {
						timeOld = t.getRealtimeDepartureStamp();
					}
					else {
						timeOld = t.getPlannedDepartureStamp();
					}
					// Inserts before the first later trip, or before the first individual
					// transport trip when sortITLast is on and ignoreItTripOrder is false. For
					// example, with [10:00, 10:30 IT], a 10:45 trip goes to index 1 in that case,
					// and to the end when ignoreItTripOrder is true.
					if(timeOld > timeNew || (sortITLast && t.isIndividualTransportTrip() && !ignoreItTripOrder)) {
						trips.add(i, trip);
						isAdded = true;
						break;
					}
				}
			}

			// Reached for an empty list, when no later trip exists, or for an individual transport
			// trip that skipped the loop.
			if(!isAdded) {
				trips.add(trip);
			}
		}

		protected void createChangedSettingsLayout() {
			// Needs rootView to hold both ids; the click opens the Settings activity.
			changedSettings = (LinearLayout) rootView.findViewById(R.id.changed_efa_settings_group);
			changedSettingsText = (TextView) rootView.findViewById(R.id.changed_efa_settings_text);
			changedSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), Settings.class);
					getActivity().startActivity(intent);
				}
			});
		}

		@Override
		public void onPause() {
			super.onPause();
			
			// Unregisters what onResume registered, so the two stay in balance across pause and
			// resume.
			MainLoop.getInstance().removeListener(this);
			
			if (getActivity() instanceof Companion3SidebarActivity) {
				((Companion3SidebarActivity)getActivity()).removeMapBarStatusListener(this);
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
			
			MainLoop.getInstance().addListener(this);
			
			if (getActivity() instanceof Companion3SidebarActivity) {
				((Companion3SidebarActivity)getActivity()).addMapBarStatusListener(this);
			}
		}
		
		protected void refreshHeader() {
			// The local shadows the field of the same name; values are always read fresh from
			// GlobalDataManager.
			Odv origin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
			// Contacts show their place name and other types their full name. With no origin, the
			// field is cleared and its action shown. The hint reads "current location" only when
			// the current ODV has both coordinates other than -1.
			if (origin != null && !origin.getType().equals(Odv.TYPE_ODV_CONTACT)) {
				originInput.setText(origin.getFullName());
			}
			else if (origin != null && origin.getType().equals(Odv.TYPE_ODV_CONTACT)) {
				originInput.setText(origin.getPlaceName());
			}
			else {
				originInput.setText("");
				originInput.setActionShown(true);
				
				Odv current = GlobalDataManager.getInstance().getCurrentOdv();
				if (current != null && current.getCoordX() != -1 && current.getCoordY() != -1) {
					originInput.setHint(I18n.get("CurrentLocation"));
				}
				else {
					originInput.setHint(I18n.get("OdvInputHint.Origin"));
				}
			}
			
			// The destination hint is set every time, while the origin hint is set only when no
			// origin is stored.
			destinationInput.setHint(I18n.get("OdvInputHint.Destination"));
			Odv destination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
			if (destination != null && !destination.getType().equals(Odv.TYPE_ODV_CONTACT)) {
				destinationInput.setText(destination.getFullName());
			}
			else if (destination != null && destination.getType().equals(Odv.TYPE_ODV_CONTACT)) {
				destinationInput.setText(destination.getPlaceName());
			}
			else {
				destinationInput.setText("");
				destinationInput.setActionShown(true);
			}
			
			if (viaInput != null) {
				viaInput.setHint(I18n.get("OdvInputHint.Via"));
				Odv via = (Odv)GlobalDataManager.getInstance().getGlobalValue("Via");
				if (via != null) {
					// A stored via is shown with the localized prefix before its full name.
					viaInput.setText(I18n.get("Via.Prefix") + via.getFullName());
				}
				else {
					viaInput.setText("");
					viaInput.setActionShown(true);
				}
			}
		}

		protected void resetChangedSettings(boolean showIfAnythingChanged) {
			if(changedSettings != null) {
				String text = ProfileManager.getInstance().getChangedSettingsText();
				// Changed settings are shown only when the text is non-empty and
				// showIfAnythingChanged is true. Otherwise the config flag decides between the
				// default label and hiding the group. Nothing happens before
				// createChangedSettingsLayout has run.
				if(text.length() > 0 && showIfAnythingChanged) {
					changedSettings.setVisibility(View.VISIBLE);
					changedSettingsText.setText(text);
				}
				else if(AppConfig.getInstance().Settings_ShowSettingsInfoOnTripsFragment) {
					changedSettings.setVisibility(View.VISIBLE);
					changedSettingsText.setText(getResources().getString(R.string.default_settings_label));
				}
				else {
					changedSettings.setVisibility(View.GONE);
				}
			}
		}


		/**
		 * Sets origin to current position.
		 */
		protected abstract void setOriginToCurrentPosition();

		
		protected void showOdvSuggestFragmentDestination() {
			// The state is recorded and entered before the page is shown, and the fragment is
			// preselected with the stored destination.
			this.state = STATE_DESTINATION_INPUT;
			StateManager.getInstance().changeToState(state);
			OdvSuggestFragment odvSuggestFragment = new OdvSuggestFragment(getAppFragmentController(), "destination");
			odvSuggestFragment.setListener(odvSuggestListener);
			odvSuggestFragment.setPreselectedOdv((Odv)GlobalDataManager.getInstance().getGlobalValue("Destination"));
			
			Command cmd = new Command("SHOW_PAGE");
			cmd.setParameter("PARAMETER_PAGE", odvSuggestFragment);
			getAppFragmentController().onCommandTriggered(TripAbstractFragment.this, cmd);
		}


		protected void showOdvSuggestFragmentOrigin() {
			this.state = STATE_ORIGIN_INPUT;
			StateManager.getInstance().changeToState(state);
			OdvSuggestFragment odvSuggestFragment = new OdvSuggestFragment(getAppFragmentController(), "origin");
			odvSuggestFragment.setListener(odvSuggestListener);
			// The my-location action first brings this fragment to the front, then lets the
			// subclass fill the origin.
			odvSuggestFragment.setAction(R.drawable.my_location, new Runnable() {
				@Override
				public void run() {
					bringMyselfToForeground();
					setOriginToCurrentPosition();
				}
			});
			odvSuggestFragment.setPreselectedOdv((Odv)GlobalDataManager.getInstance().getGlobalValue("Origin"));
			
			Command cmd = new Command("SHOW_PAGE");
			cmd.setParameter("PARAMETER_PAGE", odvSuggestFragment);
			getAppFragmentController().onCommandTriggered(TripAbstractFragment.this, cmd);
		}
		
		protected void showOdvSuggestFragmentVia() {
			this.state = STATE_VIA_INPUT;
			StateManager.getInstance().changeToState(state);
			OdvSuggestFragment odvSuggestFragment = new OdvSuggestFragment(getAppFragmentController(), "via");
			odvSuggestFragment.setListener(odvSuggestListener);
			odvSuggestFragment.setIsViaInput(true);
			// A stored dwell time is passed on only when present and must be an Integer.
			if (GlobalDataManager.getInstance().hasGlobalValue("ViaDwellTime")) {
				odvSuggestFragment.setDwellTime((Integer)GlobalDataManager.getInstance().getGlobalValue("ViaDwellTime"));
			}
			odvSuggestFragment.setPreselectedOdv((Odv)GlobalDataManager.getInstance().getGlobalValue("Via"));
			
			// The via picker is sent as a lower page, unlike origin and destination.
			Command cmd = new Command("SHOW_LOWER_PAGE");
			cmd.setParameter("PARAMETER_PAGE", odvSuggestFragment);
			getAppFragmentController().onCommandTriggered(TripAbstractFragment.this, cmd);
		}
		
		protected void showOnMap(Odv odv, boolean openMap) {
			// Reset last zoomlevel and map center.
			GlobalDataManager.getInstance().removeGlobalValue("LastMapZoomlevel");
			GlobalDataManager.getInstance().removeGlobalValue("LastMapCenter");
			int z = AppConfig.getInstance().Map_DefaultZoomlevelInterchange;
			
			// Add trip if it exists.
			Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
			
			// Without a controller no command is sent.
			if (this.getAppFragmentController() != null) {
				Command cmd = new Command(openMap ? "COMMAND_SHOW_MAP" : "COMMAND_PREPARE_MAP");
				cmd.setParameter("PARAMETER_MAP_CENTER", odv);
				cmd.setParameter("PARAMETER_ZOOMLEVEL", z);
				cmd.setParameter("PARAMETER_TRIP", trip);
				getAppFragmentController().onCommandTriggered(TripAbstractFragment.this, cmd);
			}
		}
		
		protected void submitDestination(Odv odv) {
			// Save destination
			GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
			// Every submit stores the value and then refreshHeader redraws all fields, not just
			// the changed one.
			refreshHeader();
		}
		
		protected void submitOrigin(Odv odv) {
			// Save origin
			GlobalDataManager.getInstance().saveGlobalValue("Origin", odv);
			refreshHeader();
		}
		
		protected void submitVia(Odv odv) {
			// Save via station
			GlobalDataManager.getInstance().saveGlobalValue("Via", odv);
			refreshHeader();
		}
		
	    @SuppressLint("NewApi")
		protected void updateActionBar() {
	    	// API 11 and later use the framework menu invalidation; older versions go through the
	    	// support call, so the NewApi lint warning is suppressed.
	    	if (Build.VERSION.SDK_INT >= 11) {
	    		getActivity().invalidateOptionsMenu();	
    		}
	    	else {
	    		getActivity().supportInvalidateOptionsMenu();
	    	}
		}


}
