/*
 * Parses a selection node into title, hint, filter text and the parameter it refers to.
 */
package unnamed;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TicketFilter
{
	private String title = "";
	private String hint = "";
	private String filter = "";
	private int param = -1;
	
	public TicketFilter(Node p_node)
	{
		NodeList list = p_node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			
			if (node.getNodeName().compareTo("title") == 0) {
				// An empty title or hint element keeps the text "".
				try {
					title = node.getChildNodes().item(0).getNodeValue();
				}
				catch (Exception e) {
					title = "";
				}
			}
			else if (node.getNodeName().compareTo("hint") == 0) {
				try {
					hint = node.getChildNodes().item(0).getNodeValue();
				}
				catch (Exception e) {
					hint = "";
				}
			}
			else if (node.getNodeName().compareTo("filter") == 0) {
				filter = node.getChildNodes().item(0).getNodeValue();
			}
			else if (node.getNodeName().compareTo("param") == 0) {
				param = toParamType(node.getChildNodes().item(0).getNodeValue());
			}
		}
	}
	
	/**
	 * Maps a parameter name to its index: ts 0, area 1, time 2, user 3, comf 4, qual 5, anything
	 * else -1. These are the step numbers FragmentFactory.createFragment uses, e.g. "time" gives
	 * 2, the time selection screen.
	 */
	public static int toParamType(String p_type)
	{
		int type = -1;
		
		if (p_type.compareTo("time") == 0) {
			type = 2;
		}
		else if (p_type.compareTo("area") == 0) {
			type = 1;
		}
		else if (p_type.compareTo("user") == 0) {
			type = 3;
		}
		else if (p_type.compareTo("comf") == 0) {
			type = 4;
		}
		else if (p_type.compareTo("qual") == 0) {
			type = 5;
		}
		else if (p_type.compareTo("ts") == 0) {
			type = 0;
		}
		
		return type;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getHint()
	{
		return hint;
	}
	
	public String getFilter()
	{
		return filter;
	}
	
	public int getParam()
	{
		return param;
	}
}
