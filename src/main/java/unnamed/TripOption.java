/*
 * Holds one trip option parsed from a DOM node: the title, detail, vias and pv texts of its direct
 * children, and an optional product parameter block handled by ProductRoute. Children that are
 * absent leave their empty defaults, and produktParameter stays null.
 */
package unnamed;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TripOption {
	private String title="";
	private String detail="";
	private String vias="";
	private String pv="";
	
	private ProductRoute produktParameter=null;
	
	public TripOption(Node node) {
		parse(node);
	}

	public String getDetail() {
		return detail;
	}
	
	/**
	 * vias and pv accept an empty element, while title and detail read their first child without a
	 * check, so those elements need text content.
	 */
	public void parse(Node node) {
		NodeList nl=node.getChildNodes();
		for(int i=0;i<nl.getLength();i++){
			Node n = nl.item(i);
			if(n.getNodeName().compareTo("title")==0){
				title=n.getFirstChild().getNodeValue();
			} else if(n.getNodeName().compareTo("detail")==0){
				detail=n.getFirstChild().getNodeValue();
			} else if(n.getNodeName().compareTo("vias")==0){
				if(n.getFirstChild()!=null)
					vias=n.getFirstChild().getNodeValue();
			} else if(n.getNodeName().compareTo("produktParameter")==0){
				produktParameter=new ProductRoute(n);
			} else if(n.getNodeName().compareTo("pv")==0){
				if(n.getFirstChild()!=null)
					pv=n.getFirstChild().getNodeValue();
			}
		}		
	}

	/**
	 * @return the vias
	 */
	public String getVias() {
		return vias;
	}

	/**
	 * @return the pv
	 */
	public String getPv() {
		return pv;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the produktParameter
	 */
	public ProductRoute getProduktParameter() {
		return produktParameter;
	}
	
	
}
