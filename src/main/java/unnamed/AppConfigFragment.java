/*
 * Shows and edits routing settings: vehicle types, route option, maximum transfers, walking speed,
 * mobility restrictions, default layout and a default town. onCreateView reads each value from
 * shared preferences into fields and binds the widgets. onActivityCreated hides sections according
 * to manifest metadata and then pushes the fields into the widgets. The listener methods change
 * the fields and refresh the matching widget. The fields are written back only by saveConfig,
 * which runs when a dialog's positive button reports to this fragment, and the typed default town
 * is copied into its field on almost every interaction so that a save includes it.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.R;

/**
 * The fragment is its own listener for clicks, long clicks, keys, seek bars and dialog buttons, so
 * each handler tells its widgets apart by comparing the view with the stored fields by reference.
 */
public class AppConfigFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener, View.OnLongClickListener, SeekBar.OnSeekBarChangeListener, DialogInterface.OnClickListener {

	// Fz Buttons
	private ImageButton vehicleType01Button = null;
	private ImageButton vehicleType02Button = null;
	private ImageButton vehicleType03Button = null;
	private ImageButton vehicleType04Button = null;
	private ImageButton vehicleType10Button = null;
	private ImageButton vehicleType11Button = null;
	private ImageButton vehicleType19Button = null;
	private ImageButton vehicleType50Button = null;
	private ImageButton vehicleType51Button = null;
	private ImageButton bikeButton = null;
	// Route options
	private Button routeTypeButton = null;
	// Umstiege
	private TextView maxTransfersLabel = null;
	private SeekBar maxTransfersSeekBar = null;
	// Gehoptionen
	private TextView walkingOptionLabel = null;
	private SeekBar walkingSeekBar = null;
	// Mobilitaetseinschraenkungen
	private CheckBox noStepsCheck = null;
	private CheckBox smallStepsCheck = null;
	private CheckBox noStairsCheck = null;
	private CheckBox noEscalatorCheck = null;
	private CheckBox lowFloorCheck = null;
	// Default layout
	private Button defaultRouteButton = null;
	private Button junctionButton = null;

	// Default town
	private EditText defaultTownInput = null;

	/**
	 * Ten flags, one per vehicle button, in the order 01, 02, 03, 04, 10, 11, 19, 50, 51 and then
	 * the bike; updateVehicleIcons and onClick rely on this order, and the array is also persisted
	 * in it.
	 */
	private boolean[] vehicleTypeSelection = null;
	/**
	 * Five flags in checkbox order: no steps, small steps, no stairs, no escalator, low floor.
	 */
	private boolean[] mobilityRestrictions = null;
	private String defaultTown = "";
	/**
	 * Cycles through 1, 2 and 3 on each click of the route button; updateRouteOptionText shows a
	 * label only for these three values.
	 */
	private int routeOption = 1;
	private int maxTransfers = 5;
	/**
	 * Seek bar position from 0 to 3; each position maps to one speed label in
	 * updateWalkingOptionText.
	 */
	private int walkingOption = 2;
	/**
	 * Either 1 or 2, set by the two layout buttons; updateDefaultRouteButtons disables the button
	 * for the active value.
	 */
	private int defaultLayout = 1;
	/**
	 * Set in onCreateView; until then saveConfig cannot reach the preferences and returns without
	 * writing.
	 */
	private Context appContext = null;

	private View mobilityRestrictionsView = null;


	/**
	 * Joins the flags as comma-separated literals, so {true, false, true} becomes
	 * "true,false,true" with no trailing comma, which is the same format as the defaults passed to
	 * loadBooleanArray; an empty array gives an empty string.
	 */
	private String joinFlags(boolean[] flags) {

		StringBuilder buffer = new StringBuilder();

		for (int i = 0; i < flags.length; i++) {
			buffer.append(flags[i]);
			if (i < flags.length - 1) {
				buffer.append(",");
			}
		}

		return buffer.toString();
	}


	/**
	 * Writes every field in one editor and commits it synchronously. The default-town key starts
	 * with the active id padded to five digits, so each id keeps its own town, while the other
	 * settings use shared keys.
	 */
	private void saveConfig() {

		if (appContext == null) {
			Log.e(getLogTag(), "NO CONTEXT. AppConfig was not saved");
			return;
		}

		SharedPreferences htdPreferences = GlobalUtils.getPrefs(appContext);
		int activeKvp = htdPreferences.getInt("ACTIVE_KVP", 0);
		SharedPreferences.Editor prefsEditor = htdPreferences.edit();

		prefsEditor.putString(GlobalUtils.padNumber(activeKvp, 5) + "_DEFAULT_LOC", defaultTown);
		prefsEditor.putInt("VBA_SELECTED_ROUTE_TYPE", routeOption);
		prefsEditor.putInt("VBA_MAX_UMSTIEGE", maxTransfers);
		prefsEditor.putInt("VBA_GEH_GESCHWINDIGKEIT", walkingOption);
		prefsEditor.putInt("_DEFAULT_VBA_LAYOUT", defaultLayout);

		String fztyp = joinFlags(vehicleTypeSelection);
		prefsEditor.putString("VBA_SELECTED_VEHICLE_TYPE", fztyp);

		String mobStr = joinFlags(mobilityRestrictions);
		prefsEditor.putString("VBA_MOBILITAETSEINSCHR", mobStr);

		prefsEditor.commit();

		Log.d(getLogTag(), "AppConfig gespeichert");
	}


	/**
	 * Requires at least ten entries; each button shows its normal drawable when its flag is true
	 * and its disabled variant otherwise.
	 */
	private void updateVehicleIcons(boolean[] vehicleTypeSelection) {

		vehicleType01Button.setImageDrawable(vehicleTypeSelection[0] == true ? getResources().getDrawable(R.drawable.btn_fz_typ_01) : getResources().getDrawable(R.drawable.btn_fz_typ_01_dis));
		vehicleType02Button.setImageDrawable(vehicleTypeSelection[1] == true ? getResources().getDrawable(R.drawable.btn_fz_typ_02) : getResources().getDrawable(R.drawable.btn_fz_typ_02_dis));
		vehicleType03Button.setImageDrawable(vehicleTypeSelection[2] == true ? getResources().getDrawable(R.drawable.btn_fz_typ_03) : getResources().getDrawable(R.drawable.btn_fz_typ_03_dis));
		vehicleType04Button.setImageDrawable(vehicleTypeSelection[3] == true ? getResources().getDrawable(R.drawable.btn_fz_typ_04) : getResources().getDrawable(R.drawable.btn_fz_typ_04_dis));
		vehicleType10Button.setImageDrawable(vehicleTypeSelection[4] == true ? getResources().getDrawable(R.drawable.btn_fz_typ_10) : getResources().getDrawable(R.drawable.btn_fz_typ_10_dis));
		vehicleType11Button.setImageDrawable(vehicleTypeSelection[5] == true ? getResources().getDrawable(R.drawable.btn_fz_typ_11) : getResources().getDrawable(R.drawable.btn_fz_typ_11_dis));
		vehicleType19Button.setImageDrawable(vehicleTypeSelection[6] == true ? getResources().getDrawable(R.drawable.btn_fz_typ_19) : getResources().getDrawable(R.drawable.btn_fz_typ_19_dis));
		vehicleType50Button.setImageDrawable(vehicleTypeSelection[7] == true ? getResources().getDrawable(R.drawable.btn_fz_typ_50) : getResources().getDrawable(R.drawable.btn_fz_typ_50_dis));
		vehicleType51Button.setImageDrawable(vehicleTypeSelection[8] == true ? getResources().getDrawable(R.drawable.btn_fz_typ_51) : getResources().getDrawable(R.drawable.btn_fz_typ_51_dis));
		bikeButton.setImageDrawable(vehicleTypeSelection[9] == true ? getResources().getDrawable(R.drawable.fahrrad_m) : getResources().getDrawable(R.drawable.fahrrad_m_dis));
	}


	private boolean[] loadVehicleTypes() {

		// When nothing is stored, the first nine vehicle types start selected and the bike starts
		// unselected.
		return GlobalUtils.loadBooleanArray(getActivity(), "VBA_SELECTED_VEHICLE_TYPE", "true,true,true,true,true,true,true,true,true,false");
	}


	private boolean[] loadMobilityRestrictions() {

		return GlobalUtils.loadBooleanArray(getActivity(), "VBA_MOBILITAETSEINSCHR", "false,false,false,false,false");
	}


	/**
	 * Builds "label: value" for the current option; any value other than 1, 2 or 3 leaves the
	 * button text as it was.
	 */
	private void updateRouteOptionText() {

		String text = getText(R.string.opt_vba_routeOption) + ": ";

		switch (routeOption) {
		case 1: {
			routeTypeButton.setText(text + getText(R.string.opt_vba_routeSchnell));
			break;
		}
		case 2: {
			routeTypeButton.setText(text + getText(R.string.opt_vba_routeKurz));
			break;
		}
		case 3: {
			routeTypeButton.setText(text + getText(R.string.opt_vba_routeMinUmstiege));
		}
		}
	}


	private void updateMaxTransfersText() {

		// setProgress notifies onProgressChanged when the position changes, and that handler reads
		// the position back into maxTransfers and calls this method again; the second call sets
		// the same position, so it triggers no further callback and the recursion ends.
		maxTransfersSeekBar.setProgress(maxTransfers);
		maxTransfersLabel.setText(getText(R.string.opt_vba_maxAnzUmstiege) + ": " + maxTransfers);
	}


	/**
	 * Moves the walking seek bar to the stored value, which can re-enter onProgressChanged as in
	 * updateMaxTransfersText, and then labels it; values outside 0 to 3 leave only the prefix.
	 */
	private void updateWalkingOptionText() {

		String text = getText(R.string.opt_vba_gehOptionen) + ": ";
		walkingSeekBar.setProgress(walkingOption);

		switch (walkingOption) {
		case 0: {
			text += getText(R.string.opt_vba_gehOptionSehrlangsam);
			break;
		}
		case 1: {
			text += getText(R.string.opt_vba_gehOptionLangsam);
			break;
		}
		case 2: {
			text += getText(R.string.opt_vba_gehOptionNormal);
			break;
		}
		case 3: {
			text += getText(R.string.opt_vba_gehOptionSchnell);
		}
		}

		walkingOptionLabel.setText(text);
	}


	private void updateDefaultRouteButtons() {

		// The two buttons act as a toggle: the one for the active layout is disabled so that only
		// the other can be pressed.
		if (defaultLayout == 1) {
			defaultRouteButton.setEnabled(false);
			junctionButton.setEnabled(true);
		} else {
			defaultRouteButton.setEnabled(true);
			junctionButton.setEnabled(false);
		}

	}


	private void updateMobilityChecks() {

		noStepsCheck.setChecked(mobilityRestrictions[0]);
		smallStepsCheck.setChecked(mobilityRestrictions[1]);
		noStairsCheck.setChecked(mobilityRestrictions[2]);
		noEscalatorCheck.setChecked(mobilityRestrictions[3]);
		lowFloorCheck.setChecked(mobilityRestrictions[4]);
	}


	/**
	 * Only copies the text into the field; nothing reaches preferences until saveConfig runs.
	 */
	private void saveDefaultTown() {

		defaultTown = defaultTownInput.getText().toString();
		Log.d(getLogTag(), "Default town saved");
	}


	@Override
	protected String getLogTag() {

		return "AppConfig";
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Runs after onCreateView, so the widget fields used below are already bound and the
		// values already loaded.
		super.onActivityCreated(savedInstanceState);

		MetaDataReader metaDataReader = new MetaDataReader(getActivity());

		// Manifest metadata flags can hide the transfers control and the mobility section; the
		// values are still loaded and saved.
		if (metaDataReader.getBooleanMeta("dontShowMaxUmstiege")) {
			maxTransfersSeekBar.setVisibility(View.GONE);
			maxTransfersLabel.setVisibility(View.GONE);
		}

		if (metaDataReader.getBooleanMeta("dontShowMobilEinschraenkungen")) {
			mobilityRestrictionsView.setVisibility(View.GONE);
		}

		updateDefaultRouteButtons();
		updateRouteOptionText();
		updateMaxTransfersText();
		updateWalkingOptionText();
		updateMobilityChecks();
		updateVehicleIcons(vehicleTypeSelection);
	}


	/**
	 * Only the positive button persists the edits; any other button only logs, and the preferences
	 * keep their old values, which onCreateView reads again next time.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {

		if (which == DialogInterface.BUTTON_POSITIVE) {
			saveConfig();
		} else {
			Log.d(getLogTag(), "AppConfig verlassen");
		}
	}


	@Override
	public void onClick(View view) {

		if (view == routeTypeButton) {
			// Steps 1 to 2, 2 to 3, and 3 back to 1.
			routeOption = routeOption == 3 ? 1 : routeOption + 1;
			updateRouteOptionText();
		} else if (view == defaultRouteButton) {
			defaultLayout = 1;
			updateDefaultRouteButtons();
		} else if (view == junctionButton) {
			defaultLayout = 2;
			updateDefaultRouteButtons();
		} else if (view instanceof ImageButton) {
			if (view == vehicleType01Button) {
				vehicleTypeSelection[0] = vehicleTypeSelection[0] == true ? false : true;
			} else if (view == vehicleType02Button) {
				vehicleTypeSelection[1] = vehicleTypeSelection[1] == true ? false : true;
			} else if (view == vehicleType03Button) {
				vehicleTypeSelection[2] = vehicleTypeSelection[2] == true ? false : true;
			} else if (view == vehicleType04Button) {
				vehicleTypeSelection[3] = vehicleTypeSelection[3] == true ? false : true;
			} else if (view == vehicleType10Button) {
				vehicleTypeSelection[4] = vehicleTypeSelection[4] == true ? false : true;
			} else if (view == vehicleType11Button) {
				vehicleTypeSelection[5] = vehicleTypeSelection[5] == true ? false : true;
			} else if (view == vehicleType19Button) {
				vehicleTypeSelection[6] = vehicleTypeSelection[6] == true ? false : true;
			} else if (view == vehicleType50Button) {
				vehicleTypeSelection[7] = vehicleTypeSelection[7] == true ? false : true;
			} else if (view == vehicleType51Button) {
				vehicleTypeSelection[8] = vehicleTypeSelection[8] == true ? false : true;
			} else if (view == bikeButton) {
				vehicleTypeSelection[9] = vehicleTypeSelection[9] == true ? false : true;
			}

			updateVehicleIcons(vehicleTypeSelection);
		} else if (view == noStepsCheck || view == smallStepsCheck || view == noStairsCheck || view == noEscalatorCheck || view == lowFloorCheck) {
			mobilityRestrictions[0] = noStepsCheck.isChecked();
			mobilityRestrictions[1] = smallStepsCheck.isChecked();
			mobilityRestrictions[2] = noStairsCheck.isChecked();
			mobilityRestrictions[3] = noEscalatorCheck.isChecked();
			mobilityRestrictions[4] = lowFloorCheck.isChecked();
		}

		// Runs after every click so that text typed into the town field is kept in the field even
		// without a key event.
		saveDefaultTown();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.screen_app_cfg, container, false);

		// State is loaded before the views are bound, so onActivityCreated can push it into the
		// widgets.
		vehicleTypeSelection = loadVehicleTypes();
		mobilityRestrictions = loadMobilityRestrictions();
		appContext = getActivity().getApplicationContext();

		SharedPreferences htdPreferences = GlobalUtils.getPrefs(getActivity());
		// The active id also selects the key under which the default town is read, using the same
		// padded format as saveConfig.
		int kvpId = htdPreferences.getInt("ACTIVE_KVP", 0);

		defaultLayout = htdPreferences.getInt("_DEFAULT_VBA_LAYOUT", 1);
		routeOption = htdPreferences.getInt("VBA_SELECTED_ROUTE_TYPE", 1);
		maxTransfers = htdPreferences.getInt("VBA_MAX_UMSTIEGE", 5);
		walkingOption = htdPreferences.getInt("VBA_GEH_GESCHWINDIGKEIT", 2);
		defaultTown = htdPreferences.getString(GlobalUtils.padNumber(kvpId, 5) + "_DEFAULT_LOC", "");

		// Default Start
		defaultRouteButton = (Button)view.findViewById(R.id.btn_vba_default);
		defaultRouteButton.setOnClickListener(this);

		junctionButton = (Button)view.findViewById(R.id.btn_vba_knoten);
		junctionButton.setOnClickListener(this);

		// Route type
		routeTypeButton = (Button)view.findViewById(R.id.btn_route_type);
		routeTypeButton.setOnClickListener(this);

		// Max. Anzahl Umstiege
		maxTransfersLabel = (TextView)view.findViewById(R.id.tvMaxUmstiege);
		maxTransfersSeekBar = (SeekBar)view.findViewById(R.id.sbAnzUmstiege);
		maxTransfersSeekBar.setOnSeekBarChangeListener(this);

		// Option Gehentfernung
		walkingOptionLabel = (TextView)view.findViewById(R.id.tvGehOptionen);
		walkingSeekBar = (SeekBar)view.findViewById(R.id.sbGehOptionen);
		walkingSeekBar.setOnSeekBarChangeListener(this);

		// Mobilitaetseinschraenkungen
		mobilityRestrictionsView = (LinearLayout)view.findViewById(R.id.mobilEinschraenkung);

		noStepsCheck = (CheckBox)view.findViewById(R.id.chkKeineStufe);
		smallStepsCheck = (CheckBox)view.findViewById(R.id.chkKleineStufe);
		noStairsCheck = (CheckBox)view.findViewById(R.id.chkKeineTreppe);
		noEscalatorCheck = (CheckBox)view.findViewById(R.id.chkKeineRollTreppe);
		lowFloorCheck = (CheckBox)view.findViewById(R.id.chkNiederflur);

		noStepsCheck.setOnClickListener(this);
		smallStepsCheck.setOnClickListener(this);
		noStairsCheck.setOnClickListener(this);
		noEscalatorCheck.setOnClickListener(this);
		lowFloorCheck.setOnClickListener(this);

		// Vehicle types
		vehicleType01Button = (ImageButton)view.findViewById(R.id.btn_fz01);
		vehicleType01Button.setOnClickListener(this);
		vehicleType01Button.setOnLongClickListener(this);
		vehicleType02Button = (ImageButton)view.findViewById(R.id.btn_fz02);
		vehicleType02Button.setOnClickListener(this);
		vehicleType02Button.setOnLongClickListener(this);
		vehicleType03Button = (ImageButton)view.findViewById(R.id.btn_fz03);
		vehicleType03Button.setOnClickListener(this);
		vehicleType03Button.setOnLongClickListener(this);
		vehicleType04Button = (ImageButton)view.findViewById(R.id.btn_fz04);
		vehicleType04Button.setOnClickListener(this);
		vehicleType04Button.setOnLongClickListener(this);
		vehicleType10Button = (ImageButton)view.findViewById(R.id.btn_fz10);
		vehicleType10Button.setOnClickListener(this);
		vehicleType10Button.setOnLongClickListener(this);
		vehicleType11Button = (ImageButton)view.findViewById(R.id.btn_fz11);
		vehicleType11Button.setOnClickListener(this);
		vehicleType11Button.setOnLongClickListener(this);
		vehicleType19Button = (ImageButton)view.findViewById(R.id.btn_fz19);
		vehicleType19Button.setOnClickListener(this);
		vehicleType19Button.setOnLongClickListener(this);
		vehicleType50Button = (ImageButton)view.findViewById(R.id.btn_fz50);
		vehicleType50Button.setOnClickListener(this);
		vehicleType50Button.setOnLongClickListener(this);
		vehicleType51Button = (ImageButton)view.findViewById(R.id.btn_fz51);
		vehicleType51Button.setOnClickListener(this);
		vehicleType51Button.setOnLongClickListener(this);
		bikeButton = (ImageButton)view.findViewById(R.id.btn_fahrrad);
		bikeButton.setOnClickListener(this);
		bikeButton.setOnLongClickListener(this);

		// Default KVP town
		defaultTownInput = (EditText)view.findViewById(R.id.inputDefaultTown);
		// Key events from the town input copy its text into the field; see onKey.
		defaultTownInput.setOnKeyListener(this);

		return view;
	}


	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

		// Back, Enter and Menu all copy the typed town into the field.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			saveDefaultTown();
			break;
		}
		case KeyEvent.KEYCODE_ENTER: {
			saveDefaultTown();
			break;
		}
		case KeyEvent.KEYCODE_MENU: {
			saveDefaultTown();
		}
		}

		// Returning false leaves the key unconsumed, so the input and the host keep their normal
		// handling.
		return false;
	}


	@Override
	public boolean onLongClick(View view) {

		// A long press on a vehicle button shows its name as a long toast instead of toggling it.
		if (view instanceof ImageButton) {
			if (view == vehicleType01Button) {
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_01), Toast.LENGTH_LONG).show();
			} else if (view == vehicleType02Button) {
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_02), Toast.LENGTH_LONG).show();
			} else if (view == vehicleType03Button) {
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_03), Toast.LENGTH_LONG).show();
			} else if (view == vehicleType04Button) {
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_04), Toast.LENGTH_LONG).show();
			} else if (view == vehicleType10Button) {
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_10), Toast.LENGTH_LONG).show();
			} else if (view == vehicleType11Button) {
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_11), Toast.LENGTH_LONG).show();
			} else if (view == vehicleType19Button) {
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_19), Toast.LENGTH_LONG).show();
			} else if (view == vehicleType50Button) {
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_50), Toast.LENGTH_LONG).show();
			} else if (view == vehicleType51Button) {
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fz_51), Toast.LENGTH_LONG).show();
			} else if (view == bikeButton) {
				Toast.makeText(getActivity(), getText(R.string.opt_vba_fahrradmitnahme), Toast.LENGTH_LONG).show();
			}
		}

		saveDefaultTown();

		// Returning true consumes the long press, so Android does not also deliver a click that
		// would toggle the vehicle type.
		return true;
	}


	@Override
	public void onPause() {

		super.onPause();
		// Each pause prompts the user to save; the settings are written only when the positive
		// button reaches onClick(DialogInterface).
		showInfoMessage(getString(R.string.ask_save_settings), true);
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// The same update as onStopTrackingTouch runs on every progress change, including changes
		// made by setProgress, so the field and label follow the bar while it is dragged.
		if (seekBar == maxTransfersSeekBar) {
			maxTransfers = seekBar.getProgress();
			updateMaxTransfersText();
		} else if (seekBar == walkingSeekBar) {
			walkingOption = seekBar.getProgress();
			updateWalkingOptionText();
		}

		saveDefaultTown();
	}


	@Override
	public void onResume() {

		super.onResume();

		SharedPreferences htdPreferences = GlobalUtils.getPrefs(getActivity());
		// Reloads the stored default town into the input on each resume, which replaces any text
		// not yet stored; the local variable shadows the field, so the field itself keeps its
		// value.
		int kvpId = htdPreferences.getInt("ACTIVE_KVP", -1);
		String prefName = GlobalUtils.padNumber(kvpId, 5) + "_DEFAULT_LOC";
		String defaultTown = htdPreferences.getString(prefName, "");

		defaultTownInput.setText(defaultTown);

		// The default-town label is shown only when a town is stored.
		if (defaultTown.length() == 0) {
			findView(R.id.tvDefaultTown).setVisibility(View.GONE);
		} else {
			findView(R.id.tvDefaultTown).setVisibility(View.VISIBLE);
		}

		showPage(getString(R.string.menu_Einstellungen));
		// Layout buttons are refreshed again because the fragment can resume without being
		// recreated.
		updateDefaultRouteButtons();
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		// Only captures the typed town; the seek bar values are handled in onProgressChanged and
		// onStopTrackingTouch.
		saveDefaultTown();
	}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		// Applies the final position after a drag, in the same way as onProgressChanged.
		if (seekBar == maxTransfersSeekBar) {
			maxTransfers = seekBar.getProgress();
			updateMaxTransfersText();
		} else if (seekBar == walkingSeekBar) {
			walkingOption = seekBar.getProgress();
			updateWalkingOptionText();
		}

		saveDefaultTown();
	}
}
