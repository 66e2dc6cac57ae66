/*
 * Settings menu whose entries depend on whether a region login ("REG_MOB") is stored; they are
 * built as icon/title maps and shown with a SimpleAdapter. Taps are matched by the row's displayed
 * title and lead to activity navigation, a PIN dialog, a balance request, a forced tariff update
 * or a full data reset. Dialog presses come back through onClick, which finds the dialog by
 * identity against the stored fields, acts, then rebuilds the menu. Server replies for a PIN
 * change or a balance query arrive in onDataAvailable. PINs and flags live in the private "HTD"
 * shared preferences, which several paths read and write.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class SettingsFragment extends BaseFragment implements
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener,
		DataListener {
	/**
	 * Login region from "REG_MOB", refreshed by each buildMenuItems call; an empty value selects
	 * the logged-out menu.
	 */
	private String region = "";
	/**
	 * New PIN held from the change request until the success reply, so that a stored PIN can be
	 * replaced with it there.
	 */
	private String pendingPin = "";
	/**
	 * HashMaps with "title" and "icon" keys, replaced as a whole on every buildMenuItems call and
	 * indexed by row position in onItemClick.
	 */
	private ArrayList menuItems = new ArrayList();
	/**
	 * Each dialog is kept so onClick can tell by identity which one a button press came from.
	 */
	private HtdDialog pinChangeDialog = null;
	private HtdDialog pinStoreDialog = null;
	private HtdDialog pinClearDialog = null;
	private HtdDialog balanceDialog = null;
	private HtdDialog balancePinDialog = null;
	private HtdDialog deleteDataDialog = null;
	private HtdDialog changeDataDialog = null;
	private SimpleAdapter adapter = null;
	private ListView listView = null;

	/**
	 * Rebuilds the items and sets a new adapter and click listener on every call, so entries that
	 * change after a login or PIN action appear at once.
	 */
	private void refreshMenu() {
		this.buildMenuItems();
		this.listView = (ListView) this.findView(R.id.main_listview);
		this.adapter = new SimpleAdapter(this.getActivity(), this.menuItems,
				R.layout.menu_row, new String[] { "title", "icon" },
				new int[] { R.id.txt_title, R.id.img_user });
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(this);
		this.showPage(this.getString(R.string.menu_Einstellungen));
	}

	/**
	 * Starts the async balance request with the given PIN; onDataAvailable handles
	 * "generic.GetKontostandProzess" by showing the balance in a dialog.
	 */
	private void fetchBalance(String newPin) {
		AsyncRequestLauncher.startRequest(this, this.getActivity(),
				"generic.GetKontostandProzess", null, "getKontostand", newPin,
				null, true, false, true, false);
	}

	/**
	 * Wipes all preferences, app data and the database, but keeps TARIF_STRUKTUR_VERSION, which is
	 * read before the clear and written back afterwards.
	 */
	private void resetData() {
		SharedPreferences prefs = getActivity().getSharedPreferences("HTD",
				Context.MODE_PRIVATE);
		// Read before editor.clear, since after the commit the value would be gone.
		String oldVersion = prefs.getString("TARIF_STRUKTUR_VERSION", "");
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		final DeviceIdentity innerId = new DeviceIdentity(getActivity());
		innerId.clearAppData();

		Toast.makeText(this.getActivity(),
				this.getActivity().getString(R.string.msg_DatenGeloescht),
				Toast.LENGTH_SHORT).show();
		this.showPage(this.getString(R.string.menu_Einstellungen));
		HandyTicketDatabase htdDB = HandyTicketDatabase
				.getInstance(this.getActivity());
		// The database reset comes after the toast and page title; only then is the saved tariff
		// version restored.
		htdDB.resetDatabase();

		// restore the tariff structure version
		editor = prefs.edit();
		editor.putString("TARIF_STRUKTUR_VERSION", oldVersion);
		editor.commit();

		final MetaDataReader metaData = new MetaDataReader(getActivity());
		final boolean skipStartPage = metaData
				.getBooleanMeta("dontShowRegionswahl");
		// With the dontShowRegionswahl meta flag the activity closes; otherwise ErrorFragment is
		// shown.
		if (!skipStartPage) {
			this.showFragment(new ErrorFragment());
		} else {
			getActivity().finish();
		}
	}

	/**
	 * Chooses entries from the login state, meta flags and stored PIN as icon/title resource
	 * pairs, then turns each pair into a map. Logged out: login, optional token assignment and app
	 * config, PIN forgotten, refresh, optional delete and version info. Logged in: logout,
	 * optional token assignment, balance, optional app config, PIN change, store or stop storing
	 * PIN, PIN forgotten, change data, refresh, optional delete and version info.
	 */
	private void buildMenuItems() {
		final Vector locMenuItems = new Vector();
		SharedPreferences prefs = this.getActivity().getSharedPreferences(
				"HTD", Context.MODE_PRIVATE);
		this.region = prefs.getString("REG_MOB", "");

		final MetaDataReader metaData = new MetaDataReader(getActivity());

		// An empty region counts as logged out; the check compares length only.
		if (this.region.length() == 0) {
			locMenuItems
					.add(new int[] { R.drawable.ic_login, R.string.menu_Login_Reg });
			if (metaData.getBooleanMeta("assignToken")) {
				locMenuItems.add(new int[] { R.drawable.ic_menu_preferences,
						R.string.title_assign_token });
			}
			if (!metaData.getBooleanMeta("dontShowPreferences")) {
				locMenuItems.add(new int[] { R.drawable.ic_konto,
						R.string.title_app_cfg });
			}
			locMenuItems.add(new int[] { R.drawable.ic_pin_vergessen,
					R.string.title_PIN_vergessen });
			locMenuItems.add(new int[] { R.drawable.refresh,
					R.string.menu_Daten_aktualisieren });
			if (!metaData.getBooleanMeta("dontShowDatenLoeschen")) {
				locMenuItems.add(new int[] { R.drawable.ic_datenloeschen,
						R.string.menu_DatenLoeschen });
			}
			locMenuItems
					.add(new int[] { R.drawable.ic_info, R.string.lbl_VerInfo });
		} else {
			locMenuItems
					.add(new int[] { R.drawable.ic_logout, R.string.menu_Logout });
			if (metaData.getBooleanMeta("assignToken")) {
				locMenuItems.add(new int[] { R.drawable.ic_menu_preferences,
						R.string.title_assign_token });
			}
			locMenuItems.add(new int[] { R.drawable.ic_kontostand_2,
					R.string.menu_Kontostand });
			if (!metaData.getBooleanMeta("dontShowPreferences")) {
				locMenuItems.add(new int[] { R.drawable.ic_konto,
						R.string.title_app_cfg });
			}
			locMenuItems.add(new int[] { R.drawable.ic_pinaendern,
					R.string.menu_PinAendern });
			String lastPin = prefs.getString("STORED_PIN", "");
			// A stored PIN offers stop-storing in place of storing, so exactly one of the two
			// appears.
			if (lastPin.length() > 0) {
				locMenuItems.add(new int[] { R.drawable.ic_pinloeschen,
						R.string.menu_PinSpeichernBeenden });
			} else {
				locMenuItems.add(new int[] { R.drawable.ic_pinsichern,
						R.string.menu_PinSpeichern });
			}
			locMenuItems.add(new int[] { R.drawable.ic_pin_vergessen,
					R.string.title_PIN_vergessen });
			locMenuItems.add(new int[] { R.drawable.ic_menu_edit,
					R.string.title_Daten_aendern });
			locMenuItems.add(new int[] { R.drawable.refresh,
					R.string.menu_Daten_aktualisieren });
			if (!metaData.getBooleanMeta("dontShowDatenLoeschen")) {
				locMenuItems.add(new int[] { R.drawable.ic_datenloeschen,
						R.string.menu_DatenLoeschen });
			}
			locMenuItems
					.add(new int[] { R.drawable.ic_info, R.string.lbl_VerInfo });
		}

		// convert the icon/title pairs into maps for the SimpleAdapter
		this.menuItems = new ArrayList();
		for (int i = 0; i < locMenuItems.size(); i++) {
			HashMap item = new HashMap();
			item.put("icon", ((int[]) locMenuItems.get(i))[0]);
			// Only the logout title gets the region appended. Example: "Logout" with region "ABC"
			// gives "Logout ABC"; with an empty region the added space is trimmed, leaving
			// "Logout".
			if (((int[]) locMenuItems.get(i))[1] == R.string.menu_Logout) {
				String region_ident = " " + this.region;
				String loginText = new StringBuilder(""
						+ this.getText(((int[]) locMenuItems.get(i))[1]))
						.toString()
						+ region_ident;
				// Collapses the double space that appears when the logout text already ends with a
				// space, e.g. "Logout " + " ABC" becomes "Logout ABC".
				loginText = loginText.replace("  ", " ").trim();
				item.put("title", loginText);
			} else {
				item.put("title",
						this.getText(((int[]) locMenuItems.get(i))[1])
								.toString());
			}
			this.menuItems.add(item);
		}
	}

	@Override
	protected String getLogTag() {
		return "Einstellungen";
	}

	// ===========================================================
	// callbacks
	// ===========================================================

	@Override
	public void onDataAvailable(String procName) {
		// An empty message from takePendingMessage counts as success for either process; anything
		// else is shown as the error.
		String strError = ProcessDataHandler.takePendingMessage();
		Log.i("Einstellungen",
				"onDataAvailable(" + procName + ") = "
						+ ((TextUtils.isEmpty(strError)) ? "OK" : strError));
		if (TextUtils.isEmpty(strError)) {
			// After a PIN change the stored PIN is replaced only if one was saved before, so the
			// change never starts PIN storing by itself.
			if (procName.compareTo("generic.ChangePinProzess") == 0) {
				SharedPreferences prefs = this.getActivity()
						.getSharedPreferences("HTD", Context.MODE_PRIVATE);
				{ // replace the stored PIN only if one was saved
					String oldPin = prefs.getString("STORED_PIN", "");
					if (oldPin.length() != 0) {
						SharedPreferences.Editor edit = prefs.edit();
						edit.putString("STORED_PIN", pendingPin);
						edit.commit();
					}
				}
				// Cleared only on success; after an error it stays until the next change
				// overwrites it.
				pendingPin = "";
				this.showInfoAlert(this.getString(R.string.msg_PinGeaendert));
			} else if (procName.compareTo("generic.GetKontostandProzess") == 0) {
				int diagType = R.string.menu_Kontostand;
				String text = ProcessDataHandler.getBalance();
				// Kept so the press on its OK button is recognised in onClick, which only logs it.
				balanceDialog = (HtdDialog) HtdDialog.showTitledMessageNoNeutral(
						getActivity(), diagType, text, R.string.polish_command_ok,
						this, true);
			}
		} else {
			super.showErrorDialog(strError, strError);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The base class sees every press first; after the dialog-specific branch the menu is
		// always rebuilt, since storing or clearing a PIN changes which entries appear, and the
		// dialog is dismissed.
		super.onClick(dialog, which);
		if (dialog == pinChangeDialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				String oldPin = pinChangeDialog.getOldPinField().getText()
						.toString();
				String newPin = pinChangeDialog.getNewPinField().getText()
						.toString();
				String pinRepeat = pinChangeDialog.getConfirmPinField()
						.getText().toString();
				// Old and new PIN must each be 4 to 8 characters and the new one must equal its
				// repetition; only the first failing check is reported.
				boolean error = false;

				// validate and check values
				if (oldPin.length() < 4 || oldPin.length() > 8) {
					error = true;
					showErrorDialog(getString(R.string.msg_PINzuKurz),
							getString(R.string.msg_PINzuKurz));
				} else if (newPin.length() < 4 || newPin.length() > 8) {
					error = true;
					showErrorDialog(getString(R.string.msg_PINzuKurz),
							getString(R.string.msg_PINzuKurz));
				} else if (newPin.compareTo(pinRepeat) != 0) {
					error = true;
					showErrorDialog(getString(R.string.msg_NeuePINsUngleich),
							getString(R.string.msg_NeuePINsUngleich));
				}

				if (!error) { // start PIN change
					// Only the MD5 hex digest of the new PIN goes into the request body; the old
					// PIN is passed as a separate argument, and the plain new PIN stays in
					// pendingPin for onDataAvailable.
					Md5Hasher md5 = new Md5Hasher(newPin);
					pendingPin = newPin;
					AsyncRequestLauncher.startRequest(this, this.getActivity(),
							"generic.ChangePinProzess",
							"<changePin>" + md5.getHexDigest() + "</changePin>",
							null, oldPin, null, true, false, true, false);
				}
			}
		} else if (dialog == pinStoreDialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				String oldPin = pinStoreDialog.getOldPinField().getText()
						.toString();
				// Stores the PIN from the dialog's old-PIN field locally once its length is 4 to
				// 8; no server request is made.
				if (oldPin.length() < 4 || oldPin.length() > 8) { // invalid PIN
					showErrorDialog(getString(R.string.msg_PINzuKurz),
							getString(R.string.msg_PINzuKurz));
				} else { // store valid PIN
					SharedPreferences prefs = this.getActivity()
							.getSharedPreferences("HTD", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("STORED_PIN", oldPin);
					edit.commit();
				}
			}
		} else if (dialog == pinClearDialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				SharedPreferences prefs = this.getActivity()
						.getSharedPreferences("HTD", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				// Storing an empty string is what buildMenuItems and onItemClick read as no stored
				// PIN.
				edit.putString("STORED_PIN", "");
				edit.commit();
			}
		} else if (dialog == balancePinDialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				String oldPin = balancePinDialog.getNewPinField().getText()
						.toString();
				// Same 4 to 8 range written as >3 and <9; an out-of-range PIN is dropped without
				// any error dialog.
				if (oldPin.length() > 3 && oldPin.length() < 9)
					fetchBalance(oldPin);
			}
		} else if (dialog == changeDataDialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				String oldPin = changeDataDialog.getNewPinField().getText()
						.toString();
				// A valid PIN is saved as STORED_PIN together with TMP_ACCESS true before handing
				// over to the change-data screen.
				if (oldPin.length() > 3 && oldPin.length() < 9) {
					// change data using PIN from user
					SharedPreferences prefs = this.getActivity()
							.getSharedPreferences("HTD", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("STORED_PIN", oldPin);
					edit.putBoolean("TMP_ACCESS", true);
					edit.commit();
					HTDActivity base = getHtdActivity();
					base.handleButtonClick(R.string.title_Daten_aendern);
				}
			}
		} else if (dialog == balanceDialog) {
			// The balance dialog needs no action beyond the log entry and the shared menu rebuild
			// below.
			Log.i("Einstellungen", "Kontostand wurde angezeigt");
		} else if (dialog == deleteDataDialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				resetData();
				Log.i("Einstellungen", "Daten wurden gelöscht");
			}
		}
		refreshMenu();
		dialog.dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.frag_list, container, false);
		return view;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		String item = (String) ((HashMap) this.menuItems.get(position))
				.get("title");
		// Rows are matched by their shown title text, so the order of these checks decides which
		// branch wins; logout uses startsWith because its title has the region appended.
		if (item.compareTo(this.getText(R.string.menu_DatenLoeschen).toString()) == 0) {
			deleteDataDialog = HtdDialog.showConfirmDialog(getActivity(),
					R.string.menu_DatenLoeschen, R.string.msg_DatenLoeschen,
					R.string.polish_command_ok, this, true);
		} else if (item.compareTo(this
				.getText(R.string.title_assign_token).toString()) == 0) {
			HTDActivity base = (HTDActivity) getActivity();
			base.handleButtonClick(R.string.title_assign_token);
		} else if (item.compareTo(this.getText(R.string.menu_Login_Reg)
				.toString()) == 0) {
			HTDActivity base = (HTDActivity) getActivity();
			base.handleButtonClick(R.id.btn_login);
		} else if (item.startsWith(this.getText(R.string.menu_Logout)
				.toString())) {
			HandyTicketDatabase dbHandler = HandyTicketDatabase
					.getInstance(this.getActivity());
			// Logout resets the preferences through the database helper and then passes the
			// account button to the activity.
			dbHandler.resetPreferences();
			HTDActivity base = (HTDActivity) getActivity();
			base.handleButtonClick(R.id.btn_Konto);
		} else if (item.compareTo(this.getText(R.string.menu_PinAendern)
				.toString()) == 0) {
			pinChangeDialog = HtdDialog.showPinChangeDialog(getActivity(),
					this, true);
		} else if (item.compareTo(this.getText(R.string.menu_PinSpeichern)
				.toString()) == 0) {
			pinStoreDialog = HtdDialog.showPinSaveDialog(getActivity(), this,
					true);
		} else if (item.compareTo(this
				.getText(R.string.menu_PinSpeichernBeenden).toString()) == 0) {
			pinClearDialog = HtdDialog.showPinSaveEndDialog(getActivity(),
					this, true);
		} else if (item.compareTo(this.getText(R.string.menu_Kontostand)
				.toString()) == 0) {
			SharedPreferences prefs = this.getActivity().getSharedPreferences(
					"HTD", Context.MODE_PRIVATE);
			String oldPin = prefs.getString("STORED_PIN", "");
			// With a stored PIN the balance is fetched at once; otherwise a PIN entry dialog
			// collects it, handled in onClick under balancePinDialog.
			if (oldPin.length() > 0) {
				fetchBalance(oldPin);
			} else { // manual PIN input
				balancePinDialog = HtdDialog.showPinEntryDialog(getActivity(),
						this, true);
			}
		} else if (item.compareTo(this.getText(R.string.title_PIN_vergessen)
				.toString()) == 0) {
			HTDActivity base = (HTDActivity) getActivity();
			base.handleButtonClick(R.string.title_PIN_vergessen);
		} else if (item.compareTo(this.getText(R.string.title_app_cfg)
				.toString()) == 0) {
			HTDActivity base = (HTDActivity) getActivity();
			base.handleButtonClick(R.string.title_app_cfg);
		} else if (item.compareTo(this.getText(R.string.title_Daten_aendern)
				.toString()) == 0) {
			// access saved data
			SharedPreferences prefs = this.getActivity().getSharedPreferences(
					"HTD", Context.MODE_PRIVATE);
			String cachedPin = prefs.getString("STORED_PIN", "");
			// Same rule as the balance entry: a stored PIN goes straight to the change-data
			// screen, otherwise changeDataDialog asks for one first.
			if (cachedPin.length() > 0) {
				HTDActivity base = (HTDActivity) getActivity();
				base.handleButtonClick(R.string.title_Daten_aendern);
			} else { // manual PIN input
				changeDataDialog = HtdDialog.showPinEntryDialog(getActivity(),
						this, true);
			}
		} else if (item.compareTo(this
				.getText(R.string.menu_Daten_aktualisieren).toString()) == 0) {
			// alter the active tariff version so that the update is forced
			SharedPreferences prefs = this.getActivity().getSharedPreferences(
					"HTD", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// Example: "5.2.7" becomes "5.2.0", "5.2.0" becomes "5.2.100", and a major part of 0
			// leaves the version unchanged.
			String[] version = StringUtils.splitVersion(prefs.getString(
					"ACTIVE_TM_VERSION", "0.0.0"));
			try {
				// A non-numeric part or fewer than three parts throws into the catch, which
				// deletes the active kvp's tariff instead; the commit below runs in both cases.
				if (Integer.parseInt(version[0]) != 0) {
					version[2] = (Integer.parseInt(version[2]) > 0) ? "0"
							: "100";
				}
				editor.putString("ACTIVE_TM_VERSION", version[0] + "."
						+ version[1] + "." + version[2]);
			} catch (Exception ex) {
				Log.e("Einstellungen", ex.getClass().getName()
						+ " in Einstellungen - Tarif aktualisieren");
				HandyTicketDatabase htdDB = HandyTicketDatabase
						.getInstance(this.getActivity());
				htdDB.deleteTarif(getActiveKvp());
			}
			editor.commit();
			// The update is then started for the active kvp with the current default display,
			// whichever branch ran.
			UpdateManager updateMgr = new UpdateManager(this.getActivity(),
					null);
			Display display = this.getActivity().getWindowManager()
					.getDefaultDisplay();
			updateMgr.startUpdate(this.getActivity(), display,
					this.getActiveKvp(), 0, true);
		} else if (item.compareTo(this.getText(R.string.lbl_VerInfo).toString()) == 0) {
			this.showVersionInfo();
		} else { // display unhandled selection
			// A title matched by no branch is shown back to the user in a simple message.
			String message = this.getActivity().getString(
					R.string.settings_dialog_function_selection, item);
			HtdDialog.showSimpleMessage(this.getActivity(), null, message, -1,
					-1, null, true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Menü aufbereiten
		this.refreshMenu();
	}
}
