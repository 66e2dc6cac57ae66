package unnamed;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * First HSM screen where the user may change or accept the following parameters:
 * <ul>
 * <li>The stop for which the HSM search is executed</li>
 * <li>The time (or arrival time)</li>
 * <li>optional: Arrival / Departure</li>
 * </ul>
 * Additionally, the search history is shown, where the user easily may re-start queries.
 * The controls of this screen set the following values
 * in JourneySearch interactively:
 * <ul>
 * <li>{@link JourneySearch#setArrival(boolean)}</li>
 * <li>{@link JourneySearch#setDateTime(Calendar)}</li>
 * <li>{@link JourneySearch#setLiveData(boolean)}</li>
 * </ul>
 * When the search button is pressed, the HSM result screen is entered.
 */
public class HsmParamsFragment extends BaseFragment
        implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DatePickedListener {

    private TextView startText = null;
    private ImageButton searchButton = null;
    private Button departButton = null;
    private Button arriveButton = null;
    private View timeButtonsRow = null;
    private TextView timeText = null;
    private ListView historyList = null;
    private HtdDialog timeDialog = null;
    private ToggleButton liveToggle = null;

    private ArrayList historyItems = new ArrayList();

    @Override
    protected String getLogTag() {
        return "HSMParams";
    }

    /**
     * When a query from the history list was selected (list click or long click)
     * the corresponding query is set as start query. Especially, when
     * the query was an HSM-Query using the current GPS location as starting point,
     * this location is acquired again.
     *
     * @param position position of the query's item in the list
     */
    private void selectHistoryEntry(int position) {
        // Each history row is a map built in onResume; the "anfrage" key holds the original query.
        HashMap map = (HashMap) historyItems.get(position);
        RouteRecord history = (RouteRecord) map.get("anfrage");
        Waypoint[] stops = history.parseStops();
        // A stored query whose first stop is the current-location placeholder gets the latest
        // device location, so repeating it searches from where the user is now, not where they
        // were.
        if (stops[0].isOrtenType() && stops[0].getPoint().compareTo(getString(R.string.aktueller_Ort)) == 0) {
            if (((HTDActivity) getActivity()).isLocationAvailable()) {
                // If no location service is available, the stop keeps whatever location it was
                // stored with.
                stops[0].setLocation(((HTDActivity) getActivity()).getLastLocation());
            }
        }
        // Only the first parsed stop is used; the monitor search has a start point and no
        // destination.
        JourneySearch.setStart(stops[0]);
        // Update starting point
        startText.setText(stops[0].getDisplayName());
        startText.setCompoundDrawablesWithIntrinsicBounds(stops[0].getIconRes(), 0, 0, 0);
        // Enable search button, start point could be acquired
        searchButton.setEnabled(true);
    }

    /**
     * The button for the active mode is disabled and bold, so only the other mode can be picked;
     * the whole row toggles via onClick.
     */
    private void updateTimeButtons() {
        if (JourneySearch.isArrival()) {
            arriveButton.setEnabled(false);
            arriveButton.setTypeface(Typeface.DEFAULT_BOLD);
            departButton.setEnabled(true);
            departButton.setTypeface(Typeface.DEFAULT);
        } else {
            arriveButton.setEnabled(true);
            arriveButton.setTypeface(Typeface.DEFAULT);
            departButton.setEnabled(false);
            departButton.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    @Override
    public void onDatePicked(Dialog source, Calendar dateTime) {
        // Only the dialog opened from the time field updates the search time, but any source
        // dialog is still dismissed.
        if (source == timeDialog) {
            JourneySearch.setDateTime(dateTime);
            timeText.setText(DateUtil.formatDateTime(dateTime));
        }
        source.dismiss();
    }

    /**
     * Live mode locks the time field, because a live search ignores the chosen time.
     */
    public void onLiveToggled(ToggleButton view) {
        Log.i(this.getClass().getName(), "actionToggleLiveAuskunft");
        if (view.isChecked()) {
            Log.i(this.getClass().getName(), "actionToggleLiveAuskunft::isChecked(true)");
            timeText.setEnabled(false);
            timeText.setFocusable(false);
            JourneySearch.setLiveData(true);
        } else {
            Log.i(this.getClass().getName(), "actionToggleLiveAuskunft::isChecked(false)");
            timeText.setEnabled(true);
            timeText.setFocusable(true);
            JourneySearch.setLiveData(false);
        }
    }

    @Override
    public void onClick(View v) {
        BaseFragment next = null;
        if (v == startText) {
            // Handler 21 is the start point input screen; handler 22, used below, is the result
            // screen.
            next = JourneySearch.getHandler(21);
        } else if (v == timeButtonsRow && FareConfig.getInstance(getActivity()).getHstmonItems()[0].hasFlag4()) {
            // View for arrival / departure choice (which flag is set, is checked above!)
            JourneySearch.setArrival(!JourneySearch.isArrival());
            updateTimeButtons();
        } else if (v == timeText) {
            // The same array is passed for both date and time limits, restricting both pickers to
            // future values.
            boolean[] onlyFuture = new boolean[]{true, true, true};
            int titleID = JourneySearch.isArrival() ? R.string.title_Ankunft : R.string.title_Abfahrt;
            timeDialog = HtdDialog.showDatePickerDialog(getActivity(), getString(titleID), null, onlyFuture, onlyFuture, null, null, true, this);
            timeDialog.show();
        } else if (v == searchButton) {
            next = JourneySearch.getHandler(22);
            // The query is sent before the result screen is shown so that screen can pick up the
            // outcome.
            JourneySearch.sendArrivalQuery();
        }
        else if (v == liveToggle) {
            onLiveToggled(liveToggle);
        }
        // The toggle and time buttons stay on this screen, so no fragment switch happens for them.
        if (next != null) {
            showFragment(next);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.screen_hsm_params_with_toggle, container, false);
        startText = (TextView) v.findViewById(R.id.hsm_start_edittext);
        timeButtonsRow = v.findViewById(R.id.screen_hsm_params_time_buttons);
        departButton = (Button) v.findViewById(R.id.screen_hsm_params_time_button_abfahrt);
        // Both mode buttons only show state; clicks are handled by the enclosing row.
        departButton.setClickable(false);
        arriveButton = (Button) v.findViewById(R.id.screen_hsm_params_time_button_ankunft);
        arriveButton.setClickable(false);
        timeText = (TextView) v.findViewById(R.id.hsm_time_edittext);
        searchButton = (ImageButton) v.findViewById(R.id.hsm_suche_button);
        liveToggle = (ToggleButton) v.findViewById(R.id.toggleLiveAuskunft);
        liveToggle.setOnClickListener(this);
        // The live toggle is shown only when the app metadata enables it; otherwise it is hidden
        // entirely.
        if (new MetaDataReader(getActivity()).getBooleanMeta("showHsmLiveButton")) {
            liveToggle.setVisibility(View.VISIBLE);
        } else {
            liveToggle.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d("HSMParams", "onFocusChange: " + v.getId() + " / " + hasFocus);
        // Gaining focus acts like a click, so keyboard navigation opens the same picker or input
        // screen.
        if (v == startText && hasFocus)
            onClick(startText);
        else if (v == timeText && hasFocus)
            onClick(timeText);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        selectHistoryEntry(position);
        // A short tap selects the entry and runs it at once; a long tap only selects it.
        showFragment(JourneySearch.getHandler(22));
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        selectHistoryEntry(position);
        // Returning true consumes the long click so it does not also fire onItemClick.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        showPage(getString(R.string.menu_HSM));

        // Distribution specific initialization:
        HsmConfig config = FareConfig.getInstance(getActivity()).getHstmonItems()[0];

        // Start point: keep a point of type 3 or 4, otherwise start with a new point of type 4
        Waypoint start = JourneySearch.getStartPoint();
        // Any start point that is not type 3 or 4 is replaced by an empty type 4 point, which also
        // leaves the search button disabled until a start is chosen.
        switch (start.getTyp()) {
            case 3:
            case 4:
                break;
            default:
                start = new Waypoint();
                start.setTyp(4);
                JourneySearch.setStart(start);
                break;
        }
        startText.setText(start.getDisplayName());
        startText.setCompoundDrawablesWithIntrinsicBounds(start.getIconRes(), 0, 0, 0);
        startText.setOnClickListener(this);
        startText.setOnFocusChangeListener(this);

        // Search button is enabled when a start point is set
        searchButton.setOnClickListener(this);
        searchButton.setEnabled(JourneySearch.hasStart());

        // Arrival / departure toggle button (based on flag 4)
        if (config.hasFlag4()) {
            timeButtonsRow.setClickable(true);
            timeButtonsRow.setOnClickListener(this);
            updateTimeButtons();
        } else {
            // Without flag 4 only departure searches are possible, so the mode row is removed.
            timeButtonsRow.setVisibility(View.GONE);
        }

        // Parameter Time: show the search time and make it clickable
        timeText.setOnClickListener(this);
        timeText.setOnFocusChangeListener(this);
        String dateTime = DateUtil.formatGermanDate(JourneySearch.getDateTime()) + " ";
        dateTime = dateTime + DateUtil.formatTime(JourneySearch.getDateTime());
        timeText.setText(dateTime);
        historyList = (ListView) findView(R.id.lv_ausk_history);
        historyList.setOnItemClickListener(this);
        historyList.setOnItemLongClickListener(this);

        // History
        HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());
        // At most 4 history queries for the current journey search id are loaded.
        Collection c = db.getAuskunftanfragen(JourneySearch.getKvpId(), 4);
        // The list is rebuilt on every resume so positions match the adapter used by
        // selectHistoryEntry.
        historyItems = new ArrayList();

        for (Iterator i = c.iterator(); i.hasNext(); ) {
            RouteRecord hist = ((RouteRecord) i.next());

            HashMap map = new HashMap();
            // Get points and arrival
            Waypoint[] stops = hist.parseStops();
            boolean arrival = hist.isArrival();
            // Queries whose stops cannot be parsed are skipped, so list positions follow only
            // parsed entries.
            if (stops != null) {
                map.put("iconStart", arrival ? R.drawable.ic_an : R.drawable.ic_ab);
                map.put("start", stops[0].getDisplayName());
                map.put("anfrage", hist);
                historyItems.add(map);
            }
        }

        ListAdapter adapter = new SimpleAdapter(
                getActivity(), historyItems, R.layout.menu_row,
                new String[]{"start", "iconStart"},
                new int[]{R.id.txt_title, R.id.img_user}
        );
        historyList = (ListView) findView(R.id.lv_ausk_history);
        historyList.setAdapter(adapter);
        historyList.setOnItemClickListener(this);
        historyList.setOnItemLongClickListener(this);

        // The toggle mirrors the stored live flag without calling onLiveToggled, so the time field
        // state is not refreshed here.
        if (JourneySearch.isLiveData()) {
            liveToggle.setChecked(true);
        } else {
            liveToggle.setChecked(false);
        }
    }
}
