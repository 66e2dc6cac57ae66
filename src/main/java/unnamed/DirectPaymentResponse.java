/*
 * Reads a payment response from the child nodes of an XML node into a code, data text and payment
 * reference, keeping 0 and empty strings when the node is null or a child is absent.
 */
package unnamed;

import android.util.Log;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectPaymentResponse
{
	private int responseCode;
	private String responseData;
    private String paymentRef;
	
	public DirectPaymentResponse(Node responseNode)
	{
		responseCode = 0;
		responseData = "";
		paymentRef = "";
		
		if(responseNode == null)
    		return;
		
        final NodeList cNodes = responseNode.getChildNodes();
        for(int i = 0; i<cNodes.getLength() ; i++)
        {
            final Node xNode = cNodes.item(i);
            Log.d("DirektPaymentResponse", (new StringBuilder()).append("Found node ").append(xNode.getNodeName()).toString());
            // The "0" prefix lets empty text parse as 0: "" becomes "0", and "12" becomes "012",
            // which is 12. A later child of the same name overwrites an earlier one.
            if(xNode.getNodeName().compareTo("responseCode") == 0)
                responseCode = Integer.parseInt((new StringBuilder()).append("0").append(XmlUtil.getText(xNode)).toString());
            else
                if(xNode.getNodeName().compareTo("responseData") == 0)
                    responseData = XmlUtil.getText(xNode);
                else
                    if(xNode.getNodeName().compareTo("paymentRef") == 0)
                        paymentRef = XmlUtil.getText(xNode);
        }

	}
	
	
	public int getResponseCode() {
		return responseCode;
	}
	
	public String getPaymentRef() {
		return paymentRef;
	}
			
}
