/*
 * Turns each ConnectionListItem of a connection into a list row. getView inflates the layout for
 * the item's rowType, wires a new holder to its views and hands that holder to one bind method.
 * The bind methods write the planned times and names first. When the segment has target times,
 * they either only show a live icon or replace the time with the real-time value plus a coloured
 * minute difference, depending on detailsSource.isLiveIconOnly(). setTimeDifference formats every
 * such difference. Change, via and last rows also receive a name built in getView.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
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
 * Binds a connection's rows, choosing a layout per item.rowType: 1 first, 2 vehicle, 3 info, 5
 * change, 15 via, 4 last.
 */
public class ConnectionListAdapter extends ArrayAdapter
{
	/**
	 * Supplies isLiveIconOnly(), read on every bind to choose between an icon alone and real-time
	 * text with a difference.
	 */
	VbaConfig detailsSource;
		
	Context context;   
	public boolean showDifference=false;
	
    /**
     * The layout id passed to ArrayAdapter goes unused for the known row types, since getView
     * inflates its own layout for each of them.
     */
    public ConnectionListAdapter(Context context, List items, VbaConfig details) {
            super(context, R.layout.vbaverbindung_list_row, items);            
            this.context = context;
            this.detailsSource = details;
    }

    /**
     * A zero difference is shown as "+0".
     */
    private void setTimeDifference(TextView tv, Calendar plantime, Calendar livetime)
    {
        setTimeDifference(tv,plantime,livetime,true);
    }
    
    /**
     * Writes minutesBetween(plantime, livetime) as signed text. 3 becomes "+3" in red and -2
     * becomes "-2" in green (0xFF00AA00, opaque). 0 becomes "+0", or empty text when showZero is
     * false, and is green either way.
     */
    private void setTimeDifference(TextView tv, Calendar plantime, Calendar livetime, boolean showZero)
    {
        long diff = DateUtil.minutesBetween(plantime, livetime);
        if(diff == 0)
	    {
	    	if(showZero)
	    		tv.setText("+" + String.valueOf(diff));
	    	else
	    		tv.setText("");
	    }
	    else if(diff > 0)
	    	tv.setText("+" + String.valueOf(diff));
	    else
	    	tv.setText(String.valueOf(diff));
    
	    if(diff > 0)
       	  tv.setTextColor(Color.RED);
	    else
	       	tv.setTextColor(0xFF00AA00);
	}
    
    /**
     * The start name gets the from-stop's custom data in parentheses when that data is non-empty
     * and typeId is not -1, for example "Name (x)".
     */
    private void bindFirstRow(FirstRowHolder holder, ConnectionListItem item)
    {

        holder.startTime.setText(item.departureTime);
        
        String startText = item.startName;
        if(item.segment.getFromStop().getCustomData().length() !=0 && item.segment.getFromStop().getCustomData().length()!=0 && item.typeId!=-1)
        {
        	startText = startText + " (" + item.segment.getFromStop().getCustomData() + ")";
        }
        
        holder.startName.setText(startText);        
		// Both live views start hidden so that only the branch below decides what shows when the
		// segment has target times.
		holder.liveIcon.setVisibility(View.GONE);
		holder.startTimeDifference.setVisibility(View.GONE);
        
		if(item.segment.hasTargetTimes())
		{
			if(this.detailsSource.isLiveIconOnly())
			{	
				holder.liveIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.startTime.setText(item.realtimeDepartureTime);
				setTimeDifference(holder.startTimeDifference,item.segment.getDepartureTarget(),item.segment.getDeparture());
				holder.startTimeDifference.setVisibility(View.VISIBLE);
			}
		}
    }
    
    /**
     * Nothing is set when the segment has no vias. Without a target time, the time, icon and
     * difference are all hidden. With an actual time, the icon shows, and then either the actual
     * time replaces the target time or a difference is added beside it.
     */
    private void bindViaRow(ViaRowHolder holder, ConnectionListItem item, String name)
    {
		if(!item.segment.getVias().isEmpty())
        {
            holder.destinationName.setText(name);       
 
            // getView sets viaIndex to 0, so this is the first via. The cast requires the entry to
            // be a ScheduledPlace.
            ScheduledPlace itemVia = (ScheduledPlace) item.segment.getVias().get(holder.viaIndex);
            if(itemVia.getTargetTime()==null)
            {
            	holder.arrivalTime.setVisibility(View.GONE);
            	holder.liveIcon.setVisibility(View.GONE);
            	holder.arrivalTimeDifference.setVisibility(View.GONE);
            }
            else
            {
	            holder.arrivalTime.setText(DateUtil.formatTime(itemVia.getTargetTime()));
	            if(itemVia.getActualTime() != null)
	            {
	    			holder.liveIcon.setVisibility(View.VISIBLE);
	            	
	    			if(this.detailsSource.isLiveIconOnly())
	    			{	
	    				holder.arrivalTime.setText(DateUtil.formatTime(itemVia.getActualTime()));            	
		        		holder.arrivalTimeDifference.setVisibility(View.GONE);
	    			}
	    			else
	    			{
	            	
	    				// The order here is target then actual, as in the other rows, so
	    				// a late via reads as positive and red. Zero stays empty.
	    				setTimeDifference(holder.arrivalTimeDifference,itemVia.getTargetTime(),itemVia.getActualTime(),false);
	    			}
	    			
	    		}
            }
    	}
    }
    
    /**
     * Arrival values come from item.segment and departure values from item.nextSegment, so
     * nextSegment must be non-null for change rows. Each half is reset and then filled by the same
     * icon-or-difference rule as the first and last rows.
     */
    private void bindChangeRow(ChangeRowHolder holder, ConnectionListItem item, String name)
    {        
        holder.stationName.setText(name);
        
        holder.arrivalTime.setText(item.arrivalTime);
		// INVISIBLE rather than GONE keeps the icon's space, so the times stay aligned whether or
		// not the icon shows.
		holder.arrivalLiveIcon.setVisibility(View.INVISIBLE);
		holder.arrivalDifference.setVisibility(View.GONE);
		
		if(item.segment.hasTargetTimes())
        {
        	if(this.detailsSource.isLiveIconOnly())
        	{
        		holder.arrivalLiveIcon.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		holder.arrivalTime.setText(item.realtimeArrivalTime);
        		setTimeDifference(holder.arrivalDifference,item.segment.getArrivalTarget(),item.segment.getArrival());
        		holder.arrivalDifference.setVisibility(View.VISIBLE);
        	}
        }
        
        holder.departureTime.setText(item.departureTime);        
        holder.departureLiveIcon.setVisibility(View.INVISIBLE);        
        holder.departureDifference.setVisibility(View.GONE); 
        
        if(item.nextSegment.hasTargetTimes())
        {
            if(this.detailsSource.isLiveIconOnly())
        	{
        		holder.departureLiveIcon.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		holder.departureTime.setText(item.realtimeDepartureTime);      		
        		setTimeDifference(holder.departureDifference,item.nextSegment.getDepartureTarget(),item.nextSegment.getDeparture());       
        		holder.departureDifference.setVisibility(View.VISIBLE);
        	}
        }        
    }
    
    /**
     * Works like bindFirstRow but uses the segment's arrival target and actual times. The name
     * arrives already suffixed by getView.
     */
    private void bindLastRow(LastRowHolder holder, ConnectionListItem item, String name)
    {
        holder.arrivalTime.setText(item.arrivalTime);
        holder.destinationName.setText(name);            
		holder.liveIcon.setVisibility(View.GONE);
		holder.arrivalTimeDifference.setVisibility(View.GONE);
        
        if(item.segment.hasTargetTimes())
        {
        	if(this.detailsSource.isLiveIconOnly())
			{	
        		holder.liveIcon.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.arrivalTime.setText(item.realtimeArrivalTime);
				setTimeDifference(holder.arrivalTimeDifference, item.segment.getArrivalTarget(), item.segment.getArrival());
				holder.arrivalTimeDifference.setVisibility(View.VISIBLE);
			}        			
        }        
    }
    
    /**
     * The type text is the type prefix, then the line name, then legText. For typeId -1 with a
     * line name, the map icon shows and the direction is hidden. For other types the map icon is
     * hidden. With no line name, neither view's visibility changes.
     */
    private void bindVehicleRow(VehicleRowHolder holder, ConnectionListItem item)
    {
        holder.direction.setText(item.direction);
        holder.icon.setImageResource(item.iconResId);
        
        StringBuffer tb = new StringBuffer();
        tb.append(VehicleInfo.getTypePrefix(item.typeId));
        
        if(StringUtils.isNotEmpty(item.lineName))
        {
        	tb.append(item.lineName);
        	if(item.typeId==-1)
        	{
        		holder.mapAvailableIcon.setVisibility(View.VISIBLE);
        		holder.direction.setVisibility(View.GONE);
        	}
        	else
        		holder.mapAvailableIcon.setVisibility(View.GONE);
        }
        tb.append(item.legText);
        
        holder.type.setText(tb.toString());
    }
    
    /**
     * Each known rowType (1, 2, 3, 4, 5, 15) inflates a new row without a parent and fills a new
     * holder. For any other rowType, convertView is returned as given. At most one holder is
     * non-null, so only its bind step below runs.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            ChangeRowHolder changerowholder = null;
            ViaRowHolder viarowholder = null;
            InfoRowHolder inforowholder = null;
            VehicleRowHolder vehiclerowholder = null;
            FirstRowHolder firstrowholder = null;
            LastRowHolder lastrowholder = null;
            View row = convertView;
            
            ConnectionListItem item = (ConnectionListItem)getItem(position);
            
            if(item.rowType==1)
            {
            	LayoutInflater inflater = LayoutInflater.from(this.context);
                row = inflater.inflate(R.layout.vbaverbindung_list_firstrow, null);
    
                firstrowholder = new FirstRowHolder(this);
                firstrowholder.icon = (ImageView)row.findViewById(R.id.vbaverbindung_list_row_icon);
                firstrowholder.startTime = (TextView)row.findViewById(R.id.vbaverbindung_list_row_start_time);
                firstrowholder.startTimeDifference = (TextView)row.findViewById(R.id.vbaverbindung_list_row_start_time_differenz);
                firstrowholder.startName = (TextView)row.findViewById(R.id.vbaverbindung_list_row_start);
                firstrowholder.liveIcon = (ImageView)row.findViewById(R.id.vbaverbindung_list_row_start_icon_live);               
            }
            else if(item.rowType==2)
    		{
    			LayoutInflater inflater = LayoutInflater.from(this.context);
                row = inflater.inflate(R.layout.vbaverbindung_list_vehiclerow, null);
                
                vehiclerowholder = new VehicleRowHolder(this);
                vehiclerowholder.icon = (ImageView)row.findViewById(R.id.vbaverbindung_list_row_icon);
                vehiclerowholder.type = (TextView)row.findViewById(R.id.vbaverbindung_list_row_type);
                vehiclerowholder.direction = (TextView)row.findViewById(R.id.vbaverbindung_list_row_direction);
                vehiclerowholder.mapAvailableIcon = (ImageView)row.findViewById(R.id.img_map_avail);
    
    		}
            else if(item.rowType==3)
    		{
    			LayoutInflater inflater = LayoutInflater.from(this.context);
                row = inflater.inflate(R.layout.vbaverbindung_list_inforow, null);
                
                inforowholder = new InfoRowHolder(this);
                inforowholder.info = (TextView)row.findViewById(R.id.vbaverbindung_list_row_info);     
                inforowholder.icon = (ImageView)row.findViewById(R.id.vbaverbindung_list_row_info_icon);
    
    		}   
            else if(item.rowType==5)
    		{
    			LayoutInflater inflater = LayoutInflater.from(this.context);
                row = inflater.inflate(R.layout.vbaverbindung_list_changerow, null);
                
                changerowholder = new ChangeRowHolder(this);
                changerowholder.departureTime = (TextView)row.findViewById(R.id.vbaverbindung_list_row_start_time);
                changerowholder.departureDifference = (TextView)row.findViewById(R.id.vbaverbindung_list_row_start_time_differenz);
                changerowholder.departureLiveIcon = (ImageView)row.findViewById(R.id.vbaverbindung_list_row_start_icon_live);
                changerowholder.arrivalTime = (TextView)row.findViewById(R.id.vbaverbindung_list_row_arrival_time);
                changerowholder.arrivalDifference = (TextView)row.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
                changerowholder.stationName = (TextView)row.findViewById(R.id.vbaverbindung_list_row_start);
                changerowholder.arrivalLiveIcon = (ImageView)row.findViewById(R.id.vbaverbindung_list_row_destination_icon_live);
    
    		}       
            else if(item.rowType==15)
    		{
            	// A via row without vias gets an empty layout set to GONE and no holder, so
            	// nothing is bound to it.
            	if(!item.segment.getVias().isEmpty()) 
            	{
    				LayoutInflater inflater = LayoutInflater.from(this.context);
    				row = inflater.inflate(R.layout.vbaverbindung_list_viarow, null);
	                row.setVisibility(View.VISIBLE);
	                
	                viarowholder = new ViaRowHolder(this);
	                viarowholder.icon = (ImageView)row.findViewById(R.id.vbaverbindung_list_row_icon);
	                viarowholder.arrivalTime = (TextView)row.findViewById(R.id.vbaverbindung_list_row_arrival_time);
	                viarowholder.arrivalTimeDifference = (TextView)row.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
	                viarowholder.destinationName = (TextView)row.findViewById(R.id.vbaverbindung_list_row_destination);
	                viarowholder.viaIndex = 0;                
	                viarowholder.liveIcon = (ImageView)row.findViewById(R.id.vbaverbindung_list_row_destination_icon_live);
            	} 
            	else
            	{
    				LayoutInflater inflater = LayoutInflater.from(this.context);
    				row = inflater.inflate(R.layout.vbaverbindung_list_emptyrow, null);
    				row.setVisibility(View.GONE);
            	}    
    
    		}
            else if(item.rowType==4)
    		{
    			LayoutInflater inflater = LayoutInflater.from(this.context);
                row = inflater.inflate(R.layout.vbaverbindung_list_lastrow, null);
                
                lastrowholder = new LastRowHolder(this);
                lastrowholder.icon = (ImageView)row.findViewById(R.id.vbaverbindung_list_row_icon);
                lastrowholder.arrivalTime = (TextView)row.findViewById(R.id.vbaverbindung_list_row_arrival_time);
                lastrowholder.arrivalTimeDifference = (TextView)row.findViewById(R.id.vbaverbindung_list_row_arrival_time_differenz);
                lastrowholder.destinationName = (TextView)row.findViewById(R.id.vbaverbindung_list_row_destination);                
                lastrowholder.liveIcon = (ImageView)row.findViewById(R.id.vbaverbindung_list_row_destination_icon_live);
    
    		}                  
            
            if(firstrowholder != null)
            {
                bindFirstRow(firstrowholder,item);
            }
            
        if(vehiclerowholder != null)
            {
                bindVehicleRow(vehiclerowholder,item);
            }  
            
        if(inforowholder != null)
            {
            // Info rows have no bind method: only the text is set, and the icon stays as inflated.
            inforowholder.info.setText( item.infoText );
            }                    
       
        // Built for every row type, so item.segment and its destination must be non-null even for
        // rows that ignore the name.
        String destPostfix = item.destinationName;
        // Same suffix rule as the first row, but using the to-stop's custom data.
        if(item.segment.getToStop().getCustomData().length() !=0 && item.segment.getToStop().getCustomData().length()!=0 && item.typeId!=-1)
        {
        	destPostfix = destPostfix + " (" + item.segment.getToStop().getCustomData() + ")";
        }
        
        if(lastrowholder != null)
            {
                bindLastRow(lastrowholder, item, destPostfix);
            } 
        
        if(changerowholder != null)
            {
                bindChangeRow(changerowholder,item, destPostfix);
            } 
        
        if(viarowholder != null)
            {
                bindViaRow(viarowholder, item, destPostfix);
            } 
                
            return row;
    }
    

}
