/*
 * Shows the legs of the connection selected in JourneySearch as a list, lets the user step to
 * earlier or later connections and opens the ticket purchase flow. onResume fills in the start and
 * destination names, then calls onDataAvailable. That method shows an error dialog when there are
 * no connections; otherwise it calls rebuildItems and then refreshList. rebuildItems fills the
 * shared items list with either one row per segment (simple layout) or typed departure, line,
 * info, intermediate-stop and arrival rows (search layout). If the selected index is out of range,
 * rebuildItems instead moves the search time and starts a new request. refreshList sets up the
 * ticket header and installs the adapter that matches the same layout preference.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Fragment showing list of connections
 */
public class VbaVerbindungFragment extends BaseFragment
implements DialogInterface.OnClickListener, View.OnClickListener,
        AdapterView.OnItemClickListener, DataListener

{
    /**
     * Returned by getLogTag.
     */
    private static final String TAG= "VBAVerbindung";

    /**
     * Key passed to showKeyedMessage for the buy info dialog; set to true in the "HTD" preferences
     * when the user unticks "show again".
     */
    private static final String KEY_SOFOERT= "DO_NOT_SHOW_VBA_SOFORT";

    /**
     * Rows for the list adapters. rebuildItems clears this list, but buildSimpleItems replaces it
     * with a new one, which is why refreshList creates a new adapter after every rebuild.
     */
    private ArrayList items= new ArrayList();
    /**
     * Assigned in refreshList; onItemClick reads its adapter, so item clicks rely on at least one
     * refresh having run.
     */
    private ListView listView= null;
    /**
     * Holds the dialog returned by showKeyedMessage, so that onClick(DialogInterface) can tell its
     * button presses apart from other dialogs.
     */
    private Dialog buyInfoDialog= null;
    private LinearLayout buyTicketLayout= null;

    /**
     * Read from the arguments in onStart or from saved state in onCreate, and passed to whichever
     * adapter refreshList creates.
     */
    private VbaConfig vbaConfig= null;

    @Override
    public void onStart()
    {
        super.onStart();

        // onStart runs after onCreate, so the value from the arguments replaces any value restored
        // in onCreate. The arguments must therefore carry "keyVbaConfig".
        vbaConfig=
            (VbaConfig) getArguments().getSerializable( "keyVbaConfig");
    }

    @Override
    public void onSaveInstanceState( Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate and onStart read.
        outState.putSerializable( "keyVbaConfig", vbaConfig);
    }


    @Override
    public void onResume()
    {
        super.onResume();
        showPage( getString(R.string.menu_VBA));
        // Both waypoints must be non-null, because their display names are read right away.
        Waypoint startPoint= JourneySearch.getStartPoint();
        Waypoint destPoint= JourneySearch.getDestPoint();
        TextView tvStart= (TextView) findView(R.id.tv_Start);
        TextView tvZiel= (TextView) findView(R.id.tv_Ziel);
        tvStart.setText( startPoint.getDisplayName());
        tvZiel.setText( destPoint.getDisplayName());
        // Calls onDataAvailable directly, with the same handler name that requestConnections
        // passes to its task. The list is then rebuilt from the connections JourneySearch already
        // holds.
        onDataAvailable("generic.AuskunftProzess");
    }


    /**
     * Calculates an additional value for a connection segment
     * 
     * @param conSegment
     *            connection segment
     * @return always 0
     */
    private double calculateDelay( TripSegment conSegment)
    {
        return 0;
    }

    /**
     * Creates a text string describing a connection leg. For walking legs
     * the duration in minutes and, if available, the distance are added.
     * 
     * @param conSegment
     *            connection segment
     * @param vi
     *            contains the text for the leg (train) and its type
     * 
     * @return the formatted text
     */
    private String formatLegText( TripSegment conSegment, VehicleInfo vi)
    {
        // A walking leg with type text T and position P gives "T (P <minutes string>)". A distance
        // part is added only when calculateDelay returns a positive value; that value is
        // multiplied by 1000 and cut to whole metres, so 0.35 gives ", 350 m". Other legs give the
        // type text alone.
        StringBuffer buf= new StringBuffer();

        // Type code -1 marks a walking leg here, in buildSimpleItems, in onItemClick and in the
        // adapter.
        if (vi.getTypeCode() == -1)
        {
            double delay= 0;
            if (conSegment.getFromStop().getLocation() != null
                    && conSegment.getToStop().getLocation() != null)
            {
                delay= calculateDelay( conSegment);
            }

            buf.append( vi.getTypeText());
            buf.append( " (").append( vi.getPosition());
            buf.append( " ")
                    .append( getString( R.string.relZeit_Minuten));
            if (delay > 0)
            {
                buf.append( ", ").append( (int) (delay * 1000)).append( " m");
            }
            buf.append( ")");
        }
        else
        {
            buf.append( vi.getTypeText());
        }
        return buf.toString();
    }

    private String buildMapsUrl( TripSegment conSegment)
    {
        StringBuffer buf= new StringBuffer();
        buf.append( "http://maps.google.com/maps");
        buf.append( "?").append( "saddr").append(  "=");
        buf.append( conSegment.getFromStop().getLocation().getLatitude());
        buf.append( "," );
        buf.append( conSegment.getFromStop().getLocation().getLongitude());

        buf.append( "&").append( "daddr").append( "=");
        buf.append( conSegment.getToStop().getLocation().getLatitude());
        buf.append( "," );
        buf.append( conSegment.getToStop().getLocation().getLongitude());
        buf.append( "&").append( "dirflg=w");

        return buf.toString();
    }

    private void refreshList()
    {
        listView= (ListView) findView(R.id.lv_verbindungen);

        // Runs after rebuildItems, which resets an out-of-range selected index to 0 or to the last
        // index, so this lookup stays within the list.
        Connection con= (Connection) JourneySearch.getConnections().get(
                JourneySearch.getSelectedIndex());
        buyTicketLayout= (LinearLayout) findView(R.id.zum_kauf);

        // Deckblatt ausblenden bzw einblenden, falls Tarifauskunft nicht
        // möglich
        String kauftext= con.getTitle();
        // Without product params the purchase header shows the no-ticket icon and text, has no
        // click listener and is disabled. Otherwise it shows the buy icon and text and sends
        // clicks to onClick(View).
        if (con.getProductParams() == null)
        {
            ((ImageView) findView( R.id.imageView1))
                    .setImageResource( R.drawable.ic_kein_ticketkauf);
            buyTicketLayout.setOnClickListener( null);
            ((TextView) findView( R.id.text1)).setText(R.string.kein_nahverkehr);
            ((TextView) findView( R.id.text2)).setText( kauftext);
            buyTicketLayout.setEnabled( false);
        }
        else
        {
            ((ImageView) findView( R.id.imageView1))
                    .setImageResource( R.drawable.ic_ticketkauf_gruen);
            buyTicketLayout.setOnClickListener( this);
            ((TextView) findView( R.id.text1)).setText(R.string.menu_TicketErwerb);
            ((TextView) findView( R.id.text2)).setText( kauftext);
            buyTicketLayout.setEnabled( true);
        }

        // Checks the same preference as rebuildItems, so the adapter matches the rows that were
        // built: one row per segment for VbaListAdapter, typed rows for ConnectionListAdapter.
        if (GlobalUtils.isVbaLayoutDefault( getActivity()))
        {
            listView.setAdapter( new VbaListAdapter( getActivity(), items, vbaConfig));
        }
        else
        {
            listView.setAdapter( new ConnectionListAdapter( getActivity(), items, vbaConfig));
        }

        // The button listeners below are all handled by onClick(View).
        listView.setOnItemClickListener( this);

        // Listener fuer Buttons setzen
        findView( R.id.start_ziel).setOnClickListener( this);
        findView( R.id.btn_frueher).setOnClickListener(this);
        findView( R.id.btn_spaeter).setOnClickListener(this);

    }

    /**
     * Startet den VbA
     */
    private void requestConnections()
    {
        // The progress dialog is handed to the task together with the query, which is built from
        // the stored preferences, and the handler name.
        Dialog progressDlg= HtdDialog.createWorkingDialog(getActivity());
        String query= JourneySearch.buildRequest(
                JourneySearch.buildPreferencesQuery( getActivity()));

        new AsyncRequestTask( this, progressDlg,
                "generic.AuskunftProzess").execute(
                new String []
                { query, "inf", null });
    }

    /**
     * Rebuilds the list items for the current layout preference.
     */

    private void rebuildItems()
    {
        // Emptied first; in the out-of-range case the builders add nothing, so the list stays
        // empty until new data arrives.
        items.clear();

        if (GlobalUtils.isVbaLayoutDefault( getActivity()))
            buildSimpleItems();
        else
            buildSearchItems();

    }

    /**
     * Builds the search layout list
     */
    private void buildSearchItems()
    {
        // A valid index builds the rows; an index outside 0..numTabs-1 starts a request for
        // earlier or later connections.
        int selectedIndex= JourneySearch.getSelectedIndex();
        int numTabs= JourneySearch.getConnections().size();
        Vector<TripSegment> conSegments;
        if (selectedIndex >= 0 && selectedIndex < numTabs)
        {
            conSegments= ((Connection) JourneySearch.getConnections().elementAt(
                    selectedIndex)).getSegments();

            // first populate template list then compress to final list

            Iterator<TripSegment> it= conSegments.iterator();
            // For each segment, rows are first collected here in the order departure (type 1),
            // line (2), optional info (3), intermediate stops (15) and arrival (4), and then
            // compressed into items.
            List<ConnectionListItem> tmpItems= new ArrayList<ConnectionListItem>();
            while (it.hasNext())
            {
                TripSegment l= it.next();
                VehicleInfo vi= l.getTransport();


                // departure row
                ConnectionListItem item= new ConnectionListItem();
                item.segment= l;
                item.startName= l.getFromStop().getDisplayName();
                item.departureTime= DateUtil.formatTime(l.getDepartureTarget());
                item.departureDate= DateUtil.formatGermanDate(l.getDepartureTarget());
                item.realtimeDepartureTime= DateUtil.formatTime(l.getDeparture());
                item.realtimeDepartureDate= DateUtil.formatGermanDate(l.getDeparture());
                item.rowType= 1;
                tmpItems.add(item);

                // line row
                item= new ConnectionListItem();
                item.segment= l;
                item.lineName= vi.getLineText();
                item.direction = vi.getDirectionText();
                item.typeId = vi.getTypeCode();

                // Produces the same leg text format that buildSimpleItems builds inline.
                item.legText = formatLegText( l, vi);

                item.iconResId= vi.getTypeIconRes();
                item.rowType= 2;
                tmpItems.add(item);

                // Optional info row
                item= new ConnectionListItem();
                // The new item is added only when the segment has info text, so segments without
                // info produce no type 3 row.
                if (StringUtils.isNotEmpty(l.getInfoText()))
                {
                    item.segment= l;
                    item.infoText= l.getInfoText();
                    item.rowType= 3;
                    tmpItems.add(item);
                }

                // on train
                Vector<ScheduledPlace> intermediates= l.getVias();
                for (ScheduledPlace inter : intermediates)
                {
                    item= new ConnectionListItem();
                    item.segment= l;
                    ScheduledPlace newInter= inter;
                    item.destinationName= newInter.getDisplayName();
                    item.rowType = 15;
                    // Target and actual times of an intermediate stop are each optional; a missing
                    // one leaves that item's fields unset.
                    if (inter.getTargetTime() != null)
                    {
                        item.arrivalTime= DateUtil.formatTime(inter.getTargetTime());
                        item.arrivalDate= DateUtil.formatGermanDate(inter.getTargetTime());
                    }
                    if (inter.getActualTime() != null)
                    {
                        item.realtimeArrivalTime= DateUtil.formatTime(inter.getActualTime());
                        item.realtimeArrivalDate= DateUtil.formatGermanDate(inter.getActualTime());
                    }

                    tmpItems.add(item);

                }

                // end regardless of next transport mode
                item= new ConnectionListItem();
                item.segment= l;

                item.destinationName= l.getToStop().getDisplayName();

                item.arrivalTime= DateUtil.formatTime(l.getArrivalTarget());
                item.arrivalDate= DateUtil.formatGermanDate(l.getArrivalTarget());
                item.realtimeArrivalTime= DateUtil.formatTime(l.getArrival());
                item.realtimeArrivalDate= DateUtil.formatGermanDate(l.getArrival());
                // Each segment ends with an arrival row, even when another leg follows.
                item.rowType= 4;
                tmpItems.add(item);
            }

            // When an arrival row is directly followed by a departure row, the two are merged into
            // a type 5 row. For segments A and B the raw types 1,2,4,1,2,4 become 1,2,5,2,4. The
            // type 5 row keeps A's destination and arrival and takes B's start name, departure
            // times and segment (as nextSegment); i++ then skips B's departure row. An arrival row
            // followed by any other type is added unchanged.
            for (int i= 0; i < tmpItems.size(); i++)
            {
                ConnectionListItem item= tmpItems.get(i);
                // an arrival row directly followed by a departure row is merged into one row
                if (item.rowType == 4)
                {
                    if (i+1 < tmpItems.size())
                    {
                        ConnectionListItem nextItem= tmpItems.get(i+1);
                        if (nextItem.rowType == 1)
                        {
                            // compress
                            item.rowType= 5;
                            item.departureDate = nextItem.departureDate;
                            item.departureTime = nextItem.departureTime;
                            item.realtimeDepartureDate = nextItem.realtimeDepartureDate;
                            item.realtimeDepartureTime = nextItem.realtimeDepartureTime;
                            item.startName = nextItem.startName;
                            item.nextSegment= nextItem.segment;
                            items.add(item);
                            i++;
                            continue;
                        }
                    }
                }
                items.add( item);
            }
        }
        else
        {
            // A negative index moves the search time to the first connection's earlier departure;
            // an index past the end moves it to the last connection's later departure. The index
            // is then clamped and a new request is sent. Both branches read the connection list,
            // so they rely on at least one connection, which onDataAvailable checks.
            if (selectedIndex < 0)
            {
                java.util.Calendar earlyPos= ((Connection) JourneySearch.getConnections()
                        .elementAt(0)).getEarlierDeparture();
                JourneySearch.setDateTime(earlyPos);
                selectedIndex= 0;
            }
            else
            {
                java.util.Calendar laterPos=
                        ((Connection) JourneySearch.getConnections().elementAt( numTabs - 1)).getLaterDeparture();
                JourneySearch.setDateTime(laterPos);
                selectedIndex= numTabs - 1;
            }
            JourneySearch.setSelectedIndex(selectedIndex);
            requestConnections();
        }
    }

    /**
     * Builds the simple layout list
     */
    private void buildSimpleItems()
    {
        // Replaces the list instead of clearing it. Any adapter made earlier keeps the old list
        // object, and refreshList builds a new adapter over this one.
        items= new ArrayList();
        Vector<TripSegment> conSegments;

        int selectedIndex= JourneySearch.getSelectedIndex();
        int numTabs= JourneySearch.getConnections().size();
        if (selectedIndex >= 0 && selectedIndex < numTabs)
        {
            ConnectionListItem item;
            conSegments= ((Connection) JourneySearch.getConnections().elementAt(
                    selectedIndex)).getSegments();

            Iterator<TripSegment> it= conSegments.iterator();
            while (it.hasNext())
            {
                TripSegment conSegment = it.next();
                VehicleInfo vehicleInfo= conSegment.getTransport();

                item= new ConnectionListItem();
                item.segment= conSegment;

                item.startName= conSegment.getFromStop().getDisplayName();
                item.departureTime= DateUtil.formatTime(conSegment.getDepartureTarget());
                item.departureDate= DateUtil.formatGermanDate(conSegment.getDepartureTarget());
                item.realtimeDepartureTime= DateUtil.formatTime(conSegment.getDeparture());
                item.realtimeDepartureDate= DateUtil.formatGermanDate(conSegment.getDeparture());
                item.destinationName= conSegment.getToStop().getDisplayName();
                item.arrivalTime= DateUtil.formatTime(conSegment.getArrivalTarget());
                item.arrivalDate= DateUtil.formatGermanDate(conSegment.getArrivalTarget());
                item.realtimeArrivalTime= DateUtil.formatTime(conSegment.getArrival());
                item.realtimeArrivalDate= DateUtil.formatGermanDate(conSegment.getArrival());

                // Builds the same walking-leg text format as formatLegText, inline.
                if (vehicleInfo.getTypeCode() == -1)
                {
                    double delay= 0;
                    if (item.segment.getFromStop().getLocation() != null
                            && item.segment.getToStop().getLocation() != null)
                    {
                        delay= calculateDelay( conSegment);
                    }

                    item.legText= vehicleInfo.getTypeText();
                    item.legText += " (" + vehicleInfo.getPosition();
                    item.legText += " " + this.getString( R.string.relZeit_Minuten);
                    if (delay > 0)
                    {
                        item.legText += ", " + (int) (delay * 1000) + " m";
                    }
                    item.legText += ")";
                }
                else
                {
                    item.legText= vehicleInfo.getTypeText();
                }
                item.iconResId= vehicleInfo.getTypeIconRes();
                item.lineName= vehicleInfo.getLineText();
                item.direction= vehicleInfo.getDirectionText();
                // Copied unchanged and may be null or empty; the adapter checks for both before
                // showing the info row.
                item.infoText= conSegment.getInfoText();

                items.add( item);
            }
        }
        else
        {
            if (selectedIndex < 0)
            {
                java.util.Calendar earlyPos= ((Connection) JourneySearch.getConnections().elementAt(0))
                        .getEarlierDeparture();
                JourneySearch.setDateTime(earlyPos);
                selectedIndex= 0;
            }
            else
            {
                java.util.Calendar laterPos= ((Connection) JourneySearch.getConnections().elementAt(
                        numTabs - 1)).getLaterDeparture();
                JourneySearch.setDateTime(laterPos);
                selectedIndex= numTabs - 1;
            }
            JourneySearch.setSelectedIndex( selectedIndex);
            requestConnections();
        }
    }


    @Override
    protected String getLogTag()
    {
        return TAG;
    }

    // ************************************************************
    // DataListener
    // ************************************************************

    @Override
    public void onDataAvailable( String handler)
    {
        // With no connections, the error dialog shows the pending text from JourneySearch, and the
        // existing list and adapter stay as they are.
        if (JourneySearch.getConnections().size() == 0)
        {
            showErrorDialog(
                    JourneySearch.consumePendingText(),
                    getString( R.string.err_keine_Ergebnisse));
        }
        else
        {
            rebuildItems();
            refreshList();
        }
    }

    // ************************************************************
    // DialogInterface.OnClickListener interface
    // ************************************************************

    @Override
    public void onClick( DialogInterface dialog, int which)
    {
        super.onClick(dialog, which);
        // Only presses on the buy info dialog are handled here; presses on infoDialog are left to
        // the superclass call above.
        if (dialog != infoDialog && dialog == buyInfoDialog)
        {
            HtdDialog htdDialog= (HtdDialog) buyInfoDialog;
            if (!htdDialog.isShowAgain())
            {
                // When "show again" is unticked, KEY_SOFOERT is stored as true; commit writes the
                // value synchronously.
                SharedPreferences prefs= getActivity().getSharedPreferences(
                        "HTD", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit= prefs.edit();
                edit.putBoolean( KEY_SOFOERT, true);
                edit.commit();
            }

            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                // Continues to the results only when the positive button was pressed.
                JourneySearch.showResults( (HTDActivity) getActivity(), false);
            }
        }
    }

    // ************************************************************
    // View.OnClickListener interface
    // ************************************************************

    @Override
    public void onClick( View viewClicked)
    {
        if (viewClicked.getId() == R.id.start_ziel)
        {
            showFragment(JourneySearch.getHandler(10));
        }
        else if (viewClicked.getId() == R.id.zum_kauf)
        {
            // The dialog text is the fare text shown before buying, then a newline if that text is
            // non-empty, then the favourites hint.
            String info= FareConfig.getInstance(getActivity())
                    .getTextBeforeBuy();
            if (info.length() != 0)
                info += "\n";
            info += getString( R.string.hint_favoriten);
            buyInfoDialog= HtdDialog.showKeyedMessage(this.getActivity(),
                    getString( R.string.title_Informations), info,
                    R.drawable.ic_info_2, R.string.polish_command_ok, this,
                    true, KEY_SOFOERT);
            // When showKeyedMessage returns no dialog, the results are shown directly without
            // asking.
            if (buyInfoDialog == null)
                JourneySearch.showResults( (HTDActivity) getActivity(),
                        false);
        }
        else if (viewClicked.getId() == R.id.btn_frueher)
        {
            int index= JourneySearch.getSelectedIndex();
            // The index can drop to -1, in which case rebuildItems requests earlier connections
            // instead of building rows.
            JourneySearch.setSelectedIndex( --index);
            rebuildItems();
            refreshList();
        }
        else if (viewClicked.getId() == R.id.btn_spaeter)
        {
            int index= JourneySearch.getSelectedIndex();
            // The index can reach the connection count, in which case rebuildItems requests later
            // connections.
            JourneySearch.setSelectedIndex( ++index);
            rebuildItems();
            refreshList();
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState!= null)
        {
            // Restores the config saved in onSaveInstanceState; onStart may overwrite it later
            // from the arguments.
            vbaConfig=
                    (VbaConfig) savedInstanceState.getSerializable( "keyVbaConfig");
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.screen_vba_verbindung, container,
                false);
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view,
            int position, long id)
    {
        ConnectionListItem item= null;

        // The item is read from whichever of the two adapter types refreshList installed.
        ListAdapter tmpAdapter= listView.getAdapter();
        if (tmpAdapter instanceof VbaListAdapter)
        {
            item= (ConnectionListItem) ((VbaListAdapter) tmpAdapter)
                    .getItem( position);
        }
        else if (tmpAdapter instanceof ConnectionListAdapter)
        {
            item= (ConnectionListItem) ((ConnectionListAdapter) tmpAdapter)
                    .getItem( position);
        }


        // Checked in order: any info text opens the info message; otherwise a walking leg with
        // both stop locations opens the route in a map; otherwise a line row toggles its segment's
        // selection.
        if (item.infoText != null && item.infoText.length() != 0)
            showInfoMessage(item.infoText, false);
        else if (item.segment.getTransport().getTypeCode() == -1)
        {
            // walking leg: show the route in a map
            if (item.segment.getFromStop().getLocation() != null
                    && item.segment.getToStop().getLocation() != null)
            {
                // Hands the URL from buildMapsUrl to whichever app handles ACTION_VIEW for it.
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(buildMapsUrl(item.segment)));
                startActivity(i);
            }
        }
        else if (item.rowType == 2)
        {
            // Row type 2 is set only by buildSearchItems, whose rows refreshList puts in a
            // ConnectionListAdapter, so the cast below matches. notifyDataSetChanged then redraws
            // the list with the new selection state.
            item.segment.setSelected( !item.segment.isSelected());
            ConnectionListAdapter cla= (ConnectionListAdapter) listView.getAdapter();
            cla.notifyDataSetChanged();
        }
    }

}
