/*
 * Builds a list of per-line disruption rows from the notes and reports held by GlobalDataManager,
 * narrowed by the words typed into the filter box and flagged with favorites stored in the
 * "FavoriteLines" preference. Each rebuild goes through updateNotesFromGlobal, which on the UI
 * thread clears lineToNotes and the adapter, then refills them through addLineStateEntry and
 * addLineStateEntryReport. A rebuild is triggered by filter edits, by the end of a favorite toggle
 * animation, and by heartbeats that see a newer note timestamp, which arrive only in standalone
 * mode. filterText, selectedProvider, lineToNotes and lastDisruptionUpdate are shared by these
 * paths. Either onCreate or onCreateAsTab must run createLayout before onResume, which reads the
 * filter box.
 */
package com.ixvatro.template.tabs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.ui.views.NotificationButton;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;
import com.ixvatro.efa.content.MdvTabActivity;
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

/***
 * Disruption screen listing the status of lines affected by notes and reports.
 * It can run as a standalone activity or as a tab.
 */
public class DisruptionScreen2 extends TabableActivity implements MainLoop.HeartbeatListener, View.OnClickListener, LineStatusView.ToggleLineStatusListener {

	/**
	 * At most one dialog is referenced here: showProgressDialog replaces it and hideProgressDialog
	 * dismisses it without clearing the field.
	 */
	protected ProgressDialog progressDialog;
	/**
	 * Set only through setNumberOfDisruptions; while it is null, no badge is updated.
	 */
	private NotificationButton numberOfDisruptionsNotification;
	/**
	 * Raw filter box text; when it is empty, no line is filtered out and stored favorites are
	 * seeded into the list.
	 */
	protected String filterText = "";
	private LinearLayout rootView;
	private EditText disruptionFilter;
	private ImageButton disruptionRefresh;
	private ListView disruptionList;
	private TextView titleText;
	
	private LinearLayout disruptionContent;
	private TextView hintView;
	/**
	 * Context for views, dialogs and startActivity: this activity in standalone mode, the tab host
	 * otherwise.
	 */
	private Activity mainActivity;
	
	/**
	 * Read from the "SelectedProvider" global only in onCreate, so it stays null in tab mode; when
	 * set, it limits notes and three-column favorites to that provider.
	 */
	private Provider selectedProvider;
	/**
	 * Built in createLayout; each set's movement part rebuilds the list when it ends.
	 */
	private AnimationSet upAnim;
	private AnimationSet downAnim;
	private ImageButton createDisruptionMessage;
	
	private static final String STATE_DISRUPTIONS_ALL = "Disruptions.All";
	private static final String STATE_DISRUPTIONS_FILTERED = "Disruptions.Filtered";
	/**
	 * True only after onCreate, and it gates back-key handling and heartbeat registration.
	 */
	private boolean isFullActivity = false;
	/**
	 * -1 means no note update has been seen yet; otherwise it holds the last note timestamp
	 * handled, or the click time of a manual refresh.
	 */
	private long lastDisruptionUpdate = -1;
	private LineStatusListAdapter lineStatusAdapter = null;
	/**
	 * Keyed by line name, so two Line objects with the same name share one row; the Line and
	 * favorite flag of whichever call created the entry are kept.
	 */
	private final HashMap<String, LineStatus> lineToNotes = new HashMap<String, LineStatus>();
	private final String state = null;
	
	/**
	 * Gets or creates the row for the line's name; isFavorite only applies when the row is new. A
	 * null note just creates the row, which is how stored favorites are seeded, and a note already
	 * present by equals is not added again.
	 */
	protected void addLineStateEntry(Line key, Note n, boolean isFavorite) {
		LineStatus lsd = null;
		if (lineToNotes.containsKey(key.getName())){
			lsd = lineToNotes.get(key.getName());
		} else {
			lsd = new LineStatus(key, new ArrayList<Note>());
			lsd.setFavorite(isFavorite);
			lineToNotes.put(key.getName(), lsd);			
		}
		if (n != null && !lsd.getNotes().contains(n)){
			lsd.getNotes().add(n);
		}		
	}
	
	/**
	 * Same get-or-create as addLineStateEntry, but the report goes into the row's report list,
	 * again skipping one already contained.
	 */
	protected void addLineStateEntryReport(Line key, Report r, boolean isFavorite) {
		LineStatus lsd = null;
		if (lineToNotes.containsKey(key.getName())){
			lsd = lineToNotes.get(key.getName());
		} else {
			lsd = new LineStatus(key, new ArrayList<Note>());
			lsd.setFavorite(isFavorite);
			lineToNotes.put(key.getName(), lsd);			
		}
		
		if (r != null && !lsd.getReports().contains(r)){
			lsd.getReports().add(r);
		}		
	}

	private void closeSoftKeyboard() {
	     // Uses rootView's window token, so it works for both the standalone and the tab layout.
	     InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);  
	     imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);		
	}

	/**
	 * Looks up the filter box and content area inside rootView, so rootView and mainActivity must
	 * be set first; the list, action buttons and toggle animations are built here.
	 */
	protected void createLayout() {
		disruptionFilter = (EditText)this.rootView.findViewById(R.id.disruption_filter);
		disruptionFilter.setHint(I18n.get("DisruptionFilterHint"));
		disruptionFilter.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// The filter is saved, the preference and state updated, and the list rebuilt on
				// every edit, so each keystroke causes a full rebuild.
				filterText = disruptionFilter.getText().toString();
				runOnUiThread(new Runnable(){
					public void run(){
				MDVLogger.d("DisruptionScreen", "Text changed");
				ProfileManager.getInstance().setAppPreference("DisruptionFilterPreference", filterText);
				if (filterText.length() == 0){
					StateManager.getInstance().changeToState(STATE_DISRUPTIONS_ALL);
				} else {
					StateManager.getInstance().changeToState(STATE_DISRUPTIONS_FILTERED);
				}
				updateNotesFromGlobal();
					}});
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}});

		// Created once and reused by showHint for every message.
		hintView = new TextView(mainActivity.getApplicationContext());
		android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		hintView.setLayoutParams(params);
		hintView.setTextAppearance(mainActivity.getApplicationContext(), R.style.HintView);
		hintView.setPadding(15, 15, 10, 10);
		
		lineStatusAdapter = new LineStatusListAdapter(mainActivity.getApplicationContext());
		lineStatusAdapter.setViewOnClickListener(this);
		lineStatusAdapter.setToggleListener(this);

		disruptionContent = (LinearLayout)rootView.findViewById(R.id.disruption_content);		
		disruptionList = new ListView(mainActivity.getApplicationContext());
		// A transparent cache colour hint keeps the list background from turning solid while
		// scrolling.
		disruptionList.setCacheColorHint(0x00000000);
		android.view.WindowManager.LayoutParams listParams = new android.view.WindowManager.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		disruptionList.setLayoutParams(listParams);
		disruptionList.setVisibility(ListView.VISIBLE);
		disruptionList.setAdapter(lineStatusAdapter);
		// The list is the initial child of the content area; showHint removes it and
		// updateNotesFromGlobal puts it back.
		disruptionContent.addView(disruptionList);
		
		// The refresh and report buttons are not placed in the layout here; onResume adds them to
		// the tab host's action bar.
		disruptionRefresh = new ImageButton(mainActivity.getApplicationContext());
		disruptionRefresh.setImageResource(R.drawable.refresh);
		disruptionRefresh.setOnClickListener(new View.OnClickListener(){

			
			public void onClick(View v) {
				onRefreshClicked(v);				
			}});
		
		disruptionList.setOnTouchListener(new View.OnTouchListener(){

			// Closes the keyboard when the user drags the list; returning false leaves the event
			// to the list so it still scrolls.
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE){
					closeSoftKeyboard();
				}
				return false;
			}});
		
		createDisruptionMessage = new ImageButton(mainActivity.getApplicationContext());
		createDisruptionMessage.setImageResource(R.drawable.edit);
		createDisruptionMessage.setOnClickListener(new View.OnClickListener(){

			
			public void onClick(View v) {
				onCreateDisruptionMessageClicked();				
			}});
		

		// Moves the toggled row up by 75 pixels over 300 ms while fading; the rebuild at its end
		// puts the row in its new place.
		Animation up = new TranslateAnimation(0f, 0f, 0f, -75f); 
		up.setDuration(300);
		up.setAnimationListener(new Animation.AnimationListener(){

			
			public void onAnimationEnd(Animation animation) {
				updateNotesFromGlobal();
			}


			public void onAnimationRepeat(Animation animation) {				
			}


			public void onAnimationStart(Animation animation) {
				
			}});
		Animation down = new TranslateAnimation(0f, 0f, 0f, 75f); 
		down.setDuration(300);
		
		down.setAnimationListener(new Animation.AnimationListener(){

			
			public void onAnimationEnd(Animation animation) {
				updateNotesFromGlobal();
			}


			public void onAnimationRepeat(Animation animation) {				
			}


			public void onAnimationStart(Animation animation) {
				
			}});
		
		
	    // One fade instance is shared by both sets; AnimationSet(false) lets each child keep its
	    // own interpolator.
	    Animation fade = new AlphaAnimation(1.0f, 0.0f); 
	    fade.setDuration(300);
	    
	    upAnim = new AnimationSet(false);
	    upAnim.addAnimation(up);
	    upAnim.addAnimation(fade);
	    
	    downAnim = new AnimationSet(false);
	    downAnim.addAnimation(down);
	    downAnim.addAnimation(fade);
	}

	protected void hideProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Each entry is "name,motType" or "name,motType,provider". Two-column entries match on name
	 * alone; three-column entries also need the selected provider's name and never match while no
	 * provider is selected. Entries with any other column count never match, and
	 * the variable result is only ever returned as false.
	 */
	public boolean isFavorite(Line line, String[] favoriteLines){

		boolean result = false;
		// Example: entry "U4,3,Metro" matches line "U4" only while the selected provider is named
		// "Metro", while "U4,3" matches "U4" with any provider or none.
		for (int i = 0; i < favoriteLines.length; i++){
			 String[] cols = favoriteLines[i].split(",");
			 if (cols.length == 2){
				 if (cols[0].equals(line.getName())){
					 return true;
				 }
			 } else if (cols.length == 3){
		    	  if (cols[0].equals(line.getName())) {
		    		  if(selectedProvider != null && cols[2].equals(selectedProvider.getName())){
		    		      	  return true;
		    		  }
		      }
	     }
		}
		return result;		
	}
	
 	/**
 	 * The caller passes words already lower-cased; an empty word matches every line because any
 	 * string contains "", which is why an empty filter (split to [""]) lets all lines through.
 	 */
 	public boolean matchesFilter(Line line, String[] filterWords){ 		
 		for (int i = 0; i < filterWords.length; i++){
     		if (line.getName().toLowerCase().contains(filterWords[i])){
     			return true;       			
     		}
     	}
 		return false;
 	}

	protected boolean noteMatchesCurrentFilter(Note note) {
		// Example: "U4, S1" becomes "u4  s1", then "u4 s1", then ["u4", "s1"]; a note matches if
		// its header or the space-joined names of its concerned lines contain any word. Empty
		// filter text yields [""], which matches every note.
		String[] words = filterText.toLowerCase().replace(',', ' ')
				.replace(';', ' ')
				.replace("  ", " ")
				.split(" ");
		String header = note.getHeader().toLowerCase();
		String lines = "";
		for (Line line : note.getConcernedLines()) {
			if (line.getName() != null) {
				lines += line.getName().toLowerCase() + " ";
			}
		}
		for (int i = 0; i < words.length; i++) {
			if (header.contains(words[i]) || lines.contains(words[i])) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Rows built by the adapter report clicks here; the row's notes, reports and line are handed
	 * to DisruptionList through global values before that screen starts.
	 */
	public void onClick(View v) {		
		if( v instanceof LineStatusView) {
			final LineStatusView lsv = (LineStatusView)v;
			final ArrayList<Note> notes = lsv.getLineStatus().getNotes();
			final  ArrayList<Report> reports = lsv.getLineStatus().getReports();			
			runOnUiThread(new Runnable() {
				public void run() {
					GlobalDataManager.getInstance().saveGlobalValue("SelectedDisruptions", notes);
					GlobalDataManager.getInstance().saveGlobalValue("SelectedReports", reports);
					GlobalDataManager.getInstance().saveGlobalValue("SelectedLine", lsv.getLineStatus().getLine());
					Intent intent = new Intent(mainActivity.getApplicationContext(), DisruptionList.class);
					mainActivity.startActivity(intent);
				}
			});			
		}		
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires the window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.disruptions2_standalone);
		rootView = (LinearLayout) findViewById(R.id.scroll_content);
		rootView.setOrientation(LinearLayout.VERTICAL);
		titleText = (TextView)findViewById(R.id.disruption_screen_header_text);
		// Must be set before createLayout, which builds every view from mainActivity's context.
		mainActivity = this;
		// The provider is read once at creation; onPause removes the global value afterwards.
		selectedProvider = (Provider) GlobalDataManager
			.getInstance()
			.getGlobalValue(	"SelectedProvider");			
		new ActionBarController(rootView, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);
		createLayout();
		isFullActivity = true;
	}
	
	/**
	 * The tab host supplies the root view; selectedProvider and titleText are left null here, so
	 * all notes are shown and no title is set.
	 */
	public void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup root, Bundle savedInstanceState){
		this.mainActivity = mainActivity; 
		rootView = (LinearLayout)root;
		rootView.setOrientation(LinearLayout.VERTICAL);
		createLayout();			
	}	
	
	protected void onCreateDisruptionMessageClicked() {
		Intent intent = new Intent(mainActivity.getApplicationContext(), 
				CreateDisruptionReport.class);
		mainActivity.startActivity(intent);		
	}

	
    /**
     * Rebuilds only when the global note timestamp is set and newer than the last one handled.
     * Example: lastDisruptionUpdate 1000 and global 1500 hides the dialog, stores 1500 and
     * rebuilds; a later beat still at 1500 does nothing.
     */
    public void onHeartbeat(long sinceLastHeartbeat) {
    	if (lastDisruptionUpdate < GlobalDataManager
									.getInstance()
										.getLastNoteUpdateTimestamp() 		
		&& GlobalDataManager
									.getInstance()
									.getLastNoteUpdateTimestamp() != -1){
    		hideProgressDialog();
    		lastDisruptionUpdate = GlobalDataManager
			.getInstance()
				.getLastNoteUpdateTimestamp();
    		updateNotesFromGlobal();
    		// The badge is refreshed only after the layout exists and a badge has been registered.
    		if (lineStatusAdapter != null && null != numberOfDisruptionsNotification){
    			runOnUiThread(new Runnable() {
    				
    				public void run() {
    					updateDisruptionNotification();	
    				}
    			});
    		}
    	}		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bDidHandle = false;
        // Back finishes this activity only in standalone mode; in tab mode the key goes to the
        // superclass.
        if(isFullActivity){
	        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	     		finish();
	            bDidHandle = true;
	            break;
	        }
        }
        if (!bDidHandle) {
            bDidHandle = super.onKeyDown(keyCode, event);
        }
        return bDidHandle;
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Removed on every pause, so a later onCreate reads null unless the value is saved again.
		GlobalDataManager.getInstance().removeGlobalValue("SelectedProvider");
		if(isFullActivity){
			MainLoop.getInstance().removeListener(this);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removes any menu items with ids 0 to 100.
		for (int i = 100; i >= 0; i--)
			menu.removeItem(i);
		return true;
	}

	
	public void onRefreshClicked(View view) {
		// Setting the mark to the click time makes the heartbeat wait for a note timestamp later
		// than this click before hiding the dialog and rebuilding.
		lastDisruptionUpdate = System.currentTimeMillis();
		GlobalDataManager.getInstance().refreshNotes();		
		showProgressDialog();
	}

	@Override
	public void onResume() {
		
		super.onResume();
		// Restores the state that matches the current filter; this dereferences disruptionFilter,
		// so createLayout must have run.
		if (disruptionFilter.getText().length() == 0){
			StateManager.getInstance().changeToState(STATE_DISRUPTIONS_ALL);
		} else {
			StateManager.getInstance().changeToState(STATE_DISRUPTIONS_FILTERED);
		}
		if (mainActivity instanceof MdvTabActivity){
			((MdvTabActivity)mainActivity).getActionBarController().clear();
			
			// only add the report button if a community base URL is configured
			if((AppConfig.getInstance()).MobileCommunity_Disruptions_BaseUrl != null) {
				((MdvTabActivity)mainActivity).getActionBarController().addAction(createDisruptionMessage);
			}
			
			((MdvTabActivity)mainActivity).getActionBarController().addAction(disruptionRefresh);
		}		
		// On the first resume before any update, the dialog stays up until a heartbeat or rebuild
		// hides it.
		if (lastDisruptionUpdate == -1 ){
			showProgressDialog();
		}
		// Paired with the removal in onPause, so the heartbeat only runs while the standalone
		// screen is in front.
		if(isFullActivity){
			MainLoop.getInstance().addListener(this);
		}
	}

	// Favorites are stored as "name,motType,provider" entries separated by ';'
	public void onStateToggled(LineStatusView source, boolean isFavorite) {
		
		// isFavorite is the row's state before the toggle: false adds the line to the stored list,
		// true removes it.
		String s = ProfileManager.getInstance().getAppPreference("FavoriteLines");
		if (s == null){
        	s="";
        }
		
		String[] lineNames = s.split(";");
		Line line = source.getLineStatus().getLine();
		
		if (!isFavorite){			
			if (s.length() > 0){
				s+=";";
			}
			// Example: "U4,3,Metro" plus line S1 of motType 1 with no provider gives
			// "U4,3,Metro;S1,1,"; the trailing empty column is dropped by split, so S1 is read
			// back as a two-column entry valid for every provider.
			s+= line.getName() + "," + line.getMotType() + "," + (selectedProvider != null ? selectedProvider.getName() : "");
		} else {
			// Rebuilds the list without any entry whose name equals this line's, whatever its
			// provider: "U4,3;S1,1,Metro" minus U4 becomes "S1,1,Metro;", trimmed below; entries
			// with a single column are dropped too.
			s = "";
			for(int i = 0; i < lineNames.length; i++) {
		    	String[] cols = lineNames[i].split(",");
		    	if(!line.getName().equals(cols[0])){
		    		if (cols.length >= 2)
		    		s += cols[0] + "," + cols[1];
		    		if (cols.length >= 3)
		    		s += "," + cols[2];
		    		if (cols.length >= 2)
		    		s += ";";
		    	}
		   }		
		}
		
		// Removes the separator left after the last kept or appended entry.
		if (s.endsWith(";")){
        	s = s.substring(0, s.length() - 1);
        }
		
		ProfileManager.getInstance().setAppPreference("FavoriteLines", s);
		// Adding a favorite plays the up animation, removing plays the down one; either one's end
		// triggers the rebuild.
		if (!isFavorite){
			source.startAnimation(upAnim);
		} else {
			source.startAnimation(downAnim);
		}
		// The badge is updated immediately, before the animation ends and the list is rebuilt.
		updateDisruptionNotification();
	}

	public void setNumberOfDisruptions(NotificationButton numberOfDisruptions) {
		numberOfDisruptionsNotification = numberOfDisruptions;
	}

	/**
	 * Replaces the list with an error icon and the given text; the progress dialog is hidden
	 * first.
	 */
	protected void showHint(final String text) {
		hideProgressDialog();
		runOnUiThread(new Runnable(){
			public void run(){
			disruptionContent.removeAllViews();
			ImageView iv = new ImageView(mainActivity.getApplicationContext());
			iv.setImageResource(R.drawable.error_notify);
			disruptionContent.addView(iv);
			hintView.setText(text);
			disruptionContent.addView(hintView);		
			disruptionContent.requestLayout();	
			}});		
	}

	protected void showProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Each call makes a new dialog and keeps only the newest in the field, so an
				// earlier dialog is dismissed first.
				if (progressDialog != null)
					progressDialog.dismiss();
				// The dialog is bound to mainActivity, the tab host in tab mode.
				progressDialog = new ProgressDialog(mainActivity);
				progressDialog.setMessage(I18n
						.get("PleaseWait"));
				progressDialog.show();
			}
		});
	}
		
    /**
     * Counts, for each note and then each report, its distinct favorite line names, so a line
     * listed in two notes counts twice. Example: a note concerning U4, U4 and S1 with only U4
     * favorite adds 1. All notes are counted, not just those of the selected provider.
     */
    protected void updateDisruptionNotification(){
    	int num = 0;
    	String s = ProfileManager.getInstance().getAppPreference("FavoriteLines");
    	String[] favoriteLines = new String[0];
        if (s != null && s.length() > 0){
             favoriteLines = s.split(";");
        }
        ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes();          
        ArrayList<String> alreadyCountedLines = new ArrayList<String>();
        for (Note n : notes){
            alreadyCountedLines.clear();
            for (Line line : n.getConcernedLines()){          
                if (!alreadyCountedLines.contains(line.getName())){
                    if (isFavorite(line, favoriteLines)){
                           alreadyCountedLines.add(line.getName());
                            num++;
                    }
                }
            }
        }

        ArrayList<Report> reports = (ArrayList<Report>)GlobalDataManager.getInstance().getGlobalValue("Reports");
        if (null != reports){
               for (Report r : reports){
                     alreadyCountedLines.clear();
                     for (Line line : r.getReferencedLines()){
                           if (!alreadyCountedLines.contains(line.getName())){
                                  if (isFavorite(line, favoriteLines)){
                                         alreadyCountedLines.add(line.getName());
                                         num++;
                                  }
                           }
                     }
               }
        }
        

        if(null != numberOfDisruptionsNotification){
            // The badge stays blank when nothing is counted or the configuration hides the icon.
            if (num > 0 && !AppConfig.getInstance().Disruptions_HideNotificationIcon){
                   numberOfDisruptionsNotification.setNotificationText(num + "");
            }else{
                   numberOfDisruptionsNotification.setNotificationText("");
            }
            // postInvalidate lets this run off the UI thread, as it can from onStateToggled
            // callers.
            numberOfDisruptionsNotification.postInvalidate();
        }
	}


	/**
	 * Does nothing before createLayout has built the adapter; otherwise the whole rebuild runs on
	 * the UI thread.
	 */
	protected void updateNotesFromGlobal() {
		if (lineStatusAdapter != null){
			runOnUiThread(new Runnable() {			
				public void run() {	
					MDVLogger.d("DisruptionScreen2", "Updating notes...");
					ArrayList<Note> notes;
					// Only notes are narrowed to the selected provider; reports come from the
					// global "Reports" list unfiltered.
					if (selectedProvider != null){
						notes = GlobalDataManager.getInstance().getNotes(selectedProvider.getName());
						if (titleText != null) titleText.setText(selectedProvider.getName());
					}  else {
						notes = GlobalDataManager.getInstance().getNotes();
					}
					ArrayList<Report> reports = (ArrayList<Report>) GlobalDataManager.getInstance().getGlobalValue(
					"Reports");
	
					// Puts the list back in case an earlier showHint replaced it, then empties the
					// rows and the map for a full rebuild.
					disruptionContent.removeAllViews();
					disruptionContent.addView(disruptionList);
					lineStatusAdapter.clear();
					lineToNotes.clear();					
					
					// A null notes list is not handled here; getNotes is relied on to return a
					// list.
					if (notes.size() == 0 && (reports == null || reports.size() == 0)) {
						showHint(I18n.get("Error_NoDisruptionsFound"));
					} else {
						hideProgressDialog();
						String s = ProfileManager.getInstance().getAppPreference("FavoriteLines");
						String[] favoriteLines = new String[0];
						if (s != null && s.length() > 0){
							favoriteLines = s.split(";");
						}
						// Stored favorites are seeded only when no filter is typed, creating rows
						// flagged as favorites; rows that get no note or report are dropped below.
						if (filterText.length() == 0 && s != null && s.length() > 0){		
							for (int i = 0; i < favoriteLines.length; i++){
							      String[] cols = favoriteLines[i].split(",");
							      // Two-column entries carry no provider and apply everywhere;
							      // three-column entries only count for the selected provider.
							      // When one has a third column and no provider is selected, the
							      // entry is skipped.
							      // cols[1] must parse as an integer or parseInt throws.
							      if (cols.length == 2 || (cols.length > 2 && selectedProvider != null && cols[2].equals(selectedProvider.getName()))){
								      Line l = new Line();
								      l.setName(cols[0]);
								      l.setMotType(Integer.parseInt(cols[1]));								      
								      addLineStateEntry(l, null, true);
							      }
							}
						}
						// Notes that concern no line are grouped under this "Generic" row, marked
						// with motType -99, and only when the filter is empty.
						Line dummy = new Line();
						dummy.setName(I18n.get("Generic"));
						dummy.setMotType(-99);
						// The same normalisation as noteMatchesCurrentFilter, but here words are
						// matched against line names only, never note headers.
						String filter = filterText.toLowerCase().replace(',', ' ');
						filter = filter.replace(';', ' ');
						filter = filter.replace("  ", " ");
						String[] words = filter.split(" ");
						for (Note n : notes) {
							if (n.getConcernedLines().size() == 0){
								if (filter.length() <= 0){
									addLineStateEntry(dummy, n, false);
								}
							} else {
								for (Line line : n.getConcernedLines()){
									// A note is added to every matching line, so one note can
									// appear in several rows.
									if (matchesFilter(line, words)){
										addLineStateEntry(line, n, isFavorite(line, favoriteLines));
									}
								}
							}							
						}
						if (reports != null){
							for (Report r : reports) {
								for (Line l : r.getReferencedLines()){
									if (matchesFilter(l, words)){
										addLineStateEntryReport(l, r, isFavorite(l, favoriteLines));
									}
								}
							}
						}
	
						// Rows are added in the map's iteration order, which HashMap does not
						// define.
						Iterator<String> iter = lineToNotes.keySet().iterator();
						while (iter.hasNext()) {
							String lineName = iter.next();
							LineStatus ls = lineToNotes.get(lineName);
							if (ls.getNotes().size() > 0 || ls.getReports().size() > 0){
								lineStatusAdapter.add(ls);
							}							
						}
						// Data existed but the filter left no rows, so a different hint is shown.
						if (lineStatusAdapter.getCount() == 0){
							showHint(I18n.get("Error_NoDisruptionsMatchesFilter"));
						}
	
					}
					// Layout is requested on the content, list and root so the swapped children
					// are measured again.
					disruptionContent.requestLayout();
					disruptionList.requestLayout();
					rootView.requestLayout();
					MDVLogger.d("DisruptionScreen2", "Notes updated.");
				}
			});
		}
	}
}
