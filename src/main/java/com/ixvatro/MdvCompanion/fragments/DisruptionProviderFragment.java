/*
 * Lists every provider that has disruption notes and keeps the list current by polling
 * GlobalDataManager on MainLoop heartbeats. onResume registers the heartbeat listener and shows a
 * progress dialog if no data has been shown yet; onPause unregisters it. On each heartbeat the
 * note timestamp is compared with lastDisruptionUpdate. When it is newer, the adapter is rebuilt
 * on the UI thread with one Provider per distinct provider name, and an optional badge is updated
 * with a count of favorite lines that are affected. A provider click stores that provider under
 * the global "SelectedProvider" key and opens DisruptionScreen2. The action bar offers refresh
 * and, when configured, a new-report item.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.NotificationButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.disruption.ProviderDisruptionView;
import com.ixvatro.efa.ui.views.disruption.ProviderListAdapter;
import com.ixvatro.template.CreateDisruptionReport;
import com.ixvatro.template.tabs.DisruptionScreen2;

import java.util.ArrayList;

/**
 * This Fragment displays the list of all providers that have disruptions in their array of Notes
 * obtained from the Global Data Manager.
 *
 */
@SuppressLint("ValidFragment")
public class DisruptionProviderFragment extends MdvFragment implements MainLoop.HeartbeatListener,
        View.OnClickListener {

    /**
     * Both menu ids, 1 and 2, fall inside the 0–100 range that onPrepareOptionsMenu clears before
     * adding items.
     */
    private static final int MENU_REFRESH = 2;
    private static final String STATE_DISRUPTION_PROVIDERS = "Disruptions.Providers";
    private static final int MENU_NEW_REPORT = 1;
    private ListView providerList;
    private LinearLayout rootView;
    private ProviderListAdapter providerAdapter;
    protected String filterText = "";
    private TextView hintView;
    protected ProgressDialog progressDialog;
    private NotificationButton numberOfDisruptionsNotification;
    /**
     * A value of -1 means no notes have been shown yet; onResume uses it to decide whether to show
     * the progress dialog. Otherwise it holds the note timestamp last rendered, or the time of the
     * last refresh click.
     */
    private long lastDisruptionUpdate = -1;
    private final String state = null;

    public DisruptionProviderFragment() {
        super();
        sectionTag = "disruption_providers";
    }

    public DisruptionProviderFragment(MdvFragment.AppFragmentController appFragmentController) {
        super(appFragmentController);

        sectionTag = "disruption_providers";
    }

    @Override
    public void closeSoftKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getActivity().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }


    /**
     * Builds the list in code inside rootView, so rootView must already be inflated. hintView is
     * created here but is only added to the screen by showHint.
     */
    protected void createLayout() {
        hintView = new TextView(getActivity().getApplicationContext());
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        hintView.setLayoutParams(params);
        hintView.setTextAppearance(getActivity().getApplicationContext(), R.style.HintView);
        hintView.setPadding(15, 15, 10, 10);

        /******************* initialize provider adapter and view ************************************/
        providerAdapter = new ProviderListAdapter(getActivity().getApplicationContext(), R.style.EfaView);

        providerAdapter.setViewOnClickListener(this);

        providerList = new ListView(getActivity().getApplicationContext());
        // A cache color hint of 0 makes the scrolling cache transparent, so the layout background
        // shows through while the list scrolls.
        providerList.setCacheColorHint(0);

        WindowManager.LayoutParams listParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        providerList.setLayoutParams(listParams);
        providerList.setVisibility(View.VISIBLE);
        providerList.setAdapter(providerAdapter);
        rootView.addView(providerList);
        providerList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dragging the list hides the keyboard. Returning false leaves the event to the
                // ListView so scrolling still works.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    closeSoftKeyboard();
                }
                return false;
            }
        });
    }

    @Override
    protected void hideProgressDialog() {
        // Posting to the UI thread lets this be called from the heartbeat callback as well as from
        // UI code.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * Each favorite entry is comma-separated, and only its first column is compared with the line
     * name: exactly and case-sensitively. For example, entry "U1,x" matches a line named "U1" but
     * not "u1". An empty array gives false.
     */
    public boolean isFavorite(Line line, String[] favoriteLines) {
        boolean found = false;
        for (int i = 0; i < favoriteLines.length; i++) {
            String cols[] = favoriteLines[i].split(",");
            if (cols[0].equals(line.getName())) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Only the line name is lowercased, so the terms must already be lowercase. Any single term
     * found as a substring is enough; an empty array gives false.
     */
    public boolean matchesFilter(Line line, String[] splitText) {
        boolean found = false;
        for (int j = 0; j < splitText.length; j++) {
            if (line.getName().toLowerCase().contains(splitText[j])) {
                found = true;
                break;
            }
        }
        return found;
    }

    protected boolean noteMatchesCurrentFilter(Note note) {
        // Commas and semicolons become spaces, and double spaces are collapsed once. For example,
        // "U1, S2" becomes "u1  s2", then "u1 s2", then ["u1","s2"]. An empty filterText splits to
        // [""], and every string contains "", so an empty filter matches every note.
        String[] splitText = filterText.toLowerCase().replace(',', ' ').
                replace(';', ' ')
                .replace("  ", " ").split(" ");
        String header = note.getHeader().toLowerCase();
        String lines = "";
        // Line names are joined with trailing spaces. A term can therefore match part of any
        // concerned line name, as well as part of the header.
        for (Line line : note.getConcernedLines()) {
            if (line.getName() != null)
                lines += line.getName().toLowerCase() + " ";
        }
        boolean found = false;
        for (int j = 0; j < splitText.length; j++) {
            if (header.contains(splitText[j]) || lines.contains(splitText[j])) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * This is the click handler of this view. Gets called by the ProviderDisruptionViews
     * of the ProviderAdapter. Stores the clicked provider as the selected provider and
     * opens the disruption screen.
     */
    @Override
    public void onClick(View v) {
        // Only clicks from provider rows are acted on; clicks from any other view are ignored.
        if (v instanceof ProviderDisruptionView) {
            ProviderDisruptionView pdv = (ProviderDisruptionView) v;
            Provider provider = pdv.getProvider();
            // The selection is passed through GlobalDataManager rather than through intent extras;
            // DisruptionFragmentExternal.onPause removes this key.
            GlobalDataManager.getInstance().saveGlobalValue("SelectedProvider", provider);
            Intent intent = new Intent(getActivity().getApplicationContext(), DisruptionScreen2.class);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // check if AppFragmentController has been initialized already.
        // AppFragmentController is used to get e.g. the standard ActionBar properties (e.g. icons) of the app
        if (super.getAppFragmentController() == null)
            super.setAppFragmentController(Companion3SidebarActivity.appFragmentController);

        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_disruption_providers, null, false);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(5, 5, 5, 5);
        // createLayout must run after rootView is assigned, because it adds the list to rootView.
        createLayout();
        return rootView;
    }

    protected void onCreateDisruptionMessageClicked() {
        Intent intent = new Intent(getActivity().getApplicationContext(), CreateDisruptionReport.class);
        getActivity().startActivity(intent);
    }

    @Override
    public void onHeartbeat(long timeSinceLastHeartbeat) {
        // Proceeds only when the global timestamp is set (not -1) and newer than the one last
        // handled. For example, with lastDisruptionUpdate = -1 and a global value of 5000 the list
        // is rebuilt; on the next heartbeat, with the value still 5000, nothing happens.
        if (lastDisruptionUpdate < GlobalDataManager.getInstance().getLastNoteUpdateTimestamp()
                && GlobalDataManager.getInstance().getLastNoteUpdateTimestamp() != -1) {
            hideProgressDialog();
            // The timestamp is recorded before rebuilding, so later heartbeats do not repeat the
            // same update.
            lastDisruptionUpdate = GlobalDataManager.getInstance().getLastNoteUpdateTimestamp();
            updateNotesFromGlobal();
            // The badge is updated only when setNumberOfDisruptions has supplied a button and the
            // view has been created.
            if (providerAdapter != null && numberOfDisruptionsNotification != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDisruptionNotification();
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops heartbeat callbacks while the fragment is not shown; onResume adds the listener
        // back.
        MainLoop.getInstance().removeListener(this);
    }

    public void onRefreshClicked() {
        // Setting this to the click time makes the heartbeat skip every note update stamped at or
        // before the click, so the list is redrawn only once the global timestamp goes past it.
        lastDisruptionUpdate = System.currentTimeMillis();
        GlobalDataManager.getInstance().refreshNotes();
        showProgressDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == MENU_REFRESH)
            onRefreshClicked();
        else if (item.getItemId() == MENU_NEW_REPORT)
            onCreateDisruptionMessageClicked();
        else
            handled = false;
        return handled;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // remove previously added menu items
        for (int i = 100; i >= 0; i--)
            menu.removeItem(i);

        // The new-report item appears only with a community base URL; the refresh item is always
        // added.
        if (AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl != null) {
            menu.add(Menu.NONE, MENU_NEW_REPORT, Menu.NONE, I18n.get("New"))
                    .setIcon(R.drawable.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, I18n.get("Refresh"))
                .setIcon(R.drawable.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onResume() {
        super.onResume();
        StateManager.getInstance().changeToState(STATE_DISRUPTION_PROVIDERS);
        // Only the first resume before any data has been rendered shows the progress dialog; it is
        // dismissed once notes arrive.
        if (lastDisruptionUpdate == -1) {
            showProgressDialog();
        }
        // Registering here lets the next heartbeat pick up notes that were already loaded before
        // this fragment resumed.
        MainLoop.getInstance().addListener(this);
    }

    public void setNumberOfDisruptions(NotificationButton numberOfDisruptions) {
        this.numberOfDisruptionsNotification = numberOfDisruptions;
    }

    /**
     * Replaces the list with an error icon and the text. The next updateNotesFromGlobal clears
     * these views and puts the list back.
     */
    protected void showHint(final String text) {
        hideProgressDialog();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                rootView.removeAllViews();
                ImageView iv = new ImageView(getActivity());
                iv.setImageResource(R.drawable.error_notify);
                rootView.addView(iv);

                hintView.setText(text);
                rootView.addView(hintView);
                rootView.requestLayout();
            }
        });
    }

    /**
     * Show a progress dialog
     */
    @Override
    protected void showProgressDialog() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Each call creates a new dialog and overwrites the reference, so an earlier
                // dialog is dismissed first.
                if (progressDialog != null)
                    progressDialog.dismiss();
                // The dialog is built with the Activity rather than the application context,
                // because a dialog needs an activity window.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(I18n.get("PleaseWait"));
                progressDialog.show();
            }
        });
    }

    protected void updateDisruptionNotification() {
        // Counts each favorite line once per note or report in which it appears, so duplicates are
        // suppressed only within one entry. For example, with favorites "U1", a note with lines
        // U1, U1 and S2 adds 1, and a second note with U1 adds another 1, for a total of 2.
        int num = 0;
        // The preference holds semicolon-separated entries, each starting with a line name, such
        // as "U1,x;S2,y". When it is missing or empty, nothing counts as a favorite.
        String favoriteLinesPref = ProfileManager.getInstance().getAppPreference("FavoriteLines");
        String[] favoriteLines = new String[0];
        if (favoriteLinesPref != null && favoriteLinesPref.length() > 0)
            favoriteLines = favoriteLinesPref.split(";");
        ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes();
        ArrayList<String> alreadyCountedLines = new ArrayList<String>();
        for (Note note : notes) {
            alreadyCountedLines.clear();
            for (Line line : note.getConcernedLines()) {
                if (alreadyCountedLines.contains(line.getName()))
                    continue;
                if (isFavorite(line, favoriteLines)) {
                    alreadyCountedLines.add(line.getName());
                    num++;
                }
            }
        }
        // The "Reports" global value may be absent; in that case only notes are counted.
        ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
		if (reports != null) {
			for (Report report : reports) {
				alreadyCountedLines.clear();
				for (Line line : report.getReferencedLines()) {
					if (alreadyCountedLines.contains(line.getName()))
						continue;
					if (isFavorite(line, favoriteLines)) {
						alreadyCountedLines.add(line.getName());
						num++;
					}
				}
			}
		}
        if (numberOfDisruptionsNotification != null) {
            // The badge text is cleared when the count is zero or when the configuration hides the
            // notification icon.
            if (num > 0 && !AppConfig.getInstance().Disruptions_HideNotificationIcon) {
                numberOfDisruptionsNotification.setNotificationText("" + num);
            } else {
                numberOfDisruptionsNotification.setNotificationText("");
            }
        }
        numberOfDisruptionsNotification.postInvalidate();
    }

    protected void updateNotesFromGlobal() {
        // The adapter is null until onCreateView has run, and then the update is skipped.
        if (providerAdapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("DisruptionProviderScreen", "Updating notes...");
                    ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes();
                    // Get disruption reports
					ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
                    // Clears the error icon and hint that showHint may have added, then restores
                    // the list as the only child.
                    rootView.removeAllViews();
                    rootView.addView(providerList);
                    providerAdapter.clear();
					// The hint appears only when there are no notes and no reports. Provider rows
					// come from notes alone, so reports without notes leave an empty list with no
					// hint.
					if (notes.size() == 0 && (reports == null || reports.size() == 0))
                        showHint(I18n.get("Error_NoDisruptionsFound"));
					else {
                        hideProgressDialog();
                        // Removes duplicate provider names while keeping the order of first
                        // appearance in the notes.
                        ArrayList<String> displayedProviders = new ArrayList<String>();
                        for (Note note : notes) {
                            if (!displayedProviders.contains(note.getProvider())) {
                                providerAdapter.add(new Provider(note.getProvider()));
                                displayedProviders.add(note.getProvider());
                            }
                        }
                    }
                    providerList.requestLayout();
                    rootView.requestLayout();
                    Log.d("DisruptionProviderScreen", "Notes updated.");
                }
            });
        }
    }
}
