/*
 * Collects DirectPayment entries from a JSON array into a HashMap keyed by each entry's key;
 * fromJsonArray fills the map, and getPayment reads it.
 */
package unnamed;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectPaymentList
{
    
    HashMap payments;
    
    public DirectPaymentList()
    {
        payments = new HashMap();
    }
    
    public static DirectPaymentList fromJsonArray(JSONObject json, String key) {
    	DirectPaymentList list;
    	
    	try {
    		list = new DirectPaymentList();
    		
    		// A missing or null key gives an empty list; the value must be an object holding an
    		// array under "item", or the JSONException path also returns an empty list.
    		if (!json.isNull(key)) {
    			JSONArray array = json.getJSONObject(key).getJSONArray("item");
    			
    			for (int i = 0; i < array.length(); i++) {
    				list.addPayment(DirectPayment.fromJson(array.getJSONObject(i)));
    			}
    		}
    		
    		return list;
    	} catch (JSONException e) {
    		e.printStackTrace();
    		return new DirectPaymentList();
    	}
    }
    
    /**
     * An absent key yields a fresh empty payment rather than null.
     */
    public DirectPayment getPayment(String key)
    {
        DirectPayment ret = new DirectPayment();
        if(payments.containsKey(key))
            ret = (DirectPayment)payments.get(key);
        return ret;
    }
    
    /**
     * Entries without a key are dropped; a repeated key replaces the earlier entry.
     */
    public void addPayment(DirectPayment payment)
    {
        if(payment.hasKey())
        {
            Log.d((new StringBuilder()).append(getClass().getName()).append("").toString(), (new StringBuilder()).append("addDirectPayment: ").append(payment.toString()).toString());
            payments.put(payment.getKey(), payment);
        }
    }
}
