/*
 * Android bound, sticky service that keeps an ongoing notification linked to the app's main
 * activity. onCreate prepares the manager and the notification without posting them.
 * setMainActivityClass stores the activity class and action and then posts through
 * updateNotficationbar, so it must run before that method is called on its own. Each update saves
 * the selected trip, origin, destination and departure-or-arrival value from GlobalDataManager
 * into app preferences as JSON, then rebuilds the notification's intent.
 */
package com.ixvatro.common.hermes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.gson.Gson;
import com.ixvatro.common.R;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.profile.ProfileManager;

public class HERMESService extends Service implements HermesListener {
	// Binder given to clients
	private final IBinder binder = new LocalBinder();
	private static int NOTIFICATION_ID = 41;
	private NotificationManager notificationManager;
	private Notification notification; 
	private PendingIntent contentIntent;
	private Class<?> mainActivityClass;
	private String mainActivityAction;
	
	/**
	 * Looks for a drawable named hermes_service_icon in the app package; getIdentifier returns 0
	 * when none exists, and the default icon is used instead.
	 */
	protected int getIconResId(){
		int resId = getResources().getIdentifier("hermes_service_icon", "drawable", getPackageName());
		if (resId<=0)
			resId = R.drawable.icon;
		return resId;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public class LocalBinder extends Binder {
		public HERMESService getService() {
			// Return this instance so clients can call public methods
			return HERMESService.this;
		}
	}
	
	@Override
	public void onCreate() {
		notificationManager =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(getIconResId(), getString(R.string.app_name), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
	}
	
	@Override
	public void onDestroy() {
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	@Override
	public void onSomethingHappened(MessageHeaders msg, Object... data) {
		

	}
	
	/**
	 * START_STICKY asks the system to recreate the service after it is killed; the incoming intent
	 * is not inspected.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    //Handle service restart
	    return START_STICKY;
	}
	
	public void setMainActivityClass(Class<?> mainActivity, String activityAction){
		this.mainActivityClass = mainActivity;
		this.mainActivityAction = activityAction;
		updateNotficationbar(getString(R.string.hermes_is_running));
	}
	
	protected void updateNotficationbar(String msg){
		Intent i  =new Intent(getApplicationContext(), mainActivityClass);
		if (mainActivityAction!=null)
			i.setAction(mainActivityAction);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bundle b = new Bundle();
		// Each selected value from the global store is written to app preferences as JSON; Gson
		// writes a missing value as "null".
		Trip trip = (Trip)GlobalDataManager.getInstance().getGlobalValue("SelectedTrip");
		Odv selectedOrigin = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
		Odv selectedDestination = (Odv)GlobalDataManager.getInstance().getGlobalValue("Destination");
		String depOrArr = (String)GlobalDataManager.getInstance().getGlobalValue("DepartureOrArrivalTime");
		Gson gson = new Gson();
		String j = gson.toJson(trip);
		ProfileManager.getInstance().setAppPreference("SelectedTripJson", j);
		j = gson.toJson(selectedOrigin);
		ProfileManager.getInstance().setAppPreference("OriginJson", j);
		j = gson.toJson(selectedDestination);
		ProfileManager.getInstance().setAppPreference("DestinationJson", j);
		ProfileManager.getInstance().setAppPreference("DepartureOrArrivalTimeJson", depOrArr);
		
		i.putExtra("HERMES", "HERMES");

		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so this
		// call's activity class, action and extra take effect.
		contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(this, getString(R.string.app_name), msg ,contentIntent );
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

}
