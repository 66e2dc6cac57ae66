/*
 * Callback contract that receives the Android Service instance once that service has stopped.
 */
package com.ixvatro.common.util;

import android.app.Service;

public interface ServiceListener {
	
	public void onServiceStopped(Service service);
	

}
