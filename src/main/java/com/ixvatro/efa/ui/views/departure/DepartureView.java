/*
 * Renders one public-transport departure as an Android view: it inflates a layout, finds whichever
 * optional child views that layout defines, and then fills them from a Departure object. The
 * display mode comes once from the app configuration in init, and it decides whether times,
 * delays, colours and realtime icons show planned or realtime data. Each setter stores its state
 * and then calls refreshView, which rebuilds every visible section from the current departure.
 * refreshView does nothing until setDeparture has supplied a departure. setDeparture also picks
 * the inline-note mode and the customizer, and the customizer runs last in every refresh, after
 * all built-in updates.
 */
package com.ixvatro.efa.ui.views.departure;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.efa.ui.views.ProgressIndicatorVertical;

/**
 * Child view fields stay null when the inflated layout has no view with the matching resource
 * name, and most refresh steps check for that.
 */
public class DepartureView extends FrameLayout {
    private Departure departure;

    private ProgressIndicatorVertical progressIndicator;
    private TextView relativeTime;
    private TextView absoluteTime;
    private TextView delay;
    private TextView lineName;
    private TextView towards;
    private TextView towardsLabel;
    private ImageView motIcon;
    private TextView platform;
    private TextView locationName;
    /**
     * Defaults to STANDARD, and init keeps that value when the configured string is null or
     * matches no known mode.
     */
    protected DepartureDisplayType displayType = DepartureDisplayType.STANDARD;
    /**
     * Holds -1 until setProgressOfTripEvent is called, and is passed unchanged to the progress
     * indicator on every refresh.
     */
    private int progress = -1;
    private ImageView communityIcon;
    private TextView communityText;
    private ImageView realtimeIcon;
    private TextView realtimeText;
    private TextView realtimeDeparturesLabel;
    private LinearLayout realtimeDeparturesGroup;
    private TextView realtimeDeparturesText;
    private ImageView realtimeDeparturesIcon;
    private ImageView notesIcon;
    private TextView notesText;
    private boolean isLastTripEvent = false;
    private boolean isFirstTripEvent = false;
    /**
     * Stored by setChildEventsShown, which also triggers a refresh.
     */
    private boolean areChildEventsShown;
    /**
     * True by default, so the separator shows unless a caller turns it off.
     */
    private boolean showSeparator = true;
    private ImageView separator;
    private FlowLayout mainTextFlow = null;
    /**
     * Replaced by the configured customizer on every setDeparture call, so a value set through
     * setCustomizer lasts only until the next departure is assigned.
     */
    private DepartureViewCustomizer customizer;
    /**
     * The absolute-time text colour as inflated, kept so monitored-trip colouring can go back to
     * it for unmonitored departures.
     */
    private int textDefaultColor;
    /**
     * Reset to false by setDeparture and set again only for a single linkless alert note, unless
     * setShowNoteInline overrides it afterwards.
     */
    private boolean showNoteInline;
    private TextView date;
    private LinearLayout dateGroup;

    /**
     * Each constructor calls init, so the layout is inflated and the child references are resolved
     * before any setter can refresh.
     */
    public DepartureView(Context context) {
        super(context);
        init(R.layout.departure_view);
    }

    /**
     * Allows a different layout, which may define only some of the looked-up view names.
     */
    public DepartureView(Context context, int layoutID) {
        super(context);
        init(layoutID);
    }

    public DepartureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(R.layout.departure_view);
    }

    public DepartureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(R.layout.departure_view);
    }

    public boolean areChildEventsShown() {
        return areChildEventsShown;
    }

    public TextView getAbsoluteTime() {
        return absoluteTime;
    }

    public ImageView getCommunityIcon() {
        return communityIcon;
    }

    public TextView getCommunityText() {
        return communityText;
    }

    public TextView getDate() {
        return date;
    }

    public LinearLayout getDateGroup() {
        return dateGroup;
    }

    public TextView getDelay() {
        return delay;
    }

    public Departure getDeparture() {
        return departure;
    }

    public DepartureDisplayType getDisplayType() {
        return displayType;
    }

    public TextView getLineName() {
        return lineName;
    }

    public TextView getLocationName() {
        return locationName;
    }

    public FlowLayout getMainTextFlow() {
        return mainTextFlow;
    }

    public ImageView getMotIcon() {
        return motIcon;
    }

    public ImageView getNotesIcon() {
        return notesIcon;
    }

    public TextView getNotesText() {
        return notesText;
    }

    public TextView getPlatform() {
        return platform;
    }

    public int getProgress() {
        return progress;
    }

    public ProgressIndicatorVertical getProgressIndicator() {
        return progressIndicator;
    }

    public LinearLayout getRealtimeDeparturesGroup() {
        return realtimeDeparturesGroup;
    }

    public ImageView getRealtimeDeparturesIcon() {
        return realtimeDeparturesIcon;
    }

    public TextView getRealtimeDeparturesLabel() {
        return realtimeDeparturesLabel;
    }

    public TextView getRealtimeDeparturesText() {
        return realtimeDeparturesText;
    }

    public ImageView getRealtimeIcon() {
        return realtimeIcon;
    }

    public TextView getRealtimeText() {
        return realtimeText;
    }

    public TextView getRelativeTime() {
        return relativeTime;
    }

    public ImageView getSeparator() {
        return separator;
    }

    public int getTextDefaultColor() {
        return textDefaultColor;
    }

    public TextView getTowards() {
        return towards;
    }

    public TextView getTowardsLabel() {
        return towardsLabel;
    }

    /**
     * Maps the configured display-type string to the enum, inflates the layout and resolves every
     * optional child by resource name. Because of that name lookup, a layout that leaves out an
     * element simply leaves its field null.
     */
    public void init(int layoutID) {
        String displayType = AppConfig.getInstance().Departures_DisplayType;

        // Compared exactly and case-sensitively, so a value such as "standard" matches none of
        // these and leaves the mode unchanged.
        if (displayType == null || displayType.equals("Standard"))
            this.displayType = DepartureDisplayType.STANDARD;
        else if (displayType.equals("DelayOnly"))
            this.displayType = DepartureDisplayType.DELAY_ONLY;
        else if (displayType.equals("DelayOnlyWithColor"))
            this.displayType = DepartureDisplayType.DELAY_ONLY_COLORED;
        else if (displayType.equals("PlannedAndRealtime"))
            this.displayType = DepartureDisplayType.PLANNED_AND_REALTIME;
        else if (displayType.equals("MarkAndColorMonitoredTrips"))
            this.displayType = DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS;
        else if (displayType.equals("OnlyMarkMonitoredTrips"))
            this.displayType = DepartureDisplayType.ONLY_MARK_MONITORED_TRIPS;
        else if (displayType.equals("MarkMonitoredTripsWithRealAndPlanned"))
            this.displayType = DepartureDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED;
        else if (displayType.equals("OnlyMarkOnTimeDepartures"))
            this.displayType = DepartureDisplayType.ONLY_MARK_ONTIME_DEPARTURES;
        else if (displayType.equals("Customizer"))
            this.displayType = DepartureDisplayType.CUSTOM;

        // Clears earlier content so that calling init again replaces the inflated layout instead
        // of stacking a second copy.
        this.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutID, null);
        addView(v);

        int resID;

        // getIdentifier returns 0 when the name is not defined, which is why each lookup is
        // guarded by resID > 0.
        resID = getResources().getIdentifier("progress_indicator", "id", getContext().getPackageName());
        if (resID > 0)
            progressIndicator = (ProgressIndicatorVertical) findViewById(resID);

        resID = getResources().getIdentifier("departure_view_date", "id", getContext().getPackageName());
        if (resID > 0)
            date = (TextView) v.findViewById(resID);

        resID = getResources().getIdentifier("departure_date_group", "id", getContext().getPackageName());
        if (resID > 0)
            dateGroup = (LinearLayout) findViewById(resID);

        // The default colour is read here, right after inflation, before any refresh has
        // recoloured the view.
        resID = getResources().getIdentifier("absolute_time", "id", getContext().getPackageName());
        if (resID > 0) {
            absoluteTime = (TextView) findViewById(resID);
            textDefaultColor = absoluteTime.getTextColors().getDefaultColor();
        }

        resID = getResources().getIdentifier("delay", "id", getContext().getPackageName());
        if (resID > 0)
            delay = (TextView) findViewById(resID);

        resID = getResources().getIdentifier("departure_group", "id", getContext().getPackageName());
        if (resID > 0)
            mainTextFlow = (FlowLayout) findViewById(resID);

        resID = getResources().getIdentifier("mot_icon", "id", getContext().getPackageName());
        if (resID > 0)
            motIcon = (ImageView) findViewById(resID);

        resID = getResources().getIdentifier("line_name", "id", getContext().getPackageName());
        if (resID > 0)
            lineName = (TextView) findViewById(resID);

        resID = getResources().getIdentifier("towards_label", "id", getContext().getPackageName());
        if (resID > 0)
            towardsLabel = (TextView) findViewById(resID);

        resID = getResources().getIdentifier("towards", "id", getContext().getPackageName());
        if (resID > 0)
            towards = (TextView) findViewById(resID);

        resID = getResources().getIdentifier("platform", "id", getContext().getPackageName());
        if (resID > 0)
            platform = (TextView) findViewById(resID);

        resID = getResources().getIdentifier("location_name", "id", getContext().getPackageName());
        if (resID > 0)
            locationName = (TextView) findViewById(resID);

        resID = getResources().getIdentifier("relative_time", "id", getContext().getPackageName());
        if (resID > 0)
            relativeTime = (TextView) findViewById(resID);

        resID = getResources().getIdentifier("realtime_icon", "id", getContext().getPackageName());
        if (resID > 0)
            realtimeIcon = (ImageView) findViewById(resID);

        resID = getResources().getIdentifier("realtime_notify_text", "id", getContext().getPackageName());
        if (resID > 0)
            realtimeText = (TextView) findViewById(resID);

        resID = getResources().getIdentifier("realtime_next_departures", "id", getContext().getPackageName());
        if (resID > 0)
            realtimeDeparturesGroup = (LinearLayout) findViewById(resID);

        resID = getResources().getIdentifier("realtime_departures_icon", "id", getContext().getPackageName());
        if (resID > 0)
            realtimeDeparturesIcon = (ImageView) findViewById(resID);

        resID = getResources().getIdentifier("realtime_departures_label", "id", getContext().getPackageName());
        if (resID > 0)
            realtimeDeparturesLabel = (TextView) findViewById(resID);

        resID = getResources().getIdentifier("realtime_departures_text", "id", getContext().getPackageName());
        if (resID > 0)
            realtimeDeparturesText = (TextView) findViewById(resID);

        resID = getResources().getIdentifier("community_icon", "id", getContext().getPackageName());
        if (resID > 0)
            communityIcon = (ImageView) findViewById(resID);

        resID = getResources().getIdentifier("community_notify_text", "id", getContext().getPackageName());
        if (resID > 0)
            communityText = (TextView) findViewById(resID);

        resID = getResources().getIdentifier("notes_icon", "id", getContext().getPackageName());
        if (resID > 0)
            notesIcon = (ImageView) findViewById(resID);

        resID = getResources().getIdentifier("notes_notify_text", "id", getContext().getPackageName());
        if (resID > 0)
            notesText = (TextView) findViewById(resID);

        // Looked up by a compiled id rather than by name; findViewById returns null when the
        // layout has no such view.
        separator = (ImageView) findViewById(R.id.separator);
    }

    public boolean isAreChildEventsShown() {
        return areChildEventsShown;
    }

    public boolean isFirstTripEvent() {
        return isFirstTripEvent;
    }

    public boolean isLastTripEvent() {
        return isLastTripEvent;
    }

    public boolean isShowNoteInline() {
        return showNoteInline;
    }

    public boolean isShowSeparator() {
        return showSeparator;
    }

    /**
     * Shows the next realtime departure times as a comma-separated list under a label stamped with
     * the current time, or a no-data message when the list is empty. The whole group is hidden
     * when the list is null or the MOT value is 96 or more.
     */
    protected void refreshNextRealtimeDepartures() {
        if (   (departure.getMot() < 96)
                && (departure.getNextRealtimeDepartures() != null)) {
            realtimeDeparturesGroup.setVisibility(VISIBLE);

            // An empty but non-null list keeps the group visible and falls through to the no-data
            // label instead of hiding it.
            if (departure.getNextRealtimeDepartures().size() > 0) {
                realtimeDeparturesIcon.setVisibility(View.VISIBLE);
                realtimeDeparturesText.setVisibility(View.VISIBLE);

                if (realtimeDeparturesIcon != null)
                    realtimeDeparturesIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_departures"));

                // The label pattern's <time> placeholder is replaced with the current time, not a
                // departure time.
                String timeFormat = getContext().getString(R.string.timeformat);
                String s = I18n.get("RealtimeDeparturesPattern");
                String time = DateTimeHelper.getTimeString(DateTimeHelper.now(), true, timeFormat);
                s = s.replaceAll("<time>", time);
                realtimeDeparturesLabel.setText(s);

                s = "";
                // A separator is appended after every entry but the last, so three times give "t1,
                // t2, t3" and one time gives just "t1".
                for (int i = 0; i < departure.getNextRealtimeDepartures().size(); i++) {
                    s += DateTimeHelper.getTimeString(departure.getNextRealtimeDepartures().get(i), timeFormat);
                    if (i < departure.getNextRealtimeDepartures().size() - 1)
                        s += ", ";
                }

                realtimeDeparturesText.setText(s);
                // The disclaimer dialog is wired up only when its text key exists, so without it
                // tapping the group does nothing.
                if (I18n.has("NextDeparturesDisclaimerText")) {
                    realtimeDeparturesGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Context context = getContext();
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(I18n.get("NextDeparturesDisclaimer"));
                            builder.setMessage(I18n.get("NextDeparturesDisclaimerText"));

                            // Close button
                            builder.setNeutralButton(I18n.get("Close"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // cancel closes the dialog, and the button needs nothing else.
                                    dialog.cancel();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();

                        }
                    });
                }
            }
            else {
                realtimeDeparturesIcon.setVisibility(View.GONE);
                realtimeDeparturesText.setVisibility(View.GONE);
                realtimeDeparturesLabel.setText(I18n.get("NextDeparturesNoData"));
            }
        }
        else
            realtimeDeparturesGroup.setVisibility(GONE);
    }

    /**
     * Rebuilds every section from the current departure and the stored flags, in a fixed order
     * that ends with the customizer. The relative minutes computed early are reused for the delay,
     * relative-time and realtime sections.
     */
    private void refreshView() {
        // Define the layout's appearance for the given departure
        if (departure == null)
            return;

        // First: Update the progress indicator
        if (progressIndicator != null) {
            // The lead-in and lead-out are turned on or off on every refresh, so a view reused for
            // another position in the trip does not keep stale drawing flags.
            if (isFirstTripEvent)
                // If this is the first event for this trip, do not draw it's lead-in.
                progressIndicator.setDrawLeadIn(false);
            else
                progressIndicator.setDrawLeadIn(true);

            if (isLastTripEvent)
                progressIndicator.setDrawLeadOut(false);
            else
                progressIndicator.setDrawLeadOut(true);

            progressIndicator.setPercentageFilled(progress);

        }

        // Shows the departure's date only when it falls on a different calendar day than the
        // requested date, for example a departure after midnight for a request made late the
        // evening before.
        if (dateGroup != null) {
            GlobalDataManager gdm = GlobalDataManager.getInstance();
            Long requestedTime = (Long) gdm.getGlobalValue("DateTime");

            // A missing or non-positive global request time falls back to the current clock, so
            // the comparison always has a reference day.
            if ((requestedTime == null) || (requestedTime <= 0)) {
                requestedTime = System.currentTimeMillis();
            }

            String requestedDate = DateTimeHelper.getDateString(requestedTime, getContext().getString(R.string.dateformat), false);
            String tripDate = DateTimeHelper.getDateString(departure.getRealtimeDepartureTime(), getContext().getString(R.string.dateformat), false);

            // Both dates use the same date format, so comparing the two strings compares calendar
            // days.
            if (!requestedDate.equals(tripDate)) {
                dateGroup.setVisibility(VISIBLE);
                date.setText(tripDate);
            }
            else {
                dateGroup.setVisibility(GONE);
            }
        }

        // Second: Update the relative departure time (mins)
        int departureInMins;

        // Rounding up changes the minute shown. At 90 s ahead, ceil(1.5) gives 2 while truncation
        // gives 1. At 30 s in the past both give 0, so the departure still counts as now. At 90 s
        // in the past both give -1.
        if (AppConfig.getInstance().Departures_RoundUpRelativeTime)
            departureInMins = (int)Math.ceil( (double)(departure.getRealtimeDepartureTime() - DateTimeHelper.now())   / (double)60000);
        else
            departureInMins = (int)((departure.getRealtimeDepartureTime() - DateTimeHelper.now()) /60000);

        // A departure counts as past only once it is at least a whole minute late by the rule
        // above, and past departures hide the delay and realtime markers below.
        boolean isInPast = (departureInMins < 0) ? true : false;

        // Third: Update the absolute time text console
        if (absoluteTime != null) {
            // Uses the realtime departure time unless the mode below switches it to the planned
            // time.
            String time = DateTimeHelper.getTimeString(departure.getRealtimeDepartureTime(), getContext().getString(R.string.timeformat));

            // Use the planned time instead of the real time in this case
            if (displayType != null)
                if (   (displayType == DepartureDisplayType.DELAY_ONLY)
                        || (displayType == DepartureDisplayType.DELAY_ONLY_COLORED)
                        || (displayType == DepartureDisplayType.CUSTOM))
                    time = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), getContext().getString(R.string.timeformat));

            // For monitored trips, red marks a later departure, or any difference at all when
            // early departures count as delays. Green marks a monitored trip with no such
            // deviation, and unmonitored trips go back to the inflated default colour.
            if (displayType == DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS) {
                if (departure.isRealtimeMonitored() && (
                        (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay
                                && (departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime()))
                                || (departure.getRealtimeDepartureTime() > departure.getPlannedDepartureTime())))
                    absoluteTime.setTextColor(Color.RED);
                else if (departure.isRealtimeMonitored())
                    absoluteTime.setTextColor(Color.rgb(3, 166, 79));
                else
                    absoluteTime.setTextColor(textDefaultColor);
            }

            absoluteTime.setText(time);
        }

        // The delay badge appears only in the two delay-only modes, for monitored, not-cancelled,
        // not-yet-past departures.
        if (delay != null) {
            // assign the delay if available
            if (   (departure.isRealtimeMonitored())
                    && (!departure.isOutfall())
                    && ((displayType == DepartureDisplayType.DELAY_ONLY) || (displayType == DepartureDisplayType.DELAY_ONLY_COLORED))
                    && (!isInPast)) {
                delay.setVisibility(View.VISIBLE);
                // Minutes are truncated toward zero. For example, 150 s late gives "+2" in red, 30
                // s late gives "+0" and 90 s early gives "-1", and both of those show in green.
                int delay = (int)((departure.getRealtimeDepartureTime()-departure.getPlannedDepartureTime()) / 60000);
                String delayStr = "";
                if (delay >= 0)
                    delayStr = "+" + delay;
                else
                    delayStr = "" + delay;

                int i = android.graphics.Color.RED;

                if (delay <=0)
                    i = android.graphics.Color.rgb(0, 170, 0);

                this.delay.setTextColor(i);
                this.delay.setText(delayStr);
            }
            else {
                this.delay.setVisibility(GONE);
            }
        }

        // Fourth:  Update the MOT-icon (Bus, train, ...)
        if (motIcon != null) {
            // The icon depends on line name, network and MOT together, so the same MOT can get
            // different icons on different lines.
            Bitmap icon = ImageHelper.getLineIcon(getContext(), departure.getLineName(), departure.getLine().getNet(), departure.getMot());

            // Change the icon
            this.motIcon.setImageBitmap(icon);
        }

        // The flow is cleared before the word-wrap calls below add this refresh's line name and
        // destination.
        if (mainTextFlow != null)
            mainTextFlow.removeClonedViews();

        // lineName
        if (lineName != null) {
            // In word-wrap mode the text goes into the flow layout and the original view becomes
            // INVISIBLE. Unlike GONE, INVISIBLE keeps the view's space in the layout.
            if ((AppConfig.getInstance().Departures_UseWordWrap) && (mainTextFlow != null)) {
                mainTextFlow.addWordWrapForTextView(departure.getLineName(), lineName);
                this.lineName.setVisibility(INVISIBLE);
            }
            else {
                this.lineName.setVisibility(View.VISIBLE);
                this.lineName.setText(departure.getLineName());
            }
        }

        // 6. Destination (towards)
        boolean suppressDirection = false;
        // Direction is hidden for any MOT listed in the configuration, and a null list suppresses
        // nothing.
        if (AppConfig.getInstance().Departures_SuppressDirectionForMots != null)
            for (int mot : AppConfig.getInstance().Departures_SuppressDirectionForMots)
                if (departure.getMot() == mot)
                    suppressDirection = true;

        // Only hides the label, never re-shows it. resetView makes it visible again when a new
        // departure is set.
        if (towardsLabel != null) {
            if (   !suppressDirection
                    && departure.getTowardsText() != null
                    && departure.getTowardsText().length() > 0
                    ) {
                this.towardsLabel.setText(I18n.get("towards"));
            }
            else
                this.towardsLabel.setVisibility(GONE);
        }

        if (towards != null) {
            if (!suppressDirection) {
                String towards = departure.getTowardsText();
                // For an arrival that has an origin, the text becomes the translated "from" plus
                // the origin, and the towards label is hidden. An empty translation leaves the
                // origin alone, with no leading space.
                if (   departure.isArrival()
                        && departure.getFromText() != null
                        && departure.getFromText().length() > 0) {
                    if (towardsLabel != null)
                        this.towardsLabel.setVisibility(GONE);
                    towards = I18n.get("from");
                    if (towards.length() > 0)
                        towards += " ";
                    towards = towards + departure.getFromText();
                }

                // With empty text the view keeps its previous content, which resetView clears to
                // "" on each setDeparture.
                if (towards != null && towards.length() > 0) {
                    if ((AppConfig.getInstance().Departures_UseWordWrap) && (mainTextFlow != null)) {
                        mainTextFlow.addWordWrapForTextView(towards, this.towards);
                        this.towards.setVisibility(INVISIBLE);
                    }
                    else {
                        this.towards.setVisibility(View.VISIBLE);
                        this.towards.setText(towards);
                    }
                }
            }
            else
                this.towards.setVisibility(GONE);
        }

        // 7. Location name
        if (locationName != null) {
            // The departure point must be present, since its name is read without a null check.
            if (departure.getDeparturePoint().getName() != null) {
                this.locationName.setVisibility(View.VISIBLE);
                this.locationName.setText(departure.getDeparturePoint().getName());
            }
            else
                this.locationName.setVisibility(GONE);
        }

        if (platform != null) {
            if (departure.getPlatform() != null && departure.getPlatform().length() > 0) {
                this.platform.setVisibility(View.VISIBLE);
                // A MOT-specific template, keyed as "FromPlatform.Departure." followed by the MOT
                // number, replaces the generic one when it exists.
                String template = I18n.get("FromPlatform.Departure");
                int mot = departure.getMot();

                if (I18n.has("FromPlatform.Departure." + mot))
                    template = I18n.get("FromPlatform.Departure." + mot);

                String platformText;

                // Non-empty words are counted after splitting on single spaces, so repeated spaces
                // do not inflate the count. "3" or "  3" count as one word and get the wrapper
                // prefix, while "Track 3" counts as two and is inserted as it is.
                if (template.contains("<platform>")) {
                    int wordCount = 0;
                    String pl = departure.getPlatform();
                    final String[] words = pl.split(" ");
                    for (String t : words)
                        if (!t.equalsIgnoreCase(""))
                            wordCount++;

                    if (wordCount == 1) {
                        String platformWrapper = I18n.get("PlatformWrapper");

                        // The wrapper also has a MOT-specific override, looked up the same way as
                        // the template.
                        if (I18n.has("PlatformWrapper." + mot))
                            platformWrapper = I18n.get("PlatformWrapper." + mot);

                        pl = platformWrapper + pl;
                    }

                    platformText = template.replaceAll("<platform>", pl);
                }
                else
                    platformText = template + " " + departure.getPlatform();

                this.platform.setText(platformText);
            }
            else
                this.platform.setVisibility(GONE);
        }

        // 8. Relative time
        if (relativeTime != null) {
            // Only -59 to 59 minutes produce text. Farther times, such as 75 minutes ahead, leave
            // the view visible but empty.
            String inMins = "";
            this.relativeTime.setVisibility(View.VISIBLE);
            if ((departureInMins < 0) && (departureInMins > -60)) {
                inMins = I18n.get("DepartureMinAgo");
                inMins = inMins.replaceAll("<min>", ""+Math.abs(departureInMins));
            }
            else if (departureInMins == 0) {
                inMins = I18n.get("Now");
            }
            else if ((departureInMins > 0) && (departureInMins < 60)) {
                inMins = I18n.get("DepartureInMin");
                inMins = inMins.replaceAll("<min>", ""+departureInMins);
            }

            this.relativeTime.setText(inMins);
        }

        // 9. Realtime icon
        if (realtimeIcon != null) {
            // Only the first matching branch applies, so order matters. Past departures hide the
            // icon first, cancellations win over any mode, and the MOT disclaimer applies only
            // when no earlier mode branch matched.
            if (isInPast)
                this.realtimeIcon.setVisibility(GONE);
            else if (departure.isOutfall()) {
                // Falls back to the generic disruption bitmap when the more specific one is not
                // available.
                Bitmap b = ImageHelper.getBitmap(getContext(), "network_disruption_veryhigh");
                if (b == null)
                    b = ImageHelper.getBitmap(getContext(), "network_disruption");

                this.realtimeIcon.setVisibility(View.VISIBLE);
                this.realtimeIcon.setImageBitmap(b);
            }
            else if  ((displayType == DepartureDisplayType.STANDARD) && (departure.getRealtimeDepartureTime() > 0) && (departure.getPlannedDepartureTime() != departure.getRealtimeDepartureTime())) {
                this.realtimeIcon.setVisibility(View.VISIBLE);
                this.realtimeIcon.setImageResource(R.drawable.realtime_notify);
            }
            else if  ((displayType == DepartureDisplayType.ONLY_MARK_ONTIME_DEPARTURES) && departure.isRealtimeMonitored() && ((departure.getPlannedDepartureTime() == departure.getRealtimeDepartureTime()))) {
                this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_on_time"));
                this.realtimeIcon.setVisibility(View.VISIBLE);
            }
            else if (   (departure.getPlannedDepartureTime() != -1)
                    && (displayType == DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS)
                    && (departure.isRealtimeMonitored())) {
                this.realtimeIcon.setVisibility(View.VISIBLE);
                // Uses the same delayed-versus-on-time test as the absolute-time colouring above,
                // so the icon and the colour always agree.
                if (   (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay
                        && (departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime()))
                        || (departure.getRealtimeDepartureTime() > departure.getPlannedDepartureTime()))
                    this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_delayed"));
                else
                    this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_on_time"));
            }
            else if (   (displayType == DepartureDisplayType.ONLY_MARK_MONITORED_TRIPS)
                    && (departure.isRealtimeMonitored())) {
                this.realtimeIcon.setVisibility(View.VISIBLE);
                this.realtimeIcon.setImageResource(R.drawable.realtime_notify);
            }
            else if (   (displayType == DepartureDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED)
                    && (departure.isRealtimeMonitored())) {
                this.realtimeIcon.setVisibility(View.VISIBLE);
                if (departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime())
                    this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_delayed"));
                else
                    this.realtimeIcon.setImageBitmap(ImageHelper.getBitmap(getContext(), "realtime_on_time"));
            }
            else if ((AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(departure.getMot())) && (departure.getRealtimeDepartureTime() > 0) && (departure.getPlannedDepartureTime() != departure.getRealtimeDepartureTime())) {
                this.realtimeIcon.setVisibility(View.VISIBLE);
                this.realtimeIcon.setImageResource(R.drawable.realtime_notify);
            }
            else
                this.realtimeIcon.setVisibility(GONE);
        }

        // Runs the same branch order as the icon section, so the text always matches the icon
        // chosen for the same departure.
        if (realtimeText != null) {
            if (isInPast)
                realtimeText.setVisibility(GONE);
            else if (departure.isOutfall()) {
                this.realtimeText.setVisibility(View.VISIBLE);
                String outfallText = I18n.get("DepartureOutFall");
                // The code treats an I18n result equal to its own key as a missing translation, so
                // the suffix is appended only when a real text exists.
                String key = "Departure.Realtime.Suffix.Mot" + departure.getMot();
                String suffix = I18n.get(key);

                if (!suffix.equals(key))
                    outfallText = outfallText + " " + suffix;

                this.realtimeText.setVisibility(View.VISIBLE);
                this.realtimeText.setText(outfallText);
            }
            else if ((displayType == DepartureDisplayType.STANDARD) && (departure.getRealtimeDepartureTime() > 0) && (departure.getPlannedDepartureTime() != departure.getRealtimeDepartureTime())) {
                this.realtimeText.setVisibility(View.VISIBLE);
                String plannedTime = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), true, getContext().getString(R.string.timeformat));
                String plannedTimeText = I18n.get("PlannedTime");
                plannedTimeText = plannedTimeText + " " + plannedTime;

                String lineIDPrefix = "";
                try {
                    // Any exception while reading the branch, for example when the line is
                    // missing, leaves the prefix empty. The key then ends with the MOT number and
                    // a trailing dot.
                    lineIDPrefix = departure.getLine().getBranch();
                }
                catch (Exception e) {
                    // Keep the lineIDPrefix string empty
                }

                // also append a realtime suffix if available
                String key = "Departure.Realtime.Suffix.Mot" + departure.getMot() + "." + lineIDPrefix;
                String suffix = I18n.get(key);

                if (!suffix.equals(key))
                    plannedTimeText = plannedTimeText + " " + suffix;

                this.realtimeText.setText(plannedTimeText);
            }
            else if ((displayType == DepartureDisplayType.ONLY_MARK_ONTIME_DEPARTURES) && departure.isRealtimeMonitored() && (departure.getPlannedDepartureTime() == departure.getRealtimeDepartureTime())) {
                this.realtimeText.setText(I18n.get("RealtimeNotifyOnTime"));
                this.realtimeText.setVisibility(View.VISIBLE);
            }
            else if (  (departure.getPlannedDepartureTime() != -1)
                    && (displayType == DepartureDisplayType.MARK_AND_COLOR_MONITORED_TRIPS)
                    && (departure.isRealtimeMonitored())) {
                this.realtimeText.setVisibility(View.VISIBLE);
                if (   (AppConfig.getInstance().Realtime_MarkEarlyDepsAsDelay
                        && (departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime()))
                        || (departure.getRealtimeDepartureTime() > departure.getPlannedDepartureTime())) {
                    String s = I18n.get("PlannedTimeNotifyTemplate");
                    // The template is run through Html.fromHtml, so it may contain markup, and
                    // <time> is filled with the planned time.
                    s = s.replaceAll("<time>", DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), null));
                    this.realtimeText.setTextColor(android.graphics.Color.RED);
                    this.realtimeText.setText(Html.fromHtml(s));
                }
                else {
                    String s = I18n.get("RealtimeNotifyOnTime");
                    this.realtimeText.setTextColor(android.graphics.Color.rgb(3, 166, 79));
                    this.realtimeText.setText(s);
                }
            }
            else if ((displayType == DepartureDisplayType.ONLY_MARK_MONITORED_TRIPS) && (departure.isRealtimeMonitored())) {
                this.realtimeText.setVisibility(View.VISIBLE);
                this.realtimeText.setText(I18n.get("Realtime.IsMonitored"));
            }
            else if ((displayType == DepartureDisplayType.MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED) && (departure.isRealtimeMonitored())) {
                this.realtimeText.setVisibility(View.VISIBLE);
                if (departure.getRealtimeDepartureTime() != departure.getPlannedDepartureTime()) {
                    String plannedTime = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), true, getContext().getString(R.string.timeformat));
                    String plannedTimeText = I18n.get("PlannedTime");
                    plannedTimeText = plannedTimeText + " " + plannedTime;
                    this.realtimeText.setText(plannedTimeText);
                }
                else
                    this.realtimeText.setText(I18n.get("Realtime.IsMonitored"));
            }
            else if ((AppConfig.getInstance().Realtime_MOTDisclaimer.containsKey(departure.getMot())) && (departure.getRealtimeDepartureTime() > 0) && (departure.getPlannedDepartureTime() != departure.getRealtimeDepartureTime())) {
                this.realtimeText.setVisibility(View.VISIBLE);
                // The map value for the MOT is an I18n key, and its translation becomes the text.
                String key = AppConfig.getInstance().Realtime_MOTDisclaimer.get(departure.getMot());
                this.realtimeText.setText(I18n.get(key));
            }
            else
                this.realtimeText.setVisibility(GONE);
        }

        // next departures of the real time monitored transport
        if (realtimeDeparturesGroup != null)
            refreshNextRealtimeDepartures();

        // Community reports
        if (communityIcon != null) {
            // Reports must be non-null, since their size is read directly.
            if (departure.getReports().size() > 0)
                this.communityIcon.setVisibility(View.VISIBLE);
            else
                this.communityIcon.setVisibility(GONE);
        }

        if (communityText != null) {
            if (departure.getReports().size() > 0) {
                this.communityText.setVisibility(View.VISIBLE);

                // Get the most important report
                String hintsText = I18n.get("CommunityReportsAvailableWarning");
                // Falls back to the generic warning text when no most-important report is
                // returned. Otherwise the report description is used, with its referenced note on
                // a second line when one exists.
                Report worst = departure.getMostImportantReport();

                if (worst != null) {
                    hintsText = worst.getViewDescription();
                    if (worst.getReferencedNote() != null)
                        hintsText = hintsText + "\n" + worst.getReferencedNote();
                }

                this.communityText.setText(hintsText);
            }
            else
                this.communityText.setVisibility(GONE);
        }

        // Notes
        if (notesIcon != null) {
            // The icon and the text below share the same minimum-priority test, so they are shown
            // or hidden together.
            if (Note.hasNotes(departure.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
                this.notesIcon.setVisibility(View.VISIBLE);
                Bitmap b = null;

                // Tries a bitmap named after the most important note's lowercased priority, then
                // the generic disruption bitmap, then the realtime marker.
                Note n = Note.getMostImportantNote(departure.getNotes());
                if (n != null && n.getPriority() != null)
                    b = ImageHelper.getBitmap(getContext(), "network_disruption_" + n.getPriority().toLowerCase());

                if (b == null) {
                    b = ImageHelper.getBitmap(getContext(), "network_disruption");
                    if (b == null)
                        b = ImageHelper.getBitmap(getContext(), "realtime_notify");
                }

                this.notesIcon.setImageBitmap(b);
            }
            else
                this.notesIcon.setVisibility(GONE);
        }

        if (notesText != null) {
            if (Note.hasNotes(departure.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
                this.notesText.setVisibility(View.VISIBLE);

                String hintsText = I18n.get("HintsAvailableWarning");
                // Inline mode shows the first note's header instead of the generic warning.
                // setDeparture enables it only when that note is the only one.
                if (showNoteInline) {
                    Note note = departure.getNotes().get(0);

                    // Html.fromHtml strips markup first, and the replacements then remove escaped
                    // brackets, CDATA wrappers, every "//" pair and paragraph tags left in the
                    // header text.
                    hintsText = Html.fromHtml(note.getHeader()).toString().trim();
                    hintsText = hintsText
                            .replaceAll("&lt;", "<")
                            .replaceAll("&gt;", ">")
                            .replaceAll("<!\\[CDATA\\[", "")
                            .replaceAll("\\]\\]>", "")
                            .replaceAll("//", "")
                            .replaceAll("&szlig;", "ß")
                            .replaceAll("<p>", "");

                    // Long headers are cut to their first 100 characters plus "...", so a
                    // 130-character header becomes 103 characters.
                    if (hintsText.length() >= 100)
                        hintsText = hintsText.substring(0, 100) + "...";
                }

                this.notesText.setText(hintsText);
            }
            else
                this.notesText.setVisibility(GONE);
        }

        if (separator != null) {
            if (showSeparator)
                separator.setVisibility(VISIBLE);
            else
                separator.setVisibility(View.GONE);
        }

        // Customizer
        if (customizer != null) {
            // Runs after every built-in update, so the customizer can override any text, colour or
            // visibility set above.
            customizer.setDepartureView(this);
            customizer.refreshView();
        }
    }

    /**
     * Resets the towards label and text before the view is refreshed.
     */
    private void resetView() {
        // refreshView only ever hides the label, so it must be made visible again before a new
        // departure is drawn.
        if (towardsLabel != null)
            towardsLabel.setVisibility(VISIBLE);

        // refreshView leaves the destination untouched when the new text is empty, so it is
        // cleared here to avoid showing the old one.
        if (towards != null)
            towards.setText("");
    }

    public void setChildEventsShown(boolean childEventsShown) {
        this.areChildEventsShown = childEventsShown;
        refreshView();
    }

    /**
     * The departure must not be null, since its notes are read directly. A new departure resets
     * the inline-note choice and the customizer, then resets and redraws the view.
     */
    public void setDeparture(Departure departure) {
        this.departure = departure;
        showNoteInline = false;
        // Overwrites any customizer set through setCustomizer with the configured one, which may
        // be null.
        customizer = AppConfig.getInstance().DepartureView_Customizer;
        if (customizer != null)
            customizer.setDepartureView(this);

        // Show a single alert note without links inline
        if ((this.departure.getNotes().size() == 1)) {
            Note note = this.departure.getNotes().get(0);
            if (   Note.hasMinimumPriority(note, Note.MINIMUM_ALERT_PRIORITY)
                    && (note.getLinks().size() == 0)
                    && !AppConfig.getInstance().Departures_Always_Show_MoreInformation_Option)
                showNoteInline = true;
        }

        resetView();
        refreshView();
    }

    /**
     * Setters like this one redraw immediately, so setting several flags in a row triggers several
     * full refreshes.
     */
    public void setFirstTripEvent(boolean isFirstTripEvent) {
        this.isFirstTripEvent = isFirstTripEvent;
        refreshView();
    }

    public void setLastTripEvent(boolean lastTripEvent) {
        this.isLastTripEvent = lastTripEvent;
        refreshView();
    }

    public void setProgressOfTripEvent(int progress) {
        this.progress = progress;
        refreshView();
    }

    public void setShowSeparator(boolean showSeparator) {
        this.showSeparator = showSeparator;
        refreshView();
    }

    /**
     * Overrides the choice made in setDeparture until the next setDeparture call resets it.
     */
    public void setShowNoteInline(boolean showNoteInline) {
        this.showNoteInline = showNoteInline;
        refreshView();
    }

    public DepartureViewCustomizer getCustomizer() {
        return customizer;
    }

    /**
     * Does not refresh, so the new customizer first runs on the next refresh.
     */
    public void setCustomizer(DepartureViewCustomizer customizer) {
        this.customizer = customizer;
    }

    /**
     * Each constant is selected in init from the configuration string of the same meaning, and the
     * refresh steps branch on it to choose planned or realtime data and markers.
     */
    public enum DepartureDisplayType {
        STANDARD,
        DELAY_ONLY,
        DELAY_ONLY_COLORED,
        PLANNED_AND_REALTIME,
        MARK_AND_COLOR_MONITORED_TRIPS,
        ONLY_MARK_MONITORED_TRIPS,
        MARK_MONITORED_TRIPS_WITH_REAL_AND_PLANNED,
        CUSTOM,
        ONLY_MARK_ONTIME_DEPARTURES
    }
}
