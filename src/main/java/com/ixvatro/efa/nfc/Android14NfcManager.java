/*
 * Shares the current trip response between devices over NFC. As the push callback, it packs the
 * global "TripResponse" string into a single MIME record. On the receiving side, it unpacks the
 * first record of an NDEF intent into the global "BeamedTripResponse". init must run first, since
 * it sets the activity, the adapter and the text encoding that both directions use.
 */
package com.ixvatro.efa.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.util.Log;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;

import java.nio.charset.Charset;

public class Android14NfcManager extends AbstractNfcManager implements NfcAdapter.CreateNdefMessageCallback {
	private NfcAdapter nfc = null;
	private Activity activity = null;
	private String encoding;
		
	public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
		// Returns null when no trip response is stored, in which case no record is built.
		NdefRecord recs = null;
		String tripResponse = (String) GlobalDataManager.getInstance().getGlobalValue("TripResponse");		
		if (tripResponse != null) {
			byte[] mimeBytes;
			try {
			    mimeBytes = mimeType.getBytes(Charset.forName(this.encoding));
			} catch (Exception e) {
				// Falls back to UTF-8 when the configured encoding is null or unknown.
				mimeBytes = mimeType.getBytes(Charset.forName("utf8"));
			}
		    recs = new NdefRecord(
		            NdefRecord.TNF_MIME_MEDIA, mimeBytes,
		            new byte[0], payload);		    
		}		
		return recs;
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		NdefMessage message = null;
		try {			
			String tripResponse = (String) GlobalDataManager.getInstance().getGlobalValue("TripResponse");		
			// With no stored trip response, null is returned and nothing is pushed.
			if (tripResponse != null) {
				byte[] payload = null;
				try{
					payload = tripResponse.getBytes(this.encoding);
				} catch (Exception e) {
					payload = tripResponse.getBytes();
				}			
	 			message = new NdefMessage(new NdefRecord[] { createMimeRecord("application/" + activity.getApplication().getPackageName(), payload) });
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}
	
	private void handleIncomingNfcIntent(Intent intent) {	
		try {
			android.util.Log.d("NFC", "Incoming NFC intent");			
		    // Only the first record of the first message is used; a missing extra or empty array
		    // throws, is caught below, and nothing is saved.
		    NdefMessage msg = (NdefMessage) intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
		    NdefRecord[] recs = msg.getRecords(); 
		    byte[] payload = recs[0].getPayload();		    
		    String s = null;
			try {
				// Decoding uses the configured encoding, falling back to the platform default when
				// that fails.
				s = new String(payload, this.encoding);
			} catch (Exception e) {
				s = new String(payload);
			}
		    GlobalDataManager.getInstance().saveGlobalValue("BeamedTripResponse", s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void init(Activity activity) {
		this.activity = activity;
		// getDefaultAdapter returns null on a device without NFC, and the next call then throws
		// out of init.
		this.nfc = NfcAdapter.getDefaultAdapter(activity);
		this.nfc.setNdefPushMessageCallback(this, activity);
		String efaKey = ProfileManager.getInstance().getActiveEfaKey(); 
		this.encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
	}

	@Override
	public boolean isNfcSupported() {
		return true;
	}

	@Override
	public boolean processIncoming(Intent intent) {
		// Returns true for any NDEF-discovered intent, even when reading its payload failed.
		if (intent.getAction() != null && intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
			handleIncomingNfcIntent(intent);
			return true;
		} else {
			return false;
		}
	}
}
