/*
 * Shows transport lines in rows inflated from lines_result_item, each with an optional line icon
 * and a text of number and description or destination. Row views are reused through a ViewHolder.
 * Click and long-press listeners are attached at bind time and pass the row's Line to a
 * LineListAdapterListener, if one is set.
 */
package com.ixvatro.efa.ui.views.lines;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;

import java.util.List;

public class LineListAdapter extends ArrayAdapter<Line>
{
	 /**
	  * Static, so every constructor call replaces the inflater that all instances share.
	  */
	 private static LayoutInflater inflater=null;
	 private LineListAdapterListener lineListener;

	
	public LineListAdapter(Context context)
	{
		super(context, 0);
	    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Appends at the end without any ordering; null lines are dropped.
	 */
	public void addUnfiltered(Line line) 
	{
		if (line != null)
			super.add(line);
	}

	/**
	 * Returning false makes the ListView ask isEnabled for each position instead of treating all
	 * rows as enabled.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}
	
	@Override
	public int getCount() 
	{	
		return super.getCount() ;
	}

	public LineListAdapterListener getLineListener() {
		return lineListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
        View vi = convertView;
        if(convertView==null){
        	vi = inflater.inflate(R.layout.lines_result_item, parent, false);
            holder=new ViewHolder();

            // The icon view is looked up by name at runtime, so a layout without line_icon leaves
            // holder.icon null and the icon step is skipped.
            int resID = getContext().getResources().getIdentifier("line_icon", "id", getContext().getPackageName());
			if(resID>0) holder.icon = (ImageView)vi.findViewById(resID);
			holder.title=(TextView)vi.findViewById(R.id.line_text);

            vi.setTag(holder);
        }
        else holder=(ViewHolder)vi.getTag();
        
        // Text setzen 		 
		Line line = getItem(position);
		
		// Symbol setzen 
		if(holder.icon!=null)
			holder.icon.setImageBitmap(ImageHelper.getLineIcon(this.getContext(), line));

		 // The description is preferred and the destination is used when it is null. Example:
		 // number U2, no description and destination Hauptbahnhof give "U2 - Hauptbahnhof".
		 if (line.getDescription() != null) {
           holder.title.setText(new StringBuilder().append(line.getNumber()).append(" - ").append(line.getDescription()).toString());
       } else {
           holder.title.setText(new StringBuilder().append(line.getNumber()).append(" - ").append(line.getDestination()).toString());
       }

		// The listeners are replaced on every bind, so a recycled row reports its current line
		// rather than the one it showed before.
		addListener(vi, line);

	    return vi;
	}

	protected void addListener(View v, final Line line)
	{
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lineListener!=null)
					lineListener.onLineClicked(line);
			}
		});
		// Returning false when no listener is set leaves the long press unconsumed.
		v.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				if (lineListener!=null)
				{
					lineListener.onLineLongPressed(line);
					return true; 
				}
				else 
					return false;
			}
		});
	}
	
	@Override
	public int getViewTypeCount() 
	{
		return 2;
	}
	
	/**
	 * Each line goes in at index i, so the given list ends up in its own order ahead of any
	 * entries already present; nothing is removed. A single notifyDataSetChanged follows all the
	 * inserts.
	 */
	public void setLineList(List<Line> lines)
	{
		for (int i=0; i<lines.size(); i++)
		{
			Line line = lines.get(i);
			insert(line, i);
		}

		notifyDataSetChanged();
	}

	public void setLineListener(LineListAdapterListener lineListener) {
		this.lineListener = lineListener;
	}


	// Viewholder
	static class ViewHolder 
	{
	     TextView title;
		 ImageView icon;
	 }

	/**
	 * Receives the Line bound to the row that was tapped or long-pressed.
	 */
	public interface LineListAdapterListener
	{
		void onLineClicked(Line line); 
		void onLineLongPressed(Line line);
	}
}
