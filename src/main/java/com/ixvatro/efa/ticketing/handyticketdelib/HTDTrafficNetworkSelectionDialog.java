/*
 * Reads the bundled asset available_kvp_ids.csv, where each line holds a network name, a kvp
 * number and an optional pv number separated by semicolons, and turns the lines into
 * TrafficNetwork records. The two static methods return these records as maps keyed by kvp or by
 * name. show lists them in an alert dialog with labels from I18n. Picking an entry saves its kvp
 * as an app preference and then reports the entry to the listener; cancelling reports null.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTDTrafficNetworkSelectionDialog {
	/**
	 * Inner, non-static class, so creating one needs an enclosing dialog instance; pv stays 0 when
	 * the csv line has only two columns.
	 */
	public class TrafficNetwork {
		public String net;
		public int kvp, pv;
	}
	
	public interface SelectionDialogListener {
		public void onDialogClosed(TrafficNetwork chosenTrafficNetwork);
	}
	

    
    private final Context context;
    public static final String KEY_USER_SELECTED_TRAFFIC_NETWORK = "Ticketing.HandyTicketDE.UserSelectedTrafficNetwork"; 
    /**
     * Filled by show from the csv; list positions match the dialog item indexes used in the click
     * handler.
     */
    private final List<TrafficNetwork> trafficNetworks = new ArrayList<TrafficNetwork>();
    private final SelectionDialogListener listener;  
	    
    public HTDTrafficNetworkSelectionDialog(Context context, SelectionDialogListener listener) {
    	this.context = context;
    	this.listener = listener;
    }
    
    /**
     * When a kvp appears on several lines, only the last parsed record is kept because put
     * overwrites. If the asset cannot be opened, the result is empty.
     */
    public static Map<Integer, TrafficNetwork> getAvailableTrafficNetworks(Context context) {
    
	    Map<Integer, TrafficNetwork> results = new HashMap<Integer, TrafficNetwork>();
	    InputStream in = null;
	    try {
			in = context.getAssets().open("available_kvp_ids.csv");
		} catch (IOException e2) {
			e2.printStackTrace();
		}
    	
	    if (in != null) {
		    ArrayList<String> lines = TextHelper.readByLine(in);
		    for (String s : lines) {
		    	try {
		    		// Example: the line "X;12;3" gives net "X", kvp 12 and pv 3, while "X;12"
		    		// leaves pv at 0. A line with one column is skipped. A non-numeric number
		    		// throws, is caught here and drops just that line.
		    		String[] cols = s.split(";");
		    		if (cols.length >= 2) {
			    		// A throwaway dialog with null context and listener exists only to host
			    		// the inner class instance.
			    		TrafficNetwork tn = (new HTDTrafficNetworkSelectionDialog(null, null)).new TrafficNetwork();
			    		tn.net = cols[0];
			    		tn.kvp = Integer.parseInt(cols[1]);
			    		if (cols.length > 2)
			    			tn.pv = Integer.parseInt(cols[2]);
			    		results.put(tn.kvp, tn);
		    		}
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    }
	    }
	    
	    return results;
    }
    
    /**
     * Same parsing as getAvailableTrafficNetworks but keyed by name, so a repeated name keeps its
     * last line.
     */
    public static Map<String, TrafficNetwork> getAvailableTrafficNetworksByNet(Context context) {
        
	    Map<String, TrafficNetwork> results = new HashMap<String, TrafficNetwork>();
	    InputStream in = null;
	    try {
			in = context.getAssets().open("available_kvp_ids.csv");
		} catch (IOException e2) {
			e2.printStackTrace();
		}
    	
	    if (in != null) {
		    ArrayList<String> lines = TextHelper.readByLine(in);
		    for (String s : lines) {
		    	try {
		    		String[] cols = s.split(";");
		    		if (cols.length >= 2) {
			    		TrafficNetwork tn = (new HTDTrafficNetworkSelectionDialog(null, null)).new TrafficNetwork();
			    		tn.net = cols[0];
			    		tn.kvp = Integer.parseInt(cols[1]);
			    		if (cols.length > 2)
			    			tn.pv = Integer.parseInt(cols[2]);
			    		results.put(tn.net, tn);
		    		}
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    }
	    }
	    
	    return results;
    }	    
    
    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.trafficNetwork);
        
	    InputStream in = null;
	    try {
			in = context.getAssets().open("available_kvp_ids.csv");
		} catch (IOException e2) {
			e2.printStackTrace();
		}
    	
	    // The dialog is only built and shown when the asset opened; otherwise show returns without
	    // displaying anything.
	    if (in != null) {
		    ArrayList<String> lines = TextHelper.readByLine(in);
		    for (String s : lines) {
		    	try {
		    		String[] cols = s.split(";");
		    		if (cols.length >= 2) {
			    		TrafficNetwork tn = new TrafficNetwork();
			    		tn.net = cols[0];
			    		tn.kvp = Integer.parseInt(cols[1]);
			    		if (cols.length > 2)
			    			tn.pv = Integer.parseInt(cols[2]);
			    		trafficNetworks.add(tn);
		    		}
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		    }
	    
	    
		    CharSequence[] items = new CharSequence[trafficNetworks.size()];
	    	for (int i =0;i<trafficNetworks.size();i++) {
	    		// Labels come from the I18n key "HandyTicketDE.TN." plus the network name, in file
	    		// order.
	    		items[i] = I18n.get("HandyTicketDE.TN." + trafficNetworks.get(i).net);
	    	}      	
    
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                TrafficNetwork tn = trafficNetworks.get(item);
	            // The kvp is stored as a string, which HandyTicketDELibUI parses back with
	            // Integer.parseInt. Saving happens before the listener runs, so the listener
	            // already reads the new value.
	            ProfileManager
                .getInstance(context)
                .setAppPreference(KEY_USER_SELECTED_TRAFFIC_NETWORK, String.valueOf(tn.kvp));
	            dialog.dismiss();
	            
	            if (listener != null) {
	            	listener.onDialogClosed(tn);
	            }
                
            }
        });
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			// Cancelling, for example with the back key, passes null so listeners can tell that no
			// choice was made; exceptions here are swallowed.
			public void onCancel(DialogInterface dialog) {
				try {
					dialog.dismiss();
					if (listener != null) {
		            	listener.onDialogClosed(null);
		            }
				} catch (Exception e) {
					
				}
			}
		});
        
        
        AlertDialog alert = builder.create();
        alert.show();
        }
    }
}
