/*
 * Reads the current MCC and MNC from the configuration once, at construction. When the HE_STATUS
 * preference is set, it also reads the stored msisdn, country and operator. toNetworkXml writes
 * all five values into one network element.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.Serializable;

public class SubscriberInfo implements Serializable {
	private int mcc = 0;
	private int mnc = 0;
	
//  prefs
	private boolean heActive = false;
	private String msisdn = "";
	private String country = "";
	private String operator = "";

	public SubscriberInfo(Context ctx, Resources resources) {
		
//  refresh the mcc, mnc
		this.mcc = resources.getConfiguration().mcc;
		this.mnc = resources.getConfiguration().mnc;
		// Configuration.MNC_ZERO marks a real MNC of zero, so it is mapped to 0 here.
		if (mnc == Configuration.MNC_ZERO)
			mnc = 0;
		
//  read the he_status from the prefs
    	SharedPreferences prefs = GlobalUtils.getPrefs(ctx);
    	heActive = prefs.getBoolean("HE_STATUS", false);
    	if (heActive) {
	    	msisdn = prefs.getString("HE_MSISDN", "");
	    	country = prefs.getString("HE_COUNTRY", "");
	    	operator = prefs.getString("HE_OPERATOR", "");
    	}
	}
	
	public boolean isHeActive() {
		return heActive;
	}
	
	// returns the number in the national format, i.e. 491512345 -> 01512345; foreign numbers get the prefix 00
	public String getMsisdnLocal() {
		String nr;
		// An empty msisdn, as when HE is not active, yields just 00.
		if (msisdn.startsWith("49")) {	// Germany
			nr = msisdn.replaceFirst("49", "0");
		} else {	// foreign
			nr = "00" + msisdn;
		}
		return nr;
	}
	
	public String toNetworkXml() {
		String nwXml = "<network";
		// Values are inserted as they are; without HE active, the three text attributes are empty
		// strings.
		nwXml += " msisdn=\"" + msisdn + "\"";
		nwXml += " country=\"" + country + "\"";
		nwXml += " operator=\"" + operator + "\"";
		nwXml += " mcc=\"" + mcc + "\"";
		nwXml += " mnc=\"" + mnc + "\"";
		nwXml += " ></network>";
		return nwXml;
	}
}
