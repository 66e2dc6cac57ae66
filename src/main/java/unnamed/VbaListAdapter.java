/*
 * Binds ConnectionListItem objects to rows inflated from the vbaverbindung_list_row layout,
 * keeping the looked-up child views in a holder stored as the row's tag. getView inflates a new
 * row or reuses an old one, then bindRow fills in the icon, times, stop names, line text and info
 * text. When the segment has target times, bindLiveRow uses the shared VbaConfig to choose between
 * showing only a live icon and showing realtime times with signed minute deviations from
 * setDiffText. Walking legs (transport type code -1) can show a map marker; all other legs show a
 * direction arrow.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;

import java.util.Calendar;
import java.util.List;

/**
 * Custom view adapter for displaying connection information
 */
public class VbaListAdapter
extends ArrayAdapter
{
    /**
     * getView uses this to obtain the LayoutInflater.
     */
    Context context;
	/**
	 * Set by the constructor. bindLiveRow reads isLiveIconOnly from it, so it must be non-null
	 * before any row whose segment has target times is bound.
	 */
	VbaConfig vbaConfig;

    /**
     * ViewHolder wrapper for views inflated from
     * R.layout.vbaverbindung_list_row
     */
    class VbaRowHolder
    {
        /**
         * getView fills each holder field once, when the row is inflated; bindRow afterwards
         * changes only text, line limits and visibility.
         */
        ImageView icon;
        TextView start;
        TextView startTime;
        TextView startTimeDiff; // Live VBA departure deviation
        TextView destination;
        TextView arrivalTime;
        TextView arrivalTimeDiff; // Live vba arrival deviation
        TextView type;
        ImageView infoIcon;
        TextView info; // info text
        TextView direction;
        ImageView directionIcon;
        ImageView mapIcon; // maps marker

        ImageView liveIcon; // live
    }

    /**
     * Constructor
     * 
     * @param context
     *            Android context
     * @param objects
     *            connection list
     * @param vbaConfig
     *            vba config
     */
    public VbaListAdapter(Context context, List objects, VbaConfig vbaConfig)
    {
        // The same layout id is inflated directly in getView. The superclass holds objects, which
        // getView reads back through getItem.
        super(context, R.layout.vbaverbindung_list_row, objects);
        this.context= context;
        this.vbaConfig= vbaConfig;
    }

    /**
     * Rows are recycled, so the live-time, info-text and walking-leg checks set visibility on both
     * branches. Otherwise a reused row would keep views shown for an earlier item. Returns the
     * same holder it was given.
     */
    private VbaRowHolder bindRow( ConnectionListItem item, 
            VbaRowHolder rowHolder)
    {
        TripSegment conSegment= item.segment;

        rowHolder.icon.setImageResource( item.iconResId);

        // start
        rowHolder.startTime.setText( item.departureTime);
        // These are the planned time strings; bindLiveRow may overwrite both with realtime
        // strings.
        rowHolder.arrivalTime.setText( item.arrivalTime);

        // Only segments with target times take the live path; the others hide the live icon and
        // both deviation views.
        if (conSegment.hasTargetTimes())
        {
            rowHolder= bindLiveRow( item, rowHolder);
        }
        else
        {
            rowHolder.liveIcon.setVisibility(View.GONE);// live
            hideExtras( rowHolder);
        }

        String aName= item.startName;
        // A stop's custom data is added in parentheses when it is non-empty and the leg is not a
        // walking leg. For example, start name "Central" with custom data "3" is shown as "Central
        // (3)".
        if (conSegment.getFromStop().getCustomData() != null
                && !"".equals( conSegment.getFromStop().getCustomData())
                && conSegment.getTransport().getTypeCode() != -1)

        {
            aName += " (" + conSegment.getFromStop().getCustomData() + ")";
        }
        rowHolder.start.setText( aName);

        // A non-empty leg text comes directly in front of the line name with no separator. For
        // example, leg text "Bus" and line name "12" give "Bus12"; an empty leg text shows the
        // line name alone.
        String typeText= item.legText != null && item.legText.length() > 0 ? new StringBuilder(
                "").append( item.legText).toString() : "";
        typeText += item.lineName;
        rowHolder.type.setText( typeText);

        rowHolder.direction.setText( item.direction);

        // dest
        String aDest= item.destinationName;
        // Same custom-data rule as for the start name, applied to the destination stop.
        if (conSegment.getToStop().getCustomData() != null
                && !"".equals( conSegment.getToStop().getCustomData())
                && conSegment.getTransport().getTypeCode() != -1)

        {
            aDest += " (" + conSegment.getToStop().getCustomData() + ")";
        }
        rowHolder.destination.setText( aDest);

        // Sets information image marker to left of info text
        if (item.infoText != null && item.infoText.length() > 0)
        {
            // The info icon and text are shown together and hidden together.
            rowHolder.infoIcon.setVisibility(View.VISIBLE);
            rowHolder.info.setVisibility(View.VISIBLE);
            rowHolder.info.setText( item.infoText);
            // Expanded info text may wrap to up to 99 lines with an ellipsis at the end; collapsed
            // info text stays on one marquee line.
            if (item.infoExpanded)
            {
                rowHolder.info.setMaxLines( 99);
                rowHolder.info.setEllipsize( TextUtils.TruncateAt.END);
            }
            else
            {
                rowHolder.info.setMaxLines( 1);
                rowHolder.info.setEllipsize( TextUtils.TruncateAt.MARQUEE);
            }
        }
        else
        {
            rowHolder.infoIcon.setVisibility(View.GONE);
            rowHolder.info.setVisibility(View.GONE);
        }

        // walking legs show the map marker instead of the direction arrow
        if (conSegment.getTransport().getTypeCode() == -1)
        {
            // On walking legs the direction arrow is hidden, and the map marker is shown only when
            // both the start and end stops have a location.
            rowHolder.directionIcon.setVisibility( View.GONE);
            if (conSegment.getFromStop().getLocation() != null
                    && conSegment.getToStop().getLocation() != null)
            {
                rowHolder.mapIcon.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Non-walking legs always show the arrow and hide the map marker.
            rowHolder.directionIcon.setVisibility(View.VISIBLE);
            rowHolder.mapIcon.setVisibility( View.GONE);
        }

        return rowHolder;
    }

    /**
     * Writes the minute difference that DateUtil.minutesBetween returns for the planned and
     * realtime calendars. Zero and positive values get a leading "+", negative values keep their
     * minus sign. Positive values are red; zero and negative values are green (ARGB 0xFF00AA00).
     * For example, 3 shows "+3" in red, 0 shows "+0" in green and -2 shows "-2" in green.
     */
    private void setDiffText( TextView view, Calendar taBase, Calendar taRt)
    {
        long diff = DateUtil.minutesBetween(taBase, taRt);
        if (diff >= 0L)
        {
            view.setText("+" + String.valueOf(diff));
        }
        else
        {
            view.setText(String.valueOf(diff));
        }
        if (diff > 0L)
        {
            view.setTextColor(Color.RED);
        }
        else
        {
            view.setTextColor(0xFF00AA00);
        }
    }
    
    /**
     * Used both by the non-live path and by the live-icon-only mode, so the deviation views never
     * stay visible from a recycled row in those cases.
     */
    private void hideExtras( VbaRowHolder rowHolder)
    {
        rowHolder.startTimeDiff.setVisibility(View.GONE);
        rowHolder.arrivalTimeDiff.setVisibility(View.GONE);
    }
    
    private VbaRowHolder bindLiveRow( ConnectionListItem item, 
            VbaRowHolder rowHolder)
    {
        // In icon-only mode the planned times stay on screen and only the live icon marks the row.
        if (vbaConfig.isLiveIconOnly())
        {
            rowHolder.liveIcon.setVisibility(View.VISIBLE);// live
            hideExtras(rowHolder);
        }
        else
        {
            // Otherwise the time fields show realtime strings, and the deviations are computed
            // from the segment's target and actual calendars.
            rowHolder.startTime.setText(item.realtimeDepartureTime);
            rowHolder.arrivalTime.setText(item.realtimeArrivalTime);

            setDiffText( rowHolder.startTimeDiff, 
                    item.segment.getDepartureTarget(),
                    item.segment.getDeparture());
            setDiffText(rowHolder.arrivalTimeDiff,
                    item.segment.getArrivalTarget(), 
                    item.segment.getArrival());
            // Shown explicitly because hideExtras may have hidden them when this row was bound
            // before.
            rowHolder.startTimeDiff.setVisibility(View.VISIBLE);
            rowHolder.arrivalTimeDiff.setVisibility(View.VISIBLE);

            // In this mode the live icon is hidden; the deviation texts take its place.
            rowHolder.liveIcon.setVisibility(View.GONE);// live
        }
        return rowHolder;
    }

    /**
     * Returns the specified view for the current row
     */
    @Override
    public View getView( int position, View row, ViewGroup parent)
    {
        VbaRowHolder rowHolder= null;

        // ViewHolder pattern
        if (row == null)
        {
            // Only new rows are inflated; rows handed back by the ListView keep their holder in
            // the tag.
            LayoutInflater inflater= LayoutInflater.from(context);
            // Inflated with no parent, so the view is not attached here; the ListView attaches the
            // returned row itself.
            row= inflater.inflate(R.layout.vbaverbindung_list_row, null);
            rowHolder= new VbaRowHolder();

            rowHolder.icon=
                    (ImageView) row.findViewById(R.id.vbaverbindung_list_row_icon);

            rowHolder.startTime=
                    (TextView) row.findViewById( R.id.vbaverbindung_list_row_start_time);
            rowHolder.startTimeDiff=
                    (TextView) row.findViewById( R.id.vbaverbindung_list_row_start_time_differenz); // VBA live
            rowHolder.start=
                    (TextView) row.findViewById( R.id.vbaverbindung_list_row_start);

            rowHolder.arrivalTime=
                    (TextView) row.findViewById( R.id.vbaverbindung_list_row_arrival_time);
            rowHolder.arrivalTimeDiff=
                    (TextView) row.findViewById( R.id.vbaverbindung_list_row_arrival_time_differenz); // live
            rowHolder.destination=
                    (TextView) row.findViewById(R.id.vbaverbindung_list_row_destination);

            rowHolder.infoIcon=
                    (ImageView) row.findViewById(R.id.vbaverbindung_list_row_info_icon);
            rowHolder.info=
                    (TextView) row.findViewById(R.id.vbaverbindung_list_row_info);
            rowHolder.type=
                    (TextView) row.findViewById(R.id.vbaverbindung_list_row_type);
            rowHolder.direction=
                    (TextView) row.findViewById(R.id.vbaverbindung_list_row_direction);

            rowHolder.directionIcon=
                    (ImageView) row.findViewById(R.id.img_dir);
            rowHolder.mapIcon=
                    (ImageView) row.findViewById(R.id.img_map_avail);
            rowHolder.liveIcon=
                    (ImageView) row.findViewById(R.id.img_live);// live

            // Storing the holder lets later reuse of this row skip every findViewById call.
            row.setTag(rowHolder);
        }
        else
        {
            // A recycled row is taken to have been inflated by this adapter, so its tag holds a
            // VbaRowHolder.
            rowHolder= (VbaRowHolder) row.getTag();
        }
        // A null item skips binding, so the row keeps whatever content it already had.
        ConnectionListItem item= (ConnectionListItem) getItem( position);
        if (item != null)
        {
            bindRow( item, rowHolder);
        }

        return row;
    }
}
