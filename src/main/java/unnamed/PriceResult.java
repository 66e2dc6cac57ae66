/*
 * Holds the numeric selections found in a set node, one field per ticket parameter, each -1 when
 * absent or unreadable.
 */
package unnamed;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PriceResult
{
	public int area;
	public int time;
	public int user;		
	public int comf;
	public int qual;
	
	public PriceResult(Node p_node)
	{
		// (defaults)
		area = -1;
		time = -1;
		user = -1;
		comf = -1;
		qual = -1;
		
		NodeList list = p_node.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			
			// Each tag is parsed from its first child's text. An empty element or non-numeric text
			// throws and is caught, giving -1; e.g. <area>3</area> gives 3 and <area/> gives -1.
			if (node.getNodeName().compareTo("area") == 0) {
				try {
					area = Integer.parseInt(node.getChildNodes().item(0).getNodeValue());
				}
				catch (Exception e) {
					area = -1;
				}
			}
			else if (node.getNodeName().compareTo("time") == 0) {
				try {
					time = Integer.parseInt(node.getChildNodes().item(0).getNodeValue());
				}
				catch (Exception e) {
					time = -1;
				}
			}
			else if (node.getNodeName().compareTo("user") == 0) {
				try {
					user = Integer.parseInt(node.getChildNodes().item(0).getNodeValue());
				}
				catch (Exception e) {
					user = -1;
				}
			}
			else if (node.getNodeName().compareTo("qual") == 0) {
				try {
					qual = Integer.parseInt(node.getChildNodes().item(0).getNodeValue());
				}
				catch (Exception e) {
					qual = -1;
				}
			}
			else if (node.getNodeName().compareTo("comf") == 0) {
				try {
					comf = Integer.parseInt(node.getChildNodes().item(0).getNodeValue());
				}
				catch (Exception e) {
					comf = -1;
				}
			}
		}
	}
	
	
}
