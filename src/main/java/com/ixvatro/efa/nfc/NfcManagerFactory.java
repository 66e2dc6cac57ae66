/*
 * Picks the NFC manager for the running platform version, creates it by class name and initialises
 * it with the given activity.
 */
package com.ixvatro.efa.nfc;

import android.app.Activity;
import android.os.Build;

public class NfcManagerFactory {
	public static AbstractNfcManager getNfcManager(Activity activity) {
		AbstractNfcManager manager = null;		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				// Loading by name keeps the Beam-based class from being resolved on older
				// platforms; any failure in creating or initialising it is printed and the method
				// returns null.
				Class<?> cls = Class.forName("com.ixvatro.efa.nfc.Android14NfcManager");
				manager = (AbstractNfcManager)cls.newInstance();
				manager.init(activity);
				return manager;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				Class<?> cls = Class.forName("com.ixvatro.efa.nfc.AndroidDummyNfcManager");
				manager = (AbstractNfcManager)cls.newInstance();
				manager.init(activity);
				return manager;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
