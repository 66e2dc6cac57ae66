/*
 * A tab screen that lists the transport providers named in the current disruption notes and counts
 * disruptions on the user's favorite lines for a badge button. onCreateAsTab stores the host
 * activity and root layout and then builds the views, so both must be set before any other method
 * touches them. onResume registers with MainLoop and onPause removes it. Each heartbeat compares
 * the global note timestamp with lastDisruptionUpdate and, when it is newer, rebuilds the provider
 * list and the badge on the UI thread. Tapping a provider stores it under "SelectedProvider" and
 * opens DisruptionScreen2, and the refresh button asks GlobalDataManager for new notes.
 */
package com.ixvatro.template.tabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.NotificationButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.MainLoop.HeartbeatListener;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.disruption.ProviderDisruptionView;
import com.ixvatro.efa.ui.views.disruption.ProviderListAdapter;
import com.ixvatro.template.CreateDisruptionReport;

import java.util.ArrayList;

public class DisruptionProviderScreen extends TabableActivity implements HeartbeatListener, OnClickListener {
	
	/**
	 * State name passed to StateManager on every resume.
	 */
	private static final String STATE_DISRUPTION_PROVIDERS = "Disruptions.Providers";
	
	private LinearLayout rootView;
	private ProviderListAdapter providerAdapter;
	private ListView providerList;
	private ImageButton createDisruptionMessage;
	private ImageButton disruptionRefresh;
	private TextView hintView;
	protected ProgressDialog progressDialog;
	protected String filterText = "";
	private Activity mainActivity;
	/**
	 * Holds -1 until the first update is seen. onResume shows the progress dialog while it is -1,
	 * and onHeartbeat rebuilds only when the global timestamp is greater than this value.
	 */
	private long lastDisruptionUpdate = -1;
	/**
	 * Set from outside through setNumberOfDisruptions and may stay null, in which case no count is
	 * shown.
	 */
	private NotificationButton numberOfDisruptionsNotification;

	private final String state = null;
	
	/**
	 * Uses rootView's window token, so it only works after onCreateAsTab has set rootView.
	 */
	private void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
	}

	/**
	 * Only the list is added to rootView here. The two buttons go into the action bar in onResume,
	 * and hintView is used only by showHint.
	 */
	protected void createLayout() {
		this.hintView = new TextView(mainActivity.getApplicationContext());
		LayoutParams hintParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		hintView.setLayoutParams(hintParams);
		hintView.setTextAppearance(mainActivity.getApplicationContext(), R.style.HintView);
		hintView.setPadding(15, 15, 10, 10);

		providerAdapter = new ProviderListAdapter(mainActivity.getApplicationContext(), R.style.EfaView);
		providerAdapter.setViewOnClickListener(this);
		this.providerList = new ListView(mainActivity.getApplicationContext());
		// A fully transparent cache color hint keeps the list from drawing a solid background
		// while it scrolls.
		providerList.setCacheColorHint(0x00000000);
		LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		providerList.setLayoutParams(listParams);
		providerList.setVisibility(View.VISIBLE);

		providerList.setAdapter(providerAdapter);
		rootView.addView(providerList);

		disruptionRefresh = new ImageButton(mainActivity.getApplicationContext());
		disruptionRefresh.setImageResource(R.drawable.refresh);
		disruptionRefresh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefreshClicked(v);
			}
		});

		providerList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// Hides the keyboard once the list is dragged. Returning false leaves the event to
            	// the list, so scrolling still works.
            	if (event.getAction() == MotionEvent.ACTION_MOVE) {
            		closeSoftKeyboard();
            	}
                return false;
            }
        });

		createDisruptionMessage = new ImageButton(mainActivity.getApplicationContext());
		createDisruptionMessage.setImageResource(R.drawable.edit);
		createDisruptionMessage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCreateDisruptionMessageClicked();
			}
		});
	}

	protected void hideProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null)
					progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Each favorite entry is comma-separated, and only its first field is compared with the line
	 * name. For example, the entry "S1,x" matches a line named "S1". An empty array gives false.
	 */
	public boolean isFavorite(Line nextLine, String[] favoriteLines) {
		boolean retVal = false;
		
		for(int i=0; i<favoriteLines.length; i++) {
			String favID = favoriteLines[i];
			String[] favIDParts = favID.split(",");
			if (favIDParts[0].equals(nextLine.getName())) {
				retVal = true;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Only the line name is lowercased, so callers must pass lowercase filter strings. An empty
	 * string in the array matches every name.
	 */
	public boolean matchesFilter(Line nextLine, String[] filterStrings) {
		boolean isMatching = false;
		for (int i = 0; i < filterStrings.length; i++) {
			if (nextLine.getName().toLowerCase().contains(filterStrings[i])) {
				isMatching = true;
				break;
			}
		}

		return isMatching;
	}

	protected boolean noteMatchesCurrentFilter(Note n) {
		boolean isMatching = false;

		// Commas and semicolons become spaces, and one pass collapses double spaces: "S1, U2"
		// becomes "s1  u2", then "s1 u2", then ["s1", "u2"]. An empty filterText splits to [""],
		// which matches every note.
		String cleanupFilterString = filterText.toLowerCase().replace(',', ' ').replace(';', ' ').replace("  ", " ");
		String[] filterStrings = cleanupFilterString.split(" ");
		String buffer = n.getHeader();
		buffer = buffer.toLowerCase();

		// Line names are joined with spaces, so a token can match a fragment of any concerned line
		// name.
		String lines = "";
		for (Line l : n.getConcernedLines()) {
			if (l.getName() != null)
				lines += l.getName().toLowerCase() + " ";
		}

		for (int i = 0; i < filterStrings.length; i++) {
			if (buffer.contains(filterStrings[i]) || lines.contains(filterStrings[i])) {
				isMatching = true;
				break;
			}
		}

		return isMatching;
	}
	
	/**
	 * Only clicks on provider rows act here, because this screen is registered as the adapter's
	 * view click listener.
	 */
	public void onClick(View v) {
		if (v instanceof ProviderDisruptionView) {
			ProviderDisruptionView pdv = (ProviderDisruptionView)v;
			Provider p = pdv.getProvider();
			GlobalDataManager.getInstance().saveGlobalValue("SelectedProvider", p);
			Intent newIntent = new Intent(mainActivity.getApplicationContext(), DisruptionScreen2.class);
			mainActivity.startActivity(newIntent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup root, Bundle savedInstanceState) {
		this.mainActivity = mainActivity;
		rootView = (LinearLayout) root;
		rootView.setOrientation(LinearLayout.VERTICAL);

		createLayout();
	}
	
	protected void onCreateDisruptionMessageClicked() {
		Intent newIntent = new Intent(mainActivity.getApplicationContext(), CreateDisruptionReport.class);
		mainActivity.startActivity(newIntent);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		// A timestamp of -1 from GlobalDataManager means no notes are loaded yet, so nothing is
		// rebuilt.
		if (lastDisruptionUpdate < GlobalDataManager.getInstance().getLastNoteUpdateTimestamp() && GlobalDataManager.getInstance().getLastNoteUpdateTimestamp() != -1) {
			hideProgressDialog();

			// Recorded before rebuilding, so the same timestamp is not handled again on the next
			// heartbeat.
			lastDisruptionUpdate = GlobalDataManager.getInstance().getLastNoteUpdateTimestamp();
			updateNotesFromGlobal();

			// The badge is updated only when both the list and the badge button exist.
			if (providerAdapter != null && numberOfDisruptionsNotification != null) {
				runOnUiThread(new Runnable() {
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

		MainLoop.getInstance().removeListener(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removes any menu items with ids 100 down to 0, so none of them show on this tab.
		// Returning true still lets the menu display.
		for (int i = 100; i >= 0; i--)
			menu.removeItem(i);

		return true;
	}

	public void onRefreshClicked(View view) {
		// Setting this to now means the list is rebuilt only once the global timestamp passes the
		// time of the click, which in turn hides the dialog.
		lastDisruptionUpdate = System.currentTimeMillis();
		GlobalDataManager.getInstance().refreshNotes();
		showProgressDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		StateManager.getInstance().changeToState(DisruptionProviderScreen.STATE_DISRUPTION_PROVIDERS);
		
		// The action bar is cleared on each resume. The create button is added only when a
		// disruptions base URL is configured; the refresh button is always added.
		if (mainActivity instanceof MdvTabActivity) {
			((MdvTabActivity) mainActivity).getActionBarController().clear();

			if (AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl != null)
				((MdvTabActivity) mainActivity).getActionBarController().addAction(createDisruptionMessage);

			((MdvTabActivity) mainActivity).getActionBarController().addAction(disruptionRefresh);
		}

		// No update has been handled yet, so a wait dialog covers the empty list until the first
		// heartbeat rebuild.
		if (lastDisruptionUpdate == -1) {
			showProgressDialog();
		}

		MainLoop.getInstance().addListener(this);
	}
	
	public void setNumberOfDisruptions(NotificationButton numberOfDisruptionsNotification) {
		this.numberOfDisruptionsNotification = numberOfDisruptionsNotification;
	}

	/**
	 * Replaces the whole root content with an error icon and the text. The next
	 * updateNotesFromGlobal puts the list back.
	 */
	protected void showHint(final String status) {
		hideProgressDialog();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rootView.removeAllViews();

				ImageView iv = new ImageView(mainActivity.getApplicationContext());
				iv.setImageResource(R.drawable.error_notify);
				rootView.addView(iv);

				hintView.setText(status);
				rootView.addView(hintView);

				rootView.requestLayout();
			}
		});
	}

	protected void showProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new dialog replaces the reference each time, so an earlier dialog is dismissed
				// first.
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = new ProgressDialog(mainActivity);
				progressDialog.setMessage(I18n.get("PleaseWait"));
				progressDialog.show();
			}
		});
	}

	protected void updateDisruptionNotification() {
		int num = 0;
		// The preference is a semicolon-separated list of favorite entries. When it is missing or
		// empty, the array stays empty and the count ends at zero.
		String preference = ProfileManager.getInstance().getAppPreference("FavoriteLines");
		String[] favoriteLines = new String[0];
		if(preference != null && preference.length()>0)
			favoriteLines = preference.split(";");

		@SuppressWarnings("unchecked")
		ArrayList<Note> tmpNotes = GlobalDataManager.getInstance().getNotes();
		ArrayList<String> alreadyCountedLines = new ArrayList<String>();
		for (Note n : tmpNotes) {
			// Cleared for each note, so a favorite line counts at most once per note but again in
			// another note. For example, if note A names S1 twice plus U2, and note B names S1,
			// with all of them favorites, the total is 3.
			alreadyCountedLines.clear();

			for (Line l : n.getConcernedLines()) {
				if (!alreadyCountedLines.contains(l.getName())) {
					if (isFavorite(l, favoriteLines)) {
						alreadyCountedLines.add(l.getName());
						num++;
					}
				}
			}
		}

		// Reports may never have been stored, so a null result skips this part.
		@SuppressWarnings("unchecked")
		ArrayList<Report> tmpReports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
		
		if (tmpReports != null) {
			for (Report r : tmpReports) {
				alreadyCountedLines.clear();
	
				for (Line l : r.getReferencedLines()) {
					if (!alreadyCountedLines.contains(l.getName())) {
						if (isFavorite(l, favoriteLines)) {
							alreadyCountedLines.add(l.getName());
							num++;
						}
					}
				}
			}
		}

		// We must make sure that this view exists, that there are disruptions to display and that these
		// notifications are allowed!
		if (numberOfDisruptionsNotification != null) {
			// Disruptions_HideNotificationIcon turns the count off, in which case the badge text
			// is set empty just as for a zero count.
			if (num > 0 && AppConfig.getInstance().Disruptions_HideNotificationIcon == false)
				numberOfDisruptionsNotification.setNotificationText("" + num);
			else
				numberOfDisruptionsNotification.setNotificationText("");

			numberOfDisruptionsNotification.postInvalidate();
		}
	}

	/**
	 * Reports are used here only for the empty check. Providers come only from notes, in
	 * first-seen order, with duplicates by provider name skipped.
	 */
	protected void updateNotesFromGlobal() {
		if (providerAdapter != null) {
			runOnUiThread(new Runnable() {
				@SuppressWarnings("unchecked")
				@Override
				public void run() {
					Log.d("DisruptionProviderScreen", "Updating notes...");

					ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes();
					ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");

					rootView.removeAllViews();
					rootView.addView(providerList);

					providerAdapter.clear();

					// With no notes and no reports, showHint swaps the list that was just re-added
					// for the error hint.
					if (notes.size() == 0 && (reports == null || reports.size()==0))
						showHint(I18n.get("Error_NoDisruptionsFound"));
					else {
						hideProgressDialog();

						ArrayList<String> displayedProviders = new ArrayList<String>();

						for (Note n : notes) {
							if (!displayedProviders.contains(n.getProvider())) {
								providerAdapter.add(new Provider(n.getProvider()));
								displayedProviders.add(n.getProvider());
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
