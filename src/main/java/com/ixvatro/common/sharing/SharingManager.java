/*
 * Builds the list of trip-sharing providers the device can use. Each provider is loaded by class
 * name and created by reflection, then given the context. SMS is offered only when a SIM is
 * present, and WhatsApp and Threema only when their apps are installed. Every provider is guarded
 * on its own, so a failing one is printed and left out while the rest are still added. The list is
 * ordered SMS, email, calendar, WhatsApp, Threema.
 */
package com.ixvatro.common.sharing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.ArrayList;

public class SharingManager {
	public static final String CONTENT_TYPE_TRIPS = "trips";
	
	protected Context context = null;
	
	public SharingManager(Context context) {
		this.context = context;
	}
	
	public ArrayList<ShareableTripProvider> getSharableTripProviders() {
		ArrayList<ShareableTripProvider> providers = new ArrayList<ShareableTripProvider>();
		TelephonyManager tm = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
		// Only an absent SIM is excluded; any other SIM state, such as unknown or locked, still
		// offers SMS.
		if (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
			try {
				// A provider class that cannot be found or instantiated throws, and is skipped
				// without affecting the others.
				ShareableTripProvider sms = (ShareableTripProvider)Class.forName("com.ixvatro.efa.sharing.trips.TripSMSProvider").newInstance();
				sms.setContext(context);
				providers.add(sms);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}

		try {
			ShareableTripProvider email = (ShareableTripProvider)Class.forName("com.ixvatro.efa.sharing.trips.TripEmailProvider").newInstance();
			email.setContext(context);
			providers.add(email);
		} catch (Exception x) {
			x.printStackTrace();
		}

		try {
			ShareableTripProvider calendar = (ShareableTripProvider)Class.forName("com.ixvatro.efa.sharing.trips.TripCalendarProvider").newInstance();
			calendar.setContext(context);
			providers.add(calendar);
		} catch (Exception x) {
			x.printStackTrace();
		}

		try {
			// The installed check is inside the try, so an error there also just leaves this
			// provider out.
			if (appInstalledOrNot("com.whatsapp", context)) {
				ShareableTripProvider whatsapp = (ShareableTripProvider)Class.forName("com.ixvatro.efa.sharing.trips.TripWhatsAppProvider").newInstance();
				whatsapp.setContext(context);
				providers.add(whatsapp);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		
		try {
			if (appInstalledOrNot("ch.threema.app", context)) {
				ShareableTripProvider threema = (ShareableTripProvider)Class.forName("com.ixvatro.efa.sharing.trips.TripThreemaProvider").newInstance();
				threema.setContext(context);
				providers.add(threema);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
		
		return providers;
	}

	/**
	 * Asks the package manager for the package; NameNotFoundException means it is not installed,
	 * and any other exception reaches the caller.
	 */
	public static boolean appInstalledOrNot(String packageName, Context context) {
	    PackageManager pm = context.getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed;
	}
}
