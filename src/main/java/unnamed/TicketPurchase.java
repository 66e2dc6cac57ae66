/*
 * Reads a purchase reply node into price, currency, a display text, and an Authorization for each
 * berechtigung child of berechtigungen.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TicketPurchase
{
	private String
		price = "",
		currency = "",
		agText = "";
	
	private Collection
		permissions = new Vector();
	
	public TicketPurchase(Node p_node)
	{
		if (p_node == null) {
			return;
		}
		
		NodeList list = p_node.getChildNodes();
		
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			
			if (node.getNodeName().compareTo("preis") == 0) {
				price = XmlText.getNodeText(node);
			}
			else if (node.getNodeName().compareTo("waehrung") == 0) {
				currency = XmlText.getNodeText(node);
			}
			else if (node.getNodeName().compareTo("agText") == 0) {
				agText = XmlText.getNodeText(node);
			}
			else if (node.getNodeName().compareTo("berechtigungen") == 0) {
				NodeList bList = node.getChildNodes();
				for (int p = 0; p < bList.getLength(); p++) {
					Node permissionNode = bList.item(p);
					if (permissionNode.getNodeName().compareTo("berechtigung") == 0) {
						permissions.add(new Authorization(permissionNode));
					}
				}
			}			
		}
	}
	

	public String getPrice()
	{
		return price;
	}

	public String getCurrency()
	{
		return currency;
	}

	public String getAgText()
	{
		// When the reply has no text, the descriptions of all permissions are joined with spaces
		// and stored, e.g. "A" and "B" give "A B". Later calls return the stored text. With no
		// permissions it stays empty.
		if (agText == null || agText.length() == 0) {
			for (Iterator i = permissions.iterator(); i.hasNext(); ) {
				agText += ((Authorization) i.next()).getDescription() + " ";
			}
			
			agText = agText.trim();
		}
		
		return agText;
	}
	
	public Collection getPermissions()
	{
		return permissions;
	}
}
