/*
 * Reads identifying details of the device and the installed app through an Android Context, and
 * can wipe the app's private data directory. The app-info getters return a fallback string when
 * the package lookup fails.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;

public class DeviceIdentity {
	private final Context context;
	
	public DeviceIdentity(Context context) {
		this.context = context;
	}

	/**
	 * Deletes the contents of a directory depth-first before the directory itself, and returns
	 * false at the first failed deletion. A plain file is deleted directly.
	 */
	private boolean deleteRecursive(File path) {
		if (path != null && path.isDirectory()) {
			String[] kids = path.list();

			for (int i = 0; i < kids.length; i++) {
				boolean success = deleteRecursive(new File(path, kids[i]));
				if (!success) {
					return false;
				}
			}
		}

		return path.delete();
	}

	/**
	 * Starts with ANDROID_ID. It prefers the telephony device id when there is one, and otherwise
	 * uses the Wi-Fi MAC address. Any exception, such as a missing permission, resets the result
	 * to ANDROID_ID. A null result at the end becomes "unknown".
	 */
	public String getDeviceId() {
		String result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null && tm.getDeviceId() != null) {
				result = tm.getDeviceId();
				
			} else {
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wm != null) {
					WifiInfo wInfo = wm.getConnectionInfo();
					// This replaces the ANDROID_ID even when the MAC address is null, and in that
					// case the method returns "unknown".
					result = wInfo.getMacAddress();
				}
			}

		} catch (Exception ex) {
			result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		if (result == null)
			result = "unknown";

		return result;
	}

	public String getDeviceModel() {
		return Build.DEVICE + " / " + Build.MODEL;
	}

	public String getOsName() {
		return "Android";
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getAppVersionName() {
		String result = "undefined";
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			result = packageInfo.versionName;
		
		} catch (NameNotFoundException e) {}

		return result;
	}

	public String getAppName() {
		String result = "(unknown)";
		
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			
			result = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
			result = StringUtils.normalize(result);
		}
		catch (NameNotFoundException e) { }
		
		return result;
	}
	
	/**
	 * Returns the manifest meta-data value for the key tmsv, or an empty string when the package
	 * lookup fails.
	 */
	public String getTmsvMetaData() {
		String result = "";
	    
	    try {
	    	Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
	        result = metaData.getString("tmsv");
            
	    } catch (NameNotFoundException e) {}
	    
		return result;
	}
	
	/**
	 * Deletes every entry in the parent of the cache directory, which is the app's data directory,
	 * except the lib entry. Failed deletions are not reported to the caller.
	 */
	public void clearAppData() {
	    File cacheDirectory = context.getCacheDir();
	    File appDirectory = new File(cacheDirectory.getParent());
	    
	    if (appDirectory.exists()) {
	        String[] fileNames = appDirectory.list();
	        
	        for (String fileName : fileNames) {
	            if (!fileName.equals("lib")) {
	                deleteRecursive(new File(appDirectory, fileName));
	                Log.i("TAG", "*** File /data/data/APP_PACKAGE/" + fileName + " DELETED ***");
	            }
	        }
	    }
    }
}
