/*
 * Shows the outcome of a stop-monitor search kept in JourneySearch: either the departures or
 * arrivals at the start stop, or, when several stops matched, a list of those stops to choose
 * from. onResume starts a request through runSearch, and the AsyncRequestTask reports back to
 * onDataAvailable. That method picks the mode, fills resultItems through buildJourneyItems or
 * buildStopItems, and lets updateResultList bind them with the matching adapter. While any row
 * shows a relative time, a one-shot HsmUpdateTask is scheduled 30 seconds ahead to search again;
 * stopTimer cancels it on pause and before each new schedule. The earlier/later buttons and a stop
 * selection change JourneySearch's time or start point and search again.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

/**
 * The HSM result is either a list of departures or arrivals (local transit)
 * or a list of stops, when the search found several matching stops.
 * Selecting a stop from that list searches again with this stop as start point.
 */
public class HsmResultFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DataListener {

    /**
     * Row maps for the list adapter, replaced on every rebuild. Journey rows use the keys icon,
     * linie, typ, richtung, datum, uhrzeit, live and relZeit. Stop rows use ort, point, pointtext,
     * typ, icon and pObj.
     */
    private ArrayList resultItems = new ArrayList();
    /**
     * Chooses the adapter layout in updateResultList and whether item clicks act. It is set true
     * only when onDataAvailable finds departures.
     */
    private boolean showingJourneys = false;
    private ListView resultList = null;
    private TextView stationText;
    /**
     * At most one refresh is pending at a time, because stopTimer cancels and clears this before a
     * new timer is created.
     */
    private Timer refreshTimer = null;
    private HsmUpdateTask refreshTask = null;
    /**
     * Reset in onCreateView, so the refresh hint toast appears once per created view, on the first
     * build that schedules a timer.
     */
    private boolean firstLoad = true;
    private ImageButton favButton = null;
    private Button earlierButton = null;
    private Button laterButton = null;

    @Override
    protected String getLogTag() {
        return "HSMResult";
    }

    /**
     * Builds an "hsm" request from the given point, direction and time and runs it asynchronously
     * with this fragment as listener, so the answer arrives in onDataAvailable. The timer refresh
     * passes showWaiting false, so periodic updates run without a working dialog.
     */
    public void runSearch(Waypoint start, boolean arrival, Calendar time, boolean showWaiting) {
        Dialog d = null;
        if (showWaiting) {
            d = HtdDialog.createWorkingDialog(getActivity());
        }
        AsyncRequestTask searchTask;
        searchTask = new AsyncRequestTask(this, d, "generic.HaltestellenMonitorProzess");
        // Only the first HsmConfig entry is consulted; its flag 1 also selects the one-line stop
        // layout in updateResultList.
        String req = JourneySearch.buildRequest(
                "hsm", start, null, arrival, time, 1,
                FareConfig.getInstance(getActivity()).getHstmonItems()[0].hasFlag1(), false
        );
        searchTask.execute(new String[]{req, "inf", null});
    }

    /**
     * Build the text items for display in the resultlist.
     * This method implicitely needs that there already was made one HSM result query!
     */
    private void buildJourneyItems() {
        // A fresh list, so rows from an earlier result never remain after a refresh.
        resultItems = new ArrayList();
        Calendar now;
        Calendar when;
        Calendar actual;
        long minutes;
        String p;
        boolean relTimeFound = false;

        // Iterate over all query results
        Iterator it = JourneySearch.getDepartures().iterator();
        while (it.hasNext()) {
            HashMap map = new HashMap();
            // Get result
            Departure dep = (Departure) it.next();
            // Line text
            map.put("icon", dep.getVehicle().getTypeIconRes());
            map.put("linie", dep.getVehicle().getLineText());
            map.put("typ", dep.getVehicle().getTypeText());
            map.put("richtung", dep.getVehicle().getDirectionText());
            // Time items
            actual = dep.getActualTime();
            map.put("datum", DateUtil.formatGermanDate(actual));
            map.put("uhrzeit", DateUtil.formatTime(actual));

            // Live icon, if realtime
            if (dep.isRealtime()) {
                map.put("live", R.drawable.live);
            } else {
                map.put("live", R.drawable.leer_live);
            }

            // Relative time
            now = Calendar.getInstance();
            // Both times are cut to whole minutes before subtracting. A departure at 10:15:50 seen
            // at 10:14:05 compares 10:14 with 10:15 and gives exactly -1.
            now.set(Calendar.MILLISECOND, 0);
            now.set(Calendar.SECOND, 0);
            actual.set(Calendar.MILLISECOND, 0);
            actual.set(Calendar.SECOND, 0);
            // A positive value means the time lies in the past and a negative value means it lies
            // ahead.
            minutes = (now.getTimeInMillis() - actual.getTimeInMillis()) / 60000L;
            // Only times within 59 minutes either side get a relative label. At -75 minutes,
            // relZeit stays empty and the row does not count toward the refresh timer.
            if (Math.abs(minutes) < 60) {
                // Relative time in minutes
                relTimeFound = true;
                p = "";
                if (minutes == 0) {
                    p = getString(R.string.msg_Sofort);
                } else {
                    // The label is built as prefix, absolute minutes, the minutes word, then
                    // suffix. The Vor strings are used for past times and the In strings for
                    // future ones, so -5 gives the In prefix, " 5 ", the minutes word, a blank and
                    // the In suffix.
                    if (minutes > 0) {
                        p = p + getString(R.string.relZeit_Vor_vorangestellt);
                    } else {
                        p = p + getString(R.string.relZeit_In_vorangestellt);
                    }
                    p = p + " " + Math.abs(minutes) + " " + getString(R.string.relZeit_Minuten) + " ";
                    if (minutes > 0) {
                        p = p + getString(R.string.relZeit_Vor_nachgestellt);
                    } else {
                        p = p + getString(R.string.relZeit_In_nachgestellt);
                    }
                }
            } else {
                // No relative time display
                p = "";
            }
            // trim drops the blanks added around the number when the prefix or suffix contributes
            // nothing at the ends.
            map.put("relZeit", p.trim());
            // Complete row
            resultItems.add(map);
        }

        // Check, whether a relative time was displayed, then create an update timer
        if (relTimeFound) {
            // Cancels any earlier timer first, so a rebuild never leaves two refreshes pending.
            stopTimer();
            Log.i(getLogTag(), "startTimer");
            refreshTimer = new Timer("HSMUpdateTimer");
            when = Calendar.getInstance();
            // The timer fires once, 30 seconds from now. Its search ends in onDataAvailable, which
            // rebuilds the rows and schedules the next run as long as relative times remain and
            // the fragment is visible.
            when.setTimeInMillis(when.getTimeInMillis() + 30000L);
            refreshTask = new HsmUpdateTask();
            refreshTask.setScreen(this);
            refreshTimer.schedule(refreshTask, when.getTime());

            // Inform the user, when this is the first onCreate and a timer is present
            if (firstLoad) {
                Toast.makeText(getActivity(), getString(R.string.hint_aktualisierung), Toast.LENGTH_SHORT).show();
                firstLoad = false;
            }
        }
    }

    private void buildStopItems() {
        resultItems = new ArrayList();
        // Stop mode is set here as well, so the list is never bound with the journey layout.
        showingJourneys = false;
        Iterator it = JourneySearch.getStartResults().iterator();
        while (it.hasNext()) {
            Waypoint p = (Waypoint) it.next();
            p.save();
            HashMap map = new HashMap();
            // A null place becomes an empty string and a null or empty stop name shows "...", so
            // the two-line layout never receives null text.
            map.put("ort", p.getOrt() == null ? "" : p.getOrt());
            if (p.getPoint() == null || p.getPoint().isEmpty()) {
                map.put("point", "...");
            } else {
                map.put("point", p.getPoint());
            }
            map.put("pointtext", p.getDisplayName());
            map.put("typ", "" + p.getTyp());
            map.put("icon", p.getIconRes());
            // The Waypoint travels with its row, so onItemClick can make it the start point
            // directly.
            map.put("pObj", p);
            resultItems.add(map);
        }
    }

    /**
     * Sets the correct list model interpreting the current data, according to the current
     * type.
     */
    private void updateResultList() {
        // The header is refreshed here because onDataAvailable may have replaced the start point
        // with the first start result.
        stationText.setText(JourneySearch.getStartPoint().getDisplayName());
        resultList = (ListView) findView(R.id.lv_hsm_result);
        SimpleAdapter adapter;
        if (showingJourneys) {
            // Of the journey keys, typ and datum are stored in each row but not bound by this
            // layout.
            adapter = new SimpleAdapter(
                    getActivity(), resultItems, R.layout.item_hsm,
                    new String[]{"icon", "linie", "richtung", "uhrzeit", "relZeit", "live"},
                    new int[]{R.id.imageView1, R.id.linieText, R.id.richtungText, R.id.uhrzeitText, R.id.relZeitText, R.id.imageViewLive}
            );
            // arrow buttons visible now
            earlierButton.setVisibility(View.VISIBLE);
            laterButton.setVisibility(View.VISIBLE);
            favButton.setVisibility(View.VISIBLE);
        } else {
            // Check flag 1 for a 1 or 2 lines item
            // If 1 line contains route / stop name
            if (FareConfig.getInstance(getActivity()).getHstmonItems()[0].hasFlag1()) {
                // With flag 1, one line shows the display name. Without it, two lines show the
                // place and the stop name.
                adapter = new SimpleAdapter(
                        getActivity(), resultItems, R.layout.htd_1zeile_mit_icon,
                        new String[]{"icon", "pointtext"},
                        new int[]{R.id.imageView1, R.id.text1}
                );
            } else {
                adapter = new SimpleAdapter(
                        getActivity(), resultItems, R.layout.htd_2zeilen_mit_icon,
                        new String[]{"icon", "ort", "point"},
                        new int[]{R.id.imageView1, R.id.text1, R.id.text2}
                );
            }
            // arrow buttons invisible
            earlierButton.setVisibility(View.GONE);
            laterButton.setVisibility(View.GONE);
            favButton.setVisibility(View.GONE);
        }
        resultList.setAdapter(adapter);
    }

    /**
     * This stopps the refresh timer. Called from onPause() and buildJourneyItems()
     */
    private void stopTimer() {
        // May be called when no timer exists. Both references are cleared, so the next schedule
        // always starts a new Timer.
        Log.i(getLogTag(), "stopTimer");
        if (refreshTimer != null) {
            // Timer.cancel discards the scheduled task and ends the timer thread; a task that is
            // already running still finishes.
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshTask = null;
    }

    @Override
    public void onDataAvailable(String s) {
        // Results that arrive while the fragment is not visible are dropped, which also ends the
        // refresh chain.
        if (isVisible()) {
            if (JourneySearch.getDepartures().size() == 0) {
                // Display stops or no-result case
                showingJourneys = false;
                // With no departures, more than one matching start means an ambiguous stop, so a
                // stop list is shown. Zero or one match leads to the error dialog.
                if (JourneySearch.getStartResults().size() > 1) {
                    buildStopItems();
                    updateResultList();
                } else {
                    // no result
                    showErrorDialog(JourneySearch.consumePendingText(), getString(R.string.err_keine_Ergebnisse));
                }
            } else {
                // The first start result becomes the start point, so the header and the favourite
                // refer to the resolved stop.
                if (JourneySearch.getStartResults().size() > 0) {
                    JourneySearch.setStart((Waypoint) JourneySearch.getStartResults().firstElement());
                }
                showingJourneys = true;
                buildJourneyItems();
                updateResultList();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every dialog button that uses this fragment as listener opens the location input screen;
        // which is ignored.
        super.showFragment(new LocalizeInputFragment());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_frueher) {
            // Earlier uses the first departure's earlier trip time and later uses the last
            // departure's later trip time. The time is stored in JourneySearch before searching,
            // so a later refresh or resume continues from it.
            JourneySearch.setDateTime(((Departure) JourneySearch.getDepartures().firstElement()).getEarlierTripTime());
            searchJourneys(JourneySearch.getStartPoint(), JourneySearch.isArrival(), JourneySearch.getDateTime());
        } else if (v.getId() == R.id.btn_spaeter) {
            JourneySearch.setDateTime(((Departure) JourneySearch.getDepartures().lastElement()).getLaterTripTime());
            searchJourneys(JourneySearch.getStartPoint(), JourneySearch.isArrival(), JourneySearch.getDateTime());
        } else if (v.getId() == R.id.tv_haltestelle) {
            // Tapping the station name hands over to handler 20 so a different stop can be chosen.
            showFragment(JourneySearch.getHandler(20));
        } else if (v.getId() == R.id.hsm_fav_button) {
            ProfileRecord fav = JourneySearch.buildStationFavorite();
            // A null favourite does nothing. storeFavorit returning false means the stop was
            // already saved, so only the message changes and the icon stays as it is.
            if (fav != null) {
                int msgid;
                if (HandyTicketDatabase.getInstance(getActivity()).storeFavorit(fav)) {
                    msgid = R.string.msg_HSMFavoritGespeichert;
                    favButton.setImageResource(R.drawable.ic_fav_yellow);
                } else {
                    msgid = R.string.msg_HSMFavoritBereitsGespeichert;
                }
                Toast.makeText(getActivity(), getString(msgid), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        firstLoad = true;
        View v = inflater.inflate(R.layout.screen_hsm_result, container, false);

        stationText = (TextView) v.findViewById(R.id.tv_haltestelle);
        stationText.setOnClickListener(this);
        earlierButton = (Button) v.findViewById(R.id.btn_frueher);
        earlierButton.setOnClickListener(this);
        laterButton = (Button) v.findViewById(R.id.btn_spaeter);
        laterButton.setOnClickListener(this);
        favButton = (ImageButton) v.findViewById(R.id.hsm_fav_button);
        favButton.setOnClickListener(this);
        resultList = (ListView) v.findViewById(R.id.lv_hsm_result);
        resultList.setOnItemClickListener(this);

        // In live mode the earlier/later buttons are disabled. This is decided once when the view
        // is created.
        if (JourneySearch.isLiveData()) {
            earlierButton.setEnabled(false);
            laterButton.setEnabled(false);
        } else {
            earlierButton.setEnabled(true);
            laterButton.setEnabled(true);
        }

        return v;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Only rows in the stop list react; clicks on journey rows are ignored.
        if (!showingJourneys) {
            // Stop list: Write the selected stop into JourneySearch as new start point
            HashMap map = (HashMap) resultItems.get(position);
            Waypoint p = (Waypoint) map.get("pObj");
            // The selected stop gets JourneySearch's Pv id before it becomes the start point for
            // the new search.
            p.setPv(JourneySearch.getPvId());
            JourneySearch.setStart(p);
            // search again
            searchJourneys(JourneySearch.getStartPoint(), JourneySearch.isArrival(), JourneySearch.getDateTime());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh while the screen is not shown; onResume starts a fresh search.
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set title
        showPage(getString(JourneySearch.isArrival() ? R.string.title_Ankunft : R.string.title_Abfahrt));

        // Set current stop in the station display
        Waypoint s = JourneySearch.getStartPoint();
        stationText.setText(s.getDisplayName());

        // Run search
        searchJourneys(s, JourneySearch.isArrival(), JourneySearch.getDateTime());

        // Check the favorite icon
        ProfileRecord fav = JourneySearch.buildStationFavorite();
        if (fav != null) {
            // The icon is only ever switched to the yellow one here, never reset.
            if (HandyTicketDatabase.getInstance(getActivity()).existsFavorit(fav)) {
                favButton.setImageResource(R.drawable.ic_fav_yellow);
            }
        }
    }

    /**
     * Sends the search request, and sets up a waiting dialog.
     * This method is to have a central place to change the HSM search behaviour.
     *
     * @param start  start point
     * @param arrive if <code>true</code>, a arriving search is performed
     * @param time   time point
     */
    private void searchJourneys(Waypoint start, boolean arrive, Calendar time) {
        // Every search started from the UI shows the working dialog.
        runSearch(start, arrive, time, true);
    }
}
