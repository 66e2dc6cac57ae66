/*
 * Zone selection screen. onActivityCreated works out from the ticket selection and fare config
 * which word list, hint and flag bits apply and loads the cached word list; onResume binds views
 * and shows it, filtered as the user types. A tapped entry or Enter goes through
 * validateAndSearch, which saves the zone into the ticket selection and moves on, shows an error,
 * or starts a remote place search; the location button starts a stop search. Both searches answer
 * in onDataAvailable, and resultsShown links the steps: once set, the next pick is saved without
 * checks.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Lets the user pick an origin, destination or via zone from a cached word list, by typed text or
 * by location, and writes it into the ticket selection at index getParamType().
 */
public class ZoneFilterFragment extends HtdSelectFragment implements
		View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, DataListener,
		TextWatcher {

	/**
	 * Adapter source: the cached word list from onActivityCreated, replaced in onDataAvailable by
	 * the distinct place names of a search result.
	 */
	private List zoneList = null;
	/**
	 * When 2, zone code, word-list key and flags come from the config's PSA item 1 instead of the
	 * per-journey-count defaults.
	 */
	protected int sourceMode = 0;

	/**
	 * Word-list key for the database lookups; a non-empty from or to text on the ticket item
	 * overrides the configured default.
	 */
	private String searchText = "";
	/**
	 * Bits from the config: 1 and 0x10 ask for a vba search, 0x20 for an ort search, 2 allows free
	 * text, 4 empty input, 8 numeric input.
	 */
	private int zoneFlags = 0;

	private boolean hasLocation = false;

	private ListView listView = null;
	private ImageButton localizeButton = null;
	private EditText searchEdit = null;

	private ZoneFilterAdapter zoneAdapter = null;
	private int kvpId = 0;
	/**
	 * Once true, validateAndSearch saves the next pick without checks; onKey clears it so typed
	 * text is validated again.
	 */
	private boolean resultsShown = false;
	/**
	 * Set only for text input under flag 2; saveSelection then stores uncached text in the word
	 * list.
	 */
	private boolean allowFreeText = false;
	/**
	 * True when the input matched a word-list entry; such input skips the vba search and is not
	 * stored again.
	 */
	private boolean resolvedFromCache = false;
	/**
	 * Appended to the hint as "hint - zoneName" when non-empty.
	 */
	private String zoneName = "";

	private String hintText = "";

	public ZoneFilterFragment(int type) {
		super(type);

	}

	/**
	 * Starts a stop search around the location; the answer comes back to onDataAvailable under the
	 * HaltestellenMonitorProzess key.
	 */
	private void startLocalizedSearch(Waypoint loc, boolean isSwap,
			Calendar cal) {
		String query = null;
		Dialog pd = HtdDialog.createWorkingDialog(getActivity());
		AsyncRequestTask task = new AsyncRequestTask(this, pd,
				"generic.HaltestellenMonitorProzess");
		JourneySearch.setDummyDestination(false);
		// the swap flag and calendar are not passed on; the request always uses the defaults
		query = JourneySearch.buildRequest("hsm",
				loc, null, false, null, 1, false, false);

		task.execute(new String[] { query, "inf", null });
	}

	/**
	 * Builds a new adapter over zoneList and registers this fragment for taps, text changes and
	 * keys; searchEdit must already be assigned, which onResume does first.
	 */
	private void setupList() {
		listView = (ListView) findView(R.id.main_listview);
		listView.setOnItemClickListener(this);
		
		zoneAdapter = new ZoneFilterAdapter(getActivity(), zoneList,
				R.drawable.ic_eintrag);

		listView.setAdapter(zoneAdapter);

		searchEdit.addTextChangedListener(this);
		searchEdit.setOnKeyListener(this);
	}

	/**
	 * Sends an ort request when betreiber is true, otherwise a vba request; the network id from
	 * config item (0,0) is also set on JourneySearch, and the answer arrives under the
	 * AuskunftProzess key.
	 */
	private void startZoneSearch(boolean betreiber, String zone) {
		String query = null;

		String zype = betreiber ? "ort" : "vba";

		FareConfig config = FareConfig.getInstance(getActivity());
		TicketProperties item = config.getItem(0, 0);

		JourneySearch.setPvId(item.count);

		Waypoint loc = new Waypoint();
		loc.setPv(item.count);
		loc.setOrt(zone);
		loc.setTyp(5);

		JourneySearch.setDummyDestination(false);

		query = JourneySearch
				.buildRequest(zype, loc, null, false, null, 1, false, betreiber);

		Dialog pd = HtdDialog.createWorkingDialog(getActivity());
		AsyncRequestTask task = new AsyncRequestTask(this, pd,
				"generic.AuskunftProzess");

		task.execute(new String[] { query, "inf", null });
	}

	/**
	 * Returns true only when the zone was saved and the caller should move on; false means an
	 * error dialog is shown or a remote search was started, which continues in onDataAvailable.
	 */
	private boolean validateAndSearch(String zone) {
		boolean found = false;

		// After a result list, a pick is saved with the free-text and cache state left by the
		// validation that produced the list.
		if (resultsShown) {
			found = true;
			saveSelection(zone);
		} else {

			// Reset for each fresh validation so an earlier input's free-text permission does not
			// carry over.
			this.allowFreeText = false;

			HandyTicketDatabase db = HandyTicketDatabase
					.getInstance(this.getActivity());
			String record = db.findEntryInList(kvpId, searchText, zone);

			resolvedFromCache = false;

			// checked on the input as typed, before a cached entry replaces it
			boolean isNumeric = GlobalUtils.isNumeric(zone);

			// A non-empty record means the input matched the cached word list; the stored text
			// replaces the input.
			if (record.length() > 0) {
				resolvedFromCache = true;
				zone = record;
			}

			// flag 4 allows an empty input
			if ((zoneFlags & 4) != 4 && zone.length() == 0) {
				// The field's hint is appended so the message names the missing input.
				showErrorDialog(getString(R.string.msg_FehlendeEingabe) + searchEdit.getHint(),
						getString(R.string.title_Fehler));
			} else {

				boolean isVbaZone;
				boolean isBothZones;
				boolean isOrtZone;

				if (isNumeric) {

					// flag 8 allows numeric input
					boolean isNumeric2 = ((zoneFlags & 8) == 8);

					if (!isNumeric2) {
						showErrorDialog(getString(R.string.msg_NurNum),
								getString(R.string.title_Fehler));
						return found;
					}

					// Parsing and printing again strips leading zeros, so "007" becomes "7"; isNumeric
					// has already read these digits as an int, so this cannot overflow.
					zone = Integer.toString(Integer.parseInt(zone));
					// Accepted numbers skip both remote searches and reach the direct save below;
					// they are never stored in the word list.
					isOrtZone = false;
					isBothZones = false;
					isVbaZone = false;
					found = true;
				} else {

					// flag 2 allows free text, which is then stored in the word list
					if (((zoneFlags & 2) == 2)) {
						this.allowFreeText = true;
					} else if (!this.resolvedFromCache) {
						showErrorDialog(getString(R.string.msg_KeineWerte),
								getString(R.string.title_Fehler));
						return found;
					}

					// The search flags are read only for text input.
					isVbaZone = (zoneFlags & 1) == 1;

					isBothZones = (zoneFlags & 0x10) == 0x10;

					isOrtZone = (this.zoneFlags & 0x20) == 0x20;

					found = false;
				}

				// Examples: flags 0x03 with uncached text start a vba search and return false;
				// flag 0x01 with a cached entry saves the cached text; flag 0x20 takes precedence
				// over the others.
				if (isOrtZone) {
					startZoneSearch(true, zone);
				} else if ((isVbaZone && !resolvedFromCache) || isBothZones) {
					startZoneSearch(false, zone);
				} else {
					found = true;
				}

				// The selection is saved here; the callers do not save it again.
				if (found) {
					saveSelection(zone);
				}
				// Set even when a search was started, so a tap on the result list is saved
				// directly; the error paths leave it unchanged.
				resultsShown = true;
			}
		}
		return found;
	}

	/**
	 * Writes the zone into the ticket selection at getParamType() and marks that parameter set.
	 */
	private void saveSelection(String zone) {

		if (allowFreeText) {
			if (!resolvedFromCache) {
				HandyTicketDatabase db = HandyTicketDatabase
						.getInstance(this.getActivity());

				// The key joins kvpId and searchText into one string: id 3 with key "Z" gives
				// "3Z".
				db.storeWortlistEntry(kvpId + searchText, zone);
			}
		}

		TicketParams tp = FragmentRouter.getTicketSelection();
		tp.paramTexts[getParamType()] = zone;
		tp.paramSet[getParamType()] = true;
	}

	@Override
	protected String getLogTag() {
		return "SelectFromToZone";
	}

	/**
	 * Left empty: rows come from zoneList in setupList, so the calls from onResume and
	 * onDataAvailable load nothing.
	 */
	@Override
	protected void loadItems(Context ctx) {

	}

	/**
	 * Only the location button reacts; it needs location support on the activity and a last known
	 * fix, and the network id is taken from the first stop-monitor item before searching.
	 */
	@Override
	public void onClick(View v) {
		Log.i("SelectFromToZone", "onClick");
		if (v.getId() == R.id.btnLocalizeOrt) {

			boolean gpsAvailable = ((HTDActivity) getActivity())
					.isLocationAvailable();

			if (gpsAvailable) {
				Location loc = ((HTDActivity) getActivity()).getLastLocation();

				JourneySearch.setPvId(FareConfig.getInstance(getActivity()).getHstmonItems()[0].getPv());

				if ((null == loc)) {
					showErrorDialog(getString(R.string.err_no_gps), "GPS nicht verfügbar");
				} else {
					startLocalizedSearch(new Waypoint(loc, JourneySearch.getPvId()), false, null);
				}
			} else {
				showErrorDialog(getString(R.string.err_no_loc), "GPS nicht verfügbar");
			}

		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_list_filter, container, false);
		return v;
	}

	/**
	 * The position is resolved through the adapter's textAt, so it refers to the filtered rows on
	 * screen.
	 */
	@Override
	public void onItemClick(AdapterView l, View v, int position, long id) {
		String zone = this.zoneAdapter.textAt(position);
		if (validateAndSearch(zone)) {
			showFragment(FragmentFactory.resolveFragment(null, this));
		}
	}

	/**
	 * Handles only Enter on key down and returns true to consume it; clearing resultsShown forces
	 * the trimmed text through full validation.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		EditText edit = (EditText) v;
		String search = edit.getText().toString().trim();
		boolean eventConsumed = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				eventConsumed = true;
				resultsShown = false;
			}
		}

		if (eventConsumed) {
			if (validateAndSearch(search)) {
				showFragment(FragmentFactory.resolveFragment(null, this));
			}
		}
		return eventConsumed;
	}

	/**
	 * Restores a ticket passed as "currTicket", picks the word list, label and behaviour column by
	 * the flag word, and loads the cached word list the other callbacks use.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle arguments = getArguments();
		String ticketName = null;
		if (arguments != null) {
			ticketName = arguments.getString("currTicket");
		}
		if (ticketName != null) {
			FragmentRouter.getTicketSelection().load(ticketName);
		}
		
		TicketParams tp = FragmentRouter.getTicketSelection();
		kvpId = getActiveKvp();

		int fahrtAnzahlIndex = (GlobalUtils.log2(tp.paramBits[0]));

		FareConfig config = FareConfig.getInstance(this.getActivity());

		String[] titleDefaultList = config.getFromWordlists()[fahrtAnzahlIndex];

		String[] titleDefault = config.getFromLabels()[fahrtAnzahlIndex];

		TicketProperties item = config.getItem(1,
				GlobalUtils.log2(tp.getParamBits(1)));

		PsaParams psaParams = null;
		int fromTo = 0;

		// Origin and destination read fromToFlag and via reads zoneFlag; any other type keeps 0
		// and ends in the error log below.
		if (getParamType() == 7
				|| getParamType() == 8) {
			fromTo = tp.fromToFlag;
		}

		else if (getParamType() == 9) {
			fromTo = tp.zoneFlag;
		}

		// psaParams stays null unless sourceMode is 2, and is read only in that case.
		if (sourceMode == 2) {
			psaParams = config.getPsaItem(1);
		}

		// Exactly 1 picks column 2, else bit 0x10 picks column 0, else bit 4 picks column 1; so
		// 0x14 picks column 0.
		if (fromTo == 1) {
			if (sourceMode == 2) {
				zoneName = psaParams.getStartCode();
				searchText = psaParams.getDestCode();
				zoneFlags = psaParams.getFlags();
			} else {
				zoneName = titleDefault[2];
				searchText = titleDefaultList[2];
				zoneFlags = config.getFromBehaviours()[fahrtAnzahlIndex][2];
			}

			// The to text takes this role in the bit 4 case.
			if (item.getFrom().length() > 0) {
				searchText = item.getFrom();
			}

		} else if ((fromTo & 0x10) == 0x10) {
			if (sourceMode == 2) {
				zoneName = psaParams.getStartCode();
				searchText = psaParams.getDestCode();
				zoneFlags = psaParams.getFlags();
			} else {
				zoneName = titleDefault[0];
				searchText = titleDefaultList[0];
				zoneFlags = config.getFromBehaviours()[fahrtAnzahlIndex][0];
			}

			if (item.getFrom().length() > 0) {
				searchText = item.getFrom();
			}

		} else if ((fromTo & 4) == 4) {
			if (sourceMode == 2) {
				zoneName = psaParams.getStartCode();
				searchText = psaParams.getDestCode();
				zoneFlags = psaParams.getFlags();
			} else {
				zoneName = titleDefault[1];
				searchText = titleDefaultList[1];
				zoneFlags = config.getFromBehaviours()[fahrtAnzahlIndex][1];
			}

			if (item.getTo().length() > 0) {
				searchText = item.getTo();
			}
		} else {
			Log.e("SelectFromToZone", "Unbekannter FromTo wert!");
		}

		hintText = config.getSelectionLabel(GlobalUtils.log2(FragmentRouter.getTicketSelection().paramBits[0]),
				this.getParamType());

		// the label holds two variants separated by '#'
		if ((fromTo & 0x20) == 0x20) {
			// With "A#B" this gives "B" and the else branch gives "A"; without '#', ix is -1 and
			// the whole label is kept.
			int ix = hintText.indexOf('#');
			hintText = hintText.substring(ix + 1);
		} else {
			if (hintText.contains("#")) {
				int ix = hintText.indexOf('#');
				hintText = hintText.substring(0, ix);
			}
		}

		HandyTicketDatabase db = HandyTicketDatabase
				.getInstance(this.getActivity());

		zoneList = db.getWortlist(kvpId, searchText);

		// The location button shows only when free text is allowed, config function bit 4 is on
		// and the first stop-monitor item has flag 8.
		if ((zoneFlags & 2) == 2) {
			if ((FareConfig.getInstance(this.getActivity()).getFunctions() & 4) == 4) {
				this.hasLocation = FareConfig.getInstance(this.getActivity()).getHstmonItems()[0].hasFlag8();
			}
		}
	}

	/**
	 * Duplicate place names are merged; one remaining name is saved and the screen moves on at
	 * once, several are listed for a pick that validateAndSearch saves directly. Example: X, X, Y
	 * list X and Y; X, X saves X.
	 */
	@Override
	public void onDataAvailable(String dataSetKey) {
		if (dataSetKey.compareTo("generic.AuskunftProzess") == 0
				|| dataSetKey.compareTo("generic.HaltestellenMonitorProzess") == 0) {

			Log.i("SelectFromToZone", "onDataInFromToZone");

			String message = JourneySearch.consumePendingText();

			if (message.length() != 0) {
				Log.e("SelectFromToZone", message);
				showErrorDialog(message,
						getString(R.string.err_keine_Ergebnisse));
			} else {

				if (JourneySearch.getStartResults().size() == 0) {
					showErrorDialog(JourneySearch.consumePendingText(),
							getString(R.string.err_keine_Ergebnisse));
				} else {
					if (null == zoneList) {
						zoneList = new Vector();
					}
					// Cleared so the word list is replaced by the results, not extended.
					zoneList.clear();
					for (Waypoint entry : (Vector<Waypoint>) JourneySearch.getStartResults()) {

						if (!zoneList.contains(entry.getOrt())) {
							zoneList.add(entry.getOrt());
						}
					}

					if (zoneList.size() == 1) {
						String zone = (String) zoneList.get(0);
						saveSelection(zone);
						showFragment(FragmentFactory.resolveFragment(null, this));
					} else {
						this.resultsShown = true;
						loadItems(null);

						setupList();
					}
				}
			}
		}
	}

	/**
	 * Filters the adapter on every edit with the lower-cased text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		zoneAdapter.getFilter().filter(text.toLowerCase(locale));
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	/**
	 * Views are looked up here, and searchEdit is set before setupList needs it; the list is
	 * rebuilt from zoneList on each resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.searchEdit = (EditText) findView(R.id.frag_list_edittext);
		this.localizeButton = (ImageButton) findView(R.id.btnLocalizeOrt);
		this.localizeButton.setVisibility(hasLocation ? View.VISIBLE
				: View.GONE);
		this.localizeButton.setOnClickListener(this);

		Log.i("SelectFromToZone", "onResume()");
		loadItems(null);
		setupList();
		if (zoneName.length() > 0) {
			searchEdit.setHint(hintText + " - " + zoneName);
		} else {
			searchEdit.setHint(hintText);
		}

		showPage(hintText);

	}

}
