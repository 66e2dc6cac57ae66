/*
 * Lets the user enter a place, either in one field or as a city field plus a stop field, and pick
 * it from a suggestion list to set the journey's start or destination in JourneySearch. One of the
 * init methods must run before the view is created, because onCreateView only inflates a layout
 * once configured is set. onResume then binds the fields, buttons and list, and fills the list
 * from HandyTicketDatabase when it is empty. Typing marks a pending resolve; the ResolveTimer
 * posted in onResume calls resolvePoint repeatedly, and resolvePoint starts a ResolvePointTask
 * once typing has paused. Submitting, pressing enter or search, or tapping an entry that still
 * needs resolving goes through startRequest, and onDataAvailable then shows an error, opens the
 * subclass's result fragment for one hit, or refills the list for several.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Subclasses supply the layout setup and the result fragment. The fragment registers itself as
 * text watcher, key, click and list listener on its own views, and as callback for list and data
 * results.
 */
public abstract  class LocationInputFragment extends BaseFragment implements TextWatcher, View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, ListCallback, DataListener {
    /**
     * Also used by ResolveTimer, so its log lines carry this fragment's tag.
     */
    static final String TAG = LocationInputFragment.class.getSimpleName();
    /**
     * Bound in onResume. In single-input mode this is the only field and holds the whole query;
     * otherwise it holds the city.
     */
    private EditText ortInput = null;
    /**
     * Holds the stop or other point. It is hidden in single-input mode but still read by
     * resolvePoint and onClick.
     */
    private EditText hstInput = null;

    /**
     * Holds the suggestion list that the adapters are built on. setPoints with clear=true swaps in
     * the caller's list, so it may end up shared with JourneySearch or the database result.
     */
    private List points = new Vector();
    /**
     * Point type sent with requests and database queries. The init methods reset it to 6 or 4,
     * onResume forces 4 unless hasAdrHst and typeSelectable both hold, and the type button cycles
     * it.
     */
    private int type = 6;
    private ListView pointListView = null;

    protected boolean singleInput = true;
    /**
     * A value of 1 works on the start point, and other values on the destination; onDataAvailable
     * only refills the list for 1 or 2.
     */
    private int mode = 1;
    /**
     * Set by initFromVbaConfig, which replaces a missing or empty value with a new Waypoint;
     * initFromHsmConfig sets it to null.
     */
    private Waypoint initialQuery = null;
    /**
     * When set, isResolveDue only needs two characters in the city field, even in two-field mode.
     */
    protected boolean autoCompleteOn = false;
    /**
     * Set by each of the init methods; while it is false, onCreateView returns null instead of a
     * view.
     */
    private boolean configured = false;
    /**
     * Controls whether onResume shows the locate button.
     */
    private boolean localizeEnabled = true;
    /**
     * Shows the type button, and lets startRequest send the selected type instead of the
     * waypoint's own.
     */
    private boolean typeSelectable = false;
    /**
     * When set, startRequest sends type 6 for every waypoint whose type is not 3.
     */
    private boolean hasAdrHst = false;

    /**
     * Hints from the active configuration; getHintForType chooses among them by type.
     */
    private String hintOrt = "";
    private String hintDefault = "";
    private String hintAdresse = "";
    private String hintPoi = "";
    private String hintHaltestelle = "";

    /**
     * Passed to showPage in onResume.
     */
    private String title = "";

    /**
     * Created lazily in onPause, onResume or ResolveTimer.run, and used to post and cancel
     * resolveTimer.
     */
    protected Handler handler;
    TableLayout locateTable;
    TableRow locateSecondRow;

    /**
     * means: isHSA
     */
    private boolean isHsm = false;
    /**
     * Set only by initForTicketKauf. It switches startRequest to another procedure for type 3
     * waypoints, makes it call JourneySearch.setDummyDestination(false) before each request, and
     * is passed to ResolvePointTask.
     */
    private boolean isTicketKauf = false;

    /**
     * The waypoint being edited, taken from JourneySearch's start or destination in onStart and
     * onResume; onClick changes its type and stores it back.
     */
    private Waypoint currentQuery = null;
    private Waypoint pendingQuery = null;

    /**
     * Set by initForTicketKauf when bit 32 of the behaviour is set. It makes startRequest use the
     * "ort" key, and it is also passed to buildRequest.
     */
    private boolean isOrt = false;
    /**
     * When set, the next list tap sends a request even if JourneySearch already holds a point;
     * onItemClick clears it after that tap.
     */
    private boolean forceReset = false;
    /**
     * Typing pause in milliseconds before a resolve. The field is static, so the value read in
     * onStart applies to every instance.
     */
    private static int autocompleteWaitTime = 1000;

    /**
     * refreshPointList creates only the adapter that matches singleInput; the click and list
     * handlers check stopAdapter first.
     */
    private SingleFieldPlaceAdapter addressAdapter = null;
    private DoubleFieldPlaceAdapter stopAdapter = null;

    /**
     * Visible only while the suggestion list is empty, or after a long click.
     */
    private Button submitButton = null;

    /**
     * Time of the last edit, in milliseconds since the epoch.
     */
    private long lastTextChangeTime = 0;
    /**
     * Set by every edit and cleared when resolvePoint starts a task, so one pause in typing
     * triggers one lookup.
     */
    private boolean pendingResolve = false;


    /**
     * Called from onCreateView before singleInput is passed to JourneySearch and before the
     * configured check.
     */
    public abstract void setupLayout();

    /**
     * Writes the chosen waypoint into the fields and returns it. In two-field mode the text
     * listener is detached around each setText, so filling does not count as typing and does not
     * start a resolve. If the waypoint's point is empty, the waypoint takes the stop field's
     * current text instead. In single-input mode the listener stays attached, so filling marks a
     * pending resolve.
     */
    private Waypoint fillFields(Waypoint wp) {
        if (singleInput) {
            ortInput.setText(wp.getDisplayName());
        } else {
            if (ortInput != null) {
                ortInput.removeTextChangedListener(this);
                ortInput.setText(wp.getOrt().toString());
                ortInput.addTextChangedListener(this);
            }
            if (!"".equals(wp.getPoint())) {
                hstInput.removeTextChangedListener(this);
                hstInput.setText(wp.getPoint().toString());
                hstInput.addTextChangedListener(this);
            } else {
                wp.setPoint(hstInput.getText().toString());
            }
        }

        return wp;
    }

    /**
     * Type 6 uses a fixed resource string, while 4, 2 and 1 use the configured address, stop and
     * POI hints; any other value falls back to hintDefault.
     */
    private String getHintForType(int type) {
        String hint = hintDefault;

        switch (type) {
            case 6:
                hint = getString(R.string.adr_hst_poi);
                break;
            case 4:
                hint = hintAdresse;
                break;
            case 2:
                hint = hintHaltestelle;
                break;
            case 1:
                hint = hintPoi;
                break;
        }
        return hint;
    }

    /**
     * Sends a place lookup through AsyncRequestTask behind a working dialog, and onDataAvailable
     * receives the answer. Type 3 keeps its type, and in ticket mode it switches to the monitor
     * procedure and clears forceReset. Any other type becomes 6 if hasAdrHst is set, the selected
     * type if typeSelectable is set, or stays as it is. Example: hasAdrHst false, typeSelectable
     * true, type 2 and a waypoint of type 4 gives a request with type 2.
     */
    private void startRequest(Waypoint wp, boolean isVia, Calendar time) {
        String procedure = "generic.AuskunftProzess";
        int theTyp = wp.getTyp();

        if (theTyp == 3) {
            if (isTicketKauf) {
                procedure = "generic.HaltestellenMonitorProzess";
                forceReset = false;
            }
        } else {
            theTyp = (hasAdrHst ? 6 : (typeSelectable ? type : theTyp));
        }

        Dialog workingDialog = HtdDialog.createWorkingDialog(getActivity());
        AsyncRequestTask rt = new AsyncRequestTask(this, workingDialog, procedure);

        // Changes the caller's waypoint in place.
        wp.setTyp(theTyp);

        String vbaKey = (isHsm ? "hsm" : "vba");
        // City mode overrides the "hsm" or "vba" key.
        vbaKey = (isOrt ? "ort" : vbaKey);

        if (isTicketKauf) JourneySearch.setDummyDestination(false);

        rt.execute(new String[]{JourneySearch.buildRequest(vbaKey, wp, null, isVia, time, mode, singleInput, isOrt), "inf", null});
    }

    /**
     * With clear, the list reference is replaced; otherwise the new items are appended to the
     * current list. Every caller here follows up with refreshPointList.
     */
    private void setPoints(List newPoints, boolean clear) {

        if (clear) {
            points = newPoints;
        } else {
            points.addAll(newPoints);
        }
    }

    /**
     * Rebuilds an adapter over points on every call and registers the list listeners again. The
     * submit button appears only when the list is empty, so the typed text can still be sent when
     * there are no suggestions.
     */
    private void refreshPointList() {
        pointListView = (ListView) findView(R.id.point_listview);

        if (singleInput) {
            addressAdapter = new SingleFieldPlaceAdapter(getActivity(), points);
            pointListView.setAdapter(addressAdapter);
        } else {
            stopAdapter = new DoubleFieldPlaceAdapter(getActivity(), points, ortInput, hstInput);
            pointListView.setAdapter(stopAdapter);
        }

        pointListView.setOnItemClickListener(this);
        pointListView.setOnItemLongClickListener(this);

        if (pointListView.getAdapter().getCount() == 0) {
            submitButton.setVisibility(View.VISIBLE);
        } else {
            submitButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a waypoint from the typed text and requests it. Single-input mode needs a non-empty
     * point and sends an empty city. Two-field mode reads the city afresh from the layout and
     * needs it, while the point may be empty. Missing required input only shows a toast.
     */
    private void submitEntry() {
        if (singleInput) {
            Waypoint wp = new Waypoint();
            wp.setOrt("");
            wp.setPoint(ortInput.getText().toString());
            wp.setTyp(type);
            if (wp.getPoint().length() > 0) {
                startRequest(wp, false, null);
            } else {
                Toast.makeText(getActivity(), getString(R.string.err_feld_leer), Toast.LENGTH_SHORT).show();
            }
        } else {
            String ort = (findView(R.id.inputOrt) == null ? "" : ((EditText) findView(R.id.inputOrt)).getText().toString());

            Waypoint wp = new Waypoint();
            wp.setOrt(ort);
            wp.setPoint(hstInput.getText().toString());
            wp.setTyp(type);

            if (wp.getOrt().length() > 0) {
                startRequest(wp, false, null);
            } else {
                Toast.makeText(getActivity(), getString(R.string.err_bitte_erst_ort), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * reads the "AuskunftssystemVerantwortlicher" value from the application meta-data
     *
     * @return the configured value, or 0 if it is missing or cannot be read
     */
    private int readResponsibleId() {
        int ret = 0;
        try {
            Context context = FragmentRouter.getContext();
            ApplicationInfo app = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle.containsKey("AuskunftssystemVerantwortlicher")) {
                ret = bundle.getInt("AuskunftssystemVerantwortlicher");
            }
        }
        catch (Exception e) {
        }
        return ret;
    }


    /**
     * ResolveTimer calls this on each tick, and it does nothing until isResolveDue agrees. It
     * clears the pending flag before starting the task, so later ticks do not send the same text
     * again. The query holds both fields, and the task also gets the active key from the
     * preferences and the responsible id, with this fragment as callback.
     */
    final void resolvePoint() {
        Log.d(TAG, "callResolvePointTask");

        if (isResolveDue()) {
            //reset, wir wollen es ja aufloesen
            pendingResolve = false;
            // Uses the same preference file and key as onStart, and gives 0 when nothing is
            // stored.
            int kvpId = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE).getInt("ACTIVE_KVP", 0);
            Waypoint query = new Waypoint();
            query.setOrt(ortInput.getText().toString());
            query.setPoint(hstInput.getText().toString());
            query.setPv(JourneySearch.getPvId());
            query.setTyp(type);
            ResolvePointTask task = new ResolvePointTask(this,
                    isTicketKauf,
                    query,
                    kvpId, readResponsibleId());
            task.execute((Object[]) null);
        }
    }

    /**
     * tells whether pending auto complete user input shall be resolved now
     *
     * @return {@code true} if enough time has passed since the last text
     * change; {@code false} otherwise
     */
    private boolean isResolveDue() {
        final long timeDiff = new Date().getTime() - lastTextChangeTime;
        boolean minCharsTyped = false;

        // Beyond the pause, a pending edit and more than one character in the city field are
        // needed, and in two-field mode without auto-complete also in the stop field. Example:
        // wait time 1000, last edit 1200 ms ago, city "Ab" and stop "X" with two fields and no
        // auto-complete gives false.
        if (timeDiff > autocompleteWaitTime && pendingResolve) {
            minCharsTyped = ortInput.getText().length() > 1;

            if (!singleInput && !autoCompleteOn) {
                minCharsTyped &= hstInput.getText().length() > 1;
            }
        } else {
            Log.d(TAG, "timeDiff: " + timeDiff);
        }

        return minCharsTyped;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDataAvailable(String toQuery) {
        // A non-empty pending text from JourneySearch is treated as an error and takes priority
        // over the result count.
        String err = JourneySearch.consumePendingText();

        if (err.length() != 0) {
            Log.e(TAG, err);
            // In destination mode with single input and no start point yet, the user is asked to
            // enter the start first.
            if (singleInput && !JourneySearch.hasStart() && mode == 2) {
                showErrorDialog(getString(R.string.err_bitte_erst_start), err);
            } else {
                showErrorDialog(err, getString(R.string.err_keine_Ergebnisse));
            }
        } else {
            // The count comes from the list for the current mode: none shows an error, exactly one
            // opens the result fragment, and several replace the suggestion list.
            final int num = (mode == 1) ? JourneySearch.getStartResults()
                    .size() : JourneySearch.getDestResults().size();

            switch (num) {
                case 0:
                    showErrorDialog(JourneySearch.consumePendingText(), getString(R.string.err_keine_Ergebnisse));
                    break;

                case 1:
                    showResultFragment();
                    break;

                default:
                    switch (mode) {
                        case 1:
                            setPoints(JourneySearch.getStartResults(), true);
                            break;

                        case 2:
                            setPoints(JourneySearch.getDestResults(), true);
                            break;
                    }

                    refreshPointList();
            }
        }
    }

    /**
     * Configures the fragment from the first VBA item and must run before the view is created. It
     * also sets the JourneySearch pv id and request type 2, and starts an empty suggestion list.
     * Without an initial query it makes an empty one, with type 6 when hasAdrHst and
     * typeSelectable both hold and the default type otherwise; for example, hasAdrHst false gives
     * 4.
     */
    protected void initFromVbaConfig(String title, int mode, Waypoint initialQuery) {
        Log.d(getLogTag(), "initFromVBAConfig");
        VbaConfig conf = FareConfig.getInstance(getActivity()).getVbaItems()[0];

        this.singleInput = conf.isSingleInput();
        this.mode = mode;

        JourneySearch.setPvId(conf.getPv());

        hintOrt = conf.getHintOrt();
        hintDefault = conf.getHintDefault();
        hintAdresse = conf.getHintAdresse();
        hintPoi = conf.getHintPoi();
        hintHaltestelle = conf.getHintHaltestelle();
        autoCompleteOn = conf.isAutoCompleteOn();
        localizeEnabled = conf.isLocalizeEnabled();
        typeSelectable = conf.isTypeSelectable();
        hasAdrHst = conf.hasAdrHst();

        type = hasAdrHst ? 6 : 4;

        this.initialQuery = initialQuery;

        if (initialQuery == null || initialQuery.isEmpty()) {
            this.initialQuery = new Waypoint();
            if(hasAdrHst && typeSelectable) {
                this.initialQuery.setTyp(6);
            }
            else {
                this.initialQuery.setTyp(type);
            }
        }
        this.title = title;
        this.points = new Vector();

        isHsm = false;
        isTicketKauf = false;

        configured = true;
        JourneySearch.setRequestType(2);
    }

    /**
     * initialize from HSA configuration item
     *
     * @param title the title to be shown in this fragment
     */
    protected void initFromHsmConfig(String title) {
        Log.d(getLogTag(), "initFromHSMConfig");
        HsmConfig conf = FareConfig.getInstance(getActivity()).getHstmonItems()[0];

        // The flag methods of the HSA item select single input, auto-complete, the locate button
        // and the combined type. Type selection is turned off, and the address, POI and stop hints
        // are cleared.
        this.singleInput = conf.hasFlag1();
        this.mode = 1;

        JourneySearch.setPvId(conf.getPv());

        hintOrt = conf.getEf1();
        hintDefault = conf.getEf2();
        hintAdresse = "";
        hintPoi = "";
        hintHaltestelle = "";
        autoCompleteOn = conf.hasFlag2();
        localizeEnabled = conf.hasFlag8();
        typeSelectable = false;

        hasAdrHst = conf.hasFlag16();

        type = hasAdrHst ? 6
                : 4;

        // Left null here, unlike in initFromVbaConfig.
        this.initialQuery = null;
        this.title = title;
        this.points = new Vector();

        configured = true;
        isHsm = true;
        isTicketKauf = false;

        JourneySearch.setRequestType(2);
    }

    /**
     * Starts from the VBA setup and then adapts it for ticket purchase. The behaviour row is
     * picked by GlobalUtils.log2 of the first ticket parameter bits, using column 0 for single
     * input and 2 for two fields. Bit 16 forces a request on the next list tap, bit 2 together
     * with function bit 4 takes the locate setting from the first HSA item, and bit 32 turns on
     * city mode with request type 1. The local type shadows the field; the field is pinned to 4
     * only at the end.
     */
    protected void initForTicketKauf(String title, int mode, Waypoint initialPoint) {
        Log.d(getLogTag(), "initForTicketKauf");
        initFromVbaConfig(title, mode, initialPoint);

        isTicketKauf = true;
        isOrt = false;
        forceReset = false;
        localizeEnabled = false;

        int k = GlobalUtils.log2(FragmentRouter.getTicketSelection().paramBits[0]);

        int type = FareConfig.getInstance(getActivity()).getFromBehaviours()[k][0];

        if (!singleInput) {
            type = FareConfig.getInstance(getActivity()).getFromBehaviours()[k][2];
        }

        if ((type & 16) == 16) {
            forceReset = true;
            // Auto resolve
        }

        if ((type & 2) == 2 && (FareConfig.getInstance(getActivity()).getFunctions() & 4) == 4) {
            localizeEnabled = FareConfig.getInstance(getActivity()).getHstmonItems()[0].hasFlag8();
            // Localization
        }

        if ((type & 32) == 32) {
            isOrt = true;
            JourneySearch.setRequestType(1);
            // City mode
        }
        hasAdrHst = false;
        typeSelectable = false;
        this.configured = true;
        isHsm = true;
        // Never null here, because initFromVbaConfig sets it in every case.
        this.initialQuery.setTyp(4);
        this.type = 4;
    }

    /* (non-Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //keine wirkung
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The type button cycles 4 → 1 → 2 → 6 → 4, or 2 → 4 without hasAdrHst. It clears the
        // point, updates the hint and icons, stores currentQuery as start or destination, and
        // reloads stored points of the new type. The locate button uses the last known location:
        // with isHsm set it sends a request, otherwise it sets start or destination and opens the
        // result fragment directly.
        Log.d(TAG, "onClick");
        if (v.getId() == R.id.btnTypSelection) {
            int newType = 4;
            int resId = 0;
            switch (type) {
                case 4:
                    newType = 1;
                    resId = R.string.lbl_adresse;
                    break;
                case 2:
                    if (hasAdrHst) {
                        newType = 6;
                        resId = R.string.adr_hst_poi;
                    } else {
                        resId = R.string.lbl_haltestelle;
                    }
                    break;
                case 1:
                    newType = 2;
                    resId = R.string.lbl_poi;
                    break;
                case 6:
                    resId = R.string.lbl_haltestelle;
                    break;
            }

            final String msg = getString(R.string.lbl_input) + " " + getString(resId);
            // The toast only appears when the stop field has text.
            if (hstInput.getText().toString().length() != 0) {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }

            this.currentQuery.setTyp(newType);
            this.currentQuery.setPoint("");

            type = newType;

            hstInput.setHint(getHintForType(currentQuery.getTyp()));
            hstInput.setCompoundDrawablesWithIntrinsicBounds(currentQuery.getIconRes(), 0, 0, 0);
            ((ImageButton) v).setImageResource(currentQuery.getIconRes());

            if (mode == 1) {
                JourneySearch.setStart(currentQuery);
            } else {
                JourneySearch.setDestination(currentQuery);
            }

            HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());
            setPoints(db.getPoints(JourneySearch.getPvId(), "", "", type, JourneySearch.getRequestType()), true);

            refreshPointList();

        } else if (v.getId() == R.id.btnLocalize) {
            if(((HTDActivity)getActivity()).isLocationAvailable()) {
                Location l = ((HTDActivity) getActivity()).getLastLocation();
                if (l == null) {
                    showErrorDialog(getString(R.string.err_no_gps), "GPS nicht verfügbar");
                } else {
                    Waypoint curWP = new Waypoint(l, JourneySearch.getPvId());
                    if (isHsm) {
                        startRequest(curWP, false, null);
                    } else if (mode == 1) {
                        JourneySearch.setStart(curWP);
                        showResultFragment();
                    } else {
                        JourneySearch.setDestination(curWP);
                        showResultFragment();
                    }
                }
            }
            else{
                // show error dialog: location not found or not switched on
                this.showErrorDialog(getString(R.string.err_no_loc), "GPS nicht verfügbar");
            }
        } else if (v.getId() == R.id.btn_OA_Weiter) {
            submitEntry();
        }
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each created fragment starts with an empty suggestion list.
        super.onCreate(savedInstanceState);
        points = new Vector();
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu_ortsaufl, menu);
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the same layout in both modes, and onResume hides the stop field in
        // single-input mode. Without a prior init call this returns null.
        super.onCreateView(inflater, container, savedInstanceState);

        View v = null;

        int layoutId = R.layout.zweifeld_eingabe;
        setupLayout();

        JourneySearch.setRouteSearch(singleInput);

        if (!configured) {
            Log.e(TAG, "Fatal: not initialized");
        } else {

            v = inflater.inflate(layoutId, container, false);
        }

        return v;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id) {

        // Takes the tapped waypoint from whichever adapter exists, sets the current pv id on it,
        // and stores it as start for mode 1 or as destination otherwise. If JourneySearch then
        // reports that point and forceReset is off, the fields are filled and the result fragment
        // opens. Otherwise the fields are filled and a request is sent, and forceReset is cleared
        // so only one tap is forced.
        Waypoint clickedPWP = null;
        if (stopAdapter != null) {
            clickedPWP = stopAdapter.getItemAt(pos);
        } else if (addressAdapter != null) {
            clickedPWP = addressAdapter.getItemAt(pos);
        }
        clickedPWP.setPv(JourneySearch.getPvId());

        if (mode == 1) {
            JourneySearch.setStart(clickedPWP);
            if (JourneySearch.hasStart() && !forceReset) {
                fillFields(clickedPWP);
                showResultFragment();
            } else {
                Waypoint wp = fillFields(clickedPWP);
                forceReset = false;
                startRequest(wp, false, null);
            }
        } else {
            JourneySearch.setDestination(clickedPWP);
            if (JourneySearch.hasDest() && !forceReset) {
                fillFields(clickedPWP);
                showResultFragment();
            } else {
                Waypoint wp = fillFields(clickedPWP);
                forceReset = false;
                startRequest(wp, false, null);
            }
        }
    }

    /**
     * Copies the long-pressed entry into the fields without selecting it, filters the list again
     * and shows the submit button, so the text can be edited and sent. The stop adapter is
     * filtered with empty text and the single-field adapter with the city field's text.
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {

        if (stopAdapter != null) {
            fillFields(stopAdapter.getItemAt(pos));
            stopAdapter.getFilter().filter("");
        } else if (addressAdapter != null) {
            fillFields(addressAdapter.getItemAt(pos));
            addressAdapter.getFilter().filter(ortInput.getText().toString());
        }
        submitButton.setVisibility(View.VISIBLE);
        return true; //signal that we handled it
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down of enter or search is consumed. On the stop field it sends city and stop
        // and requires a city. On the city field in single-input mode it sends the whole text as
        // point and requires it to be non-empty. Enter on the city field with two fields is
        // consumed without sending anything.
        boolean eaten = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            eaten = true;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_SEARCH) {
            eaten = true;
        }

        if (eaten && v.getId() == R.id.inputHst) {

            String ort = (findView(R.id.inputOrt) == null ? "" : ((EditText) findView(R.id.inputOrt)).getText().toString());

            Waypoint wp = new Waypoint();
            wp.setOrt(ort);
            wp.setPoint(hstInput.getText().toString());
            wp.setTyp(type);

            if (wp.getOrt().length() > 0) {
                startRequest(wp, false, null);
            } else {
                Toast.makeText(getActivity(), getString(R.string.err_bitte_erst_ort), Toast.LENGTH_SHORT).show();
            }
        }
        if (singleInput && eaten && v.getId() == R.id.inputOrt) {
            Waypoint wp = new Waypoint();
            wp.setOrt("");
            wp.setPoint(ortInput.getText().toString());
            wp.setTyp(type);

            if (wp.getPoint().length() > 0) {
                startRequest(wp, false, null);
            } else {
                Toast.makeText(getActivity(), getString(R.string.err_feld_leer), Toast.LENGTH_SHORT).show();
            }
        }
        return eaten;
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class gets the item first, and submitEntry runs only when it did not handle it.
        boolean handled = super.onOptionsItemSelected(item);

        if (!handled) {
            if (item.getItemId() == R.id.menu_item_Weiter) {
                submitEntry();
                handled = true;
            }
        }

        return handled;
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        // Stops the resolve polling while the fragment is paused, and onResume posts it again. The
        // handler is also created here, so removeCallbacks always has a handler.
        super.onPause();

        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(resolveTimer);
    }

    /**
     * Binds views and listeners, syncs currentQuery with JourneySearch, and starts the resolve
     * polling after 500 ms; from then on ResolveTimer posts itself again every 300 ms. Text
     * listeners are added again on every resume.
     */
    @Override
    public void onResume() {

        // mandatory to call super
        super.onResume();

        // general initialization
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(resolveTimer, 500);
        locateTable = (TableLayout) findView(R.id.locate_tablelayout);
        locateSecondRow = (TableRow) findView(R.id.locate_tablelayout_second_row);
        ortInput = (EditText) findView(R.id.inputOrt);
        hstInput = (EditText) findView(R.id.inputHst);

        currentQuery = (mode == 1 ? JourneySearch.getStartPoint()
                : JourneySearch.getDestPoint());

        // With type selection and hasAdrHst the chosen type is kept and an empty query starts at
        // 6; in every other setup the type is reset to 4.
        if (hasAdrHst && typeSelectable) {
            if (currentQuery == null || currentQuery.isEmpty()) {
                this.currentQuery = new Waypoint();
                currentQuery.setTyp(6);
                hstInput.setCompoundDrawablesWithIntrinsicBounds(currentQuery.getIconRes(), 0, 0, 0);
            }
        } else {
            type = 4;
            if (currentQuery == null || currentQuery.isEmpty()) {
                this.currentQuery = new Waypoint();
                currentQuery.setTyp(type);
                hstInput.setCompoundDrawablesWithIntrinsicBounds(currentQuery.getIconRes(), 0, 0, 0);
            }
        }
        if (!typeSelectable) {
            findView(R.id.btnTypSelection).setVisibility(View.GONE);
        } else {
            findView(R.id.btnTypSelection).setVisibility(View.VISIBLE);
        }
        if (!localizeEnabled) {
            findView(R.id.btnLocalize).setVisibility(View.GONE);
        } else {
            findView(R.id.btnLocalize).setVisibility(View.VISIBLE);
        }
        if (singleInput) {
            hstInput.setVisibility(View.GONE);
            ortInput.setText(currentQuery.getDisplayName());
            ortInput.setHint(hintOrt);
            ortInput.setCompoundDrawablesWithIntrinsicBounds(currentQuery.getIconRes(), 0, 0, 0);
            ortInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            ortInput.setOnKeyListener(this);
            ortInput.addTextChangedListener(this);
        } else {
            ortInput.setText(currentQuery.getOrt());
            ortInput.setHint(hintOrt);
            ortInput.setCompoundDrawablesWithIntrinsicBounds(
                    Waypoint.iconForType(5), 0, 0, 0);
            ortInput.setOnKeyListener(this);
            ortInput.addTextChangedListener(this);
            hstInput.setHint(getHintForType(currentQuery.getTyp()));
            hstInput.setText(currentQuery.getPoint());
            hstInput.setCompoundDrawablesWithIntrinsicBounds(currentQuery.getIconRes(), 0, 0, 0);
            hstInput.setOnKeyListener(this);
            hstInput.addTextChangedListener(this);
            hstInput.setVisibility(View.VISIBLE);
        }

        ((ImageButton) findView(R.id.btnLocalize)).setOnClickListener(this);
        ((ImageButton) findView(R.id.btnTypSelection)).setOnClickListener(this);
        ((ImageButton) findView(R.id.btnTypSelection)).setImageResource(currentQuery.getIconRes());
        submitButton = (Button) findView(R.id.btn_OA_Weiter);
        submitButton.setOnClickListener(this);

        setPoints(points, true);
        // Only an empty list is refilled from the database, so results from onDataAvailable
        // survive a pause and resume. With selectable types the refill uses type 6.
        if (points.size() == 0) {
            HandyTicketDatabase db = HandyTicketDatabase.getInstance(getActivity());
            if (typeSelectable) {
                setPoints(db.getPoints(JourneySearch.getPvId(), "", "", 6, JourneySearch.getRequestType()), true);
            } else {
                setPoints(db.getPoints(JourneySearch.getPvId(), "", "", type, JourneySearch.getRequestType()), true);
            }
        }

        refreshPointList();
        showPage(title);
        registerForContextMenu(pointListView);
        ((HTDActivity) getActivity()).startLocationUpdates();
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences prefs = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
        int kvpId = prefs.getInt("ACTIVE_KVP", 0);

        // Falls back to 1000 ms if the stored value cannot be read as an int, for example when it
        // was saved as another type.
        try {
            autocompleteWaitTime = prefs.getInt("AUTOCOMPLETE_WAIT_TIME", 1000);
        } catch (Exception e) {
            autocompleteWaitTime = 1000;
        }

        currentQuery = (mode == 1) ? JourneySearch.getStartPoint() : JourneySearch.getDestPoint();

        // An empty city is prefilled with the default for the active key. The key is zero-padded
        // to 5 digits, e.g. 42 → "00042_DEFAULT_LOC". This assumes JourneySearch returns a
        // non-null point.
        if (currentQuery.getOrt().length() == 0) {
            currentQuery.setOrt(prefs.getString(GlobalUtils.padNumber(kvpId, 5) + "_DEFAULT_LOC", ""));
        }
    }

    /* (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //keine wirkung
    }

    /**
     * Only records the time of the edit and marks a resolve as pending; the lookup runs on a later
     * ResolveTimer tick once the text has stayed unchanged for autocompleteWaitTime. Example: with
     * 1000 ms and ticks every 300 ms, a lookup starts about 1000 to 1300 ms after the last
     * keystroke.
     */
    @Override
    public void afterTextChanged(Editable s) {
        Log.d(TAG, "afterTextChanged: " + s);
        this.lastTextChangeTime = new Date().getTime();
        pendingResolve = true;
    }

    /**
     * Builds the fragment that showResultFragment opens once a single place is settled.
     */
    protected abstract Fragment createResultFragment();

    protected void showResultFragment() {
        super.showFragment(createResultFragment());
    }

    /**
     * update the list adapter with the received points
     */
    @Override
    public void onListReceived(Vector data) {

        // Only one adapter is updated, and stopAdapter takes precedence when both exist.
        if (stopAdapter != null) {
            stopAdapter.clear();
            stopAdapter.updateItems(data);
        } else if (addressAdapter != null) {
            addressAdapter.clear();
            addressAdapter.updateItems(data);
        }

    }

    /**
     * This Runnable periodically checks whether the text typed by the user shall be resolved for auto completion.
     */
    Runnable resolveTimer = new ResolveTimer(this);

    /**
     * Removes the first entry that sameAs matches against the journey's start point, whatever the
     * mode. The list view is not refreshed here.
     */
    protected void removeCurrentPoint() {
        Iterator it = points.iterator();
        while (it.hasNext()) {
            Waypoint w = (Waypoint) it.next();
            if (w.sameAs(JourneySearch.getStartPoint())) {
                it.remove();
                break;
            }
        }

    }
}
