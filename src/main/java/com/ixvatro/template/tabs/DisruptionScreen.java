/*
 * Shows a tab listing the disruption notes held by GlobalDataManager, sorted by header and
 * narrowed by a free-text filter typed into an inflated header bar. onCreateAsTab builds the views
 * and animation, and onResume attaches them and restores the saved filter. Both the filter's
 * TextWatcher and the heartbeat lead to updateNotesFromGlobal, which rebuilds the adapter on the
 * UI thread through addOrdered and noteMatchesCurrentFilter. The refresh button and onHeartbeat
 * share lastDisruptionUpdate: a click stamps the current time and shows a spinner, and the first
 * heartbeat that sees a global note timestamp at or after that stamp hides the spinner, redraws
 * the list and updates the count badge.
 */
package com.ixvatro.template.tabs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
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
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.content.MdvTabActivity;
import com.ixvatro.efa.http.addInfo.AddInfoRequest;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.disruption.DisruptionListAdapter;

import java.util.ArrayList;

public class DisruptionScreen extends TabableActivity implements MainLoop.HeartbeatListener {

    /**
     * State names passed to StateManager: the "All" one when the filter box is empty, the
     * "Filtered" one otherwise.
     */
    private static final String STATE_DISRUPTIONS_ALL = "Disruptions.All";
    private static final String STATE_DISRUPTIONS_FILTERED = "Disruptions.Filtered";
    private ListView disruptionList;
    private DisruptionListAdapter disruptionListAdapter;
    private MdvTabActivity mainActivity;
    protected ImageView progressImage;
    private AddInfoRequest aiRequest;
    private RotateAnimation rotateAnimation;
    private EditText disruptionFilter;
    /**
     * Starts empty, and an empty filter matches every note (see noteMatchesCurrentFilter).
     */
    protected String filterText = "";
    private LinearLayout disruptionListHeader;
    private TextView disruptionFilterLabel;
    private TextView hintView;
    /**
     * Local time of the last list rebuild or refresh click, compared in onHeartbeat with the
     * global note timestamp; starting at 0 lets the first heartbeat rebuild as soon as any
     * non-negative global timestamp exists.
     */
    private long lastDisruptionUpdate = 0;
    private NotificationButton numberOfDisruptionsNotification;
    private LinearLayout rootView;
    private ImageButton disruptionRefresh;

    /**
     * Every note from the last rebuild, including ones the filter hides, filled in
     * updateNotesFromGlobal at the positions addOrdered returns.
     */
    private final ArrayList<Note> notes = new ArrayList<Note>();
    private final String state = null;

    /**
     * Inserts a matching note into the adapter before the first entry whose lowercased header
     * sorts after it, keeping case-insensitive header order, and returns that index; e.g. with
     * "Bus A" and "Tram C" shown, "bus b" goes in at index 1. Equal headers go after existing
     * ones. A note failing the filter is not shown and notes.size() is returned, so the caller
     * appends it to the end of notes.
     */
    protected int addOrdered(Note n) {
        if (noteMatchesCurrentFilter(n)) {
            for (int i = 0; i < disruptionListAdapter.getCount(); i++) {
                Note nc = disruptionListAdapter.getItem(i);
                if (nc.getHeader().toLowerCase().compareTo(n.getHeader().toLowerCase()) > 0) {
                    disruptionListAdapter.insert(n, i);
                    return i;
                }
            }
            // Reached when no shown header sorts after the new one, including when the adapter is
            // empty.
            disruptionListAdapter.add(n);
            return disruptionListAdapter.getCount()-1;
        }
        return notes.size();
    }

    /**
     * Called while the list is dragged, so the keyboard opened by the filter box gets out of the
     * way of scrolling.
     */
    private void closeSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Does nothing until showProgressDialog has created progressImage. Shortening the animation
     * and dropping its repeats before clearing it stops the spinner; the image stays in the layout
     * until the next view swap removes it.
     */
    protected void hideProgressDialog() {
        if (this.progressImage != null) {
            this.rotateAnimation.setDuration(1);
            this.rotateAnimation.setRepeatCount(0);
            this.progressImage.clearAnimation();
        }
    }

    protected void initAnimations() {
        // One full turn about the image's own centre; the linear interpolator keeps the speed
        // constant, while duration and repeat count are set by showProgressDialog and
        // hideProgressDialog.
        rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5F,  RotateAnimation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * A note matches if any filter word occurs in its lowercased header or in the names of its
     * concerned lines. Commas and semicolons become spaces, so "S1,U2" gives the words "s1" and
     * "u2" and a note mentioning either one matches. An empty filter splits into a single empty
     * word, which every string contains, so all notes match.
     */
    protected boolean noteMatchesCurrentFilter(Note note) {
        // add all searchable strings to line filter string
        String[] words = this.filterText.toLowerCase().replace(',',' ').replace(';', ' ').replace("  "," ").split(" ");
        String headerStr = note.getHeader().toLowerCase();
        String lineStr = "";
        // Lines with a null name are skipped; the trailing space separates names, and since words
        // never contain spaces a word cannot match across two names.
        for (Line l : note.getConcernedLines()) if (l.getName() != null) lineStr += l.getName().toLowerCase() + " ";
        for (int i = 0; i < words.length; i++) {
            if (headerStr.contains(words[i]) || lineStr.contains(words[i])) return true;
        }
        return false;
    }

    /**
     * Builds all views in code: the container must be a LinearLayout, and the header bar comes
     * from disruption_list_header with the filter label, refresh button and filter box. Views are
     * only created here; onResume attaches them to the container.
     */
    @Override
    public void onCreateAsTab(MdvTabActivity ma, ViewGroup c, Bundle savedInstanceState) {
        this.mainActivity = ma;

        rootView = (LinearLayout)c;
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(10, 20, 10, 5);

        this.hintView = new TextView(mainActivity.getApplicationContext());
        WindowManager.LayoutParams hintViewParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        hintView.setLayoutParams(hintViewParams);
        hintView.setTextAppearance(mainActivity.getApplicationContext(), R.style.HintView);
        hintView.setPadding(15, 15, 10, 10);

        disruptionListAdapter = new DisruptionListAdapter(mainActivity.getApplicationContext(), R.style.EfaView);

        disruptionList = new ListView(mainActivity.getApplicationContext());
        disruptionList.setCacheColorHint(Color.TRANSPARENT);
        WindowManager.LayoutParams disruptionViewParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        disruptionList.setLayoutParams(disruptionViewParams);
        disruptionList.setVisibility(View.VISIBLE);

        disruptionListHeader = (LinearLayout)mainActivity.getLayoutInflater().inflate(R.layout.disruption_list_header, null);

        disruptionFilterLabel = (TextView)disruptionListHeader.findViewById(R.id.disruption_filter_label);
        disruptionFilterLabel.setText(I18n.get("DisruptionFilterLabel"));

        disruptionRefresh = (ImageButton)disruptionListHeader.findViewById(R.id.refresh_disruption_button);
        disruptionRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stamping the click time makes onHeartbeat keep the spinner until the global note
                // timestamp is at or after this moment; e.g. a click at 1000 ms with a global
                // stamp of 900 waits until the stamp reaches 1000 or more.
                lastDisruptionUpdate = System.currentTimeMillis();
                GlobalDataManager.getInstance().refreshNotes();
                showProgressDialog();
            }
        });

        disruptionFilter = (EditText)disruptionListHeader.findViewById(R.id.disruption_filter_text);
        disruptionFilter.setHint(I18n.get("DisruptionFilterHint"));
        disruptionFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // filterText is set before the runnable is queued so the rebuild filters with the
                // new text, which is also saved as the preference onResume restores.
                filterText = disruptionFilter.getText().toString();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        android.util.Log.d("DisruptionScreen", "Text changed");

                        ProfileManager.getInstance().setAppPreference("DisruptionFilterPreference", filterText);

                        if (filterText.length() == 0) {
                            StateManager.getInstance().changeToState(STATE_DISRUPTIONS_ALL);
                        } else {
                            StateManager.getInstance().changeToState(STATE_DISRUPTIONS_FILTERED);
                        }

                        updateNotesFromGlobal();
                    }
                });
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        disruptionList.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    closeSoftKeyboard();
                }
                return false;
            }
        });

        initAnimations();
    }

    @Override
    public void onHeartbeat(long delta) {
        // True when the global notes were updated at or after the last local stamp; resetting the
        // stamp to now afterwards makes later heartbeats do nothing until the next global update.
        if (lastDisruptionUpdate <= GlobalDataManager.getInstance().getLastNoteUpdateTimestamp()) {
            hideProgressDialog();
            lastDisruptionUpdate = System.currentTimeMillis();

            updateNotesFromGlobal();

            // The badge is only touched once setNumberOfDisruptions has supplied it; it shows the
            // count of all global notes, not the filtered count, and is blanked when there are
            // none or the config hides it.
            if (disruptionListAdapter != null && numberOfDisruptionsNotification != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ArrayList<Note> l = GlobalDataManager.getInstance().getNotes();
                        if (l.size() > 0 && !AppConfig.getInstance().Disruptions_HideNotificationIcon) {
                            numberOfDisruptionsNotification.setNotificationText(l.size() + "");
                        } else {
                            numberOfDisruptionsNotification.setNotificationText("");
                        }
                        numberOfDisruptionsNotification.postInvalidate();
                    }
                });
            }
        }
    }

    /**
     * Re-attaches the header and list to the emptied root, clears the action bar and restores the
     * saved filter text.
     */
    @Override
    public void onResume() {
        super.onResume();
        rootView.removeAllViews();
        rootView.addView(disruptionListHeader);
        rootView.addView(disruptionList);
        mainActivity.getActionBarController().clear();
        disruptionList.setAdapter(disruptionListAdapter);

        // restore the stored filter text
        String filter = ProfileManager.getInstance().getAppPreference("DisruptionFilterPreference");

        // The state here follows the text still in the box; setText below notifies the
        // TextWatcher, which saves the preference, sets the state again from the restored text and
        // rebuilds the list.
        if (this.disruptionFilter.getText().length() == 0) {
            StateManager.getInstance().changeToState(STATE_DISRUPTIONS_ALL);
        } else {
            StateManager.getInstance().changeToState(STATE_DISRUPTIONS_FILTERED);
        }

        this.disruptionFilter.setText(filter);
    }

    public void setNumberOfDisruptions(NotificationButton numberOfDisruptions) {
        this.numberOfDisruptionsNotification = numberOfDisruptions;
    }

    /**
     * Replaces the list with the header, an error icon and the message; updateNotesFromGlobal
     * calls it when there are no notes or none pass the filter.
     */
    protected void showHint(final String message) {
        hideProgressDialog();

        runOnUiThread(new Runnable() {
            public void run() {
                // hintView is reused across calls, so removeAllViews must detach it before it is
                // added again, because a view that already has a parent cannot be added.
                rootView.removeAllViews();
                rootView.addView(disruptionListHeader);
                ImageView ivError = new ImageView(mainActivity.getApplicationContext());
                ivError.setImageResource(R.drawable.error_notify);
                rootView.addView(ivError);

                hintView.setText(message);
                rootView.addView(hintView);
                rootView.requestLayout();
            }
        });
    }

    /**
     * Swaps the list for the header, a spinning wait image and a "please wait" hint; each turn
     * takes 3000 ms and repeats until hideProgressDialog stops it.
     */
    protected void showProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                rotateAnimation.setDuration(3000);
                rotateAnimation.setRepeatCount(Animation.INFINITE);

                rootView.removeAllViews();
                rootView.addView(disruptionListHeader);

                // A fresh image is made on each call, so hideProgressDialog only stops the most
                // recent spinner.
                progressImage = new ImageView(mainActivity.getApplicationContext());
                progressImage.setImageResource(R.drawable.please_wait);
                rootView.addView(progressImage);

                progressImage.startAnimation(rotateAnimation);

                hintView.setText(I18n.get("PleaseWait"));
                rootView.addView(hintView);
                rootView.requestLayout();
            }
        });
    }

    /**
     * Rebuilds the list on the UI thread from GlobalDataManager's notes; it is skipped until
     * onCreateAsTab has created the adapter, which a heartbeat can reach first.
     */
    protected void updateNotesFromGlobal() {
        if (notes != null && disruptionListAdapter != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    android.util.Log.d("DisruptionScreen", "Updating notes...");
                    ArrayList<Note> notesFromServer = GlobalDataManager.getInstance().getNotes();

                    notes.clear();

                    disruptionListAdapter.clear();
                    rootView.removeAllViews();
                    rootView.addView(disruptionListHeader);
                    rootView.addView(disruptionList);

                    // The spinner is hidden only when notes exist; an empty global list shows the
                    // not-found hint instead.
                    if (notesFromServer.size() != 0) {
                        hideProgressDialog();

                        for (Note note : notesFromServer) {
                            int pos = addOrdered(note);
                            notes.add(pos, note);
                        }

                        // Notes exist but none passed the filter, so the adapter stayed empty.
                        if (disruptionListAdapter.getCount() == 0) {
                            showHint(I18n.get("Error_NoDisruptionsMatchesFilter"));
                        }
                    } else {
                        showHint(I18n.get("Error_NoDisruptionsFound"));
                    }
                    disruptionList.postInvalidate();
                }
            });
        }
    }

}
