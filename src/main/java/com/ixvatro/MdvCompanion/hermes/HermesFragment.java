/*
 * Runs the Hermes trip-guidance screen for the trip stored under "SelectedTrip" in
 * GlobalDataManager. onCreateView passes the trip to HermesActivityController with a trigger time
 * one minute before departure or arrival. It then builds the speech engine, registers a per-minute
 * receiver, checks GPS and the server clock offset, and binds HERMESService. The flags gpsEnabled
 * and correctTime are shared by those checks, their dialogs and the status button: the button is
 * shown while a check has failed and hidden once both pass. onDestroy and turnOffButtonPressed
 * both end in shutDown, which releases the speech engine and the service binding.
 */
package com.ixvatro.MdvCompanion.hermes;

import android.app.AlertDialog;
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
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.MdvCompanion.fragments.MdvFragment;
import com.ixvatro.common.hermes.HERMESService;
import com.ixvatro.common.hermes.HermesSettings;
import com.ixvatro.common.hermes.Log;
import com.ixvatro.common.hermes.ui.HermesSoundSettingsDialog;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

/**
 * showDialog is given the DIALOG_* ids, and each create*Dialog method builds the dialog for one of
 * them.
 */
public class HermesFragment extends MdvFragment {
	private static final String LOG_TAG = "HermesActivity";

	// Activity dialog ids, apart from the host's own (1 date and time, 4 use stop as, 7 disclaimer).
	public static final int DIALOG_GPS_SETTINGS = 11;
	public static final int DIALOG_DATE_SETTINGS = 12;
	public static final int DIALOG_TURN_OFF = 13;
	public static final int DIALOG_TTS_MISSING_LANGUAGE = 14;
	public static final int DIALOG_PAST_TRIP = 15;

	/**
	 * Request codes passed to startActivityForResult for the speech-data check, the location
	 * settings screen and the date settings screen.
	 */
	public static final int REQUEST_CODE_TTS = 12;
	public static final int REQUEST_CODE_GPS = 13;
	public static final int REQUEST_CODE_DATE = 14;

	/**
	 * Set to true after every checkTTSReturnCode call, whatever the return code was.
	 */
	public static final String KEY_PREFS_TTS_CHECKED = "HermesActivity.KeyPrefsTTSChecked";
	/**
	 * Both flags start false and are only updated by the checks and dialogs below; the status
	 * button is hidden only when both are true.
	 */
	public boolean gpsEnabled = false;
	boolean correctTime = false;
	/**
	 * Set as soon as a bind is requested, before any connection exists; it ensures unbindService
	 * runs at most once per bind.
	 */
	private boolean serviceIsRunning;

	/**
	 * Items 0 to 3 go into menu group 0, which onPrepareOptionsMenu removes and re-adds on each
	 * call, so they are never added twice.
	 */
	private static final int MENU_ITEM_TURN_OFF = 0;
	private static final int MENU_ITEM_MARK_AS_DONE = 1;
	private static final int MENU_ITEM_SOUND_SETTINGS = 2;
	private static final int MENU_ITEM_UPLOAD_LOG = 3;
	private static final int MENU_ITEM_DESTINATION = 4;

	/**
	 * Cached so that a newly prepared menu can fill its new destination action view before the
	 * controller reports again.
	 */
	private String destinationLabel;
	private String arrivalLabel;
	private String durationTimeLabel;

	private MenuItem destinationActionBarItem;
	private LinearLayout destinationView;

	HermesActivityController controller;

	HermesSettings hermesSettings;
	TextToSpeechEngine ttsEngine;
	private LinearLayout rootView;

	protected HERMESService hermesService;

	/**
	 * This filter is registered only when the date settings dialog is created. The minute filter
	 * is registered in onCreateView, and ACTION_TIME_TICK reaches only receivers registered in
	 * code.
	 */
	static IntentFilter timeIntentFilter = new IntentFilter();
	static {
		timeIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		timeIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
	}
	static IntentFilter minuteIntentFilter = new IntentFilter();
	static {
		minuteIntentFilter.addAction(Intent.ACTION_TIME_TICK);
	}

	/**
	 * Only the GPS provider is checked; network location being on does not count. The result is
	 * stored in gpsEnabled, so the status button and its click handler can re-check it later.
	 */
	private void checkIfGPSIsEnabled() {
		LocationManager locationManager = (LocationManager) getActivity().getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (!gpsEnabled) {
			showDialog(DIALOG_GPS_SETTINGS);
		}
	}

	private void checkServerTimeDifference() {
		Number serverTimeDifference = (Number) GlobalDataManager.getInstance().getGlobalValue("ServerTimeDifference");
		// Clocks within 180000 ms (3 minutes) of the server count as correct; a difference of
		// 200000 ms in either direction shows the date settings dialog. The stored value is a Long,
		// or an Integer 0 after a parse error; a missing "ServerTimeDifference" value throws here.
		correctTime = Math.abs(serverTimeDifference.longValue()) < 180000;
		if (!correctTime) {
			showDialog(DIALOG_DATE_SETTINGS);
		}
	}

	public void checkTTSAvailable() {
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, REQUEST_CODE_TTS);
	}

	/**
	 * On PASS, the engine is built with the app's client language, falling back to "en". If the
	 * lookup throws, the warning dialog is shown but the engine is still built with "en". On FAIL,
	 * the system installer is opened and no engine is created. Any other code does nothing beyond
	 * marking the check as done.
	 */
	public void checkTTSReturnCode(int returnCode) {
		if (returnCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			String lang = "en";
			try {
				lang = getResources().getString(R.string.client_language);
			} catch (RuntimeException e) {
				// lang variable not defined in strings.xml
				showDialog(DIALOG_TTS_MISSING_LANGUAGE);
			}

			ttsEngine = new TextToSpeechEngine(getActivity().getApplicationContext(), lang, hermesSettings.mapLocale);
			controller.setTTSEngine(ttsEngine);
		} else if (returnCode == TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL) {
			Intent intent = new Intent();
			intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			startActivity(intent);
		}
		// commit() writes synchronously, so the flag is stored before this method returns.
		ProfileManager.getInstance().getAppPreferences().edit().putBoolean(KEY_PREFS_TTS_CHECKED, true).commit();
	}

	/**
	 * The receiver is registered whenever this dialog is built, so a time change made on the
	 * settings screen reaches controller.updatedTime().
	 */
	public Dialog createDateSettingsDialog() {
		getActivity().registerReceiver(changedTimeReceiver, timeIntentFilter);
		AlertDialog.Builder dateTimeDialogBuilder = new AlertDialog.Builder(getActivity());

		dateTimeDialogBuilder.setTitle(R.string.warning);
		dateTimeDialogBuilder.setMessage(R.string.hermes_time_difference);
		dateTimeDialogBuilder.setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), REQUEST_CODE_DATE);
			}
		});

		dateTimeDialogBuilder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The receiver may already be gone, for example if this dialog is built twice; the
				// IllegalArgumentException is only logged.
				try {
					getActivity().unregisterReceiver(changedTimeReceiver);
				} catch (IllegalArgumentException e) {
					Log.e(LOG_TAG, e.getLocalizedMessage());
				}

				// Keeping correctTime false leaves the status button visible, so the user can
				// reopen this dialog from it later.
				correctTime = false;
				dialog.dismiss();
				showStatusButton();
			}
		});

		AlertDialog dateDialog = dateTimeDialogBuilder.create();
		return dateDialog;
	}

	public Dialog createGPSSettingsDialog() {
		AlertDialog.Builder gpsDialogBuilder = new AlertDialog.Builder(getActivity());
		gpsDialogBuilder.setTitle(R.string.hint);
		gpsDialogBuilder.setMessage(R.string.gps_disabled);

		gpsDialogBuilder.setPositiveButton(R.string.goto_settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_GPS);
			}
		});

		gpsDialogBuilder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Ignoring the hint keeps the status button on screen as a way back to this
				// dialog.
				gpsEnabled = false;
				showStatusButton();
			}
		});

		AlertDialog gpsDialog = gpsDialogBuilder.create();
		return gpsDialog;
	}

	/**
	 * Not cancelable, so the only way out is the button, which tears down the controller with true
	 * instead of the false used by turnOffButtonPressed.
	 */
	public Dialog createPastTripDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.information);
		builder.setMessage(R.string.hermes_past_trip);
		builder.setPositiveButton(R.string.hermes_plan_another_trip, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				controller.onDestroy(true);
			}

		});

		builder.setCancelable(false);
		return builder.create();
	}

	public Dialog createTTSMissingLanguage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.hint);
		builder.setMessage(R.string.tts_language_not_available);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});

		return builder.create();
	}

	/**
	 * Not cancelable, so Back cannot dismiss it; only the two buttons close it, and only the
	 * positive one turns guidance off.
	 */
	public Dialog createTurnOffDialog() {
		AlertDialog.Builder turnOffDialogBuilder = new AlertDialog.Builder(getActivity());
		turnOffDialogBuilder.setTitle(R.string.hint);
		turnOffDialogBuilder.setMessage(R.string.hermes_turn_off);

		turnOffDialogBuilder.setCancelable(false);

		turnOffDialogBuilder.setPositiveButton(R.string.turn_off, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				turnOffButtonPressed();
			}
		});

		turnOffDialogBuilder.setNegativeButton(R.string.oh_no, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog turnOffDialog = turnOffDialogBuilder.create();
		return turnOffDialog;
	}

	/**
	 * hermesService stays null until onServiceConnected runs asynchronously after this call.
	 */
	public void doBindHermesService() {
		Intent intent = new Intent(getActivity().getApplicationContext(), HERMESService.class);
		getActivity().bindService(intent, hermesConnection, Context.BIND_AUTO_CREATE);
		serviceIsRunning = true;
	}

	public void doUnbindHermesService() {
		if (serviceIsRunning) {
			getActivity().unbindService(hermesConnection);
			serviceIsRunning = false;
		}
	}

	/**
	 * Every back press first turns guidance off before the host acts on the false result.
	 */
	@Override
	public boolean goToPreviousState() {
		turnOffButtonPressed();
		return false; // press back item
	}

	/**
	 * Does nothing unless both checks have passed. It then re-anchors the position label left of
	 * the control center button, so the label takes the freed space. Adding LEFT_OF again replaces
	 * the earlier anchor to the status button.
	 */
	public void hideStatusButton() {
		if (correctTime && gpsEnabled) {
			ImageButton statusButton = (ImageButton) rootView.findViewById(R.id.hermes_status_button);
			statusButton.setVisibility(View.GONE);
			ImageButton controlCenter = (ImageButton) rootView.findViewById(R.id.control_center_button);
			TextView currentPositionLabel = (TextView) rootView.findViewById(R.id.current_position_label);
			RelativeLayout.LayoutParams positionLabelParams = (RelativeLayout.LayoutParams) currentPositionLabel
					.getLayoutParams();
			positionLabelParams.addRule(RelativeLayout.LEFT_OF, controlCenter.getId());
		}
	}

	private AlertDialog.Builder initSetDateDialog(AlertDialog.Builder dateDialogBuilder) {
		return dateDialogBuilder;
	}

	/**
	 * May be called from a non-UI thread. The flag is written here, but the runnable reads it only
	 * when it runs on the UI thread. hideStatusButton still needs gpsEnabled as well.
	 */
	public void localTimeMatchesServerTime(boolean localTimeEqualsServerTime) {
		this.correctTime = localTimeEqualsServerTime;

		getActivity().runOnUiThread(new Runnable() {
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Below API 8 the volume keys control the notification stream; from API 8 on they control
		// the music stream while this activity is in front.
		if (Build.VERSION.SDK_INT < 8) {
			getActivity().setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		} else {
			getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		// Inflated without a parent, so the layout params of the root element are not applied from
		// a container.
		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_hermes, null);

		Log.d(LOG_TAG, "onCreate");
		hermesSettings = new HermesSettings();

		controller = new HermesActivityController(this, (LinearLayout) rootView.findViewById(R.id.container));
		controller.setHermesSettings(hermesSettings);

		// Setup current view
		Trip trip = (Trip) GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		Odv tripOrigin = trip.getOrigin().copy();
		Odv tripDestination = trip.getDestination().copy();

		// The trigger is one minute (60000 ms) before the realtime departure; for example, a
		// departure stamp of 1000000 gives 940000.
		long triggerTimeStamp = trip.getRealtimeDepartureStamp() - 1 * 60 * 1000;

		// The selected origin and destination are only logged here. The catch absorbs the
		// NullPointerException if either global value is missing.
		Odv selectedOrigin = (Odv) GlobalDataManager.getInstance().getGlobalValue("Origin");
		Odv selectedDestination = (Odv) GlobalDataManager.getInstance().getGlobalValue("Destination");
		try {
			Log.d(LOG_TAG, "trips's origin: " + tripOrigin.toString() + " selectedOrigin: "
					+ selectedOrigin.toString());
			Log.d(LOG_TAG, "trip's destin: " + tripDestination.toString() + " selectedDest: "
					+ selectedDestination.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		String whatTimeIsSet = (String) GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
		// Only the exact value "arr" selects the arrival stamp; null or any other value keeps the
		// departure-based trigger.
		boolean useArrTime = whatTimeIsSet != null && whatTimeIsSet.equals("arr");
		if (useArrTime) {
			triggerTimeStamp = trip.getRealtimeArrivalStamp() - 1 * 60 * 1000;
		}
		controller.initViewsWithTrip(trip, tripOrigin, tripDestination, useArrTime, triggerTimeStamp);

		RelativeLayout bottombar = (RelativeLayout) rootView.findViewById(R.id.bottombar);
		LinearLayout destinationBar = (LinearLayout) rootView.findViewById(R.id.destination_bar);

		// The destination is shown in the action bar item built by onPrepareOptionsMenu instead of
		// in these bars.
		bottombar.setVisibility(View.GONE);
		destinationBar.setVisibility(View.GONE);

		ImageButton controlCenter = (ImageButton) rootView.findViewById(R.id.control_center_button);
		controlCenter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});

		// Builds the speech engine directly with a passing code, without starting the data-check
		// activity; this also sets the checked flag in preferences.
		checkTTSReturnCode(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);

		// Both checks may open a dialog. Each leaves its flag set, which the status button relies
		// on later.
		getActivity().registerReceiver(minuteChangeReceiver, minuteIntentFilter);
		checkIfGPSIsEnabled();
		checkServerTimeDifference();
		doBindHermesService();

		final String googleAnalytics = AppConfig.getInstance().GoogleAnalytics_UA;
		// Analytics starts only for a non-empty tracking id, but onDestroy stops it in every case.
		if (googleAnalytics != null && googleAnalytics.length() > 0) {
			StateManager.getInstance().startGoogleAnalytics(googleAnalytics, getActivity().getApplication());
		}
		
		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.removeGroup(0);

		menu.add(0, MENU_ITEM_TURN_OFF, 0, R.string.turn_off);
		menu.add(0, MENU_ITEM_MARK_AS_DONE, 0, R.string.mark_trip_event_as_done);
		menu.add(0, MENU_ITEM_SOUND_SETTINGS, 0, R.string.sound_settings);
		if (AppConfig.getInstance().HERMES_LogFileIsEnabled) {
			menu.add(0, MENU_ITEM_UPLOAD_LOG, 0, R.string.upload_log);
		}

		// The destination item has an id of its own, so selecting it does not turn Hermes off.
		destinationActionBarItem = menu.add(0, MENU_ITEM_DESTINATION, 3, I18n.get("ChangeDateTime"));
		destinationActionBarItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		updateDestinationInfo(destinationLabel, arrivalLabel, durationTimeLabel);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ITEM_TURN_OFF) {
			// Turning off goes through the activity's back handling instead of calling
			// turnOffButtonPressed directly.
			getActivity().onBackPressed();
		} else if (MENU_ITEM_MARK_AS_DONE == item.getItemId()) {
			markAsDoneButtonPressed();
		} else if (MENU_ITEM_SOUND_SETTINGS == item.getItemId()) {
			soundSettingsButtonPressed();
		} else if (MENU_ITEM_UPLOAD_LOG == item.getItemId()) {
			uploadLogButtonPressed();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		// changedTimeReceiver is registered only if the date dialog was ever built, so an
		// IllegalArgumentException here is expected and ignored.
		try {
			getActivity().unregisterReceiver(changedTimeReceiver);
		} catch (IllegalArgumentException e) {
			// previously no receiver registered
		}

		try {
			getActivity().unregisterReceiver(minuteChangeReceiver);
		} catch (IllegalArgumentException e) {
			// previously no receiver registered
		}

		StateManager.getInstance().stopGoogleAnalytics();
		// shutDown may already have run from turnOffButtonPressed; its null check and the
		// serviceIsRunning flag make a second run do nothing.
		shutDown();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	private final ServiceConnection hermesConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// The cast assumes the binder comes from the in-process HERMESService. The service is
			// given the hosting activity's class.
			hermesService = ((HERMESService.LocalBinder) boundService).getService();
			hermesService.setMainActivityClass(getActivity().getClass(), null);
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			hermesService = null;
		}
	};

	public final BroadcastReceiver changedTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The action is checked again even though the filter only admits these two actions.
			if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
				controller.updatedTime();
			}
		}
	};

	private final BroadcastReceiver minuteChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(LOG_TAG,
					">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>   minute change receiver fired...");
			// Measures how long controller.minuteChanged takes on the main thread, in
			// milliseconds, for the debug log.
			final long begin = SystemClock.elapsedRealtime();
			String action = intent.getAction();
			if (Intent.ACTION_TIME_TICK.equals(action)) {
				controller.minuteChanged();
			}
			Log.d(LOG_TAG,
					">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> BENCHMARK   done: "
							+ (SystemClock.elapsedRealtime() - begin) + " [ms]");
		}
	};

	/**
	 * Only the service binding is released here; the speech engine stays alive until shutDown
	 * runs.
	 */
	public void onTurnedOffAutomatically() {
		doUnbindHermesService();
	}

	public void replanTrip(Odv tripOrigin, Odv tripDestination) {
		GlobalDataManager.getInstance().saveGlobalValue("Origin", tripOrigin);
		GlobalDataManager.getInstance().saveGlobalValue("Destination", tripDestination);
		// The new search time is one minute before now; for example, a clock of 1000000 ms stores
		// 940000. The back press then leaves this screen for the planner.
		GlobalDataManager.getInstance()
				.saveGlobalValue("DateTime", new Long((System.currentTimeMillis() - 60000)));
		getActivity().onBackPressed();
	}

	/**
	 * Shows the button whatever the flags are. Each click opens the dialog for every failed check,
	 * so both dialogs open if both failed; the button is hidden only when both checks have passed.
	 */
	public void showStatusButton() {
		ImageButton statusButton = (ImageButton) rootView.findViewById(R.id.hermes_status_button);
		statusButton.setVisibility(View.VISIBLE);
		TextView currentPositionLabel = (TextView) rootView.findViewById(R.id.current_position_label);
		RelativeLayout.LayoutParams positionLabelParams = (RelativeLayout.LayoutParams) currentPositionLabel
				.getLayoutParams();
		positionLabelParams.addRule(RelativeLayout.LEFT_OF, statusButton.getId());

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

	/**
	 * Safe to call more than once: the engine is released and nulled once, and the unbind is
	 * guarded by serviceIsRunning.
	 */
	protected void shutDown() {
		if (null != ttsEngine) {
			ttsEngine.shutdown();
			ttsEngine = null;
		}
		doUnbindHermesService();

	}

	protected void soundSettingsButtonPressed() {
		// The dialog edits the same HermesSettings object that the controller and speech engine
		// were given.
		HermesSoundSettingsDialog dlg = new HermesSoundSettingsDialog(getActivity(), hermesSettings);
		dlg.show();
	}

	protected void turnOffButtonPressed() {
		// The controller's progress is sent as the event label before the controller is torn down.
		int progress = controller.getProgress();
		StateManager.getInstance()
				.trackEvent("Hermes", "TurnedOff", String.valueOf(progress), 1);

		controller.onDestroy(false);

	
		shutDown();
	}

	/**
	 * Before the menu exists, the labels are only cached. After that, each call inflates a new
	 * action view and fills it with the three labels.
	 */
	public void updateDestinationInfo(String destinationLabel, String arrivalLabel, String durationTimeLabel) {
		this.destinationLabel = destinationLabel;
		this.arrivalLabel = arrivalLabel;
		this.durationTimeLabel = durationTimeLabel;

		if (destinationActionBarItem != null) {
			destinationView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.action_item_hermes_destination, null);
			if (destinationView != null) {
				destinationActionBarItem.setActionView(destinationView);
				
				TextView destinationTextView = (TextView) destinationView.findViewById(R.id.destination_text);
				TextView arrivalTextView = (TextView) destinationView.findViewById(R.id.arrival_text);
				TextView durationTextView = (TextView) destinationView.findViewById(R.id.duration_text);

				destinationTextView.setText(destinationLabel);
				arrivalTextView.setText(arrivalLabel);
				durationTextView.setText(durationTimeLabel);
			}
		}
	}
	
	
	/**
	 * Uploading starts only after confirmation; the task shows its own progress dialog while it
	 * runs.
	 */
	protected void uploadLogButtonPressed() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.information);
		builder.setMessage(R.string.upload_log_hint);

		builder.setPositiveButton(R.string.upload_log, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// The task takes this fragment to reach the activity for its progress dialog and
				// the application context for the upload.
				AsyncTask<Void, Void, Void> task = new UploadLogTask(HermesFragment.this);
				task.execute();

			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}


}
