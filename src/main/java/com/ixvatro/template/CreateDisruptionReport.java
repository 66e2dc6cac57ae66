/*
 * Lets a user report a disruption, such as early, delayed or canceled, for a stop and line near
 * their current position, and posts it to the community disruptions service. On every resume it
 * starts location listening. The first position triggers a departure request whose live updates
 * fill stops and stopToLines, and whose completion preselects a stop and line unless values were
 * handed over through GlobalDataManager. The location, line and type buttons open pick lists built
 * from that state. Submit validates the selection, builds Stop, Line and optional Note references
 * and sends them with the community ID, while isRequestRunning blocks repeated taps.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.social.SocialUtils;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.departure.DepartureRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.CreateReportResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.messages.CreateReportMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the HTTP listener and the live listener of the departure request, so single
 * departures arrive through onContentUpdate(Object, Object) and completion through
 * onResponseReceived.
 */
public class CreateDisruptionReport extends Activity implements IHttpListener, LiveUpdateListener {

    /**
     * State name passed to StateManager on every resume.
     */
    private static final String STATE_CREATE_REPORT = "Disruptions.CreateReport";

    /**
     * Maps the localized text shown on disruptionTypeButton back to the type key sent to the
     * server; a button text without an entry here yields a null type at submit.
     */
    private final HashMap<String, String> disruptionTypeToText = new HashMap<String, String>();
    private Button locationButton, lineButton, disruptionTypeButton, submitButton, cancelButton;
    private EditText noteTextField;

    private Line selectedLine = null;
    private Odv selectedLocation = null;
    /**
     * Stops seen in departures, one per name without platform, in arrival order; the first one is
     * the default pick.
     */
    private final ArrayList<Odv> stops = new ArrayList<Odv>();
    /**
     * Keyed by stop name without platform; each list holds lines that are distinct by name and
     * destination.
     */
    private final HashMap<String, ArrayList<Line>> stopToLines = new HashMap<String, ArrayList<Line>>();

    private ProgressDialog progressDialog;
    /**
     * Set only once location updates stop with valid coordinates; until then cancelling the
     * progress dialog closes the activity.
     */
    private boolean readyForSubmitting;
    /**
     * True while a report POST is outstanding; both callbacks of that request clear it.
     */
    protected boolean isRequestRunning;


    private ActionBarController actionBar;

    /**
     * Resets readiness, shows a cancelable progress dialog and registers a one-shot location
     * listener for up to 30000 ms. It is called from onResume and from the retry buttons of both
     * error dialogs.
     */
    protected void requestPossibleEntriesInSurroundings() {
        // Initialize
        readyForSubmitting = false;
        // Cancelling before readyForSubmitting is set closes the screen, because no position has
        // been confirmed yet.
        progressDialog = ProgressDialog.show(this, "", I18n.get("PleaseWait"), true, true, new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                if (!readyForSubmitting) {
                    finish();
                }
            }
        });

        // Start listening for current location for max. 30 seconds
        GlobalDataManager.getInstance().startLocationListeners(new GlobalDataManager.CurrentOdvListener() {
            public void onNewCurrentOdv(final Odv current) {
                // Always clean current results
                stopToLines.clear();
                stops.clear();

                // Get departures of surrounding stops (starting 3 minutes before now)
                final DepartureRequest dep = new DepartureRequest(current, CreateDisruptionReport.this);
                dep.setCoordOutputFormat(AppConfig.getInstance().Map_Name);
                // 3 * 60 * 1000 is 180000 ms, so departures from up to three minutes ago are
                // included.
                dep.setDepartureTime(DateTimeHelper.now() - 3 * 60 * 1000);
                // Caps the result at 60 departures, which bounds how many stops and lines the
                // pickers can offer.
                dep.getAdditionalParameters().put("limit", "60");
                // Each live Departure is routed to onContentUpdate(Object, Object), which fills
                // stops and stopToLines.
                dep.setLiveListener(CreateDisruptionReport.this);
                dep.start();
                // Removing the listener after the first position makes this a one-shot lookup, so
                // later fixes do not start further requests.
                GlobalDataManager.getInstance().removeLocationListener(this);
            }

            // Runs when listening ends; any exception from dismissing the dialog is swallowed.
            public void onUpdatesStopped() {
                try {
                    progressDialog.dismiss();
                } catch (final Exception e) {
                    // Ignore
                }

                // Check if we have GPS
                if (GlobalDataManager.getInstance().getCurrentOdv().hasValidCoordinates()) {
                    // Only a current position with valid coordinates enables submitting; without
                    // one the GPS dialog is shown.
                    readyForSubmitting = true;
                } else {
                    handleMissingGPS();
                }
            }
        }, 30000);
    }

    /**
     * Shows a non-cancelable dialog that offers to search again or to close. It is posted to the
     * UI thread because HTTP callbacks also call it, and the activity finishes if the dialog
     * cannot be shown.
     */
    protected void handleMissingData() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
                    builder.setMessage(I18n.get("Error_CommunityDisruptions.DataNotAvailable"));
                    builder.setCancelable(false);
                    builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            requestPossibleEntriesInSurroundings();
                        }
                    });
                    builder.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            finish();
                        }
                    });
                    builder.show();
                } catch (final Exception e) {
                    finish();
                }
            }
        });
    }

    /**
     * Follows the same pattern as handleMissingData, with an extra button that opens the system
     * location settings. Returning from there resumes this activity, and onResume starts a new
     * search.
     */
    private void handleMissingGPS() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
                    builder.setMessage(I18n.get("Error_CommunityDisruptions.GPSNotAvailable"));
                    builder.setCancelable(false);
                    builder.setPositiveButton(I18n.get("Retry"), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            requestPossibleEntriesInSurroundings();
                        }
                    });
                    builder.setNeutralButton(I18n.get("Settings"), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(I18n.get("Cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            finish();
                        }
                    });
                    builder.show();
                } catch (final Exception e) {
                    finish();
                }
            }
        });
    }

    /**
     * Returns true when anything submit needs is absent: a stop with a name, an ID and valid
     * coordinates, and a line with a name, a destination and a MOT type from 0 to 96 inclusive. A
     * MOT type of 97, for example, counts as invalid. The checks read the selectedLocation and
     * selectedLine fields.
     */
    protected boolean isDataMissingOrInValid(final Odv location, final Line line) {
        return selectedLocation == null
                || selectedLine == null
                || selectedLocation.getNameWithoutPlatform() == null
                || selectedLocation.getNameWithoutPlatform().length() == 0
                || selectedLocation.getID() == null
                || selectedLocation.getID().length() == 0
                || !selectedLocation.hasValidCoordinates()
                || selectedLine.getName() == null
                || selectedLine.getName().length() == 0
                || selectedLine.getMotType() < 0
                || selectedLine.getMotType() > 96
                || selectedLine.getDestination() == null
                || selectedLine.getDestination().length() == 0;
    }

    /**
     * Failure of the departure request: the progress dialog is dismissed and the retry or close
     * dialog is shown.
     */
    public void onAborted(final HttpRequest request) {
        try {
            progressDialog.dismiss();
        } catch (final Exception e) {
            // Ignore
        }
        handleMissingData();
    }

    public void onContentUpdate(final HttpRequest httpRequest) {
    }

    /**
     * Receives each departure as it arrives. A stop is added only when no stored stop has the same
     * name without platform, so platforms of one stop merge into the first one seen, and its lines
     * are filed under that name.
     */
    public void onContentUpdate(final Object source, final Object newContent) {
        // Collect stop names and possible lines from the received departures
        if (newContent instanceof Departure) {
            final Departure dep = (Departure) newContent;

            boolean containsStop = false;
            for (final Odv stop : stops) {
                if (stop.getNameWithoutPlatform().equals(dep.getDeparturePoint().getNameWithoutPlatform())) {
                    containsStop = true;
                    break;
                }
            }
            if (!containsStop) {
                stops.add(dep.getDeparturePoint());
            }

            ArrayList<Line> lines = stopToLines.get(dep.getDeparturePoint().getNameWithoutPlatform());
            if (lines == null) {
                lines = new ArrayList<Line>();
                stopToLines.put(dep.getDeparturePoint().getNameWithoutPlatform(), lines);
            }

            boolean containsLine = false;
            for (final Line line : lines) {
                if (line.getName().equals(dep.getLineName()) && line.getDestination().equals(dep.getTowardsText())) {
                    containsLine = true;
                    break;
                }
            }
            // Departures without a line name or destination are skipped, so every stored Line has
            // a non-null name and destination for the equals calls above and for the picker text.
            if (!containsLine && dep.getLineName() != null && dep.getTowardsText() != null) {
                final Line line = new Line();
                line.setName(dep.getLineName());
                line.setMotType(dep.getMot());
                line.setDestination(dep.getTowardsText());
                lines.add(line);
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_disruption_report);

        // Load resources
        disruptionTypeToText.put(I18n.get("CommunityDisruptions.EARLY"), "EARLY");
        // The keys are localized texts, so this map only matches button texts produced by the same
        // I18n lookups.
        disruptionTypeToText.put(I18n.get("CommunityDisruptions.SLIGHTLY_DELAYED"), "SLIGHTLY_DELAYED");
        disruptionTypeToText.put(I18n.get("CommunityDisruptions.HEAVILY_DELAYED"), "HEAVILY_DELAYED");
        disruptionTypeToText.put(I18n.get("CommunityDisruptions.CANCELED"), "CANCELED");
        locationButton = (Button) findViewById(R.id.create_disruption_location_button);
        lineButton = (Button) findViewById(R.id.create_disruption_line_button);
        disruptionTypeButton = (Button) findViewById(R.id.create_disruption_disruption_type_button);

        noteTextField = (EditText) findViewById(R.id.create_disruption_note_textfield);
		// The note field is shown only with the FREETEXT permit; submit checks the permit again,
		// not the visibility, before reading the field.
		if(SocialUtils.isAllowedTo(SocialUtils.Permit.FREETEXT, ProfileManager.getInstance().getMobileCommunityPermits())) {
			noteTextField.setVisibility(View.VISIBLE);
		} else {
			noteTextField.setVisibility(View.GONE);
		}
		
        // Initialize state
        submitButton = (Button) findViewById(R.id.create_disruption_submit_button);
        submitButton.setText(I18n.get("Ok"));
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Avoid running for multiple times
                if (isRequestRunning) {
                    return;
                }

                final String buttonText = disruptionTypeButton.getText().toString();
                // Null when the button text is not one of the four localized keys loaded in
                // onCreate.
                final String disruptionTypeValue = disruptionTypeToText.get(buttonText);
                if (isDataMissingOrInValid(selectedLocation, selectedLine)) {
                    // An invalid selection opens the retry or close dialog; retry starts a new
                    // location search.
                    handleMissingData();
                } else {
                    try {
                        // Prepare stop
                        final JSONObject stopData = new JSONObject();
                        stopData.put("Name", selectedLocation.getNameWithoutPlatform());
                        stopData.put("ID", selectedLocation.getID());
                        // Coordinates are joined as X:Y followed by two empty fields, so X 100 and
                        // Y 200 give 100:200::.
                        stopData.put("Coords", selectedLocation.getCoordX() + ":" + selectedLocation.getCoordY() + "::");
                        final Reference stop = new Reference("Stop", stopData.toString().replaceAll("\"", "\\\""));

                        // Prepare line
                        final JSONObject lineData = new JSONObject();
                        lineData.put("Name", selectedLine.getName());
                        lineData.put("MOT", selectedLine.getMotType());
                        lineData.put("Towards", selectedLine.getDestination());
                        final Reference line = new Reference("Line", lineData.toString().replaceAll("\"", "\\\""));

                        // Get note
						String noteString = null;
						// The note is read only with the FREETEXT permit, and an empty note adds
						// no reference.
						if(SocialUtils.isAllowedTo(SocialUtils.Permit.FREETEXT, ProfileManager.getInstance().getMobileCommunityPermits())) {
							noteString = noteTextField.getText().toString();
						}

                        Reference note = null;
                        if (noteString != null && noteString.length() > 0) {
                            final JSONObject noteData = new JSONObject();
                            noteData.put("Note", noteString);
                            note = new Reference("Note", noteData.toString().replaceAll("\"", "\\\""));
                        }

                        // Submit data and show message
                        final String userId = ProfileManager.getInstance().getMobileCommunityID();
                        // The endpoint is the configured disruptions base URL with /createReport/
                        // appended.
                        final String url = AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl + "/createReport/";
                        // The order is Stop, then Line, then Note when present.
                        final List<Reference> refList = new ArrayList<Reference>();
                        refList.add(stop);
                        refList.add(line);
                        if (note != null) {
                            refList.add(note);
                        }

                        final JSONObject json = CreateReportMessage.createJson(disruptionTypeValue, refList, userId, true);
                        // Set just before sending, so a second tap returns early until one of the
                        // callbacks clears it.
                        isRequestRunning = true;
                        // The toast and finish calls in these callbacks are posted with
                        // runOnUiThread.
                        HttpPostRequest.request(url, json.toString().getBytes(), new IHttpListener() {
                            public void onAborted(final HttpRequest httpRequest) {
                                isRequestRunning = false;
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(CreateDisruptionReport.this, I18n.get("CommunityDisruptions.ReportCreatedFailed"), Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                });
                            }

                            public void onContentUpdate(final HttpRequest request) {
                            }

                            public void onResponseReceived(final HttpRequest request) {
                                isRequestRunning = false;
                                try {
                                    // Error code 0 means success. Any other code, or an
                                    // IOException while parsing, shows the failure toast and
                                    // closes the screen.
                                    final CreateReportResponse response = CreateReportMessage.parseResponse(request.getInputStream());

                                    // On error code 14 remove the stored user id
                                    if (response.getErrorCode() == 14) {
                                        ProfileManager.getInstance().removeMobileCommunityID();
                                    }

                                    if (response.getErrorCode() == 0) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(CreateDisruptionReport.this, I18n.get("CommunityDisruptions.ReportCreated"), Toast.LENGTH_SHORT).show();
                                                finish();
                                            }
                                        });
                                    } else {
                                        onFailedCreateReport();
                                    }
                                } catch (final IOException e) {
                                    e.printStackTrace();
                                    onFailedCreateReport();
                                }
                            }
                        });
                    } catch (final JSONException e) {
                        // A JSONException only prints the trace; no request is sent and the screen
                        // stays open.
                        e.printStackTrace();
                    }
                }
            }
        });

        cancelButton = (Button) findViewById(R.id.create_disruption_cancel_button);
        cancelButton.setText(I18n.get("Cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                finish();
            }
        });

        // Initialise action bar
        final View parent = findViewById(R.id.line_disruption_list_root);
        setActionBar(new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container));

        // Start Google Analytics
        final String UA = AppConfig.getInstance().GoogleAnalytics_UA;
        // Analytics start only when a tracking ID is configured, and onDestroy stops them.
        if (UA != null && UA.length() > 0) {
            StateManager.getInstance().startGoogleAnalytics(UA, getApplication());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StateManager.getInstance().stopGoogleAnalytics();
    }

    /**
     * Shared failure path for a non-zero server code or a parse error: it posts a long toast and
     * closes the screen.
     */
    protected void onFailedCreateReport() {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(CreateDisruptionReport.this, I18n.get("CommunityDisruptions.ReportCreatedFailed"), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove values from already started activities
        GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
        GlobalDataManager.getInstance().removeGlobalValue("SelectedOdv");
    }

    /**
     * Completion of the departure request. Values handed over through GlobalDataManager take
     * precedence. Otherwise the first stop and its first line are preselected, and with no stops
     * the missing-data dialog appears.
     */
    public void onResponseReceived(final HttpRequest request) {
        if (request instanceof DepartureRequest) {
            // Update UI when finished
            runOnUiThread(new Runnable() {
                public void run() {
                    final Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
                    final Odv location = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
                    if (line != null && location != null) {
                        setSelectedLine(line);
                        setSelectedLocation(location);
                    } else if (stops.size() > 0) {
                        setSelectedLocation(stops.get(0));
                        final ArrayList<Line> lines = stopToLines.get(stops.get(0).getNameWithoutPlatform());
                        // stopToLines holds a list for every stored stop, so lines is non-null
                        // here, though it can be empty.
                        if (lines.size() > 0) {
                            setSelectedLine(lines.get(0));
                        }
                    } else {
                        handleMissingData();
                    }
                }
            });
            // Dismissed at once on the calling thread, while the selection above runs later on the
            // UI thread.
            progressDialog.dismiss();

            // A non-zero return code also shows the missing-data dialog, which may come in
            // addition to the one from the UI block when no stops arrived.
            if (request.getReturnCode() != 0) {
                handleMissingData();
            }
        }
    }

    /**
     * Runs on every return to the screen: it reapplies handed-over selections, rebinds the three
     * pickers and starts a new location search. When a position arrives, that search clears and
     * refills stops and stopToLines.
     */
    @Override
    public void onResume() {
        super.onResume();
        StateManager.getInstance().changeToState(STATE_CREATE_REPORT);

        // Load values from already started activities
        final Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
        final Odv location = (Odv) GlobalDataManager.getInstance().getGlobalValue("SelectedOdv");
        if (line != null) {
            setSelectedLine(line);
        }
        lineButton.setClickable(true); // keep it always clickable
        lineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Without a selected stop, or with no lines for that stop, the tap does nothing.
                if (selectedLocation != null) {
                    final ArrayList<Line> lines = stopToLines.get(selectedLocation.getNameWithoutPlatform());

                    if (lines != null && lines.size() > 0) {
                        final CharSequence[] items = new CharSequence[lines.size()];
                        for (int i = 0; i < lines.size(); i++) {
                            // Each item joins name and destination, for example 4 Central, and the
                            // chosen index maps back into the same list.
                            items[i] = lines.get(i).getName() + " " + lines.get(i).getDestination();
                        }

                        final AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
                        builder.setTitle(I18n.get("Disruptions.What?"));
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int item) {
                                setSelectedLine(lines.get(item));
                            }
                        });

                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });

        if (location != null) {
            setSelectedLocation(location);
        }
        locationButton.setClickable(true); // keep always clickable
        locationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (stops != null && stops.size() > 0) {
                    final CharSequence[] items = new CharSequence[stops.size()];
                    for (int i = 0; i < stops.size(); i++) {
                        items[i] = stops.get(i).getNameWithoutPlatform();
                    }

                    final AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
                    builder.setTitle(I18n.get("Disruptions.Where?"));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int item) {
                            setSelectedLocation(stops.get(item));
                            // The lookup uses the displayed name, which is the stop's key in
                            // stopToLines.
                            final ArrayList<Line> lines = stopToLines.get(items[item]);
                            // Every stop in the list also has a map entry, because both are filled
                            // in the same departure callback. That entry can still be empty when
                            // no departure of that stop had both a line name and a destination, in
                            // which case no default line is taken.
                            if (lines.size() > 0) {
                                setSelectedLine(lines.get(0)); // take first line as default
                            }
                        }
                    });

                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        // The default type is SLIGHTLY_DELAYED, and it replaces any earlier pick on each resume.
        disruptionTypeButton.setText(I18n.get("CommunityDisruptions.SLIGHTLY_DELAYED"));
        disruptionTypeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Allowed types come from configuration as a semicolon-separated list, so
                // EARLY;CANCELED gives two items labeled with their localized texts.
                final String[] allowedValue = AppConfig.getInstance().MobileCommunity_Disruptions_AllowedValues.split(";");
                final CharSequence[] items = new CharSequence[allowedValue.length];
                for (int i = 0; i < items.length; i++) {
                    items[i] = I18n.get("CommunityDisruptions." + allowedValue[i]);
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(CreateDisruptionReport.this);
                builder.setTitle(I18n.get("Disruptions.WhatsWrong?"));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int item) {
                        // Only the localized text is stored; submit maps it back through
                        // disruptionTypeToText.
                        disruptionTypeButton.setText(items[item]);
                    }
                });

                final AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Get location and lines
        requestPossibleEntriesInSurroundings();
    }

    public void setActionBar(final ActionBarController actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Updates both the field and the button text, so line must be non-null.
     */
    protected void setSelectedLine(final Line line) {
        selectedLine = line;
        lineButton.setText(line.getName() + " " + line.getDestination());
    }

    /**
     * Updates both the field and the button text, so odv must be non-null.
     */
    protected void setSelectedLocation(final Odv odv) {
        selectedLocation = odv;
        locationButton.setText(odv.getNameWithoutPlatform());
    }
}
