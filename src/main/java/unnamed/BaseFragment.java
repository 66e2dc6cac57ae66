package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Die Basisklasse fuer Fragments.
 */
public abstract class BaseFragment extends Fragment implements DialogInterface.OnClickListener {
    /**
     * Shared by every fragment instance for the life of the process, so the telephony lookup in
     * getMobileNumber runs at most once per process unless the stored number is empty.
     */
    private static boolean numberDetected = false;
    protected boolean initialized = false;
    protected ArrayList entries = null;
    protected Dialog errorDialog = null;
    protected Dialog infoDialog = null;
    protected Locale locale = Locale.getDefault();
    protected int[] flags = null;

    /**
     * Gibt einen Tag fuer Log-Ausgaben zurueck.
     * @return String
     */
    protected abstract String getLogTag();

    protected void showInfoDialog(int titleResId, String text, boolean showAgainCbx) {
        String title = getString(titleResId);
        infoDialog = HtdDialog.showKeyedMessage(this.getActivity(),
                title, text,
                R.drawable.ic_info,
                R.string.polish_command_ok,
                this,
                showAgainCbx,
                null);
    }

    protected void showFragment(Fragment f) {
        ((HTDActivity) getActivity()).showFragment(f);
    }

    /**
     * Anzeigen eines Dialogs mit einer Fehlermeldung.
     * @param message String
     * @param defaultMessage String
     */
    protected void showErrorDialog(String message, String defaultMessage) {
        String defMsg = message;

        // An empty message falls back to defaultMessage; a null message throws.
        if (defMsg.length() == 0) {
            defMsg = defaultMessage;
        }

        // Skips the dialog when the fragment is detached, since a dialog needs an activity
        // context.
        if (this.getActivity() != null) {
            errorDialog = HtdDialog.showTitledMessage(this.getActivity(),
                    R.string.title_Fehler,
                    defMsg,
                    R.drawable.ic_fehler,
                    R.string.polish_command_ok,
                    this,
                    false);

        }
    }

    /**
     * Anzeigen einer Information in einem Dialog.
     * @param info Information
     * @param showAgain Optionale Maglichkeit 'Nicht mehr anzeigen'
     */
    protected void showInfoMessage(String info, boolean showAgain) {
        infoDialog = HtdDialog.showKeyedMessage(this.getActivity(),
                "Information", info,
                R.drawable.ic_info,
                R.string.polish_command_ok,
                this,
                showAgain,
                null);
    }

    protected View findView(int res) {
        return this.getActivity().findViewById(res);
    }

    /**
     * Anzeigen einer Information; beim Schliessen ohne 'Nicht mehr anzeigen'
     * wird das Flag flagName in den Einstellungen gesetzt.
     */
    protected void showInfoDialogWithFlag(String info, String flagName) {
        PreferenceSettingListener listener = new PreferenceSettingListener(this, flagName);
        infoDialog = HtdDialog.showKeyedMessage(this.getActivity(),
                "Information", info,
                R.drawable.ic_info,
                R.string.polish_command_ok,
                listener,
                true,
                flagName);
    }

    /**
     * Anzeigen eines Dialogs mit einer Information.
     * @param title     Titel des Dialogs
     * @param message   Nachricht
     * @param flagName  Flag fuer gespeicherte Einstellungen. Nur verwenden, wenn die Anzeige von 'Flag setzen' im Dialog erwuenscht ist.
     */
    protected void showDialog(String title, String message, String flagName) {
        infoDialog = HtdDialog.showKeyedMessage(this.getActivity(),
                title, message,
                R.drawable.ic_info,
                R.string.polish_command_ok,
                this,
                true,
                flagName);
    }

    protected void cleanupBackstack(String s, boolean flush) {
        FragmentManager fragmentManager = getFragmentManager();

        Log.d(getTag(), "cleanupBackstack");

        Log.v(s, "backstack = " + fragmentManager.getBackStackEntryCount());

        // Pops only when there are entries; POP_BACK_STACK_INCLUSIVE with a null name clears the
        // whole back stack.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (flush) {
                // Fragments sofort entfernen
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                // Fragments als Job ausfuehren
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        Log.v(s, "backstack = " + fragmentManager.getBackStackEntryCount());
    }

    /**
     * Adds a single "no entries" row only when no list exists yet; an existing list, even an empty
     * one, is left unchanged.
     */
    protected void addNoEntriesPlaceholder() {
        if (entries == null) {
            entries = new ArrayList();
            HashMap message = new HashMap();
            message.put("icon", R.drawable.ic_keineintrag);
            message.put("title", getString(R.string.msg_NoEntries));
            entries.add(message);
        }
    }

    protected void showPage(String title) {
        HTDActivity hc = (HTDActivity) getActivity();
        hc.updateTitle(title);
        hc.updateLogo();
    }

    protected HTDActivity getHtdActivity() {
        return (HTDActivity) getActivity();
    }


    /**
     * Anzeigen einer Dialogbox mit vorgegebenem Info-Text
     */
    protected void showInfoAlert(String info) {
        if (getActivity() != null) {
            infoDialog = HtdDialog.showKeyedMessage(this.getActivity(),
                    "Information", info,
                    R.drawable.ic_info,
                    R.string.polish_command_ok,
                    this,
                    true,
                    null);
        }
    }

    /**
     * Anzeigen eines Dialogs mit Informationen ueber die App-, Struktur- und Tarifversion.
     */
    protected void showVersionInfo() {
        StringBuilder message = new StringBuilder();
        // Marks the app version with a test suffix whenever the client is not on the main server.
        String testSuffix = (XmlServiceClient.isMainServer() ? "" : " (Testversion)");
        DeviceIdentity deviceInfo = new DeviceIdentity(getActivity());
        message.append(getString(R.string.lbl_VerInfo_App)).append(": ").append(deviceInfo.getAppVersionName())
                .append(testSuffix).append("\n");
        message.append(getString(R.string.lbl_VerInfo_Struk)).append(": ").append(deviceInfo.getTmsvMetaData())
                .append("\n");
        message.append(getString(R.string.lbl_VerInfo_TM)).append(": ")
                .append(FareConfig.getInstance(getActivity()).getConfigVersion());
        // Passes no flag name, so the dialog is shown without a stored 'do not show again'
        // setting.
        showDialog(getString(R.string.lbl_VerInfo), message.toString(), null);
    }

    /**
     * Returns the array itself, not a copy.
     */
    public int[] getFlags() {
        return flags;
    }

    /**
     * Wird beim Zuruecknavigieren aufgerufen; protokolliert das Ereignis.
     */
    public void handleBackPressed() {
        Log.d(getLogTag(), "onBackPressed");
    }

    /**
     * Liest die zuletzt aktive KVP aus
     *
     * @return kvp
     */
    protected final int getActiveKvp() {
        // Returns 0 when no KVP has been stored.
        return GlobalUtils.getPrefs(getActivity()).getInt("ACTIVE_KVP", 0);
    }

    protected String getMobileNumber() {
        SubscriberInfo subInfo = new SubscriberInfo(getActivity(), this.getResources());

        // With HE active the number comes from SubscriberInfo and the locally stored number is
        // neither read nor updated.
        if (subInfo.isHeActive()) {
            return subInfo.getMsisdnLocal();
        } else {
            SharedPreferences prefs = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);

            String detectedNumber = prefs.getString("DETECTED_MOBILE_NUMBER", "");

            // Re-detects when this process has not yet queried the line number or when the stored
            // value is empty; otherwise the stored number is reused.
            if (!numberDetected || TextUtils.isEmpty(detectedNumber)) {
                TelephonyManager tManager = (TelephonyManager) this.getActivity().getSystemService(
                        Context.TELEPHONY_SERVICE);

                // getLine1Number may return null; it is stored as an empty string so the next call
                // retries detection.
                detectedNumber = tManager.getLine1Number();
                if (detectedNumber == null) {
                    detectedNumber = "";
                } else {
                    // Rufnummer reinigen
                    detectedNumber = IntParser.normalizeNumber(detectedNumber);
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("DETECTED_MOBILE_NUMBER", detectedNumber);
                // commit writes synchronously, so the value re-read below is the one just stored.
                editor.commit();

                numberDetected = true;
            }

            // Always re-read from the preferences, so both branches return the persisted value.
            return prefs.getString("DETECTED_MOBILE_NUMBER", "");
        }
    }

    protected boolean hasAcceptedAgb() {
        String flags = HandyTicketDatabase.getInstance(getActivity()).getConfigValue("agbs");
        if (TextUtils.isEmpty(flags)) {
            flags = "0";
        }
        // The "agbs" config value is a bit mask of accepted AGB types; an empty value counts as
        // none accepted. A non-numeric value throws NumberFormatException.
        int flagValue = Integer.parseInt(flags);
        Log.i(getLogTag(), "flags: " + flagValue);
        Log.i(getLogTag(), "ticket agb typ: " + FragmentRouter.getTicketSelection().getAgbType());
        // True if any bit of the current ticket's AGB type is set, e.g. flags 5 (binary 101) and
        // type 4 gives 4 > 0.
        return (flagValue & FragmentRouter.getTicketSelection().getAgbType()) > 0;
    }

    protected void acceptAgb() {
        String flags = HandyTicketDatabase.getInstance(getActivity()).getConfigValue("agbs");
        if (TextUtils.isEmpty(flags)) {
            flags = "0";
        }
        int flagValue = Integer.parseInt(flags);
        Log.i(getLogTag(), "flags: " + flagValue);
        Log.i(getLogTag(), "ticket agb typ: " + FragmentRouter.getTicketSelection().getAgbType());
        // Adds the current ticket's AGB type bits without clearing others, e.g. 1 | 4 = 5 is
        // stored back.
        flagValue = flagValue | FragmentRouter.getTicketSelection().getAgbType();
        HandyTicketDatabase.getInstance(getActivity()).setConfigItem("agbs", String.valueOf(flagValue));
    }

    protected boolean isLoggedIn() {
        // Logged in means a non-empty "uid" config value.
        return (HandyTicketDatabase.getInstance(getActivity()).getConfigValue("uid")).length() > 0;
    }

    protected String getTicketDateString() {
        long utcMillis = FragmentRouter.getTicketSelection().getParamBits(0);
        FareConfig fareConfig = FareConfig.getInstance(getActivity());
        return fareConfig.getItem(0, GlobalUtils.log2(utcMillis)).getName();
    }

    protected String getAgbUrl() {
        int pkvp = 0;
        try {
            // A missing or non-numeric "pkvp" leaves pkvp at 0, which falls back to the active KVP
            // below.
            pkvp = Integer.parseInt(HandyTicketDatabase.getInstance(getActivity()).getConfigValue("pkvp"));
        } catch (NumberFormatException e) {
            // do nothing
        }

        if (pkvp == 0) {
            SharedPreferences settings = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
            pkvp = settings.getInt("ACTIVE_KVP", 0);
        }
        String agbUrl = HandyTicketDatabase.getInstance(getActivity()).getTarif(pkvp).getRegUrl();
        agbUrl.indexOf("/x/");
        // Turns the register URL into the AGB page by dropping "register.flow" and appending
        // "agb.html", e.g. ".../x/register.flow" becomes ".../x/agb.html".
        agbUrl = agbUrl.replace("register.flow", "");
        agbUrl += "agb.html";
        return agbUrl;
    }

    protected void hideKeyboard() {
        // Keyboard verstecken
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * This is called once the fragment's containing activity has been created.
     * This is guaranteed to be called after
     * {@link #onCreate(Bundle)} and before {@link #onStart}.
     * Any restored child fragments will be created before the base
     * {@code Activity.onCreate} method returns.
     *
     * @param savedInstanceState A previously saved instance state, or null if
     *                           not restored.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(getLogTag(), "onActivityCreated()");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Log.d(getLogTag(), "onAttach()");
    }

    /**
     * This method will be invoked when a button in the dialog is clicked.
     *
     * @param dialog The dialog that received the click.
     * @param which  The button that was clicked (e.g.
     *               {@link DialogInterface#BUTTON1}) or the position
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing, has to be overwritten
    }

    /**
     * Called to do initial creation of a fragment.  This is called after
     * {@link #onAttach(Activity)} and before
     * {@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}, but is not called
     * if the fragment instance is retained across Activity re-creation
     * (see {@link #setRetainInstance(boolean)}).
     *
     * <p>Note that this can be called while the fragment's activity is
     * still in the process of being created.  As such, you can not rely
     * on things like the activity's content view hierarchy being initialized
     * at this point.  If you want to do work once the activity itself is
     * created, see {@link #onActivityCreated(Bundle)}.
     *
     * <p>Any restored child fragments will be created before the base
     * <code>Fragment.onCreate</code> method returns.</p>
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(getTag(), "onCreate");

        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.  For this method
     * to be called, you must have first called {@link #setHasOptionsMenu}.  See
     * {@link android.app.Activity#onCreateOptionsMenu(android.view.Menu) Activity.onCreateOptionsMenu}
     * for more information.
     *
     * @param menu     The options menu in which you place your items.
     * @param inflater The inflater for the menu resource.
     * @see #setHasOptionsMenu
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(getTag(), "onCreateOptionsMenu");

        inflater.inflate(R.menu.main_menu, menu);
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     * <p/>
     * <p>If you return a View from here, you will later be called in
     * {@link #onDestroyView} when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment.
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(getLogTag(), "onCreateView()");

        // Each screen is tracked under its log tag, so getLogTag doubles as the analytics screen
        // name.
        AnalyticsTracker.getInstance(getActivity()).trackScreen(getLogTag());

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Called when the fragment is no longer in use.  This is called
     * after {@link #onStop()} and before {@link #onDetach()}.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(getLogTag(), "onDestroy()");
    }

    /**
     * Called when the view previously created by {@link #onCreateView} has
     * been detached from the fragment.  The next time the fragment needs
     * to be displayed, a new view will be created.  This is called
     * after {@link #onStop()} and before {@link #onDestroy()}.  It is called
     * <em>regardless</em> of whether {@link #onCreateView} returned a
     * non-null view.  Internally it is called after the view's state has
     * been saved but before it has been removed from its parent.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d(getLogTag(), "onDestroyView()");
    }

    /**
     * Called when the fragment is no longer attached to its activity.  This
     * is called after {@link #onDestroy()}.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        Log.d(getLogTag(), "onDetach()");
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(getTag(), "onOptionsItemSelected");

        boolean handled = false;

        int itemId = item.getItemId();

        if (itemId == R.id.menu_item_AppBeenden) {
            getActivity().finish();
            handled = true;
        } else if (itemId == R.id.menu_item_VerInfo) {
            showVersionInfo();
            handled = true;
        }

        // Only the exit and version items are handled here; everything else goes to the
        // superclass.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Called when the fragment is no longer resumed.  This is generally
     * tied to {@link Activity#onPause() Activity.onPause} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d(getTag(), "onPause");
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     * This is generally
     * tied to {@link Activity#onResume() Activity.onResume} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(getLogTag(), "onResume");
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {@link Activity#onStart() Activity.onStart} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Paired with reportActivityStop in onStop so analytics sees matching start and stop
        // events.
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());

        Log.d(getLogTag(), "onStart()");
    }

    /**
     * Called when the fragment is no longer started.  This is generally
     * tied to {@link Activity#onStop() Activity.onStop} of the containing
     * Activity's lifecycle.
     */
    @Override
    public void onStop() {
        super.onStop();

        Log.d(getLogTag(), "onStop()");

        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    protected boolean hasStoredPin() {
        return StringUtils.isNotEmpty(getStoredPin());
    }

    protected String getStoredPin() {
        SharedPreferences settings = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
        return settings.getString("STORED_PIN", "");
    }

    /**
     * Routes through the hosting HTDActivity; throws if the fragment is detached or the host is
     * not an HTDActivity.
     */
    @Override
    public void startActivity(Intent intent) {
        ((HTDActivity) getActivity()).startActivity(intent);
    }
}
