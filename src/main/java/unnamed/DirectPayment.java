/*
 * Holds one direct-payment option read from JSON: a key, a limit, two fee values, a message and a
 * data string, all kept as text. fromJson fills them, isWithinLimit parses the limit only when
 * asked, and hasKey decides whether DirectPaymentList stores the entry.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectPayment
{	
    private String m_Key;
    private String m_Limit;
    private String m_fee_perc;
    private String m_fee_abs;
    private String m_msg;
    private String m_data;
    
    public DirectPayment() {
        m_Key = "";
        m_Limit = "";
        m_fee_perc = "";
        m_fee_abs = "";
        m_msg = "";
        m_data = "";
    }


    public static DirectPayment fromJson(JSONObject json) {
    	DirectPayment payment;
    	
    	// If any of the six fields is missing, the partly filled object is dropped and an
    	// all-empty one is returned, so hasKey is false and DirectPaymentList skips it.
    	try {
    		payment = new DirectPayment();
    		payment.m_Key = json.getString("name");
    		payment.m_Limit = json.getString("limit");
    		payment.m_fee_perc = json.getString("feePerc");
    		payment.m_fee_abs = json.getString("feeAbs");
    		payment.m_msg = json.getString("msg");
    		payment.m_data = json.getString("data");
    		
    	} catch (JSONException e) {
    		e.printStackTrace();
    		payment = new DirectPayment();
    	}
    	
    	return payment;
    }
    
    public String getKey() {
        return m_Key;
    }

    /**
     * Strict comparison, so with limit "50" an amount of 49 is within and 50 is not; a limit that
     * is no number parses to 0.
     */
    public boolean isWithinLimit(int i) {
        return i < GlobalUtils.parseInt(m_Limit);
    }

    public String toString() {
        return "DirectPayment [m_Key=" + m_Key + ", m_Limit=" + m_Limit + ", m_fee_perc=" + m_fee_perc + ", m_fee_abs=" + m_fee_abs + ", m_msg=" + m_msg
                + ", m_data=" + m_data + "]";
    }
    
    public boolean hasKey() {
        return StringUtils.isNotEmpty(m_Key);
    }
}
