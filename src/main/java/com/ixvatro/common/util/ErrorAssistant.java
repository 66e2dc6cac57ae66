/*
 * Builds an error view from the error_situation_resolver layout with a header, a description and
 * one full-width button per recovery action, all text in one colour. The two entry points without
 * a colour delegate to the colour overload with black. Labels and Runnables pair up by list
 * position, and clicking a button runs its Runnable.
 */
package com.ixvatro.common.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;

import java.util.ArrayList;

/**
 * Display a view with an error text and a number of buttons/links to resolve this errors.
 *
 */
public class ErrorAssistant 
{
    public static View generateErrorAssistantDialog(final Activity activity, final String header, final String description, final ArrayList<String> actionLabels, final ArrayList<Runnable> actions)
    {
    	return generateErrorAssistantView(activity, header, description, actionLabels, actions, Color.BLACK);
    }
    
    public static View generateErrorAssistantView(final Activity activity, final String header, final String description, final ArrayList<String> actionLabels, final ArrayList<Runnable> actions)
    {
    	return generateErrorAssistantView(activity, header, description, actionLabels, actions, Color.BLACK);
    }
    
    /**
     * Returns null when there is no activity or inflater. A null header or description keeps the
     * layout's own text. Buttons are built only when both lists are non-null; different sizes
     * throw IllegalArgumentException before any button is added.
     */
    public static View generateErrorAssistantView(final Activity activity, final String header, final String description, final ArrayList<String> actionLabels, final ArrayList<Runnable> actions, int textColor)
    {
    	View view=null;
        if(activity != null && activity.getLayoutInflater() != null)
        {
        	LayoutInflater inflater = activity.getLayoutInflater();
        	view = inflater.inflate(R.layout.error_situation_resolver, null);

            TextView headerView = (TextView)view.findViewById(R.id.error_resolver_header);
            if(header != null) 
            {
                headerView.setText(header);
            }
            headerView.setTextColor(textColor);
            
            TextView descView = (TextView)view.findViewById(R.id.error_resolver_description);
            if(description != null) 
            {
                descView.setText(description);
            }
            descView.setTextColor(textColor);
            
            if(actionLabels != null && actions != null) 
            {
                if(actionLabels.size() != actions.size()) 
                {
                    throw new IllegalArgumentException("Number of action labels does not match number of actions!");
                }

                LinearLayout actionList = (LinearLayout) view.findViewById(R.id.error_resolver_action_list);

                for(int i = 0; i < actions.size(); i++) 
                {
                    Button b = new Button(activity);

                    b.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
                    b.setGravity(Gravity.CENTER);
                    b.setPadding(5,5,5,5);

                    // Copied to a final local so the listener can capture it; the Runnable is
                    // looked up in the caller's list at click time, so later changes to that list
                    // change what the button runs.
                    final int index = i;
                    b.setText(actionLabels.get(i));
                    b.setOnClickListener(new View.OnClickListener() 
                    {

                        @Override
                        public void onClick(View v) 
                        {
                            Runnable r = actions.get(index);
                            r.run();
                        }

                    });

                    actionList.addView(b);
                }
            }
        }
        
        return view;
    }
}
