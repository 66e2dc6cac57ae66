package com.ixvatro.common.xml.serializer;

import android.util.Xml;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

/**
 * Represents an XML element.<br />
 * Namespaces are not supported!
 *
 */
public class XmlElement{
	public static String DEFAULT_ENCODING = "UTF-8";
	
	private final HashMap<String, String> attributes = new HashMap<String, String>(); // attributes (key: name, value: value)

	private final ArrayList<XmlElement> children = new ArrayList<XmlElement>();
	private String content = null; // optional text content of the node
	private final String name; // name of the element
	private final String nameSpace = null; // namespace of the element
	/**
	 * The constructors always overwrite this default, so it only survives if a subclass bypasses
	 * them.
	 */
	private String encoding = "UTF8";
	
	/**
	 * Interprets the given byte array as XML response and returns a XmlElement object containing the root element
	 * @param xmlResponse the xml string serialized as byte array
	 * @return the root element of the XML response
	 */
	public static XmlElement fromXmlString(byte[] xmlResponse){
		XmlElementParser parser = new XmlElementParser();
		// Parsing is left to HttpRequest.parseXmlResponse. The result is whatever root element the
		// parser collected, which may be null if nothing was parsed.
		HttpRequest.parseXmlResponse(xmlResponse, parser);
		return parser.getRootElement();
	}
	
	/**
	 * Interprets the given input stream as XML response and returns a XmlElement object containing the root element
	 * @param xmlResponse the stream providing the xml
	 * @return the root element of the XML response
	 */
	public static XmlElement fromXmlString(InputStream xmlResponse){
		XmlElementParser parser = new XmlElementParser();
		HttpRequest.parseXmlResponse(xmlResponse, parser);
		return parser.getRootElement();
	}
	
	public static String getXmlString(XmlElement xml, String encoding){
		return getXmlString(xml, encoding, true);
	}
	
	/**
	 * Serializes the given XML element to a string 
	 * @param xml the xml element to serialize
	 * @param encoding the encoding
	 * @return the textual, serialized xml element
	 */
	public static String getXmlString(XmlElement xml, String encoding, boolean writeXmlDeclation){
		// generate the xml for the request...
		XmlSerializer ser = Xml.newSerializer();
		// The document is built in memory, so the whole serialized tree is held at once.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		String s = null;
		try{
			// The same encoding is used for the serializer output, the declaration and the
			// byte-to-string decoding, so all three must agree.
			ser.setOutput(out, encoding);
			
			if(writeXmlDeclation)
				ser.startDocument(encoding, true);
			
			xml.writeToSerializer(ser);
			
			// endDocument is called even when no declaration was written, which flushes the
			// serializer before the buffer is read.
			ser.endDocument();
			
			s = out.toString(encoding);
		}
		catch (Exception e){
			// Any failure is logged and swallowed, and the method then returns null instead of
			// throwing. Callers, including toString, must handle null.
			MDVLogger.e("XML", "Xml could not be serialized to a sting: " + e.toString());
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * Initializes a new XmlElement with the specified name and the XML encoding of the active profile.
	 */
	public XmlElement(String name){
		this.name = name;
		// This reads the active profile's XML encoding at construction. It needs ProfileManager to
		// have an active profile; use the two-argument constructor where none exists.
		this.encoding = ProfileManager.getInstance().getActiveEfa().XMLEncoding;
	}
	
	/**
	 * Initializes a new XmlElement with the specified name and the specified charset.
	 */
	public XmlElement(String name, String encoding){
		this.name = name;
		this.encoding = encoding;
	}
	
	/**
	 * Adds the given node as child node of this node
	 * @param childNode the node to add
	 */
	public XmlElement addChild(XmlElement childNode){
		children.add(childNode);
		return this;
	}
	
	/**
	 * Gets the node's attributes<br />
	 * Namespace is not supported.
	 * @return key-value pairs of the node's attributes
	 */
	public HashMap<String, String> getAttributes(){
		// Returns the live map rather than a copy, so changes made by the caller show up in later
		// serialization.
		return attributes;
	}
	
	/**
	 * Gets an array list of all child nodes contained in this element
	 * @return a list of all children contained in this element
	 */
	public ArrayList<XmlElement> getChildren(){
		// Returns the live list, so children can also be added or removed through it.
		return children;
	}
	
	/**
	 * Gets the node's content
	 * @return the content of the element as String
	 */
	public String getContent(){
		return content;
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	/**
	 * Gets the name of this node
	 * @return a String representation of the tag'S name
	 */
	public String getName(){
		return name;
	}
	
	/**
	 * Adds an attribute to the element<br />
	 * Namespace is not supported.
	 * @param attributeName the attribute's name
	 * @param attributeValue the attribute's value
	 */
	public XmlElement setAttribute(String attributeName, String attributeValue){
		attributes.put(attributeName, attributeValue);
		
		return this;
	}
	
	/**
	 * Sets the node's text content
	 * @param textContent the text to set as the node's content
	 */
	public void setContent(String textContent){
		this.content = textContent;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	/**
	 * Generates a XML string representing this element, including the XML declaration.<br />
	 * Namespace is not supported.
	 * @return a String representing this element. 
	 * @see getXmlString
	 */
	@Override
	public String toString(){
		String s = getXmlString(this, encoding);
		
		return s;
	}
	
	/**
	 * Writes the element to the given serializer by using streaming techniques
	 */
	protected void writeToSerializer(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException{
		// write tag
		serializer.startTag(nameSpace, name);
		
		// write attributes
		if(attributes != null){
			// HashMap iteration order is unspecified, so the attribute order in the output can
			// differ from the order of insertion.
			Iterator<String> attr = attributes.keySet().iterator();
			while(attr.hasNext()){
				String attrName = attr.next();
				String attrValue = attributes.get(attrName);
				serializer.attribute(nameSpace, attrName, attrValue);
			}
		}
		
		
		// write children or content now
		// Child nodes take precedence: content is only written if there are no child nodes.
		// If both, child nodes and content, are missing, then we write nothing but the tag (empty tag).
		
		// write child elements
		if(children != null && children.size() > 0){
			// write children
			for (XmlElement childNode: children) {
				// recursion!
				childNode.writeToSerializer(serializer);
			}
		}
		else{
			// write content if there is any
			if(content != null){
				serializer.text(content);
			}
			// it there is neither content nor any children - we produce only an empty tag since we do not write anything in here
		}
		
		// write end tag (for children, too)
		serializer.endTag(nameSpace, name);
	}
}
