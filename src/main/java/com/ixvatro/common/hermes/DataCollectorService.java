/*
 * Android bound service that shows an ongoing notification for as long as it exists. The user
 * cannot clear the notification, and tapping it opens the app's launch activity. onCreate fetches
 * the NotificationManager and posts through showNotification. updateNotificationBar changes the
 * text and needs onCreate to have run, and onDestroy removes the notification by the same ID.
 * Clients reach the instance through LocalBinder.
 */
package com.ixvatro.common.hermes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixvatro.common.R;

public class DataCollectorService extends Service {
	// Binder given to clients
	private final IBinder binder = new LocalBinder();
	/**
	 * Both notify and cancel use this value, so they act on the same notification; HERMESService
	 * uses a different ID.
	 */
	private static int NOTIFICATION_ID = 42;
	private NotificationManager notificationManager;
	private Notification notification; 
	private PendingIntent contentIntent;
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public class LocalBinder extends Binder {
		public DataCollectorService getService() {
			// Return this instance so clients can call public methods
			return DataCollectorService.this;
		}
	}
	
	@Override
	public void onCreate() {
		notificationManager =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		showNotification();
	}
	
	@Override
	public void onDestroy() {
		notificationManager.cancel(NOTIFICATION_ID);
	}
	
	private void showNotification() {

		notification = new Notification(R.drawable.icon, getString(R.string.app_name), System.currentTimeMillis());
		
		String packageName = getApplication().getPackageName();
		// The app's launch intent makes a tap open the launcher activity; SINGLE_TOP reuses that
		// activity when it is already on top.
		Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
		i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );		
		
		if (contentIntent == null)
			contentIntent	= PendingIntent.getActivity(this, 0, i, 0);
		
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		updateNotificationBar(getString(R.string.app_name), "");
	}
	
	/**
	 * Method to update the Text in the Statusbar
	 * @param header
	 * @param msg
	 */
	protected void updateNotificationBar(String header, String msg){
		notification.setLatestEventInfo(this, header, msg, contentIntent);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

}
