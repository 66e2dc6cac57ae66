package com.ixvatro.template;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.FavoriteOdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;

import java.util.ArrayList;

/**
 * Navigation input screen showing favorite and last Odvs from the profile as well as Odv suggests.
 */

public class NavigationInput extends Activity implements View.OnClickListener, OdvView.ToggleFavoriteListener, OdvSuggestHelper.OdvSuggestListener {
	public static final String STATE_LAST_ODVS = "Navigation.Input";
	protected static final String STATE_POINT_INPUT = "Navigation.Input.Text";
																							
	private ActionBarController actionBarController;
	private OdvListAdapter odvSuggestListAdapter;
	/**
	 * Created with this activity as listener; match, error and finish callbacks may arrive off the
	 * UI thread, so UI changes inside them go through runOnUiThread.
	 */
	private final OdvSuggestHelper odvSuggest = new OdvSuggestHelper(this);
	/**
	 * Placeholder row shown at the top of the suggest list while a request runs; it is removed by
	 * reference when the first match arrives and is never submitted on the editor action.
	 */
	private FavoriteOdv pleaseWaitOdv;
	private LinearLayout contentList;
	private LinearLayout rootView;
	private TextView hintView;
	private ExtendedEditText destinationInput;
	/**
	 * Focus moves here when switching to last odvs mode, so the input field loses focus and the
	 * keyboard does not reopen on it.
	 */
	private ImageButton dummyView; // Used to hide focus from input field, e.g. in 'last odv mode'
	/**
	 * Holds STATE_POINT_INPUT or STATE_LAST_ODVS once onResume has run; it is null before that, so
	 * the text watcher and suggest callbacks rely on onResume having set it.
	 */
	private String state; 
	
	private TextWatcher destinationTextWatcher;
	private ListView odvList;
	private FavoriteOdvListAdapter profileOdvListAdapter;	
	/**
	 * Reset to false before each request and set by the first match, so errors and the finished
	 * hint are only shown when nothing matched.
	 */
	private boolean odvSuggestFoundMatch;
    
    /**
     * OdvSuggestHelper does it's work asynchronously and will calls onOdvSuggestNewMatch()
     * when new matches are available. We need to prevent throwing a request for each letter
     * that is entered so we use a Handler to perform our request delayed.
     */
    protected Handler odvSuggestHandler = new Handler();
    /**
     * Posted 500 ms after the last keystroke; each new keystroke removes the pending copy, so
     * typing "abc" quickly sends a single request for "abc".
     */
    private final Runnable odvSuggestRunnable = new Runnable() {    
		@Override
		public void run() {
			requestPossibleMatches();
	}};
	private AnimationSet upAnim;
	private AnimationSet downAnim;	

/**
 * Closes the soft keyboard.
 */
	private void closeSoftKeyboard() {
		// Close keyboard and remove focus
		InputMethodManager imm= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the root view's window token, so the keyboard closes no matter which child holds
		// focus.
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		destinationInput.setActionShown(true);
		destinationInput.postInvalidate();
	}
	
	/**
	 * Both sets share one fade, so a toggled row slides 75 px up or down while fading from opaque
	 * to clear over 300 ms, and the list is rebuilt only when the slide ends so the row settles
	 * into its new group.
	 */
	protected void initAnimations(){
		TranslateAnimation up = new TranslateAnimation(0, 0, 0, -75);
		up.setDuration(300);
		up.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				reloadOdvList();
			}
		});
		
		TranslateAnimation down = new TranslateAnimation(0, 0, 0, 75);
		down.setDuration(300);
		down.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {
				reloadOdvList();
			}
		});
		
		AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
		fade.setDuration(300);
		
		// false means each child keeps its own interpolator rather than sharing the set's.
		upAnim = new AnimationSet(false);
		upAnim.addAnimation(up);
		upAnim.addAnimation(fade);
		
		downAnim = new AnimationSet(false);
		downAnim.addAnimation(down);
		downAnim.addAnimation(fade);
	}

/**
 * Triggers the submission of the clicked Odv item.
 */
	@Override
	public void onClick(View v) {
		if (v instanceof OdvView) {
			Odv odv = ((OdvView) v).getOdv();
			submitOdv(odv);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // set ui language
        String language = getResources().getString(R.string.client_language);
        I18n.setLanguage(language);
 
   	 	// Must run before setContentView, otherwise Android throws an exception.
   	 	this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.navigation_input);
		rootView = (LinearLayout)findViewById(R.id.root_view);
		destinationInput = (ExtendedEditText)findViewById(R.id.navigation_destination_input);
		
		// Element to hide focus after inputOdvEntry is closed in 'last odvs mode'
		dummyView = (ImageButton)findViewById(R.id.dummy_view);
		
		contentList = (LinearLayout) findViewById(R.id.content_list);

		setupInput();
		initAnimations();
		// Built once and added or removed from contentList as needed, so removeView is harmless
		// when it is not attached.
		hintView = new TextView(getApplicationContext());
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		hintView.setLayoutParams(params);
		hintView.setTextAppearance(getApplicationContext(), R.style.HintView);
		hintView.setPadding(15, 15, 10, 10);
		
		pleaseWaitOdv = new FavoriteOdv();
		pleaseWaitOdv.setName(I18n.get("LookingForMatches"));
		pleaseWaitOdv.setIcon(ImageHelper.getBitmap(getApplicationContext(), "please_wait_24"));
		
		// prepare dropdown list
		odvList = new ListView(getApplicationContext());
		odvList.setCacheColorHint(Color.TRANSPARENT);
		WindowManager.LayoutParams listParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		odvList.setLayoutParams(listParams);
		odvList.setPadding(10, 10, 10, 10);		
		odvList.setVisibility(View.VISIBLE);		
        odvSuggestListAdapter = new OdvListAdapter(getApplicationContext());
        odvSuggestListAdapter.setViewOnClickListener(this);        
        profileOdvListAdapter = new FavoriteOdvListAdapter(getApplicationContext());
        profileOdvListAdapter.setViewOnClickListener(this);
        profileOdvListAdapter.setToggleFavoriteListener(this);
        
    	// In order to close the Keyboard we add a listener to the odvList
        odvList.setOnTouchListener(new View.OnTouchListener() {     
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               // Only a drag closes the keyboard, so a plain tap still reaches the row's click
               // listener; returning false lets the list scroll as usual.
               if (event.getAction() == MotionEvent.ACTION_MOVE) {
                  closeSoftKeyboard();
               }
               return false;
            }
         }); 
        
        View parent = findViewById(R.id.root_view);
		actionBarController = new ActionBarController(parent, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);
		actionBarController.setDefaultText("");
		
	}
	@Override
	public void onLongPressed(OdvView source) {
		// we don't do anything if an odv is longpressed
	}

	@Override
	public void onOdvSuggestError(String searchString, String errorCode) {
		// A late error after a match has been shown would otherwise wipe the list through
		// showHint.
		if(!odvSuggestFoundMatch) showHint(I18n.get(errorCode));	   
	}

	@Override
	public void onOdvSuggestFinished() {
		// If there are no matches in the departure board input state, show a hint
		if (state.startsWith("DepartureBoard.Input") && !odvSuggestFoundMatch) {
 			showHint(I18n.get("Error_NoOdvsFound"));
			StateManager.getInstance().changeToState(state);
  		}
	}

	@Override
	public void onOdvSuggestNewMatch(String searchString, final Odv odv) {
		odvSuggestFoundMatch = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Removing the placeholder every time is harmless after the first match, since it
				// is then no longer in the adapter.
				odvSuggestListAdapter.remove(pleaseWaitOdv);
				contentList.removeView(hintView);
				odvSuggestListAdapter.add(odv);
		   }
		});		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Overrides the method and does not call it's overridden version.
	 * Any given item is removed; only the first 100 id's are covered.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clears menu ids 0 through 99; returning true still lets the menu open, now empty of
		// those items.
		for (int i=0; i < 100; i++) {
			menu.removeItem(i);
		}
		return true;
	}	
	@Override
	public void onResume() {
		super.onResume();
		
		// clear action bar
		actionBarController.clear();
		// Default input mode is the last odvs display mode
		switchToLastOdvsDisplayMode();
	}
	@Override
	public void onStateToggled(OdvView source, boolean isFavorite) {
		
		// Only FavoriteOdv rows can be pinned or unpinned; all other rows are ignored.
		if (source != null && source.getOdv() != null && source.getOdv() instanceof FavoriteOdv) {
			FavoriteOdv odv = (FavoriteOdv)source.getOdv();
			 // isFavorite is the state before the toggle: true unpins the row and animates it
			 // down, false pins it and animates it up.
			 if (isFavorite) {
				ProfileManager.getInstance().removeFavoriteOdv(odv);
				odv.setPinned(false);
				source.startAnimation(downAnim);
			} else {
				ProfileManager.getInstance().updateFavoriteOdv(odv, odv.getFullName());
				odv.setPinned(true);
				source.startAnimation(upAnim);
			} 
		}		
	}

/**
 * Reads favorites and last Odvs from ProfileManager and populates the odvList.
 * Calls reloadOdvList(ArrayList<FavoriteOdv> pinnedOdvs, ArrayList<Odv> lastOdvs).
 */
	protected void reloadOdvList() {
		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getApplicationContext()).getLastOdvs();
		ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getApplicationContext()).getFavoriteOdvs();
		reloadOdvList(pinnedOdvs, lastOdvs);
	}
	

	
/**
 * Concatenates the pinned favorites and the last Odvs that are no favorites to one list.
 * @param pinnedOdvs
 * @param lastOdvs
 */
	protected void reloadOdvList(ArrayList<FavoriteOdv> pinnedOdvs, ArrayList<Odv> lastOdvs) {

		profileOdvListAdapter.clear();

		for (FavoriteOdv odv : pinnedOdvs) {
			// Copies are added so that setting the pinned flag does not change the objects held by
			// ProfileManager.
			FavoriteOdv fav = new FavoriteOdv(odv);
			fav.setPinned(true);
			profileOdvListAdapter.add(fav);
		}
		for (Odv odv : lastOdvs) {
			// Skips last odvs that are already favorites, so no stop appears twice in the list.
			if (!ProfileManager.getInstance().isFavoriteOdv(odv)) {
				profileOdvListAdapter.add(new FavoriteOdv(odv));
			}
		}
		odvList.requestLayout();
		contentList.requestLayout();
	}
	
    /**
     * This method is called via delay handler in OdvSuggest request process.
     * It shows the 'please wait' entry and triggers a possible match request.
     */	

    public void requestPossibleMatches() {
    	// The adapter is changed on the calling thread, which is the UI thread because the Handler
    	// was created there.
    	odvSuggestListAdapter.clear();
    	odvSuggestListAdapter.add(pleaseWaitOdv);

    	
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			// Remove hint in order to show the list
				contentList.removeView(hintView);
				contentList.requestLayout();
			}
		});		

		// The text is read when the delayed request runs, not when it was posted, so the search
		// uses the latest input.
		String searchText = destinationInput.getText().toString();

   		odvSuggestFoundMatch = false;
   		odvSuggest.requestMatches(searchText);  
    }
    
/**
 * Sets up the touch, text change and editor action listeners of the destination input.
 */
	protected void setupInput() {
		// Removes the previous watcher first so that calling setupInput more than once never fires
		// two watchers per change.
		destinationInput.removeTextChangedListener(destinationTextWatcher);
        

        destinationInput.setOnTouchListener(new View.OnTouchListener() {     
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               if (event.getAction() == MotionEvent.ACTION_DOWN) {
            	   /*
            	    * Odv suggest has to delivers first results.
            	    */
            	   if (!destinationInput.beforeTouchEvent(event)) {
            		   odvSuggest.prepareForSearch();
                    }
               }
               // Returning false keeps the EditText's own handling of the touch, such as cursor
               // placement and opening the keyboard.
               return false;
            }
         }); 
        
        destinationTextWatcher = new TextWatcher() {
        	@Override
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	}
        	@Override
        	public void onTextChanged(CharSequence s, int start, int before, int count) {
        	} 
        	
        	@Override
        	public void afterTextChanged(Editable s) {

        		// When the text is changed we must remove possible requests in the queue in order
        		// not to delay the reaction appearance on screen.
        		odvSuggestHandler.removeCallbacks(odvSuggestRunnable);
        		
        		// If there is any input, we switch to 'input suggestion list mode'
        		if (!STATE_POINT_INPUT.equals(state) && destinationInput.getText().length() > 0) {
        			switchToInputSuggestionListMode();
        		}
        		
        		if (STATE_POINT_INPUT.equals(state) && destinationInput.getText().length() > 0) {
        			odvSuggestHandler.postDelayed(odvSuggestRunnable, 500);
        		} else  if (destinationInput.getText().length() <= 0) {
        		
						// If no input was entered, go to last odvs display mode
                        GlobalDataManager.getInstance().removeGlobalValue("Origin");
                        
						// 2 is Configuration.ORIENTATION_LANDSCAPE; in landscape an empty field
						// keeps the suggest list and skips the reload.
						if (getResources().getConfiguration().orientation != 2) {
							switchToLastOdvsDisplayMode();
						}
                        
						// Focus returns to the field because switchToLastOdvsDisplayMode moved it
						// to dummyView.
						destinationInput.requestFocus();
        		}
        	
        		if (STATE_POINT_INPUT.equals(state)) {
        	   		if(destinationInput.getText().length() == 0) {
        	   		}
        		}
        	}
        };
        
        destinationInput.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// If list is not empty, ad no 'please wait odv' is inside, the top odv list entry is submitted
				if (odvSuggestListAdapter.getCount() > 0 && state.equals(STATE_POINT_INPUT)){	
					// Enter submits the top suggestion, but does nothing while only the
					// placeholder is shown.
					Odv odv = odvSuggestListAdapter.getItem(0);
					if (odv != pleaseWaitOdv)
					submitOdv(odv);
				} 
				
				/*
				 * otherwise switch to last odvs mode
				 */
				else { switchToLastOdvsDisplayMode();}
				

				// Always consumes the editor action, so the keyboard's default handling never
				// runs.
				return true;
			}
        });
        
        destinationInput.addTextChangedListener(destinationTextWatcher);
	}

/**
 * Shows the passed hint according to the OdvSuggest error.
 * @param text
 */
	protected void showHint(final String text) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Replaces the whole content, suggest list included, with an error icon followed
				// by the text.
				contentList.removeAllViews();
				ImageView iv = new ImageView(getApplicationContext());
				iv.setImageResource(R.drawable.error_notify);
				contentList.addView(iv);
				   hintView.setText(text);
				   contentList.addView(hintView);
				   contentList.requestLayout();
		   }
		});			

	}
	
/**
 * Triggers the submission of the passed Odv (e.g. a start or a destination).
 * @param odv 
 */
	protected void submitOdv(Odv odv) {
		// The destination is handed over through the global store under "Destination"; this screen
		// does not navigate anywhere itself.
		GlobalDataManager.getInstance().saveGlobalValue("Destination", odv);
		odv.hasValidCoordinates();
	}

	/**
	 * Switches to a mode where only the line for inputOdvEntry is shown at the top of the screen.
	 */
	protected void switchToInputSuggestionListMode() {
		contentList.removeAllViews();
		contentList.addView(odvList);		
		odvList.setVisibility(View.VISIBLE);		
		// point input mode is always associated with ODV suggests.
		odvList.setAdapter(odvSuggestListAdapter);
		
		state = STATE_POINT_INPUT;
		StateManager.getInstance().changeToState(state);
	}

/**
 * Switches to a mode where only the default odvList is shown.
 */
	protected void switchToLastOdvsDisplayMode() {		
		
		// The adapter is set before the reload so the rebuilt rows appear in the visible list.
		odvList.setAdapter(profileOdvListAdapter);
		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getApplicationContext()).getLastOdvs();
		ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getApplicationContext()).getFavoriteOdvs();
		reloadOdvList(pinnedOdvs, lastOdvs);
		contentList.removeAllViews();
		contentList.addView(odvList);
		// requestFocusFromTouch moves focus even in touch mode, where a plain requestFocus on a
		// button may do nothing.
		dummyView.requestFocusFromTouch();
		state = STATE_LAST_ODVS;
		StateManager.getInstance().changeToState(state);
	}
}
