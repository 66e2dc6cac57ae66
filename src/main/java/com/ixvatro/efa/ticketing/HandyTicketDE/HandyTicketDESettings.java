/*
 * Holds the HandyTicketDE credentials and the chosen traffic network in memory, backed by
 * SharedPreferences. The constructor first collects every configured kvpId from AppConfig into
 * validTNs and then calls load, because both load and setUserSelectedTrafficNetwork accept only
 * ids from that list. Setters turn null into an empty string, and setPin stores a hex MD5 digest
 * instead of the entered text. Changes reach the preferences only through save.
 */
package com.ixvatro.efa.ticketing.HandyTicketDE;

import android.content.SharedPreferences;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.ticketing.TicketingSettings;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HandyTicketDESettings extends TicketingSettings {

	public static final String KEY_MSISDN = "Ticketing.HandyTicketDE.MSISDN";
	public static final String KEY_PIN = "Ticketing.HandyTicketDE.PIN"; 
	private static final String KEY_UID = "Ticketing.HandyTicketDE.UID";
	private static final String KEY_USER_SELECTED_TRAFFIC_NETWORK = "Ticketing.HandyTicketDE.UserSelectedTrafficNetwork";
	String pin = "";
	String uid = "";
	String msisdn = "";
	String userSelectedTrafficNetwork = null;
	/**
	 * version and portalVersion are fixed values; load and save never touch them.
	 */
	String version= "2.0.2";
	String portalVersion = "5.4.2";
	List<String> validTNs = null;
	
	public HandyTicketDESettings(SharedPreferences preferences) {
		super(preferences);
		// validTNs must be filled before load runs, or the traffic-network check there would see
		// no valid ids.
		validTNs = new ArrayList<String>(AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.size());
		Iterator<AppConfig.HandyTicketDETrafficNetworkConfig> it = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.values().iterator();
		while (it.hasNext()) {
			AppConfig.HandyTicketDETrafficNetworkConfig ht = it.next();
			validTNs.add(ht.kvpId);
		}
		load();
	}

	/**
	 * Produces two lowercase hex digits per digest byte, so 32 characters for MD5. "%02x" keeps
	 * leading zeros and maps negative bytes to their unsigned value, so 0x0a gives "0a" and -1
	 * gives "ff". If encoding or hashing throws, the trace is printed and null is returned.
	 */
	protected String generateMD5Hash(String pin) {
		String retVal = null;
		try
		{
				byte[] bytesOfMessage = pin.getBytes("UTF-8");
	
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] digest = md.digest(bytesOfMessage);
				String s = "";
				for (int i = 0; i < digest.length; i++) {
					s += String.format("%02x", digest[i]);
				}
				retVal = s;
	
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public String getPin() {
		return pin;
	}

	public String getPortalVersion() {
		return portalVersion;
	}
	
	public String getUid() {
		return uid;
	}
	
	public String getUserSelectedTrafficNetwork() {
		return userSelectedTrafficNetwork;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public void load() {
		// The current field values serve as defaults, so a missing key keeps the empty string from
		// the field initializer.
		msisdn = preferences.getString(KEY_MSISDN, msisdn);
		pin = preferences.getString(KEY_PIN, pin);
		uid = preferences.getString(KEY_UID, uid);
		// The fallback is the first entry returned by the config map's iterator; at least one
		// network must be configured, or next() throws.
		String trafficNetwork = preferences.getString(KEY_USER_SELECTED_TRAFFIC_NETWORK, AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.entrySet().iterator().next().getValue().kvpId);

		// A stored kvpId that is no longer configured is replaced by that first configured one, so
		// userSelectedTrafficNetwork always ends up a configured id.
		if (validTNs.contains(trafficNetwork)) {
			userSelectedTrafficNetwork = trafficNetwork;
		}
		else {
			userSelectedTrafficNetwork= AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs.entrySet().iterator().next().getValue().kvpId;
		}
	}

	@Override
	public void save() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_MSISDN, msisdn);
		editor.putString(KEY_PIN, pin);
		editor.putString(KEY_UID, uid);
		editor.putString(KEY_USER_SELECTED_TRAFFIC_NETWORK, userSelectedTrafficNetwork);
		editor.commit();
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn == null ? "" : msisdn;
	}
	
	/**
	 * A non-empty PIN is hashed on every call, so passing the value returned by getPin would hash
	 * the digest again.
	 */
	public void setPin(String pin) {
		if (pin == null || pin.equals("")) {
			this.pin = "";
		}
		else {
			this.pin = generateMD5Hash(pin);
		}
	}
	
	public void setUid(String uid) {
		this.uid = uid == null ? "" : uid;
	}

	/**
	 * A null or unknown id is dropped silently and the current selection stays.
	 */
	public void setUserSelectedTrafficNetwork(String TN) {
		if (validTNs.contains(TN)) {
			userSelectedTrafficNetwork = TN;
		}
	}

	@Override
	public String toString() {
		return "HandyTicketDESettings ["
				+ "pin=" + pin + ", uid=" + uid
				+ ", msisdn=" + msisdn
				+ ", userSelectedTrafficNetwork=" + userSelectedTrafficNetwork
				+ "]";
	}

}
