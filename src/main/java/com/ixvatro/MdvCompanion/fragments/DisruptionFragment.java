/*
 * Shows transit disruption notes and user reports grouped into one row per line, with a text
 * filter and a favorite toggle on each row. onCreateView inflates the layout and calls
 * createLayout, which builds the list, filter field and row animations. onResume registers with
 * the MainLoop heartbeat, and onPause unregisters it. When the heartbeat sees a newer note
 * timestamp in GlobalDataManager, updateNotesFromGlobal rebuilds lineToNotes and the adapter on
 * the UI thread. Favorites are stored in the "FavoriteLines" preference as "name,motType" entries
 * joined by ";", and the badge count is derived from them.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.disruption.LineStatus;
import com.ixvatro.efa.ui.views.disruption.LineStatusListAdapter;
import com.ixvatro.efa.ui.views.disruption.LineStatusView;
import com.ixvatro.template.CreateDisruptionReport;
import com.ixvatro.template.DisruptionList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DisruptionFragment extends MdvFragment implements MainLoop.HeartbeatListener, View.OnClickListener, LineStatusView.ToggleLineStatusListener
{
	/**
	 * StateManager state names, chosen by whether the filter text is empty, both on each text
	 * change and in onResume.
	 */
	private static final String STATE_DISRUPTIONS_FILTERED = "Disruptions.Filtered";
	private static final String STATE_DISRUPTIONS_ALL = "Disruptions.All";

	/**
	 * onPrepareOptionsMenu removes ids 100 down to 0 before adding items, so these ids must stay
	 * in that range.
	 */
	private static final int MENU_CREATE_DISRUPTION_REPORT = 1;
	private static final int MENU_REFRESH = 0;

	public final static String TAB_TAG = "disruptions";

	private LinearLayout rootView;
	private LinearLayout disruptionContent;
	private TextView disruptionFilterLabel;
	private EditText disruptionFilter;
	private TextView hintView;
	private ListView disruptionList;

	private NotificationButton numberOfDisruptionsNotification;

	private LineStatusListAdapter lineStatusAdapter = null;
	/**
	 * Rows keyed by line. Notes use name + "_" + motType (for example "U1_2"), while reports use
	 * the bare name, so a note and a report for the same line land in separate LineStatus objects.
	 */
	private final HashMap<String, LineStatus> lineToNotes = new HashMap<String, LineStatus>();

	protected ProgressDialog progressDialog;

	/**
	 * -1 means no update has been shown yet, which makes onResume show the progress dialog.
	 * Otherwise it holds the last note timestamp applied, or the click time after a manual
	 * refresh.
	 */
	private long lastDisruptionUpdate = -1;

	private TextView titleText;

	/**
	 * Raw filter text, written by the text watcher and read by updateNotesFromGlobal and
	 * noteMatchesCurrentFilter.
	 */
	protected String filterText = "";

	/**
	 * Row animations built in createLayout and started by onStateToggled. Each one ends by
	 * rebuilding the list.
	 */
	private AnimationSet upAnim;

	private AnimationSet downAnim;

	private final String state = null;
	
	private Object content;

	public DisruptionFragment()
	{
		super();
		sectionTag = TAB_TAG;
	}
	
	public DisruptionFragment(AppFragmentController appFragmentController)
	{
		super(appFragmentController);
		sectionTag = TAB_TAG;
	}


	/**
	 * Finds or creates the note row for the line. The favorite flag is set only when the row is
	 * created, so the first call for a key decides it. A null note only ensures the row exists,
	 * and a note already present is not added twice.
	 */
	protected void addLineStateEntry(Line line, Note note, boolean isFavorite)
	{
		LineStatus ls;
		if (lineToNotes.containsKey(line.getName() + "_" + line.getMotType()))
		{
			ls = lineToNotes.get(line.getName() + "_" + line.getMotType());
		}
		else {
			ls = new LineStatus(line, new ArrayList<Note>());
			ls.setFavorite(isFavorite);
			lineToNotes.put(line.getName() + "_" + line.getMotType(), ls);
		}
		if (note!= null && ls.getNotes().contains(note) == false)
		{
			ls.getNotes().add(note);
		}
	}

	/**
	 * Report counterpart of addLineStateEntry, keyed by name only. A new row starts with an empty
	 * note list.
	 */
	protected void addLineStateEntryReport(Line line, Report report, boolean isFavorite)
	{
		LineStatus ls;
		if (lineToNotes.containsKey(line.getName()))
		{
			ls = lineToNotes.get(line.getName());
		}
		else {
			ls = new LineStatus(line, new ArrayList<Note>());
			ls.setFavorite(isFavorite);
			lineToNotes.put(line.getName(), ls);
		}
		if (report!= null && ls.getReports().contains(report) == false)
		{
			ls.getReports().add(report);
		}
	}

	@Override
	public void closeSoftKeyboard()
	{
		// Uses the root view's window token, so this needs rootView to be inflated.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
	}


	/**
	 * Needs rootView, so onCreateView calls it right after inflating. The filter field, list,
	 * adapter listeners and both row animations are all created here.
	 */
	protected void createLayout()
	{
		disruptionFilterLabel = (TextView) rootView.findViewById(R.id.disruption_filter_label);
		disruptionFilterLabel.setText(I18n.get("DisruptionFilterLabel"));
		disruptionFilter = (EditText) rootView.findViewById(R.id.disruption_filter);
		disruptionFilter.setHint(I18n.get("DisruptionFilterHint"));
		disruptionFilter.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0)
			{
				// The text is copied into the field first, so the posted runnable and later
				// rebuilds see the current filter. The runnable also persists the filter as a
				// preference.
				filterText = disruptionFilter.getText().toString();
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run()
					{
						MDVLogger.d("DisruptionScreen", "Text changed");
						ProfileManager.getInstance().setAppPreference("DisruptionFilterPreference", filterText);
						if (filterText.length() == 0)
						{
							StateManager.getInstance().changeToState(STATE_DISRUPTIONS_ALL);

						}
						else {
							StateManager.getInstance().changeToState(STATE_DISRUPTIONS_FILTERED);
						}
						updateNotesFromGlobal();
					}
				});
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3){}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3){}

		});

		// Built once and reused by showHint each time the list is replaced by a message.
		hintView = new TextView(getActivity().getApplicationContext());
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		hintView.setLayoutParams(params);
		hintView.setTextAppearance(getActivity(), R.style.HintView);
		hintView.setPadding(15, 0, 0, 0);

		lineStatusAdapter = new LineStatusListAdapter(getActivity().getApplicationContext());
		// The fragment receives row clicks through onClick and favorite toggles through
		// onStateToggled.
		lineStatusAdapter.setViewOnClickListener(this);
		lineStatusAdapter.setToggleListener(this);

		disruptionContent = (LinearLayout) rootView.findViewById(R.id.disruption_content);
		disruptionList = new ListView(getActivity().getApplicationContext());
		disruptionList.setCacheColorHint(0);
		WindowManager.LayoutParams listParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		disruptionList.setLayoutParams(listParams);
		disruptionList.setVisibility(View.VISIBLE);
		disruptionList.setAdapter(lineStatusAdapter);
		// The divider is looked up by name at runtime. A missing drawable yields 0, and the list
		// keeps its default divider.
		final int resID = getResources().getIdentifier("disruptions_list_divider", "drawable", getActivity().getPackageName());
		if (resID > 0)
		{
			disruptionList.setDivider(getResources().getDrawable(resID));
			disruptionList.setDividerHeight(3);
		}
		disruptionContent.addView(disruptionList);

		disruptionList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Dragging the list hides the keyboard. Returning false lets the list still handle
				// the touch and scroll.
				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					closeSoftKeyboard();
				}
				return false;
			}
		});

		// Moves a row 75 px up over 300 ms. The set also fades it from 1 to 0, and the list is
		// rebuilt once the movement ends.
		TranslateAnimation up = new TranslateAnimation(0, 0, 0, -75);
		up.setDuration(300);
		up.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0){}

			@Override
			public void onAnimationRepeat(Animation arg0){}

			@Override
			public void onAnimationEnd(Animation arg0)
			{
				DisruptionFragment.this.updateNotesFromGlobal();
			}

		});

		TranslateAnimation down = new TranslateAnimation(0, 0, 0, 75);
		down.setDuration(300);
		down.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0){}

			@Override
			public void onAnimationRepeat(Animation arg0){}

			@Override
			public void onAnimationEnd(Animation arg0)
			{
				DisruptionFragment.this.updateNotesFromGlobal();
			}

		});

		AlphaAnimation fade = new AlphaAnimation(1, 0);
		fade.setDuration(300);

		// false keeps each animation's own interpolator. The same fade instance is shared by both
		// sets.
		upAnim = new AnimationSet(false);
		upAnim.addAnimation(up);
		upAnim.addAnimation(fade);

		downAnim = new AnimationSet(false);
		downAnim.addAnimation(down);
		downAnim.addAnimation(fade);

	}

	@Override
	protected void hideProgressDialog()
	{
		// Posted to the UI thread so heartbeat and rebuild code can call it too.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Compares only the first comma column with the line name, so the motType is ignored. For
	 * example, "U1,2" marks any line named U1 as a favorite. An empty array returns false.
	 */
	public boolean isFavorite(Line line, String[] favoriteLines)
	{
		boolean isFavorite = false;
		for (int j = 0; j < favoriteLines.length; j++)
		{
			final String[] cols = favoriteLines[j].split(",");
			if (cols[0].equals(line.getName()))
			{
				isFavorite = true;
				break;
			}
		}

		return isFavorite;
	}

	/**
	 * The words are expected in lower case, since only the line name is lowered here. With an
	 * empty filter, " ".split yields one empty word, which every name contains, so every line
	 * matches.
	 */
	public boolean matchesFilter(Line line, String[] filterWords)
	{
		boolean lineMatchesFilter = false;

		for (int j = 0; j < filterWords.length; j++)
		{
			if (line.getName().toLowerCase().contains(filterWords[j]))
			{
				lineMatchesFilter = true;
				return lineMatchesFilter;
			}
		}

		return lineMatchesFilter;
	}

	/**
	 * Normalizes the filter the same way updateNotesFromGlobal does. For example, "U1, S2" becomes
	 * "u1  s2", then "u1 s2", then the words ["u1","s2"]. A note matches if any word occurs in its
	 * lowered header or in its space-joined line names.
	 */
	protected boolean noteMatchesCurrentFilter(Note note)
	{
		String filter = this.filterText.toLowerCase();
		filter = filter.replace(',', ' ');
		filter = filter.replace(';', ' ');
		// A single replace collapses each pair of spaces once, so three spaces still leave two.
		filter = filter.replace("  ", " ");
		String[] filterWords = filter.split(" ");
		boolean matchesFilter = false;

		final String header = note.getHeader().toLowerCase();
		String lines = "";
		for (Line line : note.getConcernedLines())
		{
			if (line.getName() != null)
			{
				lines += line.getName().toLowerCase() + " ";
			}
		}

		for (int j = 0; j < filterWords.length; j++)
		{
			if (header.contains(filterWords[j]) || lines.contains(filterWords[j]))
			{
				matchesFilter = true;
				return matchesFilter;
			}
		}

		return matchesFilter;
	}

	@Override
	public void onClick(View v)
	{
		// Only line rows react. Their notes, reports and line are handed to DisruptionList through
		// GlobalDataManager keys that are set before the activity starts.
		if (v instanceof LineStatusView)
		{
			final LineStatusView lsv = (LineStatusView) v;
			final ArrayList<Note> notes = lsv.getLineStatus().getNotes();
			final ArrayList<Report> reports = lsv.getLineStatus().getReports();
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions", notes);
					GlobalDataManager.getInstance().saveGlobalValue("SelectedReports", reports);
					GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", lsv.getLineStatus().getLine());
					Intent intent = new Intent(getActivity().getApplicationContext(), DisruptionList.class);
					getActivity().startActivity(intent);
				}
			});
		}
	}

	protected void onCreateDisruptionMessageClicked()
	{
		// Clears any earlier selection so the report screen opens without a preselected line.
		GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");
		final Intent intent = new Intent(getActivity().getApplicationContext(), CreateDisruptionReport.class);
		getActivity().startActivity(intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// When the no-argument constructor was used, the controller is taken from the sidebar
		// activity's static field.
		if (this.getAppFragmentController() == null){
			this.setAppFragmentController(Companion3SidebarActivity.appFragmentController);
		}
		
		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_disruptions, null);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(5, 5, 5, 5);

		createLayout();

		return rootView;
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat)
	{
		// Rebuilds only when the global timestamp is newer than the last one applied and is not
		// -1. After a refresh click, lastDisruptionUpdate holds the click time, so only data newer
		// than the click triggers a rebuild.
		if (lastDisruptionUpdate < GlobalDataManager.getInstance().getLastNoteUpdateTimestamp() && GlobalDataManager.getInstance().getLastNoteUpdateTimestamp() != -1)
		{
			hideProgressDialog();
			lastDisruptionUpdate = GlobalDataManager.getInstance().getLastNoteUpdateTimestamp();
			updateNotesFromGlobal();
			// The badge is updated only after the list exists and a notification button has been
			// set through setNumberOfDisruptions.
			if (lineStatusAdapter != null && numberOfDisruptionsNotification != null)
			{
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run()
					{
						updateDisruptionNotification();
					}
				});
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns false for any other id, so the event can go to other handlers.
		if (item.getItemId() == MENU_CREATE_DISRUPTION_REPORT)
		{
			onCreateDisruptionMessageClicked();
		}
		else if (item.getItemId() == MENU_REFRESH)
		{
			onRefreshClicked();
		}
		else return false;

		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops heartbeats while hidden, drops the provider selection and records this tab as the
		// last one used.
		GlobalDataManager.getInstance().removeGlobalValue("SelectedProvider");
		MainLoop.getInstance().removeListener(this);
		ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		int start = 100;
		// Clears ids 100 down to 0, including this fragment's own items, so repeated calls don't
		// add duplicates.
		for (int j = start; j >= 0; j--)
		{
			menu.removeItem(j);
		}

		// The create-report item appears only when a community base URL is configured.
		if (AppConfig.getInstance().MobileCommunity_Disruptions_BaseUrl != null)
		{
			menu.add(1, MENU_CREATE_DISRUPTION_REPORT, 1, "").setIcon(R.drawable.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		menu.add(1, MENU_REFRESH, 2, "").setIcon(R.drawable.refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	public void onRefreshClicked()
	{
		// Stamping the click time means older global data no longer passes the heartbeat check
		// until refreshNotes produces a newer timestamp.
		lastDisruptionUpdate = System.currentTimeMillis();
		GlobalDataManager.getInstance().refreshNotes();
		showProgressDialog();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// disruptionFilter exists because onCreateView ran createLayout before the fragment
		// resumed.
		if (disruptionFilter.getText().length() == 0)
		{
			StateManager.getInstance().changeToState(STATE_DISRUPTIONS_ALL);

		}
		else {
			StateManager.getInstance().changeToState(STATE_DISRUPTIONS_FILTERED);

		}
		if (lastDisruptionUpdate == -1)
		{
			showProgressDialog();
		}
		MainLoop.getInstance().addListener(this);
	}

	/**
	 * isFavorite is the state before the toggle, so false means add. Adding appends, for example
	 * "" becomes "U1,2", and "U1,2" becomes "U1,2;S3,1", without checking for duplicates. Removing
	 * rebuilds the string from entries that have exactly two columns and a different name, so
	 * "U1,2;S3,1" minus U1 gives "S3,1;", and the trailing ";" is then stripped.
	 */
	@Override
	public void onStateToggled(LineStatusView source, boolean isFavorite)
	{
		String favoriteLines = ProfileManager.getInstance().getAppPreference("FavoriteLines");
		if (favoriteLines == null)
		{
			favoriteLines = "";
		}
		final String modifiedFavoriteLines;
		final String[] lines = favoriteLines.split(";");

		final Line line = source.getLineStatus().getLine();
		if (isFavorite == false)
		{
			modifiedFavoriteLines = (favoriteLines.length() > 0) ? favoriteLines + ";" + line.getName() + "," + line.getMotType() : 
																	favoriteLines + line.getName() + "," + line.getMotType();
		}
		else {
			String newFavoriteEntries = "";

			for (int j = 0; j < lines.length; j++)
			{
				final String[] cols = lines[j].split(",");
				if (cols.length == 2)
				{
					if (line.getName().equals(cols[0]) == false)
					{
						newFavoriteEntries += cols[0] + "," + cols[1] + ";";
					}
				}
			}

			modifiedFavoriteLines = newFavoriteEntries;
		}

		String newFavoriteLines = modifiedFavoriteLines;
		if (modifiedFavoriteLines.endsWith(";"))
		{
			newFavoriteLines = modifiedFavoriteLines.substring(0, modifiedFavoriteLines.length()-1);
		}
		ProfileManager.getInstance().setAppPreference("FavoriteLines", newFavoriteLines);

		// A row that became a favorite slides up, and one that lost favorite status slides down.
		// The list rebuild waits for the animation to end, but the badge is recounted at once.
		if (isFavorite == false)
		{
			source.startAnimation(upAnim);
		} else {
			source.startAnimation(downAnim);
		}
		updateDisruptionNotification();
	}

	public void setNumberOfDisruptions(NotificationButton numberOfDisruptions)
	{
		this.numberOfDisruptionsNotification = numberOfDisruptions;
	}

	/**
	 * Replaces the list with an error icon and the text. The next updateNotesFromGlobal puts the
	 * list back.
	 */
	protected void showHint(final String text)
	{
		hideProgressDialog();
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				disruptionContent.removeAllViews();
				final ImageView iv = new ImageView(getActivity().getApplicationContext());
				iv.setImageResource(R.drawable.error_notify);
				disruptionContent.addView(iv);
				hintView.setText(text);
				disruptionContent.addView(hintView);
				disruptionContent.requestLayout();
			}
		});
	}

	@Override
	protected void showProgressDialog()
	{
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				// A new dialog replaces the field each time, so an earlier dialog is dismissed
				// first.
				if (progressDialog != null)
				{
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(I18n.get("PleaseWait"));
				progressDialog.show();
			}
		});
	}

	/**
	 * Counts favorite lines per note and per report, removing duplicates only within one item. For
	 * example, favorite U1 named in two notes and one report counts 3.
	 */
	protected void updateDisruptionNotification()
	{
		int lineCounter = 0;
		String favoriteLinesString = ProfileManager.getInstance().getAppPreference("FavoriteLines");
		String[] favoriteLines = new String[0];
		if (favoriteLinesString != null && favoriteLinesString.length() > 0)
		{
			favoriteLines = favoriteLinesString.split(";");
		}

		final ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes();
		final ArrayList<String> alreadyCountedLines = new ArrayList<String>();
		for (Note note : notes)
		{
			alreadyCountedLines.clear();
			for (Line line : note.getConcernedLines())
			{
				if (alreadyCountedLines.contains(line.getName()) == false && isFavorite(line, favoriteLines))
				{
					alreadyCountedLines.add(line.getName());
					lineCounter++;
				}
			}
		}

		// Reports come from the global "Reports" value and are skipped when it is absent.
		final ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
		if (reports != null)
		{
			for (Report report : reports)
			{
				alreadyCountedLines.clear();
				for (Line line : report.getReferencedLines())
				{
					if (alreadyCountedLines.contains(line.getName()) == false && isFavorite(line, favoriteLines))
					{
						alreadyCountedLines.add(line.getName());
						lineCounter++;
					}
				}
			}
		}

		if (numberOfDisruptionsNotification != null)
		{
			// The badge is blank when nothing is counted or the configuration hides it.
			if (lineCounter > 0 && AppConfig.getInstance().Disruptions_HideNotificationIcon == false)
			{
				numberOfDisruptionsNotification.setNotificationText(lineCounter + "");
			}
			else {
				numberOfDisruptionsNotification.setNotificationText("");
			}
			// postInvalidate lets the redraw request work off the UI thread too.
			numberOfDisruptionsNotification.postInvalidate();
		}
	}

	protected void updateNotesFromGlobal()
	{
		// Does nothing before createLayout has created the adapter.
		if (lineStatusAdapter != null)
		{
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run()
				{
					MDVLogger.d("DisruptionFragment", "Updating notes...");
					ArrayList<Note> notes;
					// When a provider is selected, only its notes are shown and its name becomes
					// the title.
					final Provider p = (Provider) GlobalDataManager.getInstance().getGlobalValue("SelectedProvider");
					if (p != null)
					{
						notes = GlobalDataManager.getInstance().getNotes(p.getName());
						if (titleText != null)
						{
							titleText.setText(p.getName());
						}
					}
					else {
						notes = GlobalDataManager.getInstance().getNotes();
					}

					final ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue("Reports");
					// The list is put back first because showHint may have replaced it. Clearing
					// the map and adapter makes each rebuild start from scratch.
					disruptionContent.removeAllViews();
					disruptionContent.addView(disruptionList);
					lineStatusAdapter.clear();
					lineToNotes.clear();
					// With neither notes nor reports, the "no disruptions" hint is shown instead.
					if (notes.size() != 0 || (reports != null && reports.size() != 0))
					{
						hideProgressDialog();

						// Notes without any line are collected under this generic row with motType
						// -99, but only while the filter is empty.
						final Line dummy = new Line();
						dummy.setName(I18n.get("Generic"));
						dummy.setMotType(-99);
						String filter = filterText.toLowerCase();
						filter = filter.replace(',', ' ');
						filter = filter.replace(';', ' ');
						filter = filter.replace("  ", " ");
						String favoriteLinesString = ProfileManager.getInstance().getAppPreference("FavoriteLines");
						String[] favoriteLines = new String[0];
						if (favoriteLinesString != null && favoriteLinesString.length() > 0)
						{
							favoriteLines = favoriteLinesString.split(";");
						}

						// With no filter, every favorite gets a row up front, even one without
						// notes. Each entry must have a numeric second column for parseInt.
						if (filterText.length() == 0 && favoriteLinesString != null && favoriteLinesString.length() > 0)
						{
							for (int j = 0; j < favoriteLines.length; j++)
							{
								final String[] cols = favoriteLines[j].split(",");
								final Line l = new Line();
								l.setName(cols[0]);
								l.setMotType(Integer.parseInt(cols[1]));
								addLineStateEntry(l, null, true);
							}
						}

						String[] words = filter.split(" ");
						for (Note note : notes)
						{
							if (note.getConcernedLines().size() == 0)
							{
								if (filter.length() <= 0)
								{
									addLineStateEntry(dummy, note, false);
								}
								continue;
							}
							// Each matching line of a note gets that note, so a note naming three
							// lines appears in three rows.
							for (Line line : note.getConcernedLines())
							{
								final boolean lineMatchesFilter = matchesFilter(line, words);

								if (lineMatchesFilter)
								{
									addLineStateEntry(line, note, isFavorite(line, favoriteLines));
								}
							}
						}

						if (reports != null)
						{
							for (Report report : reports)
							{
								for (Line line : report.getReferencedLines())
								{
									final boolean lineMatchesFilter = matchesFilter(line, words);

									if (lineMatchesFilter)
									{
										addLineStateEntryReport(line, report, isFavorite(line, favoriteLines));
									}
								}
							}
						}

						// Rows are added in the map's iteration order.
						for (final Iterator<String> iter = lineToNotes.keySet().iterator(); iter.hasNext();)
						{
							final String lineName = iter.next();
							final LineStatus ls = lineToNotes.get(lineName);
							lineStatusAdapter.add(ls);
						}

						// There was data, but the filter excluded all of it.
						if (lineStatusAdapter.getCount() == 0)
						{
							showHint(I18n.get("Error_NoDisruptionsMatchesFilter"));
						}
					}
					else {
						showHint(I18n.get("Error_NoDisruptionsFound"));
					}

					disruptionContent.requestLayout();
					disruptionList.requestLayout();
					rootView.requestLayout();
					MDVLogger.d("DisruptionFragment", "Notes updated.");
				}
			});
		}
	}

}
