/*
 * Runs a transit line search screen in two main states: a search list, showing lines that match
 * the filter text or the saved history when the filter is empty, and the stop sequence of one
 * selected line. Typing sends an ROPRequest. Picking a line stores it as the global
 * "SelectedLine", records it in history, switches state and sends a LineStopsRequest. Both replies
 * come back through IHttpListener and are applied on the UI thread, and the state field discards
 * replies that no longer fit the screen. onResume opens the stop sequence directly when a selected
 * line is already stored, and entering search clears it.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.http.linestop.LineStopsRequest;
import com.ixvatro.efa.http.rop.ROPRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.lines.LineListAdapter;
import com.ixvatro.efa.ui.views.trip.TripEventView;

import java.util.ArrayList;

public class LinesFragment extends MdvFragment implements IHttpListener, LineListAdapter.LineListAdapterListener, View.OnClickListener
{
	/**
	 * State values are compared with equals; the error state is entered only through showHint.
	 */
	private final String STATE_SEARCH = "LinesFragemnt.Search";
	private final String STATE_LINE_SEARCH_ERROR = "LinesFragment.LineSearchError";
	private final String STATE_STOP_SEQUENCE = "LinesFragemnt.StopSequence";

	public static final String TAB_TAG = "lines";
	private static final int MENU_REFRESH = 0;

	/**
	 * The current state
	 */
	private String state = null;

	/**
	 * The GUI
	 */
	private LinearLayout rootView;
	private LinearLayout lineContent;
	private ImageView selectedLineMot;
	private TextView selectedLineNumber;
	private ImageView hintIcon;
	private TextView hintView;
	private ListView lineList;
	private LineListAdapter lineAdapter;
	private EditText lineFilter;
	private TextView lineFilterLabel;
	private TextWatcher textWatcher;

	/**
	 * The filter text
	 */
	protected String filterText = "";

	/**
	 * The opened progress dialog
	 */
	protected ProgressDialog progressDialog;

	/**
	 * Kept apart from the views so onCreateView can redraw the stop sequence after the view is
	 * rebuilt.
	 */
	private final ArrayList<Odv> shownStops = new ArrayList<Odv>();
	private String lineSearch = "";
	/**
	 * True when onResume opened the stop sequence from a stored line; back then goes to the
	 * superclass instead of to the search list.
	 */
	private boolean didDirectlyOpenDetails;

	// ------------------------------------------------------------------------
	// Constructor
	// ------------------------------------------------------------------------

	public LinesFragment() {
		super();
		sectionTag = TAB_TAG;
	}

	/**
	 * Constructor.
	 *
	 * @param host the app fragment controller
	 */
	public LinesFragment(AppFragmentController host) {
		super(host);
		sectionTag = TAB_TAG;
	}

	// ------------------------------------------------------------------------
	// Methods
	// ------------------------------------------------------------------------

	public void closeSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
	}

	/**
	 * Creates the layout
	 *
	 * @param inflater the inflater
	 */
	protected void createLayout(LayoutInflater inflater)
	{
		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_lines, null);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(5, 5, 5, 5);

		lineFilterLabel = (TextView)rootView.findViewById(R.id.line_filter_label);
		lineFilterLabel.setText(I18n.get("DisruptionFilterLabel"));

		lineFilter = (EditText)rootView.findViewById(R.id.line_filter);
		lineFilter.setHint(I18n.get("LineFilterHint"));
		lineFilter.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the filter while stops or an error are shown returns to search.
				// Returning false lets the EditText still handle the touch, and state must already
				// be set.
				if (!state.equals(STATE_SEARCH))
					switchToSearch();
				return false;
			}
		});
		textWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s)
			{
				// Repeat requests are avoided by a case-insensitive compare: after "s1", typing
				// "S1" sends nothing. An empty filter clears the list and shows the history
				// instead.
				filterText = lineFilter.getText().toString();

				if(filterText.length() > 0)
				{
					if(!lineSearch.equalsIgnoreCase(s.toString())) {
						lineSearch = s.toString();
						requestLines();
					}
				}
				else
				{
					lineSearch = "";
					lineAdapter.clear();
					showHistory();
				}
			}
		};

		// MOT icon + text
		selectedLineMot = (ImageView)rootView.findViewById(R.id.selected_line_mot_icon);
		selectedLineNumber = (TextView)rootView.findViewById(R.id.selected_line_number);

		// hint
		hintIcon = (ImageView)rootView.findViewById(R.id.hint_icon);
		hintIcon.setImageResource(R.drawable.error_notify);
		hintView = (TextView)rootView.findViewById(R.id.hint_view);

		// list of lines
		lineAdapter = new LineListAdapter(getActivity());
		lineAdapter.setLineListener(this);
		lineContent = (LinearLayout) rootView.findViewById(R.id.line_content);
		lineList = (ListView) rootView.findViewById(R.id.list_view);
		lineList.setCacheColorHint(0);
		lineList.setAdapter(lineAdapter);

		// The divider drawable is looked up by name; getIdentifier returns 0 when none exists, so
		// the list then keeps its default divider.
		int resID = getResources().getIdentifier("disruptions_list_divider", "drawable", getActivity().getPackageName());
		if(resID > 0) {
			lineList.setDivider(getResources().getDrawable(resID));
			lineList.setDividerHeight(3);
		}

		// close the keyboard, when we are scrolling
		lineList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE)
					closeSoftKeyboard();
				return false;
			}
		});
	}

	@Override
	public boolean goToPreviousState() {
		boolean handled = false;

		// Back from stops returns to search only when the user reached them by tapping a line; a
		// directly opened sequence defers to the superclass.
		if(state.equals(STATE_STOP_SEQUENCE) && !didDirectlyOpenDetails)
		{
			switchToSearch();
			openSoftKeyboard();
			handled = true;
		}
		else
		{
			handled = super.goToPreviousState();
		}

		return handled;
	}

	protected void hideProgressDialog()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(progressDialog != null)
				{
					progressDialog.dismiss();
				}
			}
		});
	}

	// ------------------------------------------------------------------------
	// IHTTPListener interface
	// ------------------------------------------------------------------------

	@Override
	public void onAborted(HttpRequest request)
	{
		showHint(I18n.get("Error_NoLines.Aborted"));

	}

	@Override
	public void onClick(View v) {
		// Tapping a stop row sends its Odv to the controller inside a
		// "COMMAND_SHOW_USE_ODV_DIALOG" command.
		if(v instanceof TripEventView)
		{
			TripEventView tev = (TripEventView)v;
			Odv odv = tev.getTripEvent().getLocation();

			Command cmd = new Command("COMMAND_SHOW_USE_ODV_DIALOG");
			cmd.setParameter("PARAMETER_ODV", odv);
			getAppFragmentController().onCommandTriggered(this, cmd);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
		// reconstruct reference to app
		if(getAppFragmentController() == null) {
			setAppFragmentController(Companion3SidebarActivity.appFragmentController);
		}

		createLayout(inflater);

		// restore the filter text
		String text = filterText;
		setFilterText(text);

		Line line = (Line)GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
		// A copy is needed because showStopSequence clears shownStops before adding its argument;
		// passing shownStops itself would leave it empty.
		ArrayList<Odv> stops = new ArrayList<Odv>();
		stops.addAll(shownStops);
		if(line != null && stops != null && stops.size() > 0) {
			showStopSequence(stops);
		}

		return rootView;
	}

	@Override
	public void onLineClicked(Line line)
	{
		// we store it in the global shared preferences
		GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", line);

		// add it to last selected lines
		ProfileManager.getInstance().updateLastLine(line);

		closeSoftKeyboard();

		// we switch to the stop sequence screen
		switchToLineSequence();

		// and request the line stop sequence
		requestStopSequence(line);
	}

	@Override
	public void onLineLongPressed(final Line line)
	{
		ArrayList<String> itemLabels = new ArrayList<String>();
		ArrayList<String> commands = new ArrayList<String>();
		String title = line.getNumber()+" "+line.getDestination();
		itemLabels.add(I18n.get("Delete"));
		commands.add("Delete");

		// The only choice is Delete, which removes the line from history and redraws the list.
		showDialogChoice(title, itemLabels, commands, new MdvTabActivity.DialogResponseListener()
		{
			@Override
			public void onCancel() {}

			@Override
			public void onItemSelected(String chosenCommand)
			{
				if(chosenCommand.equals("Delete"))
				{
					ProfileManager.getInstance().removeLastLine(line);
					showHistory();
				}
			}
		});
	}

	@Override
	public void onPause()
	{
		// The watcher is removed before clearing, so the empty text does not reach
		// afterTextChanged; filterText keeps its value for the next onCreateView.
		lineFilter.removeTextChangedListener(textWatcher);
		lineFilter.setText("");
		ProfileManager.getInstance().setAppPreference("LastMajorTab", TAB_TAG);
		super.onPause();
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// The search reply is applied on the UI thread, where state is checked again.
		if(request instanceof ROPRequest) {
			final ROPRequest rop = (ROPRequest)request;
			final ArrayList<Line> lines = rop.getLines();

			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// A line opened meanwhile keeps its stop sequence; the search result is dropped.
					if(STATE_STOP_SEQUENCE.equals(state))
						return;
					// An empty result goes through showHint, which also moves to the error state.
					if(lines.size() == 0)
					{
						showHint(I18n.get("Error_NoLines"));
					}
					else
					{
						// we switch to the search screen and list lines
						switchToSearch();
						showLines(lines);
					}
				}
			});
		} else if (request instanceof LineStopsRequest) {
			LineStopsRequest lineStopsRequest = (LineStopsRequest)request;

			// The user may have left the stop sequence while the request was running.
			if(!STATE_STOP_SEQUENCE.equals(state))
			{
				hideProgressDialog();
				return;
			}

			// A reply with no line, no stop sequence or zero stops is treated the same way, with
			// the no-stops hint.
			if(lineStopsRequest.getLines().size() == 0 || lineStopsRequest.getLines().get(0).getLineStopSequence() == null
					|| lineStopsRequest.getLines().get(0).getLineStopSequence().getStops().size() == 0)
			{
				showHint(I18n.get("Error_NoLines.NoStops"));
				return;
			}

			Line line = lineStopsRequest.getLines().get(0);
			ArrayList<Odv> stops = new ArrayList<Odv>();
			// The First and Last tags go onto the objects returned by copy(), not onto the objects
			// held by the request.
			for(Odv onStop : line.getLineStopSequence().getStops())
			{
				stops.add(onStop.copy());
			}
			// With a single stop, that stop gets both the First and the Last tag.
			stops.get(0).addTag("First");
			stops.get(stops.size()-1).addTag("Last");

			showStopSequence(stops);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		didDirectlyOpenDetails = false;

		Line line = null;
		// A stored line wins; with none stored, search is entered only on first resume (state
		// null), otherwise the previous state stays.
		if(GlobalDataManager.getInstance().hasGlobalValue("SelectedLine"))
			line = (Line)GlobalDataManager.getInstance().getGlobalValue("SelectedLine");

		// app has just been started with a line.
		if(line != null) {
			// switch immediately to the stop sequence
			didDirectlyOpenDetails = true;
			switchToLineSequence();
			requestStopSequence(line);
		} else if (state == null) {
			switchToSearch();
		}

		// The watcher is attached last, so the state switches above cannot trigger a request.
		lineFilter.addTextChangedListener(textWatcher);
	}

	protected void openSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(lineFilter, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Request lines
	 */
	protected void requestLines()
	{
		// Searches with the current filterText; the result arrives in onResponseReceived.
		ROPRequest rop = new ROPRequest(filterText, this);
		rop.start();
	}

	/**
	 * Request the line stop sequence, will callback later
	 */
	private void requestStopSequence(Line line)
	{
		// show progress dialog
		showProgressDialog();

		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Old rows and stored stops are cleared on the UI thread; the request itself
				// starts on the calling thread.
				lineContent.removeAllViews();
				shownStops.clear();
			}
		});

		LineStopsRequest stopRequest = new LineStopsRequest(line, false, this);
		stopRequest.start();
	}

	/**
	 * Reset the layout
	 */
	private void resetLayout() {
		// Hides every part of the screen; each caller then makes visible only the pieces for its
		// state.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				hintIcon.setVisibility(View.GONE);
				hintView.setVisibility(View.GONE);
				lineList.setVisibility(View.GONE);
				lineContent.setVisibility(View.GONE);
				selectedLineMot.setVisibility(View.GONE);
				selectedLineNumber.setVisibility(View.GONE);
			}
		});
	}

	protected void setFilterText(String text)
	{
		if(text != null)
		{
			lineFilter.removeTextChangedListener(textWatcher);
			lineFilter.setText(text);
			lineFilter.addTextChangedListener(textWatcher);
		}
	}

	protected void showHint(final String text)
	{
		hideProgressDialog();

		// The state is set before the UI work is posted, so replies arriving in between already
		// see the error state.
		state = STATE_LINE_SEARCH_ERROR;
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				resetLayout();
				hintIcon.setVisibility(View.VISIBLE);
				hintView.setVisibility(View.VISIBLE);
				hintView.setText(text);
			}
		});
	}

	/**
	 * Show history
	 */
	protected void showHistory()
	{
		// This runs on the calling thread, unlike the posted UI updates elsewhere.
		selectedLineNumber.setVisibility(View.VISIBLE);
		selectedLineNumber.setText(I18n.get("History"));

		ArrayList<Line> lines = ProfileManager.getInstance().getLastLines();
		showLines(lines);
	}

	/**
	 * Shows lines
	 *
	 * @param lines the lines
	 */
	protected void showLines(ArrayList<Line> lines)
	{
		// Replaces the list contents rather than appending to them.
		lineAdapter.clear();

		for (Line line : lines)
		{
			lineAdapter.add(line);
		}
	}

	/**
	 * Shows the progress dialog
	 */
	protected void showProgressDialog() {
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A new dialog replaces the field each time, so an earlier dialog is dismissed
				// first.
				if(progressDialog != null)
					progressDialog.dismiss();
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(I18n.get("PleaseWait"));
				progressDialog.show();
			}
		});
	}

	protected void showStopSequence(final ArrayList<Odv> stops)
	{
		switchToLineSequence();
		// Stored synchronously, before the rows are built on the UI thread.
		shownStops.clear();
		shownStops.addAll(stops);

		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				lineContent.removeAllViews();

				Line selectedLine = (Line)GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
				// If search was entered meanwhile, the selected line is gone and no rows are
				// drawn.
				if(selectedLine == null)
					return;
				Odv last = null;
				for(Odv stop : stops)
				{
					// Only neighbouring duplicates are skipped: stops A, A, B give rows A, B, but
					// A, B, A keeps all three.
					if(last != null && stop.getID().equals(last.getID()))
						continue;
					last = stop;

					TripEvent te = new TripEvent();
					te.setAction(TripEvent.Action.PASS_THROUGH_STOP);
					te.setLocation(stop);
					te.setPlannedTime(stop.getPlannedTime());
					te.setTime(stop.getRealTime());

					TripEventView childView = new TripEventView(getActivity().getApplicationContext(), R.layout.trip_event_stop_sequence);
					childView.setIsMajorEvent(true);
					childView.setShowSeparator(true);
					childView.setOnClickListener(LinesFragment.this);
					childView.setShowPlatformName(false);

					// add the icons
					ArrayList<Line> lines = stop.getServingLines();
					ArrayList<Integer> mots = new ArrayList<Integer>();
					// Gives one icon per transport type, leaving out lines whose number matches
					// the selected line. For example, with selected "U2" and serving lines U2
					// (type 2), 42 (type 5) and 43 (type 5), one icon for type 5 is shown.
					for(Line line : lines)
					{
						if(!mots.contains(line.getMotType()))
						{
							if(!selectedLine.getNumber().equalsIgnoreCase(line.getNumber()))
							{
								int mot = line.getMotType();
								addMots(te, childView, mots, mot);
							}
						}
					}

					childView.setTripEvent(te);

					if(stop.getTags().contains("First")) {
						childView.setIsFirstTripEvent(true);
					}
					if(stop.getTags().contains("Last")) {
						childView.setIsLastTripEvent(true);
					}

					lineContent.addView(childView);
				}

				lineContent.requestLayout();
			}

			protected void addMots(TripEvent te, TripEventView childView,ArrayList<Integer> mots, int mot)
			{
				// Marks the type as shown, then adds every type from any CombineMots group that
				// contains it. With a group [5, 6], a later type-6 line gets no icon of its own.
				mots.add(mot);
				String motStr = "mot"+mot;
				te.getAttributes().put(motStr, "");
				childView.getPropertiesToShowIconsFor().add(motStr);

				for(ArrayList<Integer> motGroup : AppConfig.getInstance().CombineMots)
				{
					if(motGroup.contains(mot))
					{
						for(int motInGroup : motGroup)
						{
							mots.add(motInGroup);
						}
					}
				}
			}


		});
	}

	/**
	 * Switch to display the line stop sequence
	 */
	private void switchToLineSequence() {
		resetLayout();
		hideProgressDialog();

		// The state is set before the header is filled; with no selected line, switchToSearch
		// replaces it again.
		state = STATE_STOP_SEQUENCE;

		// set the content of the stop sequence header
		final Line line = (Line)GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
		if(line != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					lineContent.setVisibility(View.VISIBLE);
					selectedLineMot.setVisibility(View.VISIBLE);
					selectedLineNumber.setVisibility(View.VISIBLE);
					selectedLineMot.setImageBitmap(ImageHelper.getLineIcon(getActivity(), line.getNumber(), line.getNet(), line.getMotType()));
					selectedLineNumber.setText(line.getNumber()+" "+line.getDestination());
				}
			});
		}
		else
		{
			switchToSearch();
		}
	}

	/**
	 * Switches back to the search state
	 */
	private void switchToSearch()
	{
		resetLayout();
		state = STATE_SEARCH;

		// Removing the line keeps onResume from reopening its stop sequence.
		GlobalDataManager.getInstance().removeGlobalValue("SelectedLine");

		lineList.setVisibility(View.VISIBLE);
		lineFilter.requestFocus();

		// A non-empty filter keeps the current result list instead of showing the history.
		if(filterText.length() == 0)
		{
			showHistory();
		}
	}
}
