/*
 * Runs the guidance screen for one selected trip. onCreate reads the trip and search options from
 * GlobalDataManager and passes them to a HermesActivityController built on the container layout.
 * It then sets up text-to-speech, registers a per-minute tick receiver, checks GPS and the clock
 * offset against the server, and binds HERMESService. The gpsEnabled and correctTime flags are
 * shared by the dialogs, the status button and onActivityResult: the status button appears while a
 * check fails and hides only when both pass. shutDown releases the speech engine and the service
 * binding before finishing.
 */
package com.ixvatro.common.hermes.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.HermesSettings;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

@TargetApi(5)
public class HermesActivity extends Activity {
    /**
     * Preference flag that is stored true after the first TTS check. Once set, later launches skip
     * the check activity and build the engine as if the check had passed.
     */
    private static final String KEY_PREFS_TTS_CHECKED = "HermesActivity.KeyPrefsTTSChecked";

    /**
     * Request codes that onActivityResult uses to tell the TTS check, GPS settings and date
     * settings results apart; any other code is passed to super.
     */
    private static final int REQUEST_CODE_TTS = 12;
    private static final int REQUEST_CODE_GPS = 13;
    private static final int REQUEST_CODE_DATE = 14;


    /**
     * Item ids used both when the options menu is built and when a selection is dispatched in
     * onMenuItemSelected.
     */
    private static final int MENU_ITEM_TURN_OFF = 0;
    private static final int MENU_ITEM_MARK_AS_DONE = 1;
    private static final int MENU_ITEM_SOUND_SETTINGS = 2;
    private static final int MENU_ITEM_UPLOAD_LOG = 3;

    /**
     * Ids of the managed dialogs built in onCreateDialog. DIALOG_PAST_TRIP is public so code
     * outside this class can pass it to showDialog.
     */
    private static final int DIALOG_GPS_SETTINGS = 1;
    private static final int DIALOG_DATE_SETTINGS = 2;
    private static final int DIALOG_TURN_OFF = 3;
    private static final int DIALOG_TTS_MISSING_LANGUAGE = 4;
    public static final int DIALOG_PAST_TRIP = 5;

    private static final String LOG_TAG = "HermesActivity";

    /**
     * Assigned only when the TTS check result is a pass; shutDown and onDestroy shut it down and
     * null it.
     */
    TextToSpeechEngine ttsEngine;

    HermesActivityController controller;
    HermesSettings hermesSettings;

    /**
     * Both flags start false and are set by the GPS and clock checks; together they decide whether
     * the status button is shown.
     */
    boolean gpsEnabled = false;
    boolean correctTime = false;

    /**
     * Set as soon as bindService is called, not when the connection arrives; it guards unbinding
     * so unbindService runs at most once per bind.
     */
    private boolean serviceIsRunning;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    protected HERMESService hermesService;

    /**
     * Built once in the static block and shared by every instance of the activity.
     */
    static IntentFilter timeIntentFilter;
    static IntentFilter minuteIntentFilter;
    static {
        timeIntentFilter = new IntentFilter();
        timeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);

        minuteIntentFilter = new IntentFilter();
        minuteIntentFilter.addAction(Intent.ACTION_TIME_TICK);
    }

    private final ServiceConnection hermesConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            hermesService = ((HERMESService.LocalBinder) service).getService();
            // Tells the service which activity class to associate with it; the second argument is
            // passed as null.
            hermesService.setMainActivityClass(HermesActivity.class, null);
        }

        public void onServiceDisconnected(ComponentName className) {
            hermesService = null;
        }
    };

    /**
     * Forwards clock and time-zone changes to the controller. It is registered only when the
     * date-settings dialog is first created, and unregistered on Ignore, on return from the date
     * settings screen, or in onDestroy.
     */
    private final BroadcastReceiver changedTimeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_TIME_CHANGED.equals(action) ||
                    Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                controller.updatedTime();
            }
        }
    };

    /**
     * Registered in onCreate for the system's minute tick. It calls controller.minuteChanged and
     * logs how many milliseconds the update took, timed with elapsedRealtime so wall-clock changes
     * don't skew the figure.
     */
    private final BroadcastReceiver minuteChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>   minute change receiver fired...");
            long begin = SystemClock.elapsedRealtime();
            String action = intent.getAction();
            if (Intent.ACTION_TIME_TICK.equals(action)) {
                controller.minuteChanged();
            }
            Log.d(LOG_TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> BENCHMARK   done: " + (SystemClock.elapsedRealtime() - begin) + " [ms]");
        }
    };


    private void checkIfGPSIsEnabled() {
        // Sets gpsEnabled from the GPS provider state and, if GPS is off, queues the GPS settings
        // dialog.
        gpsEnabled = ((LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            showDialog(DIALOG_GPS_SETTINGS);
        }
    }


    private void checkServerTimeDifference() {
        // ServerTimeDifference is read as a number of milliseconds (a Long, or an Integer 0 after a
        // parse error); no default is applied if it is absent.
        long serverTimeDifference = ((Number) GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference")).longValue();
        // The limit is 3 * 60 * 1000 = 180000 ms. A difference of -200000 gives an absolute value
        // of 200000, which is not below the limit, so the date dialog is shown; 120000 passes.
        correctTime = Math.abs(serverTimeDifference) < 3 * 60 * 1000;
        if (!correctTime) {
            showDialog(DIALOG_DATE_SETTINGS);
        }
    }

    /**
     * Starts the check whether the needed TTS data is installed.
     */
    public void checkTTSAvailable() {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // The result comes back to onActivityResult under REQUEST_CODE_TTS, which hands the result
        // code to checkTTSReturnCode.
        startActivityForResult(checkIntent, REQUEST_CODE_TTS);
    }


    /**
     * check TTS return-code, available = set as engine or install missing language-pack
     * @param result the result code of the TTS data check
     */
    public void checkTTSReturnCode(int result) {
        if(result == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {

            // Fallback language. If reading client_language throws, the missing-language dialog is
            // shown but the engine is still built with "en".
            String language = "en";
            try {
                language = getResources().getString(R.string.client_language);
            }
            catch(RuntimeException ex) {
                showDialog(DIALOG_TTS_MISSING_LANGUAGE);
            }
            // The engine gets the chosen language and the settings' map locale, and the controller
            // uses it for spoken output.
            ttsEngine = new TextToSpeechEngine(getApplicationContext(), language, hermesSettings.mapLocale);
            controller.setTTSEngine(ttsEngine);

        } else if (result == TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL) {
            // On a failed check, only the installer is started and no engine is built this time.
            // Any result code other than pass or fail does neither.
            Intent installIntent = new Intent();
            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivity(installIntent);
        }

        // Stored true whatever the result. After a failed check, the next launch therefore skips
        // the check and builds the engine directly.
        ProfileManager.getInstance().getAppPreferences().edit().putBoolean(KEY_PREFS_TTS_CHECKED, true).commit();
    }


    private Dialog createDateSettingsDialog() {
        // Registering here ties listening for time changes to the first creation of this dialog.
        registerReceiver(changedTimeReceiver, timeIntentFilter );

        Builder builder = new Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.hermes_time_difference);
        builder.setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Returning from the settings screen arrives under REQUEST_CODE_DATE, where the
                // time receiver is unregistered.
                startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), REQUEST_CODE_DATE);
            }
        });
        builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Unregistering a receiver that is not registered throws
                    // IllegalArgumentException; it is caught and logged here.
                    HermesActivity.this.unregisterReceiver(changedTimeReceiver);
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_TAG, e.getLocalizedMessage() );
                }
                // Leaves the clock marked wrong and shows the status button, so the user can
                // reopen this dialog from it later.
                correctTime = false;
                dialog.dismiss();
                showStatusButton();
            }
        });

        return builder.create();
    }


    private AlertDialog.Builder initSetDateDialog(AlertDialog.Builder builder) {
        return builder;
    }


    private Dialog createGPSSettingsDialog() {
        Builder builder = new Builder(this);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.gps_disabled);
        builder.setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // On return, onActivityResult re-reads the GPS state and shows or hides the status
                // button to match.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_GPS);
            }
        });
        builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Ignoring keeps the flag false and shows the status button as a way back to this
                // dialog.
                gpsEnabled = false;
                showStatusButton();
            }
        });

        return builder.create();
    }


    private Dialog createPastTripDialog() {
        Builder builder = new Builder(this);
        builder.setTitle(R.string.information);
        builder.setMessage(R.string.hermes_past_trip);
        builder.setPositiveButton(R.string.hermes_plan_another_trip, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog cannot be cancelled, so this button is its only exit. It passes true
                // to controller.onDestroy, whereas turnOffButtonPressed passes false.
                controller.onDestroy(true);
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }


    private Dialog createTTSMissingLanguage() {
        Builder builder = new Builder(this);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.tts_language_not_available);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }


    private Dialog createTurnOffDialog() {
        Builder builder = new Builder(this);
        builder.setTitle(R.string.hint);
        builder.setMessage(R.string.hermes_turn_off);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.turn_off, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming runs the same turn-off path as the menu item; the negative button
                // only closes the dialog.
                turnOffButtonPressed();
            }
        });
        builder.setNegativeButton(R.string.oh_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }



    public void doBindHermesService() {
        Intent i = new Intent(getApplicationContext(), HERMESService.class);
        bindService(i, hermesConnection, Context.BIND_AUTO_CREATE);
        // Set right after the bind request, whether or not a connection is later made.
        serviceIsRunning = true;
    }


    public void doUnbindHermesService() {
        if (serviceIsRunning) {
            unbindService(hermesConnection);
            serviceIsRunning = false;
        }
    }


    protected void hideStatusButton() {
        // Hides the button only when both checks pass. The position label is then anchored left of
        // the control center button instead of the status button.
        if (correctTime && gpsEnabled) {
            ImageButton statusButton = (ImageButton) findViewById(R.id.hermes_status_button);
            statusButton.setVisibility(View.GONE);

            ImageButton controlCenterButton = (ImageButton) findViewById(R.id.control_center_button);
            TextView currentPositionLabel = (TextView) findViewById(R.id.current_position_label);

            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) currentPositionLabel.getLayoutParams();
            rp.addRule(RelativeLayout.LEFT_OF, controlCenterButton.getId());
        }
    }


    public void localTimeMatchesServerTime(boolean matches) {
        // May be called off the UI thread. The flag is set at once and the view change is posted
        // to the UI thread, where hideStatusButton still also requires GPS to be on.
        correctTime = matches;

        runOnUiThread(new Runnable() {
            public void run() {
                if (correctTime) {
                    hideStatusButton();
                } else {
                    showStatusButton();
                }
            }
        });
    }


    protected void markAsDoneButtonPressed() {
        controller.newCurrentByUser();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Check if TTS data exists
        if (requestCode == REQUEST_CODE_TTS) {
            // For this request, resultCode carries the TTS data check result rather than an
            // ordinary OK or cancel.
            checkTTSReturnCode(resultCode);
        }
        else if (requestCode == REQUEST_CODE_GPS) {
            // Re-reads the provider because the user may have left the settings screen without
            // enabling GPS.
            gpsEnabled = ((LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gpsEnabled) {
                hideStatusButton();
            } else {
                showStatusButton();
            }
        } else if (requestCode == REQUEST_CODE_DATE) {
            try {
                // Throws if the receiver was already unregistered, for example after Ignore; the
                // exception is ignored.
                unregisterReceiver(changedTimeReceiver);
            } catch (IllegalArgumentException e) {
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onBackPressed() {
        // Back does not finish the activity; it asks for turn-off confirmation instead.
        showDialog(DIALOG_TURN_OFF);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Below SDK 8 the volume keys control the notification stream; otherwise they control the
        // music stream.
        if (android.os.Build.VERSION.SDK_INT < 8) {
            setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
        } else {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        setContentView(R.layout.activity_hermes);

        Log.d(LOG_TAG, "onCreate");
        // Initialises the ProfileManager singleton with the application context before the
        // context-free getInstance calls used later for preferences.
        ProfileManager.getInstance(getApplicationContext());
        hermesSettings = new HermesSettings();
        controller = new HermesActivityController(this, (LinearLayout) findViewById(R.id.container));
        controller.setHermesSettings(hermesSettings);

        //static trips variables
        Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
        Odv origin = trip.getOrigin().copy();
        Odv destination = trip.getDestination().copy();

        // Reference time is the real-time departure stamp minus 60000. When DepartureOrArrivalTime
        // is "arr", the arrival stamp minus 60000 is used instead; null or any other value keeps
        // departure.
        long dateTime = trip.getRealtimeDepartureStamp() - 60000;
        Odv selectedOrigin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
        Odv selectedDestination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
        // Wrapped because toString on a missing Origin or Destination value throws a
        // NullPointerException; that only prints a stack trace here.
        try {
            Log.d(LOG_TAG, "trips's origin: " + origin.toString() + " selectedOrigin: " + selectedOrigin.toString());
            Log.d(LOG_TAG, "trip's destin: " + destination.toString() + " selectedDest: " + selectedDestination.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String depOrArr =  (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
        boolean isArrival;
        if(depOrArr!=null&&depOrArr.equals("arr"))
            isArrival = true;
        else
            isArrival = false;

        if ( isArrival ) {
            dateTime = trip.getRealtimeArrivalStamp() - 60000;
        }
        controller.initViewsWithTrip(trip, origin, destination, isArrival, dateTime);

        ImageButton controlButton = (ImageButton) findViewById(R.id.control_center_button);
        controlButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The control center button has no handler of its own; it opens the options menu.
                openOptionsMenu();
            }
        });


        // Only the first launch runs the check activity; later launches take the pass path
        // directly.
        if (!ProfileManager.getInstance().getAppPreferences().getBoolean(KEY_PREFS_TTS_CHECKED, false)) {
            checkTTSAvailable();
        } else {
            checkTTSReturnCode(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        }

        // Stays registered until onDestroy.
        registerReceiver(minuteChangeReceiver, minuteIntentFilter);

        // Both checks may queue a dialog, so the GPS and date dialogs can appear one after the
        // other.
        checkIfGPSIsEnabled();
        checkServerTimeDifference();

        doBindHermesService();

        // initialize google analytics
        String analyticsUA = AppConfig.getInstance().GoogleAnalytics_UA;
        // Analytics starts only when a non-empty tracking id is configured; onDestroy stops it.
        if ( analyticsUA != null && analyticsUA.length() > 0 ) {
            StateManager.getInstance().startGoogleAnalytics( analyticsUA, getApplication() );
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Called for the managed dialog ids; unknown ids fall back to super.
        if (DIALOG_DATE_SETTINGS == id) {
            return createDateSettingsDialog();
        } else if (DIALOG_GPS_SETTINGS == id) {
            return createGPSSettingsDialog();
        } else if (DIALOG_TURN_OFF == id) {
            return createTurnOffDialog();
        } else if (DIALOG_TTS_MISSING_LANGUAGE == id){
            return createTTSMissingLanguage();
        } else if (DIALOG_PAST_TRIP == id){
            return createPastTripDialog();
        } else {
            return super.onCreateDialog(id);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_TURN_OFF, 0, R.string.turn_off);
        menu.add(0, MENU_ITEM_MARK_AS_DONE, 0, R.string.mark_trip_event_as_done);
        menu.add(0, MENU_ITEM_SOUND_SETTINGS, 0, R.string.sound_settings);
        // The upload item is added only when the log file is enabled in the config, so its id
        // never appears otherwise.
        if (AppConfig.getInstance().HERMES_LogFileIsEnabled) {
            menu.add(0, MENU_ITEM_UPLOAD_LOG, 0, R.string.upload_log);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The time receiver exists only if the date dialog was created and may already be
        // unregistered, so the exception is swallowed; the same applies to the minute receiver.
        try {
            unregisterReceiver(changedTimeReceiver);
        } catch (IllegalArgumentException e) {
        }

        try {
            unregisterReceiver(minuteChangeReceiver);
        } catch (IllegalArgumentException e) {
        }

        StateManager.getInstance().stopGoogleAnalytics();

        // The null check makes this a no-op when shutDown has already released the engine.
        if (ttsEngine != null) {
            ttsEngine.shutdown();
            ttsEngine = null;
        }
        // Guarded by serviceIsRunning, so it is harmless after shutDown or
        // onTurnedOffAutomatically.
        doUnbindHermesService();
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The activity's own ids count as handled; everything else is left to super.
        boolean handled = true;
        if (item.getItemId() == MENU_ITEM_TURN_OFF) {
            turnOffButtonPressed();
        } else if (MENU_ITEM_MARK_AS_DONE == item.getItemId()) {
            markAsDoneButtonPressed();
        } else if (MENU_ITEM_SOUND_SETTINGS == item.getItemId()) {
            soundSettingsButtonPressed();
        } else if (MENU_ITEM_UPLOAD_LOG == item.getItemId()) {
            uploadLogButtonPressed();
        } else {
            handled = super.onMenuItemSelected(featureId, item);
        }
        return handled;
    }

    public void onTurnedOffAutomatically() {
        // Only releases the service binding; the activity stays open.
        doUnbindHermesService();
    }


    public void replanTrip(Odv origin, Odv destination) {
        // Stores the new origin and destination, plus DateTime as now minus 60000, in
        // GlobalDataManager, then closes this screen.
        GlobalDataManager.getInstance().saveGlobalValue("Origin", origin);
        GlobalDataManager.getInstance().saveGlobalValue("Destination", destination);
        GlobalDataManager.getInstance().saveGlobalValue("DateTime", Long.valueOf(System.currentTimeMillis() - 60000));
        this.shutDown();
    }


    protected void showStatusButton() {
        // Shows the button and anchors the position label to its left.
        ImageButton statusButton = (ImageButton) findViewById(R.id.hermes_status_button);
        statusButton.setVisibility(View.VISIBLE);

        TextView currentPositionLabel = (TextView) findViewById(R.id.current_position_label);
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) currentPositionLabel.getLayoutParams();
        rp.addRule(RelativeLayout.LEFT_OF, statusButton.getId());

        // Each click reopens the dialog of every check that still fails, so both dialogs can open
        // at once. The button hides itself if both checks pass by then.
        statusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!correctTime) {
                    showDialog(DIALOG_DATE_SETTINGS);
                }
                if (!gpsEnabled) {
                    showDialog(DIALOG_GPS_SETTINGS);
                }

                if (correctTime && gpsEnabled) {
                    hideStatusButton();
                }
            }
        });
    }


    protected void shutDown() {
        // Order: release TTS, unbind the service, finish, then set the slide-out exit animation,
        // which applies to the transition that finish starts.
        if (ttsEngine != null) {
            ttsEngine.shutdown();
            ttsEngine = null;
        }
        doUnbindHermesService();

        finish();
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }


    protected void soundSettingsButtonPressed() {
        // The dialog is given the same HermesSettings instance the controller uses.
        HermesSoundSettingsDialog dlg = new HermesSoundSettingsDialog(this, hermesSettings);
        dlg.show();
    }


    protected void turnOffButtonPressed() {
        int progress = controller.getProgress();
        // Records the controller's progress at turn-off as the event label.
        StateManager.getInstance().trackEvent("Hermes","TurnedOff", String.valueOf(progress), 1);

        // Passes false to the controller; the past-trip dialog passes true.
        controller.onDestroy(false);
        shutDown();
    }


    protected void uploadLogButtonPressed() {
        Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.information);
        builder.setMessage(R.string.upload_log_hint);
        builder.setPositiveButton(R.string.upload_log, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A new task is created on each confirmation because an AsyncTask instance can be
                // executed only once.
                AsyncTask<Void, Void, Void> uploadLog = new UploadLogTask(HermesActivity.this);
                uploadLog.execute();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
