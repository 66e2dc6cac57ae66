/*
 * Hosts the ticket library's screens in one activity: a header, a navigation drawer and a single
 * fragment area, R.id.main_view_group. onCreate binds FragmentRouter and ProcessDataHandler to
 * this instance and builds the drawer. It then starts the function named by an ExternalConnector
 * extra, or opens the home screen when no connector is given. When an update is asked for or no
 * region is stored, the SplashActivity update screen runs first. Screens are swapped through
 * showFragmentWithBackStack, and handleButtonClick maps button and string ids to screens. The
 * resumed flag, set in onResume and cleared in onPause, gates clearCurrentFragment, and finish
 * writes the connector back as the result whenever one was given.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.AppConfigFragment;
import unnamed.AuskunftMenuFragment;
import unnamed.BaseFragment;
import unnamed.ChangePersonalDataFragment;
import unnamed.CreditCardFragment;
import unnamed.DirektKaufFragment;
import unnamed.DrawerToggleListener;
import unnamed.FavoritesFragment;
import unnamed.FragmentRouter;
import unnamed.GlobalUtils;
import unnamed.HandyTicketDatabase;
import unnamed.HelpFragment;
import unnamed.HtdDialog;
import unnamed.LoginFragment;
import unnamed.MainMenuFragment;
import unnamed.MenuActionListener;
import unnamed.MenuItemsFactory;
import unnamed.MessageListFragment;
import unnamed.PinForgotFragment;
import unnamed.ProcessDataHandler;
import unnamed.PurchasedTicketsFragment;
import unnamed.RegionDialogListener;
import unnamed.RegionListFragment;
import unnamed.SettingsFragment;
import unnamed.TopsellerListFragment;

/**
 * Main screen of the ticket library: a header with title and logo, a drawer with the menu and one
 * fragment area. It is started with an ExternalConnector (extra EXTERNAL_CONNECTOR), starts the
 * function the connector names and returns the connector as its result.
 */
public class HTDActivity extends FragmentActivity implements LocationListener {

	private static final String TAG = "HTDActivity";

	/** Request code of the update screen (SplashActivity). */
	private static final int REQUEST_UPDATE = 1;

	/** Set by FragmentRouter when a function with a screen is started. */
	public static boolean startedNormally = false;

	/**
	 * Dialog opened by checkRegion or handed in through setDialog; onDestroy dismisses it if it is
	 * still showing.
	 */
	private Dialog dialog = null;

	/**
	 * Null when the activity was started without the EXTERNAL_CONNECTOR extra; then onCreate opens
	 * the home screen and finish sets no result.
	 */
	private ExternalConnector connector = null;

	private DrawerLayout drawerLayout = null;
	private ListView drawerList = null;
	/**
	 * One map per drawer row, built by MenuItemsFactory; highlightButton reads the "button" key of
	 * each.
	 */
	private ArrayList menuItems = null;
	/**
	 * Kept so refreshDrawer can mark the same row again after it rebuilds the adapter; 0 matches
	 * no row.
	 */
	private int highlightedButton = 0;

	private LocationManager locationManager = null;
	/**
	 * Newest position seen, either from onLocationChanged or from the providers' last known
	 * positions in getLastLocation.
	 */
	private Location lastLocation = null;
	/**
	 * Stops startLocationUpdates from registering this listener twice, and lets onPause remove it
	 * only when it was registered.
	 */
	private boolean locationUpdates = false;

	/** True between onResume and onPause: only then a screen is cleared. */
	private boolean resumed = false;

	/**
	 * The static accessors let other classes read or replace the dialog field, so onDestroy also
	 * dismisses dialogs they opened.
	 */
	public static Dialog getDialog(HTDActivity activity) {
		return activity.dialog;
	}

	public static void setDialog(HTDActivity activity, Dialog dialog) {
		activity.dialog = dialog;
	}

	/**
	 * Returns the manifest meta-data, or an empty Bundle when there is none or the package lookup
	 * fails, so callers can read keys without a null check.
	 */
	public Bundle getMetaData() {
		Bundle bundle = new Bundle();
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				bundle = ai.metaData;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no meta-data", e);
		}
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must be requested before setContentView below; the layout supplies its own header.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_drawer);

		// Both helpers are bound to this instance before any screen opens; onActivityResult binds
		// them again after the update screen.
		FragmentRouter.setContext(this);
		FragmentRouter.loadPortalUrl(getMetaData());
		ProcessDataHandler.setContext(this);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		findViewById(R.id.header_title).setOnClickListener(new DrawerToggleListener(drawerLayout, drawerList));
		// refreshDrawer uses drawerList, so it must come after the view lookups above.
		refreshDrawer();
		updateLogo();

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey(ExternalConnector.EXTERNAL_CONNECTOR_NAME)) {
			connector = (ExternalConnector) extras.getSerializable(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
		}

		// Functions start only on a fresh start; after recreation the fragment manager restores
		// the screen that was shown, so nothing is opened again.
		if (savedInstanceState == null && connector != null) {
			// -1 is the default read when no ACTIVE_KVP is stored, meaning no region is chosen
			// yet.
			if (connector.isDoUpdate() || GlobalUtils.getPrefs(this).getInt("ACTIVE_KVP", -1) == -1) {
				// update screen first (also to load the caller's region when none is loaded yet);
				// the function starts when it returns
				Intent update = new Intent(this, SplashActivity.class);
				// Only a positive id is passed on; for example, getInitialKvp() returning 0 adds
				// no extra.
				if (connector.getInitialKvp() > 0) {
					update.putExtra("setInitialKvp", connector.getInitialKvp());
				}
				startActivityForResult(update, REQUEST_UPDATE);
			} else {
				startFunction();
			}
		} else if (savedInstanceState == null) {
			handleButtonClick(R.id.btn_Home);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code of the update screen leads on to the function. The drawer and logo are
		// rebuilt so they match the preferences as they stand after that screen.
		if (requestCode == REQUEST_UPDATE) {
			FragmentRouter.setContext(this);
			ProcessDataHandler.setContext(this);
			refreshDrawer();
			updateLogo();
			startFunction();
		}
	}

	/**
	 * Starts the function the connector names: functions without a screen run at once and end
	 * the activity, the others show their first screen.
	 */
	private void startFunction() {
		// Runs only with a connector set: onCreate checks for null, and onActivityResult is
		// reached only through the update screen that onCreate starts for a connector. The five
		// cases below have no screen: FragmentRouter runs them and returns the connector, which
		// finish then hands back.
		switch (connector.getStartFunction()) {
		case ExternalConnector.FUNKTION_TICKET_SPEICHERN:
		case ExternalConnector.FUNKTION_FAVORIT_LOESCHEN:
		case ExternalConnector.FUNKTION_TICKETFAVORITEN:
		case ExternalConnector.FUNKTION_DATEN_LOESCHEN:
		case ExternalConnector.FUNKTION_LOGIN:
			// Reset before running a function without a screen, so a value left from an earlier
			// start does not carry over.
			startedNormally = false;
			connector = FragmentRouter.handleStartFunction(this, connector);
			finish();
			return;
		default:
			break;
		}

		Fragment fragment = FragmentRouter.fragmentForConnector(connector);
		// No screen exists for the named function, so the caller gets RESULT_ERROR inside the
		// connector.
		if (fragment == null) {
			connector.setResult(ExternalConnector.RESULT_ERROR);
			finish();
		} else {
			// The first screen is not put on the back stack, so a Back press the screen does not
			// handle itself leaves the activity.
			showFragmentWithBackStack(fragment, false);
		}
	}

	/**
	 * Every way out of the activity hands the connector back to the caller.
	 */
	@Override
	public void finish() {
		if (connector != null) {
			Intent result = new Intent();
			result.putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, connector);
			// RESULT_OK is set even on errors; the outcome travels in the connector's own result
			// field.
			setResult(RESULT_OK, result);
		}
		super.finish();
	}

	// ===== drawer and header =====

	public void refreshDrawer() {
		// Each call builds new items, a new adapter and a new click listener. The listener gets
		// the same list the adapter shows, so row positions match.
		menuItems = MenuItemsFactory.createItems(this);
		SimpleAdapter adapter = new SimpleAdapter(this, menuItems, R.layout.menu_row,
				new String[] { "title", "icon" }, new int[] { R.id.txt_title, R.id.img_user });
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(new MenuActionListener(this, menuItems, drawerLayout, drawerList));
		// Restores the mark, because the new adapter starts with no row checked.
		highlightButton(highlightedButton);
	}

	/**
	 * Marks the drawer entry that belongs to the button; buttons without an entry clear the mark.
	 */
	public void highlightButton(int buttonId) {
		highlightedButton = buttonId;
		// Clears every mark, then checks each row whose "button" equals the id. Rows without that
		// key are skipped, and an id matching no row, such as 0 or R.id.btn_login, leaves nothing
		// checked.
		drawerList.clearChoices();
		for (int i = 0; menuItems != null && i < menuItems.size(); i++) {
			Integer button = (Integer) ((HashMap) menuItems.get(i)).get("button");
			if (button != null && button.intValue() == buttonId) {
				drawerList.setItemChecked(i, true);
			}
		}
	}

	public void updateTitle(String title) {
		((TextView) findViewById(R.id.txt_Title)).setText(title);
	}

	/**
	 * Shows the logo the portal sent for the active organisation (logo_KKKKK.png).
	 */
	public void updateLogo() {
		ImageView logo = (ImageView) findViewById(R.id.png_Logo);
		// The file name is the active region id run through GlobalUtils.padNumber with width 5.
		int kvp = GlobalUtils.getPrefs(this).getInt("ACTIVE_KVP", -1);
		Bitmap bitmap = null;
		try {
			InputStream in = openFileInput("logo_" + GlobalUtils.padNumber(kvp, 5) + ".png");
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			// no logo stored for this organisation
		}
		// A missing or undecodable file leaves bitmap null, which clears the image, so a previous
		// region's logo is not kept.
		logo.setImageBitmap(bitmap);
	}

	public void hideHeaderBottom() {
		findViewById(R.id.header_bottom).setVisibility(View.GONE);
	}

	public void showHeaderBottom() {
		findViewById(R.id.header_bottom).setVisibility(View.VISIBLE);
	}

	/**
	 * Full screen brightness while a ticket is shown, else the system setting.
	 */
	public void applyBrightness(boolean full) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system; the attributes must be set
		// again for either value to apply.
		lp.screenBrightness = full ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
				: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(lp);
	}

	// ===== fragments =====

	public void showFragment(Fragment fragment) {
		showFragmentWithBackStack(fragment, true);
	}

	public void showFragmentWithButton(Fragment fragment, int buttonId) {
		highlightButton(buttonId);
		showFragment(fragment);
	}

	/**
	 * Puts the fragment in the main area; with addToBackStack the screen before it comes back on
	 * Back.
	 */
	public void showFragmentWithBackStack(Fragment fragment, boolean addToBackStack) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment current = getCurrentFragment();
		if (fragment == current) {
			return; // shown already (a screen showing itself from its onResume)
		}
		// With no screen shown, nothing goes on the back stack, so Back never returns to an empty
		// area.
		boolean hasCurrent = current != null;
		android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.main_view_group, fragment);
		if (addToBackStack && hasCurrent) {
			ft.addToBackStack(null);
		}
		// State loss is allowed so a screen can still be shown after state was saved.
		// executePendingTransactions makes the new screen current at once, which
		// getCurrentFragment and the check above rely on.
		ft.commitAllowingStateLoss();
		fm.executePendingTransactions();
	}

	/**
	 * Removes the screen shown and forgets the screens before it. Called from a screen's onPause
	 * (the activity pausing, or the screen leaving in a transaction) it does nothing.
	 */
	public void clearCurrentFragment() {
		FragmentManager fm = getSupportFragmentManager();
		if (!resumed || (getCurrentFragment() != null && getCurrentFragment().isRemoving())) {
			return;
		}
		if (fm.getBackStackEntryCount() > 0) {
			// Pops every entry, the first one included, which leaves the stack empty; the screen
			// shown after the pop is then removed below.
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		Fragment current = fm.findFragmentById(R.id.main_view_group);
		if (current != null) {
			fm.beginTransaction().remove(current).commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
	}

	private Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.main_view_group);
	}

	@Override
	public void onBackPressed() {
		// An open drawer takes the Back press first.
		if (drawerLayout.isDrawerOpen(drawerList)) {
			drawerLayout.closeDrawer(drawerList);
			return;
		}
		Fragment current = getCurrentFragment();
		// A BaseFragment may handle Back itself. If the shown screen changed during
		// handleBackPressed, the press is used up; otherwise the default pops the back stack or
		// finishes.
		if (current instanceof BaseFragment) {
			((BaseFragment) current).handleBackPressed();
			if (getCurrentFragment() != current) {
				return;
			}
		}
		super.onBackPressed();
	}

	/**
	 * Without an active region the ticket screens cannot work: the region dialog leads to the
	 * region list.
	 */
	private boolean checkRegion() {
		SharedPreferences prefs = GlobalUtils.getPrefs(this);
		if (prefs.getInt("ACTIVE_KVP", -1) != -1) {
			return true;
		}
		// RegionDialogListener handles the OK button; the dialog is kept in the field so onDestroy
		// can dismiss it.
		dialog = HtdDialog.showTitledMessage(this, R.string.title_Hinweis, getString(R.string.app_info_no_region),
				R.drawable.ic_info, R.string.polish_command_ok, new RegionDialogListener(this), false);
		return false;
	}

	/**
	 * Opens the screen of a menu button, or of a string id for screens without a button.
	 */
	public void handleButtonClick(int id) {
		Log.d(TAG, "handleButtonClick " + id);

		// Home, ticket purchase, purchased tickets and account first clear the shown screen and
		// its back stack, so each starts a fresh stack. The other buttons stack on top of the
		// current screen.
		if (id == R.id.btn_Home) {
			clearCurrentFragment();
			showFragmentWithButton(new MainMenuFragment(), id);
		} else if (id == R.id.btn_TicketKauf || id == R.id.btn_Indiv) {
			// Both purchase buttons open the same list, but only with a region stored. Otherwise
			// the region dialog appears and the current screen stays.
			if (checkRegion()) {
				clearCurrentFragment();
				showFragmentWithButton(new TopsellerListFragment(), id);
			}
		} else if (id == R.id.btn_Favoriten) {
			showFragmentWithButton(new FavoritesFragment(), id);
		} else if (id == R.id.btn_GekaufteTickets) {
			clearCurrentFragment();
			showFragmentWithButton(new PurchasedTicketsFragment(), id);
		} else if (id == R.id.btn_Auskunft) {
			showFragmentWithButton(new AuskunftMenuFragment(), id);
		} else if (id == R.id.btn_Regionen || id == R.id.btn_ExtRegionen) {
			showFragmentWithButton(new RegionListFragment(), id);
		} else if (id == R.id.btn_Konto) {
			clearCurrentFragment();
			showFragmentWithButton(new SettingsFragment(), id);
		} else if (id == R.id.btn_Mitteilungen) {
			showFragmentWithButton(new MessageListFragment(), id);
		} else if (id == R.id.btn_Hilfe) {
			showFragmentWithButton(new HelpFragment(), id);
		} else if (id == R.id.btn_Mehr) {
			drawerLayout.openDrawer(drawerList);
		} else if (id == R.id.btn_Finish) {
			finish();
		} else if (id == R.id.btn_login) {
			// The entries from here on have no drawer button, so showFragment leaves the highlight
			// unchanged. Some of these keys are string resource ids rather than view ids.
			showFragment(new LoginFragment());
		} else if (id == R.id.btn_to_reg) {
			showFragment(new ChangePersonalDataFragment());
		} else if (id == R.string.title_Daten_aendern) {
			showFragment(new ChangePersonalDataFragment());
		} else if (id == R.string.title_PIN_vergessen) {
			showFragment(new PinForgotFragment());
		} else if (id == R.string.title_app_cfg) {
			showFragment(new AppConfigFragment());
		} else if (id == R.string.btn_direktkauf) {
			showFragment(new DirektKaufFragment());
		} else if (id == R.string.pay_credicard_3d) {
			showFragment(new CreditCardFragment());
		} else if (id == R.string.menu_Facebook || id == R.string.menu_Twitter) {
			// The link comes from the meta-data key facebookUrl or twitterUrl; a missing or empty
			// value opens nothing.
			String url = getMetaData().getString(id == R.string.menu_Facebook ? "facebookUrl" : "twitterUrl");
			if (url != null && url.length() > 0) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		} else {
			Log.e(TAG, "no screen for button " + id);
		}
	}

	// ===== location =====

	private LocationManager getLocationManager() {
		// The system service is looked up once and cached on first use.
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		return locationManager;
	}

	public boolean isLocationAvailable() {
		// True when the GPS or network provider is switched on; permission is not checked here.
		LocationManager lm = getLocationManager();
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/**
	 * The newest position known: from the updates, else the newest one the providers have.
	 */
	public Location getLastLocation() {
		LocationManager lm = getLocationManager();
		if (lm != null) {
			try {
				// Asks only enabled providers. A cached position replaces lastLocation only when
				// its getTime is newer, so a fresher update from onLocationChanged is kept.
				List<String> providers = lm.getProviders(true);
				for (String provider : providers) {
					Location l = lm.getLastKnownLocation(provider);
					if (l != null && (lastLocation == null || l.getTime() > lastLocation.getTime())) {
						lastLocation = l;
					}
				}
			} catch (SecurityException e) {
				// Without permission, the stored value is returned, which may be null.
				Log.e(TAG, "no location permission", e);
			}
		}
		return lastLocation;
	}

	public void startLocationUpdates() {
		LocationManager lm = getLocationManager();
		// A call while updates are already registered does nothing.
		if (lm == null || locationUpdates) {
			return;
		}
		try {
			for (String provider : lm.getProviders(true)) {
				// Each enabled provider reports at most every 10000 ms and after a move of 10 m;
				// updates arrive in onLocationChanged.
				lm.requestLocationUpdates(provider, 10000, 10, this);
				locationUpdates = true;
			}
		} catch (SecurityException e) {
			Log.e(TAG, "no location permission", e);
		}
	}

	private void stopLocationUpdates() {
		if (locationUpdates) {
			// One removeUpdates call unregisters this listener from all providers.
			getLocationManager().removeUpdates(this);
			locationUpdates = false;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Taken as it comes, without comparing its time to the stored one.
		lastLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// From here on, clearCurrentFragment may act.
		resumed = true;
	}

	@Override
	protected void onPause() {
		// Cleared before super.onPause, so screens pausing with the activity find it false and
		// their clearCurrentFragment call does nothing. Location updates stop here and are not
		// restarted in onResume.
		resumed = false;
		stopLocationUpdates();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Dismissed so the dialog does not outlive the destroyed window.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
		super.onDestroy();
	}
}
