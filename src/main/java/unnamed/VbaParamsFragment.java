/*
 * Collects the parameters of a journey search: start, destination, date and time, and whether that
 * time means departure or arrival. All of it is kept in the static JourneySearch, so other screens
 * read and change the same values. Tapping or focusing a field opens an input fragment from
 * JourneySearch.getHandler, and onResume re-reads the shared state when the user returns. Past
 * requests come from the database into historyItems: a tap loads one and opens the result handler,
 * while a long press keeps the row and offers select or delete. The search button clears old
 * connections, opens the result handler and sends the route plan.
 */
package unnamed;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

public class VbaParamsFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogListener, DatePickedListener {

	private static final String LTAG = "VBAParams";
	
	/** Start text */
	private TextView startText = null;
	
	/** Destination text */
	private TextView destinationText = null;
	
	/** Date and time label */
	private TextView timeText = null;
	
	/** Search button */
	private ImageButton searchButton = null;
	
	/** Swap start/destination */
	private ImageButton shuffleButton = null;
	
	/** History items */
	private ListView historyList = null;
	
	/** Date picker dialog */
	private HtdDialog dateDialog = null;

	/** Context dialog for auskunftanfragen */
	private HtdDialog contextDialog;

	/** Selected index for context dialog */
	private int selectedPosition;
	
	/** Departure/arrival container */
	private View timeButtons = null;
	
	/** Departure button */
	private Button departureButton = null;
	
	/** Arrival button */
	private Button arrivalButton = null;
	
	/** Mapping: start place name, destination place name */
	private ArrayList historyItems = new ArrayList();
	
	/**
	 * Load history record at given index 
	 * @param pos selected index
	 */
	private void loadHistoryEntry(int pos) {
		// The RouteRecord stored with the row is parsed again, and its first two stops become
		// start and destination.
		RouteRecord rec = (RouteRecord) ((HashMap) historyItems.get(pos)).get("anfrage");
		Waypoint[] stops = rec.parseStops();
		// handle "aktueller Ort" before setting
		for (int stopNo = 0; stopNo < 2; stopNo++) {
			// A stop of the locating type whose point text equals the current-location label gets
			// the activity's last location. This happens only when a location is available;
			// otherwise the stop is kept as parsed.
			if (stops[stopNo].isOrtenType() && (stops[stopNo].getPoint().compareTo(getString(R.string.aktueller_Ort)) == 0)) {
				if (((HTDActivity) getActivity()).isLocationAvailable()) {
					stops[stopNo].setLocation(((HTDActivity) getActivity()).getLastLocation());
				}
			}
		}
		JourneySearch.setStart(stops[0]);
		JourneySearch.setDestination(stops[1]);
		// The first VBA configuration's default hint becomes the pending text, which the overview
		// consumes and shows when a search returns no connections.
		JourneySearch.setPendingText(FareConfig.getInstance(getActivity()).getVbaItems()[0].getHintDefault());
		startText.setText(stops[0].getDisplayName());
		destinationText.setText(stops[1].getDisplayName());
		startText.setCompoundDrawablesWithIntrinsicBounds(stops[0].getIconRes(), 0, 0, 0);
		destinationText.setCompoundDrawablesWithIntrinsicBounds(stops[1].getIconRes(), 0, 0, 0);
		// Search is enabled here without checking hasStart or hasDest, unlike onResume.
		searchButton.setEnabled(true);
	}
	
	/**
	 * Load history items
	 */
	private void loadHistory() {
		HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());
		// Records whose parseStops returns null are skipped, so every row index in the list view
		// points at an entry with parsed stops and a stored RouteRecord under "anfrage".
		Collection<RouteRecord> requests = db.getAuskunftanfragen(JourneySearch.getKvpId(), 2);
		historyItems = new ArrayList();
		for (RouteRecord rec: requests) {
			HashMap item = new HashMap();
			Waypoint[] stops = rec.parseStops();
			if (stops != null) {
				item.put("iconStart", stops[0].getIconRes());
				item.put("start", stops[0].getDisplayName());
				item.put("iconZiel", stops[1].getIconRes());
				item.put("ziel", stops[1].getDisplayName());
				item.put("anfrage", rec);
				historyItems.add(item);
			}
		}

		// A new adapter is bound on every load because historyItems has just been replaced by a
		// new list.
		SimpleAdapter historyAdapter = new SimpleAdapter(getActivity(), historyItems, R.layout.vba_history_listitem, new String[] { "start", "iconStart", "ziel", "iconZiel" }, new int[] { R.id.textStart, R.id.imageStart, R.id.textZiel, R.id.imageZiel });
		historyList.setAdapter(historyAdapter);
	}
	
	/**
	 * Delete history entry with given index
	 * @param pos history index
	 */
	private void deleteHistoryEntry(int pos) {
		// This only removes the record from the database, so the caller must reload the history so
		// that rows and historyItems line up again.
		RouteRecord rec = (RouteRecord) ((HashMap) historyItems.get(pos)).get("anfrage");
		HandyTicketDatabase.getInstance(getActivity()).deleteAuskunftanfrage(rec);
	}
	
	/**
	 * Sync departure/arrival
	 */
	private void updateTimeButtons() {
		// The active mode's button is disabled and shown bold, and the other is enabled and plain.
		// Both buttons are unclickable, so toggling goes through the timeButtons container in
		// onClick.
		if (JourneySearch.isArrival()) {
			arrivalButton.setEnabled(false);
			arrivalButton.setTypeface(Typeface.DEFAULT_BOLD);
			departureButton.setEnabled(true);
			departureButton.setTypeface(Typeface.DEFAULT);
		} else {
			arrivalButton.setEnabled(true);
			arrivalButton.setTypeface(Typeface.DEFAULT);
			departureButton.setEnabled(false);
			departureButton.setTypeface(Typeface.DEFAULT_BOLD);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getLogTag() {
		return LTAG;
	}

	/** {@inheritDoc} */
	@Override
	public void onContextItemSelected(Dialog dialog, int code, int buttonId, String key) {
		// Only answers from the history context dialog are handled, and other dialogs are not
		// dismissed here.
		if (dialog == contextDialog) {
			if (buttonId == R.string.polish_command_select) {
				loadHistoryEntry(selectedPosition);
			} else if (buttonId == R.string.polish_command_delete) {
				deleteHistoryEntry(selectedPosition);
				loadHistory();
			}
			contextDialog.dismiss();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onDatePicked(Dialog dialog, Calendar cal) {
		// Any dialog passed in is dismissed, but the time is stored only for the date dialog. This
		// label uses formatDateTime, while onResume builds it from formatGermanDate and
		// formatTime.
		if (dialog == dateDialog) {
			JourneySearch.setDateTime(cal);
			timeText.setText(DateUtil.formatDateTime(cal));
		}
		dialog.dismiss();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		// This stays null unless the clicked view leads to another screen. The toggle, swap and
		// date picker only update this fragment.
		BaseFragment fragment = null;
		if (v == startText) {
			fragment = JourneySearch.getHandler(11);
		} else if (v == destinationText) {
			fragment = JourneySearch.getHandler(12);
		} else if (v == timeButtons) {
			JourneySearch.setArrival(!JourneySearch.isArrival());
			updateTimeButtons();
		} else if (v == shuffleButton) {
			JourneySearch.swapStartDest();
			startText.setText(JourneySearch.getStartPoint().getDisplayName());
			destinationText.setText(JourneySearch.getDestPoint().getDisplayName());
			startText.setCompoundDrawablesWithIntrinsicBounds(JourneySearch.getStartPoint().getIconRes(), 0, 0, 0);
			destinationText.setCompoundDrawablesWithIntrinsicBounds(JourneySearch.getDestPoint().getIconRes(), 0, 0, 0);
		} else if (v == timeText) {
			// All three picker modes are on, and the same array is passed for both mode arguments.
			// The title follows the current arrival or departure toggle.
			boolean[] pickerModes = new boolean[] { true, true, true };
			int labelRes = (JourneySearch.isArrival() ? R.string.title_Ankunft : R.string.title_Abfahrt);
			Calendar date = JourneySearch.getDateTime();
			dateDialog = HtdDialog.showDatePickerDialog(getActivity(), getString(labelRes), null, pickerModes, pickerModes, date, null, true, this);
			dateDialog.show();
		} else if (v == searchButton) {
			// Nothing happens unless both stops are set. Old connections are cleared before the
			// result handler is fetched and the route plan is sent.
			if (JourneySearch.hasStart() && JourneySearch.hasDest()) {
				JourneySearch.clearConnections();
				fragment = JourneySearch.getHandler(14);
				JourneySearch.sendRoutePlan();
			}
		}
		
		if (fragment != null) {
			showFragment(fragment);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
		mi.inflate(R.menu.main_menu_cfg, menu);
	}
	
	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstState) {
		super.onCreateView(inf, container, savedInstState);
		// set layout
		final View view = inf.inflate(R.layout.screen_vba_params_with_toggle, container, false);
		
		// bind views
		startText = (TextView) view.findViewById(R.id.vba_start_edittext);
		destinationText = (TextView) view.findViewById(R.id.vba_destination_edittext);
		timeButtons = view.findViewById(R.id.screen_vba_params_time_buttons);
		departureButton = (Button) view.findViewById(R.id.screen_vba_params_time_button_abfahrt);
		// Neither button takes clicks itself, so a tap reaches the timeButtons container, whose
		// listener toggles the mode.
		departureButton.setClickable(false);
		arrivalButton = (Button) view.findViewById(R.id.screen_vba_params_time_button_ankunft);
		arrivalButton.setClickable(false);
		timeText = (TextView) view.findViewById(R.id.vba_time_edittext);
		searchButton = (ImageButton) view.findViewById(R.id.vba_suche_button);
		shuffleButton = (ImageButton) view.findViewById(R.id.vba_shuffle);
		historyList = (ListView) view.findViewById(R.id.lv_ausk_history);
		
		// register listeners
		startText.setOnClickListener(this);
		startText.setOnFocusChangeListener(this);
		destinationText.setOnClickListener(this);
		destinationText.setOnFocusChangeListener(this);
		searchButton.setOnClickListener(this);
		searchButton.setOnFocusChangeListener(this);
		timeButtons.setOnClickListener(this);
		shuffleButton.setOnClickListener(this);
		timeText.setOnClickListener(this);
		timeText.setOnFocusChangeListener(this);
		historyList.setOnItemClickListener(this);
		historyList.setOnItemLongClickListener(this);
		// The initial button state is set from JourneySearch before the view is returned.
		updateTimeButtons();
		return view;
	}
	
	/** {@inheritDoc} */
	@Override
	public void onFocusChange(View view, boolean gotFocus) {
		Log.d(LTAG, "onFocusChange: " + view.getId() + " / " + gotFocus);
		// Gaining focus acts like a click, so moving focus opens the same input or picker. The
		// search button is also registered, but focus on it does nothing.
		if ((view == startText) && gotFocus) {
			onClick(startText);
		} else if ((view == destinationText) && gotFocus) {
			onClick(destinationText);
		} else if ((view == timeText) && gotFocus) {
			onClick(timeText);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id) {
		// The stored stops are loaded, old connections are cleared and the result handler opens
		// directly; this path does not call sendRoutePlan here.
		loadHistoryEntry(pos);
		JourneySearch.clearConnections();
		showFragment(JourneySearch.getHandler(14));
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
		// The position is kept for onContextItemSelected because the dialog callback does not carry the
		// row.
		selectedPosition = pos;
		Vector<Integer> labels = new Vector<Integer>();
		Vector<Integer> commands = new Vector<Integer>(); 
		labels.add(R.string.polish_command_select);
		commands.add(0);
		labels.add(R.string.polish_command_delete);
		commands.add(0);
		contextDialog = HtdDialog.showVectorContextMenu(getActivity(), labels, commands, "", this);
		contextDialog.show();
		return true;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		if (!result && item.getItemId() == R.id.menu_item_AppConfig) {
			result = true;
			getHtdActivity().handleButtonClick(R.string.title_app_cfg);
		}
		return result;
	}
	
	/** {@inheritDoc} */	
	@Override
	public void onResume() {
		super.onResume();
		showPage(getString(R.string.menu_VBA));
		
		// Everything is re-read from JourneySearch because input fragments such as
		// VbaStartFragment write the chosen stop there before returning.
		Waypoint start = JourneySearch.getStartPoint();
		Waypoint vbadest = JourneySearch.getDestPoint();
		startText.setText(start.getDisplayName());
		destinationText.setText(vbadest.getDisplayName());
		startText.setCompoundDrawablesWithIntrinsicBounds(start.getIconRes(), 0, 0, 0);
		destinationText.setCompoundDrawablesWithIntrinsicBounds(vbadest.getIconRes(), 0, 0, 0);
		// Search stays disabled until both start and destination are set.
		searchButton.setEnabled(JourneySearch.hasStart() && JourneySearch.hasDest());
		String now = DateUtil.formatGermanDate(JourneySearch.getDateTime()) + " ";
		now += DateUtil.formatTime(JourneySearch.getDateTime());
		timeText.setText(now);
		
		// The history is reloaded on each resume, which also rebinds its adapter.
		loadHistory();
	}
}
