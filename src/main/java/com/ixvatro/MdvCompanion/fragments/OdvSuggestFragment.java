/*
 * Lets the user choose a location (Odv) as a trip origin, destination or via point. The user can
 * type a search or pick from pinned favorites and recently used locations. One ListView swaps
 * between a suggestion adapter (input mode) and a favorites/history adapter (history mode), and
 * each mode change is reported to StateManager. Typed text is debounced for 500 ms through a
 * Handler before OdvSuggestHelper is queried, and its match, error and finish callbacks update the
 * suggestion list on the UI thread. A chosen Odv is stored in GlobalDataManager under a key picked
 * by usage, then the fragment closes with a back press, while via input also offers a configurable
 * dwell time.
 */
package com.ixvatro.MdvCompanion.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvatro.MdvCompanion.Companion3SidebarActivity;
import com.ixvatro.MdvCompanion.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.ExtendedEditText;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.FavoriteOdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvListAdapter;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.offline.odvSuggest.OdvSuggestListener;

import java.util.ArrayList;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Receives search results from both suggest-listener interfaces, handles clicks on every row view
 * of both adapters, and handles favorite toggles coming from rows.
 */
public class OdvSuggestFragment extends MdvFragment implements OdvSuggestHelper.OdvSuggestListener, OdvSuggestListener,
		View.OnClickListener, OdvView.ToggleFavoriteListener {

	/**
	 * Callbacks to the owner of this fragment, set through setListener; every call site checks for
	 * null first.
	 */
	public interface OdvSuggestSelectedListener {
		void onOdvSuggestClosedWithoutResult();

		void onOdvSuggestDwellTimeChanged(int dwellTime);

		void onOdvSuggestSelection(Odv selection, String usage);
	};

	/**
	 * onPrepareOptionsMenu clears ids 100 down to 0, which includes this id, so the item is added
	 * again on each prepare instead of piling up.
	 */
	private static final int MENU_ACTION = 10;

	/**
	 * The state field always holds one of these three strings. The text watcher and editor action
	 * compare against STATE_POINT_INPUT exactly, while onOdvSuggestFinished uses startsWith.
	 */
	protected static final String STATE_ODV_INPUT_NO_MATCHES = "OdvSuggest.Error";
	private static final String STATE_ODV_HISTORY = "OdvSuggest.History";
	protected static final String STATE_POINT_INPUT = "OdvSuggest.Input";
	
	protected Handler odvSuggestHandler;
	/**
	 * A single Runnable instance is kept so removeCallbacks can cancel a pending debounced search
	 * before a new one is posted.
	 */
	private final Runnable odvSuggestRunnable = new Runnable() {
		public void run() {
			requestPossibleMatches();
		}
	};

	private ExtendedEditText odvInput;

	private TextWatcher odvTextWatcher;
	private OdvSuggestSelectedListener listener = null;
	private String usage;

	private ListView odvList;
	protected String state;

	/**
	 * Reset to false at the start of each request and set true on the first match; the error row
	 * and the no-matches hint only appear while it is still false.
	 */
	private boolean odvSuggestFoundMatch;

	private final OdvSuggestHelper odvSuggest;
	private ImageButton additionalActionsView;
	private FavoriteOdvListAdapter profileOdvListAdapter;
	private OdvListAdapter odvSuggestListAdapter;
	/**
	 * Placeholder rows shown in the suggestion list; clicks and the editor action compare rows
	 * against them by identity so they can never be submitted.
	 */
	private FavoriteOdv pleaseWaitOdv;
	private Odv errorOdv;
	private LinearLayout rootView;
	private AnimationSet upAnim;
	private AnimationSet downAnim;
	/**
	 * refreshHeader puts this location's full name into the input, except when it is null or the
	 * current position.
	 */
	private Odv preselectedOdv;
	/**
	 * When non-null, a menu item with actionIconRes is shown. Selecting it stores a marker under
	 * OdvSuggestCurrentLocationSelected and goes back.
	 */
	private Runnable action;
	private int actionIconRes;

	private boolean isViaInput = false;
	/**
	 * Dwell time in minutes, kept in sync by the spinner, the picker dialog and setDwellTime.
	 */
	protected int dwellTime = 0;
	private LinearLayout dwellTimeBlock;
	private TextView dwellTimeLabel;
	private Spinner dwellTimeSpinner;
	private TextView dwellTimeText;
	/**
	 * Boxed copy of the configured dwell times in configuration order, so a spinner position is
	 * also an index into the config array.
	 */
	private ArrayList<Integer> dwellTimes;

	/**
	 * Both constructors build the suggest helper with this fragment as its listener and load the
	 * dwell times; this one also takes the controller.
	 */
	public OdvSuggestFragment(AppFragmentController appFragmentController, String usage) {
		super(appFragmentController);
		odvSuggest = new OdvSuggestHelper(this);
		odvSuggestHandler = new Handler();
		preselectedOdv = null;
		action = null;
		sectionTag = "odvSuggest";
		this.usage = usage;
		init();
	}

	/**
	 * No controller is passed here; onCreateView falls back to the activity's static controller
	 * when none is set.
	 */
	public OdvSuggestFragment(String usage) {
		odvSuggestHandler = new Handler();
		odvSuggest = new OdvSuggestHelper(this);
		preselectedOdv = null;
		action = null;
		sectionTag = "odvSuggest";
		this.usage = usage;
		init();
	}

	@Override
	public void closeSoftKeyboard() {
		// Any exception is swallowed, for example when the fragment is detached and getActivity()
		// is null or the view is not created yet.
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		} catch (Exception e) {
			// suppress error
		}
	}

	public Runnable getAction() {
		return action;
	}

	public int getDwellTime() {
		return dwellTime;
	}

	protected ArrayList<Integer> getDwellTimeArray() {
		return dwellTimes;
	}

	public OdvSuggestSelectedListener getListener() {
		return listener;
	}

	public Odv getPreselectedOdv() {
		return preselectedOdv;
	}

	public String getUsage() {
		return usage;
	}

	/**
	 * Converts the configured int array into boxed values for the spinner's ArrayAdapter, keeping
	 * the order.
	 */
	private void init() {
		dwellTimes = new ArrayList<Integer>();
		int[] dwellTimeValues = AppConfig.getInstance().TripCalculation_ViaDwellTimes;
		for (int i : dwellTimeValues) {
			Integer time = Integer.valueOf(i);
			dwellTimes.add(time);
		}
	}

	/**
	 * Builds the two row animations used when a favorite is toggled: a 75 px slide up or down
	 * combined with a fade, both lasting 300 ms. The slide's end listener reloads the list, so the
	 * row reappears in its new place once it has faded. The same fade instance is added to both
	 * sets.
	 */
	protected void initAnimations() {
		Animation up = new TranslateAnimation(0, 0, 0, -75);
		up.setDuration(300);
		up.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				reloadOdvList();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		Animation down = new TranslateAnimation(0, 0, 0, 75);
		down.setDuration(300);
		down.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				reloadOdvList();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		Animation fade = new AlphaAnimation(1, 0);
		fade.setDuration(300);

		upAnim = new AnimationSet(false);
		upAnim.addAnimation(up);
		upAnim.addAnimation(fade);

		downAnim = new AnimationSet(false);
		downAnim.addAnimation(down);
		downAnim.addAnimation(fade);
	}

	public boolean isViaInput() {
		return isViaInput;
	}

	public void onClick(View v) {
		if (v instanceof OdvView) {
			Odv odv = ((OdvView) v).getOdv();
			// The please-wait and error placeholders are display-only and are ignored here.
			if (odv != pleaseWaitOdv && odv != errorOdv) {
				submitOdv(odv);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show the Up button in the action bar.
		getSherlockActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSherlockActivity().getSupportActionBar().setHomeButtonEnabled(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment built without a controller gets the activity's shared one before any view
		// work needs it.
		if (getAppFragmentController() == null) {
			setAppFragmentController(Companion3SidebarActivity.appFragmentController);
		}
		rootView = (LinearLayout) inflater.inflate(R.layout.fragment_odv_suggest, null, false);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setPadding(5, 5, 5, 5);

		if (AppConfig.getInstance().OdvSuggest_UseContacts) {
			useContactCheck(odvSuggest);
		}

		View dateTimeBarStub = rootView.findViewById(R.id.date_time_bar_stub);
		if (dateTimeBarStub != null) {
			dateTimeBarStub.setVisibility(View.VISIBLE);
		}

		odvList = (ListView) rootView.findViewById(R.id.odv_list);
		// A transparent cache color hint keeps the list background from being drawn opaque while
		// scrolling.
		odvList.setCacheColorHint(0);

		// Touching the list hides the keyboard. Returning false lets the list still scroll and
		// deliver clicks.
		odvList.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				closeSoftKeyboard();
				return false;
			}
		});

		odvSuggestListAdapter = new OdvListAdapter(getActivity().getApplicationContext());
		odvSuggestListAdapter.setViewOnClickListener(this);

		profileOdvListAdapter = new FavoriteOdvListAdapter(getActivity().getApplicationContext());
		profileOdvListAdapter.setViewOnClickListener(this);
		profileOdvListAdapter.setToggleFavoriteListener(this);

		dwellTimeBlock = (LinearLayout) rootView.findViewById(R.id.dwell_time_block);

		dwellTimeLabel = (TextView) rootView.findViewById(R.id.dwell_time_label);
		dwellTimeLabel.setText(I18n.get("Via.DwellTime"));

		// getIdentifier returns 0 when the layout has no such id, so the spinner and the tappable
		// text are each optional and only set up when present.
		int dwellTimeSpinnerId = getActivity().getResources().getIdentifier("dwell_time_spinner", "id",
				getActivity().getPackageName());
		if (dwellTimeSpinnerId > 0) {
			dwellTimeSpinner = (Spinner) rootView.findViewById(dwellTimeSpinnerId);
			ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getActivity(), android.R.layout.simple_spinner_item,
					dwellTimes);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			dwellTimeSpinner.setAdapter(adapter);
			dwellTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					// pos indexes dwellTimes directly because the adapter is backed by that same
					// list.
					dwellTime = dwellTimes.get(pos);
					if (listener != null) {
						listener.onOdvSuggestDwellTimeChanged(dwellTime);
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
					// do nothing
				}
			});
			// Selects the spinner entry equal to the current dwellTime, or the first entry when
			// none matches.
			setDwellTime(dwellTime);
		}

		dwellTimeSpinnerId = getActivity().getResources().getIdentifier("dwell_time_text", "id", getActivity().getPackageName());
		if (dwellTimeSpinnerId > 0) {
			dwellTimeText = (TextView) rootView.findViewById(dwellTimeSpinnerId);
			dwellTimeText.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					showDwellTimeSelectionDialog();
				}
			});
			dwellTimeText.setText(dwellTime + " Min");
		}

		setUpHeader();
		initAnimations();

		// The placeholder rows are created after setUpHeader, but no search can run before
		// onResume, so they exist before any result arrives.
		pleaseWaitOdv = new FavoriteOdv();
		pleaseWaitOdv.setName(I18n.get("LookingForMatches"));
		pleaseWaitOdv.setIcon(ImageHelper.getBitmap(getActivity().getApplicationContext(), "please_wait_24"));

		errorOdv = new Odv();
		errorOdv.setName("");
		errorOdv.setIcon(ImageHelper.getBitmap(getActivity().getApplicationContext(), "error_notify_small"));

		return rootView;
	}

	/**
	 * Offers Rename and Delete for favorite rows and only Delete for other rows; labels and
	 * command strings are kept as parallel lists. Delete removes the location from favorites if it
	 * is pinned and from the history, then rebuilds the list.
	 */
	public void onLongPressed(OdvView source) {
		final Odv odv = source.getOdv();

		ArrayList<String> itemLabels = new ArrayList<String>();
		ArrayList<String> commands = new ArrayList<String>();

		String title = odv.getFullName();
		if (odv instanceof FavoriteOdv) {
			itemLabels.add(I18n.get("Rename"));
			commands.add("RenameOdv");
			title = ((FavoriteOdv) odv).getLabel();
		}

		itemLabels.add(I18n.get("Delete"));
		commands.add("DeleteOdv");

		showDialogChoice(title, itemLabels, commands, new MdvTabActivity.DialogResponseListener() {

			public void onCancel() {
			}

			public void onItemSelected(String chosenCommand) {
				if (chosenCommand.equals("DeleteOdv")) {
					if (ProfileManager.getInstance().isFavoriteOdv(odv)) {
						ProfileManager.getInstance().removeFavoriteOdv(odv);
					}

					ProfileManager.getInstance().removeLastOdv(odv);

					reloadOdvList();

				} else if (chosenCommand.equals("RenameOdv")) {
					showRenameDialog((FavoriteOdv) odv);
				}
			}
		});

	}

	/**
	 * The error is shown only when no match has arrived for the current request. The adapter is
	 * changed inside runOnUiThread so the list is only touched on the UI thread.
	 */
	public void onOdvSuggestError(String searchString, String errorMessage) {
		if (!odvSuggestFoundMatch) {
			errorOdv.setPlaceName(I18n.get(errorMessage));
			getActivity().runOnUiThread(new Runnable() {

				public void run() {
					OdvSuggestFragment.this.odvSuggestListAdapter.clear();
					OdvSuggestFragment.this.odvSuggestListAdapter.add(errorOdv);
					OdvSuggestFragment.this.odvList.requestLayout();
				}
			});
		}
	}

	/**
	 * A search that ends in input mode with no match shows a hint. Via showHint, this also moves
	 * the state to no-matches.
	 */
	public void onOdvSuggestFinished() {
		if (state.startsWith(STATE_POINT_INPUT) && !odvSuggestFoundMatch) {
			showHint(I18n.get("Error_NoOdvsFound"));
		}
	}

	/**
	 * The flag is set at once so a later error callback for this search is ignored. Each match
	 * clears both placeholders and appends the location.
	 */
	public void onOdvSuggestNewMatch(String searchString, final Odv odv) {
		odvSuggestFoundMatch = true;
		getActivity().runOnUiThread(new Runnable() {

			public void run() {
				odvSuggestListAdapter.remove(pleaseWaitOdv);
				odvSuggestListAdapter.remove(errorOdv);
				odvSuggestListAdapter.add(odv);
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Home closes the picker without a result; the action item stores a marker instead of a
		// location and returns.
		if (item.getItemId() == android.R.id.home) {
			if (listener != null) {
				listener.onOdvSuggestClosedWithoutResult();
			}
		} else if (item.getItemId() == MENU_ACTION) {
			GlobalDataManager.getInstance().saveGlobalValue("OdvSuggestCurrentLocationSelected", new Object());
			getActivity().onBackPressed();
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onPause() {
		// Cancels a pending debounced search and aborts a running one, so no results arrive while
		// the fragment is not visible.
		odvSuggestHandler.removeCallbacks(odvSuggestRunnable);
		odvSuggest.abort();
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// clear menu
		for (int i = 100; i >= 0; i--) {
			menu.removeItem(i);
		}

		if (action != null) {
			MenuItem actionItem = menu.add(Menu.FIRST, MENU_ACTION, 0, null);
			actionItem.setIcon(actionIconRes).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Entering input mode first requests focus and the keyboard; history mode then sets the
		// final state and list, and focus ends in the input field.
		switchToInputSuggestionListMode();
		switchToLastOdvsDisplayMode();
		odvInput.requestFocus();
	}

	/**
	 * isFavorite is the row's state before the toggle: true unpins, removing the favorite and
	 * sliding down, and false pins with an empty label, sliding up. Only FavoriteOdv rows react,
	 * and the list is rebuilt when the slide ends.
	 */
	public void onStateToggled(OdvView source, boolean isFavorite) {
		if (source != null && source.getOdv() != null && source.getOdv() instanceof FavoriteOdv) {
			FavoriteOdv odv = (FavoriteOdv) source.getOdv();

			if (isFavorite) {
				ProfileManager.getInstance().removeFavoriteOdv(odv);
				odv.setPinned(false);
				source.startAnimation(downAnim);

			} else {
				ProfileManager.getInstance().updateFavoriteOdv(odv, "");
				odv.setPinned(true);
				source.startAnimation(upAnim);
			}
		}
	}

	protected void refreshHeader() {
		// The watcher is removed while the text is set in code so that setting it neither starts a
		// search nor switches modes.
		odvInput.removeTextChangedListener(odvTextWatcher);

		Odv origin = preselectedOdv;
		if (origin == null || origin.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			odvInput.setText("");
		} else {
			odvInput.setText(origin.getFullName());
		}

		odvInput.addTextChangedListener(odvTextWatcher);
	}

	protected void reloadOdvList() {
		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
		ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteOdvs();
		reloadOdvList(pinnedOdvs, lastOdvs);

	}

	/**
	 * Lists pinned favorites first as pinned copies, then recent locations that are not already
	 * favorites, so none appears twice. For via input with stops-only config, non-stop entries are
	 * skipped in both loops. Example: pinned [A stop], recent [A, B address], via with restriction
	 * shows only A.
	 */
	protected void reloadOdvList(ArrayList<FavoriteOdv> pinnedOdvs, ArrayList<Odv> lastOdvs) {
		profileOdvListAdapter.clear();

		for (FavoriteOdv odv : pinnedOdvs) {
			FavoriteOdv fav = new FavoriteOdv(odv);
			fav.setPinned(true);
			boolean nonStopsRestricted = !odv.getType().equals(Odv.TYPE_ODV_STOP)
					&& AppConfig.getInstance().TripCalculation_ViaRestrictedToStops;
			if (nonStopsRestricted && isViaInput) {
				continue;
			}
			profileOdvListAdapter.add(fav);
		}

		for (Odv odv : lastOdvs) {
			boolean isPinned = ProfileManager.getInstance().isFavoriteOdv(odv);
			boolean isNonStop = !odv.getType().equals(Odv.TYPE_ODV_STOP);
			boolean nonStopsRestricted = AppConfig.getInstance().TripCalculation_ViaRestrictedToStops;
			if (!isPinned && !(isNonStop && nonStopsRestricted && isViaInput)) {
				profileOdvListAdapter.add(new FavoriteOdv(odv));				
			}			
		}
	}

	public void requestPossibleMatches() {

		// The please-wait row stays until the first match or error replaces it.
		odvSuggestListAdapter.clear();
		odvSuggestListAdapter.add(pleaseWaitOdv);
		String searchText = odvInput.getText().toString();
		odvSuggestFoundMatch = false;
		// Via input limited by config to stops uses the stop-only search; every other case
		// searches all location types.
		if (isViaInput && AppConfig.getInstance().TripCalculation_ViaRestrictedToStops) {
			odvSuggest.requestOnlyStopMatches(searchText);
		} else {
			odvSuggest.requestMatches(searchText);
		}
	}

	public void setAction(int icon, Runnable action) {
		this.actionIconRes = icon;
		this.action = action;
	}

	/**
	 * Stores the value, then either selects the matching spinner entry (or entry 0 when none
	 * matches) and returns, or updates the text view and notifies the listener. With a spinner
	 * present the text and listener branch is skipped, because the spinner's own selection
	 * listener reports changes.
	 */
	public void setDwellTime(int dwellTime) {
		this.dwellTime = dwellTime;

		if (dwellTimeSpinner != null) {
			for (int i = 0; i < dwellTimes.size(); i++) {
				if (dwellTimes.get(i).intValue() == dwellTime) {
					dwellTimeSpinner.setSelection(i);
					return;
				}
			}
			dwellTimeSpinner.setSelection(0);
		}

		if (dwellTimeText != null) {
			dwellTimeText.setText(dwellTime + " " + I18n.get("Duration.Minutes"));
			if (listener != null) {
				listener.onOdvSuggestDwellTimeChanged(this.dwellTime);
			}
		}
	}

	public void setIsViaInput(boolean isViaInput) {
		this.isViaInput = isViaInput;
	}

	public void setListener(OdvSuggestSelectedListener listener) {
		this.listener = listener;
	}

	public void setPreselectedOdv(Odv preselectedOdv) {
		this.preselectedOdv = preselectedOdv;
	}

	/**
	 * Finds the input, wires its touch, text and editor-action handling, then fills it through
	 * refreshHeader, which also attaches the text watcher.
	 */
	protected void setUpHeader() {

		odvInput = (ExtendedEditText) rootView.findViewById(R.id.odv_text_input);

		odvInput.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					// Outside input mode, a touch that beforeTouchEvent does not consume rebuilds
					// the history list and lets the helper prepare for a new search.
					if (!odvInput.beforeTouchEvent(event)) {
						if (!state.equals(STATE_POINT_INPUT)) {
							reloadOdvList();
							odvSuggest.prepareForSearch();
						}
					}

				}
				return false;
			}
		});

		odvTextWatcher = new TextWatcher() {

			public void afterTextChanged(Editable s) {

				// Any pending search is cancelled first, so only the last change within 500 ms
				// triggers a request. Typing "Ber" quickly sends a single request for "Ber".
				odvSuggestHandler.removeCallbacks(odvSuggestRunnable);

				// Non-empty text leaves history mode; that sets the state to input, so the next
				// check also schedules the search.
				if (!state.equals(STATE_POINT_INPUT) && odvInput.getText().length() > 0) {
					switchToInputSuggestionListMode();
				}

				if (state.equals(STATE_POINT_INPUT) && odvInput.getText().length() > 0) {

					odvSuggestHandler.postDelayed(odvSuggestRunnable, 500);
				} else if (odvInput.getText().length() <= 0) {
					if (getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
						switchToLastOdvsDisplayMode();
					}
					odvInput.requestFocus();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		odvInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			// Enter submits the first suggestion when in input mode and it is not a placeholder;
			// otherwise the picker is closed without a result. Returning true consumes the action.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// send selection to activity
				if (odvSuggestListAdapter.getCount() > 0 && state.equals(STATE_POINT_INPUT)) {
					Odv odv = odvSuggestListAdapter.getItem(0);
					if (odv != pleaseWaitOdv && odv != errorOdv) {
						submitOdv(odv);
					}
				} else if (listener != null) {
					listener.onOdvSuggestClosedWithoutResult();
				}

				return true;
			}
		});

		additionalActionsView = (ImageButton) rootView.findViewById(R.id.additional_actions_button);

		refreshHeader();
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	/**
	 * Shows the configured dwell times as formatted durations (minutes times 60000 ms) in a
	 * NumberPicker whose values are indexes. The preselected index is the entry equal to
	 * dwellTime, or 0 when none matches; for example, config [0, 15, 30] with dwellTime 15
	 * preselects index 1.
	 */
	protected void showDwellTimeSelectionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		builder.setTitle(I18n.get("Via.DwellTime"));

		String[] displayedValues = new String[AppConfig.getInstance().TripCalculation_ViaDwellTimes.length];
		int selectedIndex = 0;

		for (int i = 0; i < AppConfig.getInstance().TripCalculation_ViaDwellTimes.length; i++) {
			displayedValues[i] = DateTimeHelper.getDurationString(AppConfig.getInstance().TripCalculation_ViaDwellTimes[i] * 60 * 1000,
					false);
			if (AppConfig.getInstance().TripCalculation_ViaDwellTimes[i] == dwellTime) {
				selectedIndex = i;
			}
		}

		View root = inflater.inflate(R.layout.dialog_dwell_time_picker, null);

		final NumberPicker numberPicker = (NumberPicker) root.findViewById(R.id.number_picker);
		numberPicker.setMinValue(0);
		numberPicker.setMaxValue(displayedValues.length - 1);
		numberPicker.setDisplayedValues(displayedValues);
		numberPicker.setValue(selectedIndex);

		builder.setView(root);

		TextView label = (TextView) root.findViewById(R.id.minutes_label);
		label.setText(I18n.get("Duration.Minutes"));

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				// The picker value is an index into TripCalculation_ViaDwellTimes, the minutes
				// shown in the list.
				int dwellTime = AppConfig.getInstance().TripCalculation_ViaDwellTimes[numberPicker.getValue()];
				setDwellTime(dwellTime);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	protected void showHint(final String text) {
		// Reuses the error row to show the text and switches to the no-matches state, so the next
		// text change re-enters input mode.
		errorOdv.setPlaceName(text);
		getActivity().runOnUiThread(new Runnable() {

			public void run() {
				OdvSuggestFragment.this.odvSuggestListAdapter.clear();
				OdvSuggestFragment.this.odvSuggestListAdapter.add(errorOdv);
				OdvSuggestFragment.this.odvList.requestLayout();
				state = STATE_ODV_INPUT_NO_MATCHES;
				StateManager.getInstance().changeToState(state);
			}
		});
	}

	protected void showRenameDialog(final FavoriteOdv odv) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(I18n.get("Rename"));

		final EditText edit = new EditText(getActivity());
		edit.setSingleLine();
		edit.setText(odv.getLabel());
		edit.setSelection(edit.getText().length());
		builder.setView(edit);

		builder.setPositiveButton(I18n.get("Ok"), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The trimmed text becomes the favorite's label; the list is rebuilt to show it,
				// and the dialog's keyboard is hidden.
				String newLabel = edit.getText().toString().trim();
				ProfileManager.getInstance().updateFavoriteOdv(odv, newLabel);

				reloadOdvList();

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void submitOdv(Odv odv) {
		// Current position is never added to the recent locations list.
		if (!odv.getType().equals(Odv.TYPE_ODV_CURRENT_POSITION)) {
			ProfileManager.getInstance(getActivity()).updateLastOdv(odv);
		}

		// usage is matched case-insensitively; any other usage stores nothing, but the fragment
		// still closes.
		if ("origin".equalsIgnoreCase(usage)) {
			GlobalDataManager.getInstance().saveGlobalValue("OdvSuggestOrigin", odv);
		} else if ("destination".equalsIgnoreCase(usage)) {
			GlobalDataManager.getInstance().saveGlobalValue("OdvSuggestDestination", odv);
		} else if ("via".equalsIgnoreCase(usage)) {
			GlobalDataManager.getInstance().saveGlobalValue("OdvSuggestVia", odv);
		}
		getActivity().onBackPressed();
	}

	protected void switchToInputSuggestionListMode() {
		// The dwell-time block only belongs to history mode and is hidden while searching.
		dwellTimeBlock.setVisibility(View.GONE);

		odvInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(odvInput, InputMethodManager.SHOW_IMPLICIT);

		odvList.setAdapter(odvSuggestListAdapter);
		state = STATE_POINT_INPUT;
		StateManager.getInstance().changeToState(state);
	}

	protected void switchToLastOdvsDisplayMode() {
		state = STATE_ODV_HISTORY;
		StateManager.getInstance().changeToState(state);

		if (isViaInput) {
			dwellTimeBlock.setVisibility(View.VISIBLE);
		} else {
			dwellTimeBlock.setVisibility(View.GONE);
		}

		odvList.setAdapter(profileOdvListAdapter);
		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
		ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteOdvs();

		// With no favorites and no history a hint row is shown instead. Since showHint changes the
		// state to no-matches, the history state does not stay in that case.
		if (lastOdvs.size() + pinnedOdvs.size() == 0) {
			showHint(I18n.get("Hint_EmptyLastOdvsList"));
		} else {
			reloadOdvList(pinnedOdvs, lastOdvs);

			rootView.requestLayout();
		}

		// Moves focus off the input to the actions button.
		additionalActionsView.requestFocusFromTouch();
	}

}
