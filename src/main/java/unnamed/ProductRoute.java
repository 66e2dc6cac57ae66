/*
 * Reads a product parameter element from a DOM node: the number and text inside its gebiet and
 * bezeichnung children, the start and ziel children parsed again as XmlElement, and the whole node
 * serialized as text. Everything is read once, in the constructor, through parse.
 */
package unnamed;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProductRoute {

	private int parameterNr=0;
	private String parameterText="";

	private int bezeichnungNr=0;
	private String bezeichnungText="";

	private XmlElement start=null;
	private XmlElement ziel=null;

	private String text="";

	public ProductRoute(Node node){
		parse(node);
	}

	/**
	 * @return the parameterNr
	 */
	public int getParameterNr() {
		return parameterNr;
	}

    /**
     * @return the serialized node if a parameterNr is set or {@code belongs} is true, otherwise an empty string
     */
    public String getTextOrEmpty(boolean belongs) {
	   // A parameterNr of 0 counts as unset.
	   return (getParameterNr()!= 0 || belongs) ? text : "";
	}

	/**
	 * Matches direct children by exact name and ignores all others; a later duplicate child
	 * overwrites an earlier one. parameterNr must be integer text, or parseInt throws
	 * NumberFormatException out of the constructor. The serialized text is taken after all
	 * children have been read.
	 */
	public void parse(Node node) {
		NodeList nl=node.getChildNodes();
		for(int i=0;i<nl.getLength();i++){
			Node n = nl.item(i);
			if(n.getNodeName().compareTo("gebiet")==0){
				NodeList jj=n.getChildNodes();
				for(int j=0;j<jj.getLength();j++){
					Node o = jj.item(j);
					if(o.getNodeName().compareTo("parameterNr")==0){
						parameterNr=Integer.parseInt(o.getFirstChild().getNodeValue());
					} else if(o.getNodeName().compareTo("parameterText")==0){
						parameterText=o.getFirstChild().getNodeValue();
					}
				}
			} else if(n.getNodeName().compareTo("bezeichnung")==0){
				NodeList jj=n.getChildNodes();
				for(int j=0;j<jj.getLength();j++){
					Node o = jj.item(j);
					if(o.getNodeName().compareTo("parameterNr")==0){
						bezeichnungNr=Integer.parseInt(o.getFirstChild().getNodeValue());
					} else if(o.getNodeName().compareTo("parameterText")==0){
						bezeichnungText=o.getFirstChild().getNodeValue();
					}
				}
			} else if(n.getNodeName().compareTo("start")==0){
				start=XmlElement.parse(XmlUtil.serialize(n));
			} else if(n.getNodeName().compareTo("ziel")==0){
				ziel=XmlElement.parse(XmlUtil.serialize(n));
			}		
		}
		this.text=XmlUtil.serialize(node);
	}

	/**
	 * @return the bezeichnungNr
	 */
	public int getBezeichnungNr() {
		return bezeichnungNr;
	}

	/**
	 * @return the start
	 */
	public XmlElement getStart() {
		return start;
	}

	/**
	 * @return the ziel
	 */
	public XmlElement getZiel() {
		return ziel;
	}




}
