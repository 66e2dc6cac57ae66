/*
 * Holds the username and password for web ticketing, backed by SharedPreferences under two fixed
 * keys. The constructor loads the stored values at once. The setters change only memory, so save
 * must be called to persist them.
 */
package com.ixvatro.efa.ticketing.vbswebticketing;

import android.content.SharedPreferences;

import com.ixvatro.efa.ticketing.TicketingSettings;

import java.security.MessageDigest;

public class VBSWebTicketingSettings extends TicketingSettings {
	
	public final static String KEY_EMAIL = "Ticketing.VBSWebTicketing.Email";
	public final static String KEY_PASSWORD = "Ticketing.VBSWebTicketing.Password";
	
	/**
	 * Starting from empty strings makes load fall back to "" when a key was never stored.
	 */
	private String password = "";
	private String email = "";

	public VBSWebTicketingSettings(SharedPreferences preferences) {
		super(preferences);
		load();
	}
	
	protected String generateMD5Hash(String text) {
		
	    String retVal = null;
		try {
			byte[] bytesOfMessage = text.getBytes("UTF-8");
		    MessageDigest md = MessageDigest.getInstance("MD5");
		    byte[] thedigest = md.digest(bytesOfMessage);
		    String cs="";
		    for (int i=0; i< thedigest.length; i++) cs += String.format("%02x", thedigest[i]);
		    return cs;
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return retVal;
		
	}
	public String getEmail() {
		return email;
	}
	public String getPassword() {
		return password;
	}
	
	@Override
	public void load() {
		this.email = preferences.getString(KEY_EMAIL, this.email);
		this.password = preferences.getString(KEY_PASSWORD, this.password);
		
	}
	
	@Override
	public void save() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(KEY_EMAIL, this.email);
		editor.putString(KEY_PASSWORD, this.password);
		// commit writes synchronously; its result is ignored.
		editor.commit();
		
	}
	
	public void setEmail(String email) {
		// null is stored as "", so the field is never null after a setter call.
		this.email = email==null?"":email;
	}

	public void setPassword(String password) {
		
		if ((password == null)|| (password.equals(""))) {
			this.password = "";
		} else {
			this.password=password;
		}
	}

}
