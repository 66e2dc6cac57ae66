/*
 * Reads a price reply node into price, currency, vfd text, tariff info and permission strings, and
 * keeps its selection and set children as TicketFilter and PriceResult. Children are matched by
 * exact tag name and others are ignored. A repeated tag overwrites the earlier one, except
 * permissions, which accumulate.
 */
package unnamed;

import android.util.Log;

import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaymentOrder
{
	private String
		price = "",
		currency = "",
		vfdText = "",
		tariffInfo = "";
	
	
	private Collection
		permissions = new Vector();
	
	private TicketFilter
		selection = null;
	
	private PriceResult
		filterSet = null;
	
	public PaymentOrder(Node p_node)
	{
		if (p_node == null) {
			// A null node leaves every field at its default: empty strings, an empty permission
			// list and null selection and set.
			return;
		}
		
		NodeList list = p_node.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			
			Log.d("PreisAuskunft", "Found node " + node.getNodeName());
			if (node.getNodeName().compareTo("selection") == 0) {
				selection = new TicketFilter(node);
			}
			else if (node.getNodeName().compareTo("set") == 0) {
				filterSet = new PriceResult(node);
			}
			else if (node.getNodeName().compareTo("preis") == 0) {
				price = getNodeText(node);
			}
			else if (node.getNodeName().compareTo("waehrung") == 0) {
				currency = getNodeText(node);
			}
			else if (node.getNodeName().compareTo("vfdtext") == 0) {
				vfdText = getNodeText(node);
			}
			else if (node.getNodeName().compareTo("berechtigungen") == 0) {
				NodeList bList = node.getChildNodes();
				for (int p = 0; p < bList.getLength(); p++) {
					Node permissionNode = bList.item(p);
					if (permissionNode.getNodeName().compareTo("berechtigung") == 0) {
						permissions.add(getNodeText(permissionNode));
					}
				}
			}			
			else if (list.item(i).getNodeName().compareTo("tarifinfo") == 0 && list.item(i).getChildNodes().getLength()>0) {
						this.tariffInfo = list.item(i).getChildNodes().item(0).getNodeValue();
						// The marker "#br#" becomes a line break, e.g. "Zone A#br#Zone B" shows on
						// two lines.
						this.tariffInfo = this.tariffInfo.replace("#br#", "\n");
					}
		}
	}

	private String getNodeText(Node p_node)
	{
		// Takes the value of the first child only, or "" when the element is empty.
		return (p_node.getChildNodes().getLength() > 0)
			? p_node.getChildNodes().item(0).getNodeValue()
			: "";
	}
	

	public String getPrice()
	{
		return price;
	}

	public String getCurrency()
	{
		return currency;
	}
	
	public String getVfdText()
	{
		// getNodeValue gives null when the first child isn't a text node, so null is turned into
		// "" here.
		if (vfdText == null) {
			vfdText = "";
		}
		
		return vfdText;
	}
	
	public String getTariffInfo()
	{
		return tariffInfo;
	}

	public TicketFilter getSelection() {
		return selection;
	}
	
	public PriceResult getFilterSet() {
		return filterSet;
	}
	
	public String getPriceDigits()
	{
		// Strips dots and commas, e.g. "1.234,50" gives "123450".
		return price.replaceAll("\\.", "").replaceAll(",", "");
	}
}
